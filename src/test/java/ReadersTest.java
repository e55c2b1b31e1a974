/*
 * Unit tests of the two file readers that need no emulator: StringTable on text built in memory,
 * and ResourceReader on one of the game's resource files.
 */
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ReadersTest {
	/** A txt file: the 2-byte header, then UTF-16LE text. */
	private static StringTable parse(String text) {
		// The two header bytes 0xff 0xfe are the UTF-16LE byte order mark, the layout that
		// parseStrings expects.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
		byte[] data = new byte[bytes.length + 2];
		data[0] = (byte) 0xff;
		data[1] = (byte) 0xfe;
		System.arraycopy(bytes, 0, data, 2, bytes.length);
		StringTable table = new StringTable();
		table.parseStrings(data);
		return table;
	}

	@Test
	public void stringTableSplitsUtf16LinesAfterTheHeaderAndDropsTheUnendedTail() {
		// Lines end at CRLF, an empty line gives an empty string, and text after the last CRLF is
		// dropped.
		assertArrayEquals(new String[] { "ab", "", "中文" }, parse("ab\r\n\r\n中文\r\ntail").strings);
	}

	@Test
	public void stringTableCountsOnlyItsLinesInTextsOfAnyLength() {
		// 不 (U+4E0D) and 上 (U+4E0A) have the low bytes of CR and LF; 40,000 bytes pass a short
		String[] lines = new String[5000];
		Arrays.fill(lines, "不上");
		// Each line with its CRLF is four chars, or eight bytes, so 5000 lines come to 40,000
		// bytes. The trailing 不 is the unended tail that must be dropped.
		assertArrayEquals(lines, parse(String.join("\r\n", lines) + "\r\n不").strings);
	}

	@Test
	public void resourceReaderReadsLittleEndianShortsAndSignedBytes() {
		// the menu frames: a count, then per frame n and n triples (sprite, x, y)
		ResourceReader reader = new ResourceReader("bin/41.bin");
		// Shorts are read low byte first. The file starts with 8 frames; the first frame has n =
		// 2, and its first triple is sprite 0 at x -87, y -78. Five shorts leave pos at 10.
		assertEquals(8, reader.readShort());
		assertEquals(2, reader.readShort());
		assertEquals(0, reader.readShort());
		assertEquals(-87, reader.readShort());
		assertEquals(-78, reader.readShort());
		// Bytes 8 and 9 hold -78 as 0xb2 then 0xff. Reading byte 9 alone gives 0xff sign-extended
		// to -1, and pos advances by one.
		reader.pos = 9;
		assertEquals("high byte of -78", -1, reader.readByte());
		assertEquals(10, reader.pos);
	}
}
