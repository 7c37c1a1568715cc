import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * Cold boot through the sound question into the main menu; each wait carries its own timeout in
 * milliseconds.
 */
public class StartTest {
	@Test
	public void bootsToMainMenu() throws Exception {
		Emu.boot();
		Emu.waitFor("gameState", 1, 30000L); // after the logo and loading screens
		Emu.waitFor("splashStage", 4, 10000L); // the sound question
		Emu.key(-6); // left soft key: yes
		Emu.waitFor("gameState", 3, 10000L); // main menu
		assertEquals(Boolean.TRUE, Emu.get("World", "soundOn"));
		Emu.frames(2);
		assertTrue("the menu frame is all black", Emu.lit(0, 0, 240, 320) > 0);
		// The value for rows 268..284 must change after one step right and return after one step
		// left.
		int strip = Emu.rows(268, 284);
		Emu.key(-4); // right moves the strip on by one item
		Emu.waitFor("menuIndex", 1, 1000L);
		Emu.frames(2);
		assertNotEquals(strip, Emu.rows(268, 284));
		Emu.key(-3);
		Emu.waitFor("menuIndex", 0, 1000L);
		Emu.frames(2);
		assertEquals(strip, Emu.rows(268, 284));
	}

	@Test
	public void spriteSheetsLoadFromAStreamThatHandsOutFewBytes() throws Exception {
		Sprite[] whole = sheets(getClass().getResourceAsStream("/anim.bin"));
		Sprite[] trickled = sheets(new FilterInputStream(getClass().getResourceAsStream("/anim.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				// At most 3 bytes come back per call, so the sheets only match if the loader keeps
				// reading until each field is complete.
				return super.read(b, off, Math.min(len, 3)); // as an inflating stream may
			}
		});
		// Both streams start with the same sheet count, so whole.length bounds both arrays.
		for (int i = 0; i < whole.length; i++) {
			assertArrayEquals(whole[i].regions, trickled[i].regions);
			assertArrayEquals(whole[i].frameBoxes, trickled[i].frameBoxes);
			assertArrayEquals(whole[i].frames, trickled[i].frames);
			assertArrayEquals(whole[i].animations, trickled[i].animations);
		}
	}

	/** The sheets of anim.bin, read one after another as World.loadAnimations reads them. */
	private static Sprite[] sheets(InputStream in) throws Exception {
		DataInputStream stream = new DataInputStream(in);
		// The sheet count is the big-endian u16 at the start of anim.bin (34 as Gen writes it).
		Sprite[] s = new Sprite[stream.readUnsignedShort()];
		for (int i = 0; i < s.length; i++) {
			s[i] = new Sprite();
			s[i].load(stream);
		}
		return s;
	}
}
