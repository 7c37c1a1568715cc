/*
 * Plays level 0 as a user would: the loading screen, walking, the HUD, storing objects that leave
 * the view, and the pause menu. It checks fields read by reflection and pixels on the screen. The
 * cases share one game and run in name order, each relying on where the previous one left the
 * player. Positions read through px are shifted right by 8, so the fields hold pixels times 256.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
		Emu.toMenu();
	}

	private static int px(String name) throws Exception {
		// Turns the player's 8.8 field into whole pixels; 67584 (264 << 8) reads back as 264.
		return Emu.i(Emu.get("Actor", "player"), name) >> 8;
	}

	@Test
	public void a_mapLoadsTheLevelWithPercentageAndTip() throws Exception {
		Emu.newGame();
		Emu.frames(2);
		Emu.key(-5);
		Emu.waitFor("gameState", 12, 5000L);
		int tip = 0;
		int bar = 0;
		// The loading screen is sampled every 5 ms while state 12 lasts, keeping the largest lit
		// count seen in each area over the whole load.
		while (Emu.is("gameState", 12)) {
			tip = Math.max(tip, Emu.lit(0, 28, 240, 12));
			bar = Math.max(bar, Emu.lit(0, 158, 240, 120));
			Thread.sleep(5L);
		}
		assertTrue("tip drawn", tip > 100);
		assertTrue("bar and percentage drawn", bar > 500);
		Emu.waitFor("gameState", 4, 1000L);
		// 45 single frames let the opening wipe pass before the position and the map pixels are
		// checked.
		for (int i = 0; i < 45; i++) {
			Emu.frames(1); // the opening wipe
		}
		assertEquals(72, px("posX"));
		assertEquals(264, px("posY"));
		// Grey 0x808080 at screen x 4 is the left wall column while the camera is at 0; b relies
		// on this pixel changing once the map scrolls.
		assertEquals("the left wall column at x 0", 0x808080, Emu.pixel(4, 200));
		assertTrue("the player is drawn on the floor", Emu.pixel(72, 146) != Emu.pixel(40, 146));
	}

	@Test
	public void b_walkTurnsScrollsAndStopsAtWalls() throws Exception {
		Object leader = Emu.get("Actor", "leader");
		// After forty frames east, the player's x must pass 120 and the crosshair must stay 60 px
		// ahead of him.
		Emu.hold(-4, 40);
		int x = px("posX");
		assertTrue(x > 120);
		assertEquals("faces east", 2, Emu.get(Emu.get("Actor", "player"), "mode"));
		assertEquals("crosshair 60 px ahead", x + 60, (Integer) Emu.get(leader, "posX") >> 8);
		Emu.frames(10);
		assertTrue("camera follows", (Integer) Emu.get("Actor", "cameraX") > 0);
		assertTrue("map scrolled", Emu.pixel(4, 200) != 0x808080);
		// Walking west for 80 frames ends on the wall at x 22, with the crosshair 60 px behind him
		// at 22 - 60 = -38.
		Emu.hold(-3, 80);
		assertEquals("the left wall stops him", 22, px("posX"));
		assertEquals(Boolean.TRUE, Emu.get(Emu.get("Actor", "player"), "flipX"));
		assertEquals(22 - 60, (Integer) Emu.get(leader, "posX") >> 8);
		Emu.frames(10);
		assertEquals(0, Emu.get("Actor", "cameraX"));
		// Walking north for 60 frames ends at y 182, stopped by wall row 10.
		Emu.hold(-1, 60);
		assertEquals("the wall row 10 stops him", 182, px("posY"));
		assertEquals("faces north", 0, Emu.get(Emu.get("Actor", "player"), "mode"));
		assertEquals(Boolean.FALSE, Emu.get(Emu.get("Actor", "player"), "flipX"));
	}

	@Test
	public void c_hudShowsRankNameHealthScoreAmmoGrenadesWeapon() throws Exception {
		Emu.frames(2);
		// The HUD regions are captured before anything changes, so later frames can be compared
		// with them pixel by pixel.
		int[] rank = Emu.area(14, 300, 20, 10);
		int[] name = Emu.area(34, 300, 30, 10);
		int[] score = Emu.area(120, 300, 120, 10);
		int[] weapon = Emu.area(120, 276, 30, 10);
		int[] ammo = Emu.area(151, 287, 29, 10);
		assertTrue(Emu.count(rank, -1) > 20 && Emu.count(name, -1) > 10 && Emu.count(score, -1) > 20);
		assertTrue(Emu.count(weapon, -1) > 50 && Emu.count(ammo, -1) > 20 && Emu.lit(215, 287, 25, 10) > 5);
		// Each health segment is 3x6 = 18 pixels of 0x57d400. 24 hp gives 6 segments, so one
		// segment stands for 4 hp, and the 28 hp after promotion gives 7.
		assertEquals("24 hp: six green segments of 3x6", 6 * 18, Emu.count(Emu.area(47, 284, 60, 6), 0x57d400));
		Emu.set("Actor", "weapon2Ammo", 3); // as if picked up
		Emu.key(35); // '#': weapon 1
		Emu.frames(2);
		assertEquals((byte) 1, Emu.get("Actor", "selectedWeapon"));
		assertFalse("weapon icon", Arrays.equals(weapon, Emu.area(120, 276, 30, 10)));
		assertFalse("ammo", Arrays.equals(ammo, Emu.area(151, 287, 29, 10)));
		// Only weapon2Ammo was set, so '#' from weapon 1 passes over weapon 2 and wraps to 0.
		Emu.key(35); // weapon 2 has none
		assertEquals((byte) 0, Emu.get("Actor", "selectedWeapon"));
		// Score 4000 brings the first promotion; controls going off and then on again bracket its
		// ceremony, after which rank is 1.
		Emu.set("Actor", "score", 4000); // the first promotion, with its ceremony
		Emu.waitFor("controlsActive", false, 5000L);
		Emu.waitFor("controlsActive", true, 10000L);
		Emu.frames(2);
		assertEquals((byte) 1, Emu.get("Player", "rank"));
		assertFalse("rank", Arrays.equals(rank, Emu.area(14, 300, 20, 10)));
		assertFalse("score", Arrays.equals(score, Emu.area(120, 300, 120, 10)));
		assertEquals("28 hp: seven segments", 7 * 18, Emu.count(Emu.area(47, 284, 60, 6), 0x57d400));
	}

	@Test
	public void d_objectLeavingTheViewIsStoredAndSpawnedAgainWhereItWas() throws Exception {
		Object[] objects = (Object[]) Emu.get("World", "objects");
		int i = 0;
		// Scans for the first object of type 5, passing null slots; the loop has no bound, so one
		// must be present in objects at this point.
		while (objects[i] == null || !Emu.get(objects[i], "type").equals(5)) {
			i++;
		}
		Object target = objects[i];
		// pushed 16 px and hurt, as a fight would leave it
		Emu.set(target, "posX", (Integer) Emu.get(target, "posX") + 4096);
		Emu.set(target, "hp", 7);
		// Walking south for 70 frames takes the object out of view, which empties its slot in
		// objects.
		Emu.hold(-2, 70);
		Emu.frames(10);
		assertNull("released off the view", objects[i]);
		byte[] d = (byte[]) Emu.get("World", "sceneData");
		int o = ((int[]) Emu.get("World", "sceneOffsets"))[i];
		// The stored entry keeps x as a big-endian 16-bit pixel value in bytes 5 and 6 of the
		// object's record in sceneData.
		assertEquals(136 + 16, (d[o + 5] & 255) << 8 | d[o + 6] & 255);
		// Walking back north brings the object into view again; a new actor fills the same slot
		// with the stored x, y and hp.
		Emu.hold(-1, 70);
		Emu.frames(5);
		Object again = objects[i];
		assertNotNull("spawned again", again);
		assertNotSame(target, again);
		assertEquals((136 + 16) << 8, Emu.get(again, "posX"));
		assertEquals(120 << 8, Emu.get(again, "posY"));
		assertEquals(7, Emu.get(again, "hp"));
	}

	/**
	 * Opens pause (state 11), steps down item times from the first item, confirms, and waits for
	 * the state that item leads to.
	 */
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
		// Item 4 is the main menu and item 5 is exit; both ask first in state 21 and are answered
		// with Yes.
		pauseItem(4, 21); // main menu
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 3000L);
		Emu.newGame();
		Emu.frames(2);
		Emu.play();
		pauseItem(5, 21); // exit
		// Destroying the MIDlet shows as MIDletBridge's current MIDlet changing; this is polled
		// every 20 ms for up to 5 s.
		Object game = MIDletBridge.getCurrentMIDlet();
		Emu.key(-6);
		long end = System.currentTimeMillis() + 5000L;
		while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
		assertNotSame("the MIDlet was destroyed", game, MIDletBridge.getCurrentMIDlet());
	}
}
