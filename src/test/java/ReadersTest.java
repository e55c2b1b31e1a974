import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ReadersTest {
	@Test
	public void stringTableSplitsUtf16LinesAfterTheHeaderAndDropsTheUnendedTail() {
		byte[] text = "ab\r\n\r\n中文\r\ntail".getBytes(StandardCharsets.UTF_16LE);
		byte[] data = new byte[text.length + 2];
		data[0] = (byte) 0xff;
		data[1] = (byte) 0xfe;
		System.arraycopy(text, 0, data, 2, text.length);
		StringTable table = new StringTable();
		table.parseStrings(data);
		assertArrayEquals(new String[] { "ab", "", "中文" }, table.strings);
	}

	@Test
	public void resourceReaderReadsLittleEndianShortsAndSignedBytes() {
		// the menu frames: a count, then per frame n and n triples (sprite, x, y)
		ResourceReader reader = new ResourceReader("bin/41.bin");
		assertEquals(8, reader.readShort());
		assertEquals(2, reader.readShort());
		assertEquals(0, reader.readShort());
		assertEquals(-87, reader.readShort());
		assertEquals(-78, reader.readShort());
		reader.pos = 9;
		assertEquals("high byte of -78", -1, reader.readByte());
		assertEquals(10, reader.pos);
	}
}
