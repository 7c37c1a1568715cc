import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Shooting, reloading, grenades and rank as a user plays them; the static helpers serve the other fight tests. */
public class CombatTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.boot();
		Emu.toMenu();
		Emu.newGame();
	}

	static Object player() throws Exception {
		return Emu.get("Actor", "player");
	}

	/** The first live object of the type from index k on, or null; spawned shots start at World.sceneObjectTotal. */
	static Object find(int type, int k) throws Exception {
		Object[] all = (Object[]) Emu.get("World", "objects");
		for (; k < all.length; k++) {
			// Dead objects are skipped, so a killed actor stops being found before its slot is
			// cleared.
			if (all[k] != null && Emu.i(all[k], "type") == type && (Boolean) Emu.get(all[k], "alive")) {
				return all[k];
			}
		}
		return null;
	}

	static Object find(int type) throws Exception {
		return find(type, 0);
	}

	static Object shot(int type) throws Exception {
		return find(type, Emu.i("World", "sceneObjectTotal"));
	}

	/** Puts the actor (the player by default) at the px position and lets it stand there. */
	static void place(Object a, int x, int y) throws Exception {
		Emu.set(a, "posX", x << 8);
		Emu.set(a, "targetX", x << 8);
		Emu.set(a, "posY", y << 8);
		Emu.set(a, "targetY", y << 8);
	}

	/** Calls a public game method on o from the test thread; use it only while the game is paused. */
	static Object call(Object o, String name, int... a) throws Exception {
		Class<?>[] t = new Class<?>[a.length];
		Object[] v = new Object[a.length];
		for (int k = 0; k < a.length; k++) {
			t[k] = int.class;
			v[k] = a[k];
		}
		// Looks up a public method with only int parameters.
		return o.getClass().getMethod(name, t).invoke(o, v);
	}

	@Test
	public void shootHunterUntilItDies() throws Exception {
		Emu.play(0);
		Object p = player();
		Emu.set(p, "maxHp", 200);
		Emu.set(p, "hp", 200);
		place(p, 312, 104); // 80 px west of the hunter
		Emu.key(-4); // face east
		for (int n = 0; n < 60 && find(2) == null; n++) {
			Emu.frames(1);
		}
		Object h = find(2);
		assertNotNull("the hunter of level 0", h);
		int[] ammo = Emu.area(151, 287, 29, 9);
		assertEquals(30, Emu.i(p, "rounds"));
		// Pressed without release so fire is held across the frames below.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
		StringBuilder hits = new StringBuilder();
		int last = Emu.i(h, "hp");
		for (int n = 0; n < 300 && Emu.i(h, "hp") > 0; n++) {
			Emu.frames(1);
			if (Emu.i(h, "hp") != last) {
				last = Emu.i(h, "hp");
				hits.append(last).append(' ');
			}
		}
		// 20 hp in steps of 6 reaches 0 after four bullets.
		assertEquals("each rifle bullet takes 6", "14 8 2 0 ", hits.toString());
		assertEquals("the kill scores 100 x combo 1", 100, Emu.i("Actor", "score"));
		assertEquals(1, Emu.i("Actor", "comboLevel"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
		// At least four rounds, more than the three hits.
		assertTrue("rounds were spent", Emu.i(p, "rounds") < 27);
		assertFalse("the HUD ammo count changed", Arrays.equals(ammo, Emu.area(151, 287, 29, 9)));
		for (int n = 0; n < 100 && find(2) != null; n++) {
			Emu.frames(1);
		}
		assertNull("the dead hunter is gone", find(2));
	}

	@Test
	public void reloadSpendsAClipAndClipsRunOut() throws Exception {
		Emu.play(0);
		Object p = player();
		Emu.key(-3); // face west, away from the hunter
		Emu.set(p, "rounds", 1);
		assertEquals(2, Emu.i(p, "clips"));
		Emu.hold(-5, 12);
		Emu.frames(10);
		assertEquals("the empty rifle reloads", 30, Emu.i(p, "rounds"));
		assertEquals(1, Emu.i(p, "clips"));
		Emu.set(p, "clips", 0);
		Emu.set(p, "rounds", 1);
		Emu.hold(-5, 12);
		Emu.frames(5);
		assertEquals("no clip left: no reload", 0, Emu.i(p, "rounds"));
		for (int n = 0; n < 60 && Emu.i(p, "rounds") == 0; n++) {
			Emu.frames(1);
		}
		// With no clip left, rounds stay 0 until the HUD grants 6.
		assertEquals("the HUD hands out a few rounds", 6, Emu.i(p, "rounds"));
		Emu.frames(30);
		assertEquals("and the rifle keeps them until fire is pressed", 6, Emu.i(p, "rounds"));
	}

	@Test
	public void grenadeFliesExplodesAndShakes() throws Exception {
		Emu.play(0);
		Object p = player();
		Object t = find(5); // the target at (136,120)
		place(p, 200, 120);
		Emu.key(-3); // face west, 64 px from the target
		Emu.key(42);
		Object g = null;
		int shake = 0;
		int height = 0;
		for (int n = 0; n < 60 && (Boolean) Emu.get(t, "alive"); n++) {
			Emu.frames(1);
			g = g == null ? shot(9) : g;
			height = g == null ? 0 : Math.max(height, Emu.i(g, "depthOffset"));
			shake = Math.max(shake, Emu.i("World", "shakeY"));
		}
		assertNotNull("a grenade was thrown", g);
		assertTrue("it flies in an arc", height > 1024);
		assertEquals(2, Emu.i(p, "grenades"));
		assertFalse("the target near the blast is destroyed", (Boolean) Emu.get(t, "alive"));
		assertTrue("the screen shakes", shake > 0);
		Emu.frames(3);
		assertFalse("the grenade is spent", (Boolean) Emu.get(g, "alive"));
		assertEquals(100, Emu.i("Actor", "score"));
	}

	@Test
	public void grenadeHurtsOnlyWhatIsNear() throws Exception {
		Emu.play(1);
		Object p = player();
		Object near = find(6);
		Object far = find(8);
		Emu.key(-6); // pause: the scene stands still while the throw is set up
		Emu.waitFor("gameState", 11, 5000L);
		Emu.set(p, "goalX", 150 << 8);
		Emu.set(p, "goalY", 250 << 8);
		// Sheet 9 makes a type 9 grenade; this runs only while paused so the game thread does not
		// race it.
		Object g = call(p, "spawnActor", 9, 0, 0);
		place(near, 170, 250); // 20 px from where it lands
		place(far, 150, 280); // 30 px
		Emu.key(-7);
		Emu.waitFor("gameState", 4, 5000L);
		for (int n = 0; n < 100 && (Boolean) Emu.get(g, "alive"); n++) {
			Emu.frames(1);
		}
		assertEquals("20 damage within 24 px", 0, Emu.i(near, "hp"));
		// 30 px is outside the 24 px blast, so far keeps its hp.
		assertEquals(10, Emu.i(far, "hp"));
	}

	@Test
	public void rankRisesWhenTheScorePassesTheStep() throws Exception {
		Emu.play(0);
		Object p = player();
		// 3950 plus the 100 for the target crosses 4000.
		Emu.set("Actor", "score", 3950); // the step of rank 0 is 4000
		place(p, 200, 120);
		Emu.key(-3);
		Emu.key(42); // the grenade destroys the target: +100
		for (int n = 0; n < 100 && Emu.get("World", "cutsceneActor") != p; n++) {
			Emu.frames(1);
		}
		assertEquals(1, Emu.i("Player", "rank"));
		assertTrue("the badge ceremony", Emu.get("World", "cutsceneActor") == p && Emu.i(p, "mode") == 61);
		assertFalse((Boolean) Emu.get("World", "controlsActive"));
		Emu.waitFor("controlsActive", true, 10000L);
		assertEquals("the new rank's health", 28, Emu.i(p, "maxHp"));
		assertEquals(28, Emu.i(p, "hp"));
		assertEquals(5, Emu.i(p, "clips"));
	}
}
