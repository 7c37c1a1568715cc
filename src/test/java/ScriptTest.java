import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
		toMenu();
	}

	static void toMenu() throws Exception {
		Emu.waitFor("splashStage", 4, 40000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 10000L);
	}

	/** Selects a main menu item; with a saved game 1 is Continue. */
	static void open(int item) throws Exception {
		while (!String.valueOf(Emu.get("World", "menuIndex")).equals(String.valueOf(item))) {
			Emu.key(-4);
		}
		Emu.key(-5);
	}

	/** From the map: loads the level. */
	static void play() throws Exception {
		Emu.key(-5);
		Emu.waitFor("gameState", 4, 20000L);
	}

	/** Puts the player at tile (30,26), six tiles from the goal, which brings the script holder into view. */
	static void toGoal() throws Exception {
		Object p = Emu.get("Actor", "player");
		for (String name : new String[] {"targetX", "posX", "targetY", "posY"}) {
			set(p, name, (name.endsWith("X") ? 488 : 424) << 8);
		}
	}

	/** Plays to the goal, skips the cut-scene and the message and waits for the level end screen; returns the time bonus. */
	static int finish() throws Exception {
		toGoal();
		while (!String.valueOf(Emu.get("World", "gameState")).equals("13")) {
			Emu.key(-5);
		}
		Emu.waitFor("gameState", 14, 15000L);
		return (Integer) Emu.get("Actor", "timeBonus");
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static void set(Object o, String name, int v) throws Exception {
		field(o, name).setInt(o, v);
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = Class.forName("Actor", true, o.getClass().getClassLoader()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int frameCount() throws Exception {
		return (Integer) Emu.get("World", "frameCount");
	}

	/** Waits until World.boss is set (on) or cleared; returns it. */
	static Object boss(boolean on) throws Exception {
		long end = System.currentTimeMillis() + 8000L;
		while ((Emu.get("World", "boss") != null) != on) {
			assertTrue("World.boss " + (on ? "never set" : "never cleared"), System.currentTimeMillis() < end);
			Emu.frames(1);
		}
		return Emu.get("World", "boss");
	}

	static void skipDelayOver() throws Exception {
		while ((Integer) Emu.get("Actor", "skipDelay") > 0) {
			Emu.frames(1);
		}
		Emu.frames(2);
	}

	/** The number of lit pixels in the last frame within the rectangle. */
	static int lit(int x, int y, int w, int h) {
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				n += Emu.pixel(i, j) != 0 ? 1 : 0;
			}
		}
		return n;
	}

	/** In play: the pause menu's item (3 restart, 4 main menu), confirmed. */
	static void pauseMenu(int item) throws Exception {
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
		open(0);
		Emu.key(-6); // the name offered
		Emu.waitFor("gameState", 18, 2000L);
		play();
		toGoal();
		boss(true);
		int start = frameCount();
		assertEquals(Boolean.FALSE, Emu.get("World", "controlsActive"));
		skipDelayOver();
		assertEquals("the letterbox hides the HUD", 0, lit(0, 272, 240, 18));
		assertTrue("the skip hint", lit(0, 290, 240, 12) > 0);
		Emu.key(-5);
		boss(false);
		assertTrue("skipped", frameCount() - start < 40);
		String[] slots = (String[]) Emu.get("World", "messageSlots");
		assertEquals(((String[]) Emu.get("World", "strings"))[0], slots[(Byte) Emu.get("World", "messageHead")]);

		pauseMenu(3); // restart the mission
		Emu.waitFor("gameState", 18, 2000L);
		play();
		toGoal();
		boss(true);
		start = frameCount();
		boss(false);
		assertTrue("watched to its end", frameCount() - start >= 40);
		Emu.frames(20);
		assertEquals("the message waits for a key", Boolean.FALSE, Emu.get("World", "controlsActive"));
		assertTrue("the message box", lit(0, 141, 240, 38) > 0);
		pauseMenu(4);
		Emu.waitFor("gameState", 3, 2000L);
	}

	@Test
	public void b_scriptRules() throws Exception {
		open(0);
		Emu.key(-6);
		Emu.waitFor("gameState", 18, 2000L);
		play();
		// cut (not skippable: header byte 4 = 9), wait 30, uncut, wait 6, plain message, wait 20, boxed message, an unknown op
		((byte[][]) Emu.get("World", "tileMap"))[0] = new byte[] {0, 0, 0, 0, 9, 3, 2, 30, 4, 2, 6, 1, 2, 1, 2, 20, 1, 1, 15, 7};
		toGoal();
		Object holder = boss(true);
		int start = frameCount();
		assertEquals("letterbox mode", 1, get(holder, "mode"));
		skipDelayOver();
		assertEquals("no skip hint", 0, lit(0, 290, 240, 12));
		Emu.key(-5);
		Emu.frames(2);
		assertSame("fire does not skip", holder, Emu.get("World", "boss"));
		boss(false);
		assertTrue("wait 30", frameCount() - start >= 30);
		assertEquals(Boolean.TRUE, Emu.get("World", "controlsActive"));
		Emu.waitFor("messageCount", 1, 2000L);
		start = frameCount();
		Emu.frames(2);
		assertTrue("the plain message on top", lit(0, 0, 240, 32) > 0);
		assertEquals("the game goes on", Boolean.TRUE, Emu.get("World", "controlsActive"));
		Emu.waitFor("controlsActive", false, 4000L);
		assertTrue("wait 20", frameCount() - start >= 18);
		Emu.frames(2);
		assertTrue("the boxed message", lit(0, 141, 240, 38) > 0);
		Emu.frames(10);
		assertEquals("it waits for a key", Boolean.FALSE, Emu.get("World", "controlsActive"));
		Emu.key(-5);
		Emu.waitFor("controlsActive", true, 1000L);
		Emu.frames(3);
		assertEquals("the unknown op ends the script", Boolean.FALSE, get(holder, "scripted"));
		assertNull("the holder is gone", ((Object[]) Emu.get("World", "objects"))[(Integer) get(holder, "objectIndex")]);
		assertEquals("no level end", (byte) 4, Emu.get("World", "gameState"));
		pauseMenu(4);
		Emu.waitFor("gameState", 3, 2000L);
	}

	@Test
	public void c_levelEndCountsTheBonusAndRecordsTheScore() throws Exception {
		open(0);
		Emu.key(-6);
		Emu.waitFor("gameState", 18, 2000L);
		play();
		Emu.set("Actor", "score", 3900); // as if won in combat
		toGoal();
		boss(true);
		skipDelayOver();
		Emu.key(-5);
		Emu.waitFor("messageCount", 1, 2000L);
		Emu.key(-5);
		Emu.waitFor("gameState", 13, 2000L);
		Object clear = Emu.get("World", "hudSprite");
		Emu.frames(3);
		assertEquals("the level-clear animation", 12, get(clear, "mode"));
		int bonus = (Integer) Emu.get("Actor", "timeBonus");
		assertTrue(bonus > 4000 && bonus < 5000);
		Emu.waitFor("gameState", 14, 15000L);
		int seen = 0;
		for (int left = bonus; left > 0; Emu.frames(1)) {
			left = (Integer) Emu.get("Actor", "timeBonus"); // read between two frames
			seen += left < bonus ? 1 : 0;
			assertEquals("counted into the score", 3900 + bonus, (Integer) Emu.get("Actor", "score") + left);
		}
		assertTrue("counted step by step", seen > 3);
		Emu.frames(20);
		assertTrue("promoted", (Byte) Emu.get("Player", "levelIndex") > 0);
		assertTrue("the grade", lit(131, 247, 100, 8) > 0);
		while (!String.valueOf(Emu.get("World", "gameState")).equals("18")) {
			Emu.key(-5);
		}
		assertEquals("the map of the next level", (byte) 1, Emu.get("World", "currentLevel"));
		byte[] table = (byte[]) Emu.get("World", "scoreData");
		int slot = (Byte) Emu.get("World", "scoreSlot");
		assertEquals("the table's entry", 3900 + bonus, table[slot * 10 + 2] << 8 & 0xff00 | table[slot * 10 + 3] & 0xff);
		assertEquals("Aaa", new String(table, slot * 10 + 4, 3, "ISO-8859-1"));
		assertEquals(slot, table[70]);
		Emu.key(-7);
		Emu.waitFor("gameState", 21, 2000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 2000L);
	}
}
