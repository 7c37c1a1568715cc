/*
 * Drives enemies and weapons through the running game. Each case loads its own level with
 * Emu.play, places the player with the CombatTest helpers and steps frames, then checks actor
 * fields read by reflection and pixels on the screen. All cases share the one game booted in
 * start. Positions given to place are whole pixels, while posX and posY hold them shifted left by
 * 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies, weapons, the carrier and the vehicle as a user meets them (helpers: CombatTest). */
public class EnemyTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.boot();
		Emu.toMenu();
		Emu.newGame();
	}

	/**
	 * True when the pixel's red byte is 0xff and its green byte is 0x30 or 0x32; shifting right by
	 * 8 drops the blue byte, so any blue value matches.
	 */
	private static boolean red(int x, int y) {
		return Emu.pixel(x, y) >> 8 == 0xff30 || Emu.pixel(x, y) >> 8 == 0xff32;
	}

	@Test
	public void hunterChasesRoundTheWallAndFires() throws Exception {
		Emu.play(0);
		Object p = CombatTest.player();
		CombatTest.place(p, 552, 232); // east of the wall column x 480..496, its gap at y 96..127
		Object h = null;
		boolean round = false;
		boolean face = false;
		boolean frame = false;
		// Runs for at most 900 frames and stops at the first hit, when the player's hp leaves its
		// starting 24.
		for (int n = 0; n < 900 && Emu.i(p, "hp") == 24; n++) {
			Emu.frames(1);
			// Keeps the first hunter found, so every later frame follows that one actor.
			h = h == null ? CombatTest.find(2) : h;
			// The hunter counts as having come round once it is east of x 496 and below y 128, on
			// the far side of the wall column and below its gap; round stays true once set.
			round |= h != null && Emu.i(h, "posX") > 496 << 8 && Emu.i(h, "posY") > 128 << 8;
		}
		assertTrue("the hunter came through the gap", round);
		assertTrue("its shots hurt", Emu.i(p, "hp") < 24);
		// Looks over 8 frames for the red face at (14,284) and the red frame at (0,150); each
		// counts if it is seen in any of those frames.
		for (int n = 0; n < 8; n++) {
			Emu.frames(1);
			face |= red(14, 284);
			frame |= red(0, 150);
		}
		assertTrue("the hurt face", face);
		assertTrue("the red frame", frame);
		assertEquals("being hurt ends the combo", 0, Emu.i("Actor", "comboLevel"));
	}

	@Test
	public void sightAndDistanceHoldFarAway() throws Exception {
		Emu.play(0);
		Object p = CombatTest.player();
		CombatTest.place(p, 312, 104); // near the hunter, which then enters the scene
		for (int n = 0; n < 60 && CombatTest.find(2) == null; n++) {
			Emu.frames(1);
		}
		Object h = CombatTest.find(2);
		// The checks run while paused, so no frame moves the actors between placing them and the
		// reflective calls.
		Emu.key(-6); // pause
		Emu.waitFor("gameState", 11, 5000L);
		// 520 - 136 = 384 px, which is 24 tiles of 16 px.
		CombatTest.place(h, 136, 280); // 24 tiles west of the player, the high wall at tile x 20 between them
		CombatTest.place(p, 520, 280);
		// probeLine is looked up by the player's superclass, the parameter type it is declared
		// with; getMethod finds it only if it is public.
		assertEquals("the high wall blocks the view", 2, h.getClass().getMethod("probeLine", p.getClass().getSuperclass()).invoke(h, p));
		// approxDistance is fetched as a declared method and made accessible, since getMethod is
		// not used to reach it.
		Method d = h.getClass().getDeclaredMethod("approxDistance", int.class, int.class, int.class, int.class);
		d.setAccessible(true);
		// The arguments are in 8.8 form: 6144 is 24 px and 8192 is 32 px. The exact distance, 40
		// px or 10240, lies above the expected 10172.
		assertEquals(8192 + 1980, d.invoke(h, 0, 0, 6144, 8192)); // 24 px off a 32 px line
		Emu.key(-7);
		Emu.waitFor("gameState", 4, 5000L);
	}

	@Test
	public void shotsSpareTheirOwnSide() throws Exception {
		Emu.play(1);
		Object p = CombatTest.player();
		CombatTest.place(p, 200, 100);
		Emu.frames(30);
		Object a = CombatTest.find(2, 2);
		Object b = CombatTest.find(2, Emu.i(a, "objectIndex") + 1);
		Emu.key(-6); // pause
		Emu.waitFor("gameState", 11, 5000L);
		// One shot is spawned by hunter a and two by the player, all with the same arguments, so
		// only the owner differs between them.
		Object[] shots = {CombatTest.call(a, "spawnActor", 10, 0, 6), CombatTest.call(p, "spawnActor", 10, 0, 6), CombatTest.call(p, "spawnActor", 10, 0, 6)};
		for (int k = 0; k < 3; k++) { // each shot ends inside the box of b, b, the player
			Object v = k < 2 ? b : p;
			// Setting goalX and goalY to the shot's own position makes each shot's goal the point
			// it is placed on, inside the victim's box.
			CombatTest.place(shots[k], Emu.i(v, "posX") >> 8, (Emu.i(v, "posY") >> 8) - 8);
			Emu.set(shots[k], "goalX", Emu.i(shots[k], "posX"));
			Emu.set(shots[k], "goalY", Emu.i(shots[k], "posY"));
		}
		// b's hp is read while paused, so the one change after resuming must come from the
		// player's shot: for example, 24 falls to 18.
		int hp = Emu.i(b, "hp");
		Emu.key(-7);
		Emu.waitFor("gameState", 4, 5000L);
		Emu.frames(2);
		assertEquals("only the player's shot hurts the hunter", hp - 6, Emu.i(b, "hp"));
		assertEquals("the player's own shot spares him", 24, Emu.i(p, "hp"));
	}

	@Test
	public void weaponsFromTheCrateSwitchFireAndFallBack() throws Exception {
		Emu.play(1);
		Object p = CombatTest.player();
		// A pool of 200 hp means the hits taken during this case cannot kill the player.
		Emu.set(p, "maxHp", 200);
		Emu.set(p, "hp", 200);
		CombatTest.place(p, 192, 232); // 40 px west of the arms crate
		// A weapon2Ammo of -1 marks a weapon that is not owned, as against 0 for one that is owned
		// but empty; the last checks rely on that difference.
		assertEquals("not owned", -1, Emu.i("Actor", "weapon2Ammo"));
		Emu.key(-4);
		Emu.key(42);
		// Waits at most 60 frames for the ammo to turn non-negative.
		for (int n = 0; n < 60 && Emu.i("Actor", "weapon2Ammo") < 0; n++) {
			Emu.frames(1);
		}
		assertEquals("the blown-up crate arms the player", 3, Emu.i("Actor", "weapon2Ammo"));
		assertEquals(50, Emu.i("Actor", "weapon3Ammo"));
		Emu.frames(10);
		Emu.key(35); // '#'
		Emu.frames(2);
		assertEquals(1, Emu.i("Actor", "selectedWeapon"));
		assertNotNull("the weapon shows on the player", Emu.get(p, "child"));
		Emu.key(-5);
		Emu.frames(15);
		assertEquals("a rocket", 2, Emu.i("Actor", "weapon2Ammo"));
		Emu.key(35);
		Emu.frames(2);
		assertEquals(2, Emu.i("Actor", "selectedWeapon"));
		Emu.key(-5);
		Emu.frames(40);
		// One press of fire with weapon 2 spends 20 rounds, so 50 falls to 30.
		assertEquals("a burst of 20", 30, Emu.i("Actor", "weapon3Ammo"));
		// With one rocket left, two presses of '#' go from weapon 2 round to weapon 1. Firing it
		// empties weapon2Ammo to 0, which drops the selection to 0. The next '#' then passes over
		// 1 and lands on 2.
		Emu.set("Actor", "weapon2Ammo", 1);
		Emu.key(35);
		Emu.key(35);
		Emu.frames(2);
		assertEquals(1, Emu.i("Actor", "selectedWeapon"));
		Emu.key(-5);
		Emu.frames(20);
		assertEquals("the empty weapon falls back to the rifle", 0, Emu.i("Actor", "selectedWeapon"));
		Emu.key(35);
		Emu.frames(2);
		assertEquals("'#' skips the empty weapon", 2, Emu.i("Actor", "selectedWeapon"));
	}

	@Test
	public void boardTheCarrierAndLeaveIt() throws Exception {
		Emu.play(7);
		Object p = CombatTest.player();
		Emu.set(p, "maxHp", 200);
		Emu.set(p, "hp", 200);
		CombatTest.place(p, 168, 120); // below the empty carrier at (168,72)
		Emu.key(-1);
		Emu.key(48); // '0'
		// Waits up to 60 frames for mode 30, the riding mode.
		for (int n = 0; n < 60 && Emu.i(p, "mode") != 30; n++) {
			Emu.frames(1);
		}
		Object c = Emu.get(p, "target");
		assertEquals("riding", 30, Emu.i(p, "mode"));
		assertEquals(7, Emu.i(c, "type"));
		// Riding keeps the player 12 px (3072 in 8.8) below the carrier's position.
		assertEquals(Emu.i(c, "posY") + (12 << 8), Emu.i(p, "posY"));
		Emu.key(-5);
		Emu.frames(2);
		assertNull("fire leaves the carrier", Emu.get(p, "target"));
		assertFalse(Emu.i(p, "mode") == 30);
	}

	@Test
	public void driveTheVehicleAndFireItsGuns() throws Exception {
		Emu.play(6);
		Object v = Emu.get("Actor", "lead");
		assertNotNull("the player's vehicle", v);
		int x = Emu.i(v, "posX");
		Emu.hold(-4, 30);
		assertTrue("it drives east", Emu.i(v, "posX") > x + (8 << 8));
		Emu.hold(-5, 6);
		Object mg = CombatTest.shot(11);
		assertSame("the machine gun", v, Emu.get(mg, "attackActor"));
		// Waits up to 100 frames for a cannon charge before pressing '*'; the shell spends it, so
		// charges is 0 again.
		for (int n = 0; n < 100 && Emu.i("Actor", "charges") == 0; n++) {
			Emu.frames(1);
		}
		Emu.key(42); // '*': the cannon
		Emu.frames(6);
		Object shell = CombatTest.shot(9);
		assertNotNull("a shell", shell);
		assertSame(v, Emu.get(shell, "attackActor"));
		assertEquals(0, Emu.i("Actor", "charges"));
	}
}
