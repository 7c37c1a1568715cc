/*
 * Drives level 0's goal script. The player is put beside the goal, which brings the script holder
 * into view; it then runs a cut-scene and a message, and the end of the script starts the level
 * end. toGoal, finish and cutscene are static, and other test classes use them to get through a
 * level quickly. Each case begins with a new game started from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0's script at the goal: the cut-scene and message, the script rules, the level end. Each case starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
		Emu.toMenu();
	}

	/** Puts the player at tile (30,26), six tiles from the goal, which brings the script holder into view. */
	static void toGoal() throws Exception {
		Object p = Emu.get("Actor", "player");
		// Target and position get the same value on each axis. Tile 30 gives 30 * 16 + 8 = 488 px
		// and tile 26 gives 424, the tile centres, stored shifted left by 8.
		for (String name : new String[] {"targetX", "posX", "targetY", "posY"}) {
			Emu.set(p, name, (name.endsWith("X") ? 488 : 424) << 8);
		}
	}

	/** Plays to the goal, skips the cut-scene and the message and waits for the level end screen; returns the time bonus. */
	static int finish() throws Exception {
		toGoal();
		// Fire is pressed repeatedly until state 13, skipping the cut-scene and then the message;
		// state 14, the count screen, must follow within 15 s.
		while (!Emu.is("gameState", 13)) {
			Emu.key(-5);
		}
		Emu.waitFor("gameState", 14, 15000L);
		return (Integer) Emu.get("Actor", "timeBonus");
	}

	/** Waits until World.cutsceneActor is set (on) or cleared; returns it. */
	static Object cutscene(boolean on) throws Exception {
		long end = System.currentTimeMillis() + 8000L;
		// Polls one frame at a time and fails once 8 s of wall time pass without reaching the
		// wanted state.
		while ((Emu.get("World", "cutsceneActor") != null) != on) {
			assertTrue("World.cutsceneActor " + (on ? "never set" : "never cleared"), System.currentTimeMillis() < end);
			Emu.frames(1);
		}
		return Emu.get("World", "cutsceneActor");
	}

	static void skipDelayOver() throws Exception {
		// Waits for skipDelay to count down to 0, then two frames more; the cases press fire or
		// read the skip hint only after this.
		while ((Integer) Emu.get("Actor", "skipDelay") > 0) {
			Emu.frames(1);
		}
		Emu.frames(2);
	}

	/** In play: the pause menu's item (3 restart, 4 main menu), confirmed. */
	static void pauseMenu(int item) throws Exception {
		// Pauses, steps down item times, confirms to reach the question in state 21, then answers
		// Yes with -6.
		Emu.key(-6);
		Emu.waitFor("gameState", 11, 2000L);
		for (int i = 0; i < item; i++) {
			Emu.key(-2);
		}
		Emu.key(-5);
		Emu.waitFor("gameState", 21, 2000L);
		Emu.key(-6);
	}

	@Test
	public void a_cutSceneSkippedOnceAndWatchedOnce() throws Exception {
		Emu.newGame();
		Emu.play();
		toGoal();
		cutscene(true);
		int start = Emu.i("World", "frameCount");
		assertEquals(Boolean.FALSE, Emu.get("World", "controlsActive"));
		skipDelayOver();
		assertEquals("the letterbox hides the HUD", 0, Emu.lit(0, 272, 240, 18));
		assertTrue("the skip hint", Emu.lit(0, 290, 240, 12) > 0);
		Emu.key(-5);
		cutscene(false);
		// Under 40 frames from the start of the cut-scene counts as skipped; watched through, the
		// same scene takes at least 40.
		assertTrue("skipped", Emu.i("World", "frameCount") - start < 40);
		String[] slots = (String[]) Emu.get("World", "messageSlots");
		// The message that follows the cut-scene is strings[0], found in messageSlots at
		// messageHead.
		assertEquals(((String[]) Emu.get("World", "strings"))[0], slots[(Byte) Emu.get("World", "messageHead")]);

		pauseMenu(3); // restart the mission
		Emu.waitFor("gameState", 18, 2000L);
		Emu.play();
		toGoal();
		cutscene(true);
		start = Emu.i("World", "frameCount");
		cutscene(false);
		assertTrue("watched to its end", Emu.i("World", "frameCount") - start >= 40);
		Emu.frames(20);
		assertEquals("the message waits for a key", Boolean.FALSE, Emu.get("World", "controlsActive"));
		assertTrue("the message box", Emu.lit(0, 141, 240, 38) > 0);
		pauseMenu(4);
		Emu.waitFor("gameState", 3, 2000L);
	}

	@Test
	public void b_scriptRules() throws Exception {
		Emu.newGame();
		Emu.play();
		// cut (not skippable: header byte 4 = 9), wait 30, uncut, wait 6, plain message, wait 20, boxed message, an unknown op
		((byte[][]) Emu.get("World", "scripts"))[0] = new byte[] {0, 0, 0, 0, 9, 3, 2, 30, 4, 2, 6, 1, 2, 1, 2, 20, 1, 1, 15, 7};
		// The script is replaced before toGoal, so the holder runs the new bytes when it comes
		// into view.
		toGoal();
		Object holder = cutscene(true);
		int start = Emu.i("World", "frameCount");
		assertEquals("letterbox mode", 1, Emu.get(holder, "mode"));
		skipDelayOver();
		assertEquals("no skip hint", 0, Emu.lit(0, 290, 240, 12));
		Emu.key(-5);
		Emu.frames(2);
		assertSame("fire does not skip", holder, Emu.get("World", "cutsceneActor"));
		cutscene(false);
		// The uncut comes only after wait 30, so at least 30 frames pass before the holder is
		// cleared.
		assertTrue("wait 30", Emu.i("World", "frameCount") - start >= 30);
		assertEquals(Boolean.TRUE, Emu.get("World", "controlsActive"));
		Emu.waitFor("messageCount", 1, 2000L);
		// start is taken only after the plain message has appeared, so the bound checked for wait
		// 20 is 18 rather than 20.
		start = Emu.i("World", "frameCount");
		Emu.frames(2);
		assertTrue("the plain message on top", Emu.lit(0, 0, 240, 32) > 0);
		assertEquals("the game goes on", Boolean.TRUE, Emu.get("World", "controlsActive"));
		Emu.waitFor("controlsActive", false, 4000L);
		assertTrue("wait 20", Emu.i("World", "frameCount") - start >= 18);
		Emu.frames(2);
		assertTrue("the boxed message", Emu.lit(0, 141, 240, 38) > 0);
		Emu.frames(10);
		assertEquals("it waits for a key", Boolean.FALSE, Emu.get("World", "controlsActive"));
		Emu.key(-5);
		Emu.waitFor("controlsActive", true, 1000L);
		Emu.frames(3);
		// After the unknown op 7 the holder is no longer scripted and its slot in objects is null,
		// while the state stays 4 with no level end.
		assertEquals("the unknown op ends the script", Boolean.FALSE, Emu.get(holder, "scripted"));
		assertNull("the holder is gone", ((Object[]) Emu.get("World", "objects"))[(Integer) Emu.get(holder, "objectIndex")]);
		assertEquals("no level end", (byte) 4, Emu.get("World", "gameState"));
		pauseMenu(4);
		Emu.waitFor("gameState", 3, 2000L);
	}

	@Test
	public void c_levelEndCountsTheBonusAndRecordsTheScore() throws Exception {
		Emu.newGame();
		Emu.play();
		// 3900 plus a bonus of 4000 to 5000 passes 4000, the score that brought the first
		// promotion in PlayTest.
		Emu.set("Actor", "score", 3900); // as if won in combat
		toGoal();
		cutscene(true);
		skipDelayOver();
		Emu.key(-5);
		Emu.waitFor("messageCount", 1, 2000L);
		Emu.key(-5);
		Emu.waitFor("gameState", 13, 2000L);
		Object clear = Emu.get("World", "hudSprite");
		Emu.frames(3);
		assertEquals("the level-clear animation", 12, Emu.get(clear, "mode"));
		int bonus = (Integer) Emu.get("Actor", "timeBonus");
		assertTrue(bonus > 4000 && bonus < 5000);
		Emu.waitFor("gameState", 14, 15000L);
		int seen = 0;
		// Each pass reads timeBonus, then checks that score + left = 3900 + bonus. With a bonus of
		// 4500 and 4000 left, the score must be 4400. The loop ends when left reaches 0.
		for (int left = bonus; left > 0; Emu.frames(1)) {
			left = (Integer) Emu.get("Actor", "timeBonus"); // read between two frames
			seen += left < bonus ? 1 : 0;
			assertEquals("counted into the score", 3900 + bonus, (Integer) Emu.get("Actor", "score") + left);
		}
		// More than 3 reads below the starting value show that the bonus moved over several frames
		// rather than all at once.
		assertTrue("counted step by step", seen > 3);
		Emu.frames(20);
		assertTrue("promoted", (Byte) Emu.get("Player", "rank") > 0);
		assertTrue("the grade", Emu.lit(131, 247, 100, 8) > 0);
		while (!Emu.is("gameState", 18)) {
			Emu.key(-5);
		}
		assertEquals("the map of the next level", (byte) 1, Emu.get("World", "currentLevel"));
		byte[] table = (byte[]) Emu.get("World", "scoreData");
		int slot = (Byte) Emu.get("World", "scoreSlot");
		// Only bytes 2 and 3 are read, which holds as long as scores stay under 65536; here they
		// are at most 3900 + 5000 = 8900.
		assertEquals("the table's entry", 3900 + bonus, table[slot * 10 + 2] << 8 & 0xff00 | table[slot * 10 + 3] & 0xff);
		assertEquals("Aaa", new String(table, slot * 10 + 4, 3, "ISO-8859-1"));
		// Byte 70 holds the slot of the entry just made.
		assertEquals(slot, table[70]);
		Emu.key(-7);
		Emu.waitFor("gameState", 21, 2000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 2000L);
	}
}
