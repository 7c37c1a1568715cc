/*
 * Plays from the last level's goal through the ending screen and the credits level to the
 * high-score table. Each screen is checked through the game's state fields and by lit areas of the
 * screen. The level, rank and score are set directly, so levels 0 to 7 are never played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Through the end: level 8's end, the ending screen, the credits level, the high-score table. */
public class EndingTest {
	@Test
	public void lastLevelLeadsToEndingCreditsAndTable() throws Exception {
		Emu.boot();
		Emu.toMenu();
		Emu.newGame();
		Emu.set("World", "currentLevel", (byte) 8); // as if levels 0..7 were won
		Emu.play();
		Emu.set("Player", "rank", (byte) 4);
		Emu.set("Actor", "score", 30000);
		ScriptTest.finish();
		// finish returns on the level end screen, so fire is pressed until state 20, the ending
		// screen.
		while (!Emu.is("gameState", 20)) {
			Emu.key(-5);
		}
		Emu.frames(25);
		assertTrue("the ending text", Emu.lit(0, 80, 240, 24) > 0);
		Emu.key(-5);
		Emu.waitFor("gameState", 4, 20000L);
		assertEquals((byte) 9, Emu.get("World", "currentLevel"));
		assertNotNull("the credits script holds the scene", ScriptTest.cutscene(true));
		int start = Emu.i("World", "frameCount");
		Emu.frames(5);
		int page = Emu.lit(0, 32, 120, 240);
		assertTrue("the about text", page > 0);
		// The credits are sampled after 5 frames and again once 160 frames have passed since
		// start, so a page turn must fall between the two reads.
		while (Emu.i("World", "frameCount") - start < 160) {
			Emu.frames(5);
		}
		assertTrue("the credits turn a page", Emu.lit(0, 32, 120, 240) != page);
		Emu.waitFor("gameState", 8, 40000L);
		assertTrue("until the script lets go", Emu.i("World", "frameCount") - start >= 350);
		int slot = (Byte) Emu.get("World", "scoreSlot");
		assertEquals("the top entry", 0, slot);
		int shown = 0;
		int hidden = 0;
		// For 1.5 s of wall time, the row of slot 1 at y 126 must be lit on every frame, while the
		// row of slot 0 at y 110 must be seen both lit and dark.
		for (long end = System.currentTimeMillis() + 1500L; System.currentTimeMillis() < end;) {
			Emu.frames(1);
			assertTrue("the next entry stays", Emu.lit(62, 126, 60, 8) > 0);
			if (Emu.lit(62, 110, 60, 8) > 0) {
				shown++;
			} else {
				hidden++;
			}
		}
		assertTrue("the new entry blinks", shown > 0 && hidden > 0);
		Emu.key(-7);
		Emu.waitFor("gameState", 3, 2000L);
	}
}
