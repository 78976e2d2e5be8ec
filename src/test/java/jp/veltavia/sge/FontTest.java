/*
 * Checks the result Font.make sends for a string of three code points, one of them outside the
 * BMP.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class FontTest extends SgeTestBase {
	@Test
	public void makeDrawsOneGlyphACodePoint() throws Exception {
		final int px = 24;
		asNative(() -> new Font(sge, H).make("Aあ𠮷", px));
		ShadowJNI.Result r = results(H).get(0);
		// Cells are 2 * px wide and px high, and the count is 3 code points, though 𠮷 takes two
		// chars.
		assertArrayEquals(new int[]{(int)H, (int)(H >> 32), 2 * px, px, 3}, Arrays.copyOf(r.ints, 5));
		assertTrue(r.ints[5] > 0 && r.ints[5] < px);
		// These are the char end offsets of each glyph: A ends at 1, あ at 2, and the surrogate
		// pair 𠮷 at 4.
		assertArrayEquals(new int[]{1, 2, 4}, Arrays.copyOfRange(r.ints, 10, 13));
		byte[] data = (byte[])r.extra;
		int cell = 2 * px * px;
		// From offset ints[6], data holds three cells of 2 * 24 * 24 = 1152 bytes each.
		assertEquals(cell * 3, data.length - r.ints[6]);
		for (int i = 0; i < 3; i++) {
			assertTrue(r.ints[7 + i] > 0);
			int ink = 0;
			for (int j = 0; j < cell; j++) {
				ink |= data[r.ints[6] + i * cell + j];
			}
			assertTrue("ink in glyph " + i, ink != 0);
		}
	}
}
