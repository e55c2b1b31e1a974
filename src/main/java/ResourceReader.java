/*
 * Reads a whole classpath resource into a byte array when constructed, then walks it with the
 * shared cursor pos, which readByte and readShort advance. release drops the array.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceReader
{
	public int pos;
	public byte[] data;

	public ResourceReader(String resource)
	{
		try
		{
			// The leading slash makes the name resolve from the classpath root.
			InputStream in = (new Constants()).getClass().getResourceAsStream("/" + resource);
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			byte buffer[] = new byte[128];
			int i;
			while((i = in.read(buffer)) != -1) 
				out.write(buffer, 0, i);
			data = out.toByteArray();
			in.close();
			out.close();
		}
		catch(Exception exception) { }
	}
	
	public final void release()
	{
		data = null;
	}
	
	// little-endian 16-bit value
	public final short readShort()
	{
		// Low byte comes first, so bytes 0x34, 0x12 give 0x1234.
		short semiword = (short)(((((int)data[pos+1]) & 0xff)<<8) + (((int)data[pos]) & 0xff));
		pos+=2;
		return semiword;
	}
	
	public final byte readByte()
	{
		pos++;
		return data[pos-1];
	}		
}
