/**
 * Splits UTF-16LE bytes into lines ended by CR LF. A first pass counts the CR characters to size
 * the array, and a second pass fills it. clear empties the table.
 */
public final class StringTable
{
    public String strings[];

    public final void clear()
    {
        for(short i = 0; i < strings.length; i++)
        {
            if(strings[i] != null)
                strings[i] = null;
        }        
        strings = null;
    }

    // Parses UTF-16LE text (2-byte header skipped) into lines ending with CR LF
    public final void parseStrings(byte data[])
    {
		int i = 0;
		short j = 0;
		// Counts only complete 2-byte units, starting after the header.
		for(i = 2; i + 1 < data.length; i += 2)
		{
			if(data[i] == 13 && data[i + 1] == 0)
				j = (short)(j + 1);
		}
		strings = new String[j];
		if(data != null)
		{
			j = 0;
			int l = data.length;
			StringBuffer line = new StringBuffer("");
			for(int i1 = 2; i1 < l; i1 += 2)
				if(data[i1] == 13 && data[i1 + 1] == 0)
				{
					strings[j] = line.toString();
					j = (short)(j + 1);
					line = new StringBuffer("");
					// Together with the loop step, this skips the CR and the LF that follows it,
					// so text after the last CR is never stored.
					i1 += 2;
				} else
				{
					// Bytes 0x41, 0x00 give 'A'.
					line.append((char)((data[i1] & 255) + ((data[i1 + 1] & 255) << 8)));
				}
		}
    }
    public StringTable()    {    }
}
