import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
