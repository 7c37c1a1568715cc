import static org.junit.Assert.assertEquals;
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
		int lit = 0;
		for (int i = 0; i < 240 * 320; i++) {
			if (Emu.pixel(i % 240, i / 240) != 0) {
				lit++;
			}
		}
		assertTrue("the menu frame is all black", lit > 0);
	}
}
