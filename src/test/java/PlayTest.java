import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Level 0 as a user plays it; the cases run in name order on one game. Player and crosshair start at (72,264) px. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
		Emu.waitFor("splashStage", 4, 30000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 10000L);
	}

	/** An instance field of a game object. */
	private static Object f(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field x = c.getDeclaredField(name);
				x.setAccessible(true);
				return x.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
	}

	private static void setF(Object o, String name, Object v) throws Exception {
		Field x = Class.forName("Actor", true, o.getClass().getClassLoader()).getDeclaredField(name);
		x.setAccessible(true);
		x.set(o, v);
	}

	private static int px(String name) throws Exception {
		return (Integer) f(Emu.get("Actor", "player"), name) >> 8;
	}

	private static void hold(int code, int n) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		for (int i = 0; i < n; i++) {
			Emu.frames(1);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Emu.frames(3);
	}

	private static int[] area(int x, int y, int w, int h) {
		int[] a = new int[w * h];
		for (int i = 0; i < a.length; i++) {
			a[i] = Emu.pixel(x + i % w, y + i / w);
		}
		return a;
	}

	/** Pixels of the colour in the area; colour -1 counts every lit pixel. */
	private static int count(int[] a, int colour) {
		int n = 0;
		for (int p : a) {
			n += p == colour || colour < 0 && p != 0 ? 1 : 0;
		}
		return n;
	}

	/** Main menu: New game, keep the name, fire on the map; returns when the level plays. */
	private static void newGame() throws Exception {
		Emu.key(-5);
		Emu.waitFor("gameState", 16, 5000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 18, 5000L);
		Emu.frames(2);
		Emu.key(-5);
	}

	@Test
	public void a_mapLoadsTheLevelWithPercentageAndTip() throws Exception {
		newGame();
		Emu.waitFor("gameState", 12, 5000L);
		int tip = 0;
		int bar = 0;
		while (String.valueOf(Emu.get("World", "gameState")).equals("12")) {
			tip = Math.max(tip, count(area(0, 28, 240, 12), -1));
			bar = Math.max(bar, count(area(0, 158, 240, 120), -1));
			Thread.sleep(5L);
		}
		assertTrue("tip drawn", tip > 100);
		assertTrue("bar and percentage drawn", bar > 500);
		Emu.waitFor("gameState", 4, 1000L);
		for (int i = 0; i < 45; i++) {
			Emu.frames(1); // the opening wipe
		}
		assertEquals(72, px("posX"));
		assertEquals(264, px("posY"));
		assertEquals("the left wall column at x 0", 0x808080, Emu.pixel(4, 200));
		assertTrue("the player is drawn on the floor", Emu.pixel(72, 146) != Emu.pixel(40, 146));
	}

	@Test
	public void b_walkTurnsScrollsAndStopsAtWalls() throws Exception {
		Object leader = Emu.get("Actor", "leader");
		hold(-4, 40);
		int x = px("posX");
		assertTrue(x > 120);
		assertEquals("faces east", 2, f(Emu.get("Actor", "player"), "mode"));
		assertEquals("crosshair 60 px ahead", x + 60, (Integer) f(leader, "posX") >> 8);
		Emu.frames(10);
		assertTrue("camera follows", (Integer) Emu.get("Actor", "cameraX") > 0);
		assertTrue("map scrolled", Emu.pixel(4, 200) != 0x808080);
		hold(-3, 80);
		assertEquals("the left wall stops him", 22, px("posX"));
		assertEquals(Boolean.TRUE, f(Emu.get("Actor", "player"), "flipX"));
		assertEquals(22 - 60, (Integer) f(leader, "posX") >> 8);
		Emu.frames(10);
		assertEquals(0, Emu.get("Actor", "cameraX"));
		hold(-1, 60);
		assertEquals("the wall row 10 stops him", 182, px("posY"));
		assertEquals("faces north", 0, f(Emu.get("Actor", "player"), "mode"));
		assertEquals(Boolean.FALSE, f(Emu.get("Actor", "player"), "flipX"));
	}

	@Test
	public void c_hudShowsRankNameHealthScoreAmmoGrenadesWeapon() throws Exception {
		Emu.frames(2);
		int[] rank = area(14, 300, 20, 10);
		int[] name = area(34, 300, 30, 10);
		int[] score = area(120, 300, 120, 10);
		int[] weapon = area(120, 276, 30, 10);
		int[] ammo = area(151, 287, 29, 10);
		assertTrue(count(rank, -1) > 20 && count(name, -1) > 10 && count(score, -1) > 20);
		assertTrue(count(weapon, -1) > 50 && count(ammo, -1) > 20 && count(area(215, 287, 25, 10), -1) > 5);
		assertEquals("24 hp: six green segments of 3x6", 6 * 18, count(area(47, 284, 60, 6), 0x57d400));
		Emu.set("Actor", "weapon2Ammo", 3); // as if picked up
		Emu.key(35); // '#': weapon 1
		Emu.frames(2);
		assertEquals((byte) 1, Emu.get("Actor", "selectedWeapon"));
		assertFalse("weapon icon", Arrays.equals(weapon, area(120, 276, 30, 10)));
		assertFalse("ammo", Arrays.equals(ammo, area(151, 287, 29, 10)));
		Emu.key(35); // weapon 2 has none
		assertEquals((byte) 0, Emu.get("Actor", "selectedWeapon"));
		Emu.set("Actor", "score", 4000); // the first promotion, with its ceremony
		Emu.waitFor("controlsActive", false, 5000L);
		Emu.waitFor("controlsActive", true, 10000L);
		Emu.frames(2);
		assertEquals((byte) 1, Emu.get("Player", "levelIndex"));
		assertFalse("rank", Arrays.equals(rank, area(14, 300, 20, 10)));
		assertFalse("score", Arrays.equals(score, area(120, 300, 120, 10)));
		assertEquals("28 hp: seven segments", 7 * 18, count(area(47, 284, 60, 6), 0x57d400));
	}

	@Test
	public void d_objectLeavingTheViewIsStoredAndSpawnedAgainWhereItWas() throws Exception {
		Object[] objects = (Object[]) Emu.get("World", "objects");
		int i = 0;
		while (objects[i] == null || !f(objects[i], "type").equals(5)) {
			i++;
		}
		Object target = objects[i];
		// pushed 16 px and hurt, as a fight would leave it
		setF(target, "posX", (Integer) f(target, "posX") + 4096);
		setF(target, "hp", 7);
		hold(-2, 70);
		Emu.frames(10);
		assertNull("released off the view", objects[i]);
		byte[] d = (byte[]) Emu.get("World", "sceneData");
		int o = ((int[]) Emu.get("World", "sceneOffsets"))[i];
		assertEquals(136 + 16, (d[o + 5] & 255) << 8 | d[o + 6] & 255);
		hold(-1, 70);
		Emu.frames(5);
		Object again = objects[i];
		assertNotNull("spawned again", again);
		assertNotSame(target, again);
		assertEquals((136 + 16) << 8, f(again, "posX"));
		assertEquals(120 << 8, f(again, "posY"));
		assertEquals(7, f(again, "hp"));
	}

	private static void pauseItem(int item, int state) throws Exception {
		Emu.key(-6);
		Emu.waitFor("gameState", 11, 3000L);
		for (int k = 0; k < item; k++) {
			Emu.key(-2);
		}
		Emu.key(-5);
		Emu.waitFor("gameState", state, 3000L);
	}

	@Test
	public void e_pauseMenuItemsDoWhatTheySay() throws Exception {
		pauseItem(0, 4); // resume
		Emu.key(-6);
		Emu.key(-7); // back resumes
		Emu.waitFor("gameState", 4, 3000L);
		pauseItem(1, 5); // options, back to the pause menu
		Emu.key(-7);
		Emu.waitFor("gameState", 11, 3000L);
		Emu.key(-2); // help
		Emu.key(-5);
		Emu.waitFor("gameState", 7, 3000L);
		Emu.key(-7);
		Emu.waitFor("gameState", 11, 3000L);
		Emu.key(-2); // restart: "no" keeps the pause menu, "yes" goes to the mission's map
		Emu.key(-5);
		Emu.waitFor("gameState", 21, 3000L);
		Emu.key(-7);
		Emu.waitFor("gameState", 11, 3000L);
		Emu.key(-5);
		Emu.waitFor("gameState", 21, 3000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 18, 3000L);
		Emu.key(-5);
		Emu.waitFor("gameState", 4, 20000L);
		assertEquals("back at the start", 264, px("posY"));
		assertEquals(0, Emu.get("Actor", "score"));
		pauseItem(4, 21); // main menu
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 3000L);
		newGame();
		Emu.waitFor("gameState", 4, 20000L);
		pauseItem(5, 21); // exit
		Object game = MIDletBridge.getCurrentMIDlet();
		Emu.key(-6);
		long end = System.currentTimeMillis() + 5000L;
		while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
		assertNotSame("the MIDlet was destroyed", game, MIDletBridge.getCurrentMIDlet());
	}
}
