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
		Emu.waitFor("splashStage", 4, 30000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 10000L);
		Emu.key(-5); // New game
		Emu.waitFor("gameState", 16, 5000L);
		Emu.key(-6); // keep the name: the map
		Emu.waitFor("gameState", 18, 5000L);
	}

	/** Starts the level from the map (as after "Restart mission") and waits until it plays. */
	static void play(int level) throws Exception {
		Emu.set("World", "currentLevel", (byte) level);
		Emu.set("World", "gameState", (byte) 18);
		Emu.frames(2);
		Emu.key(-5);
		Emu.waitFor("gameState", 4, 20000L);
		Emu.frames(25);
	}

	static Object get(Object o, String name) throws Exception {
		return o.getClass().getField(name).get(o);
	}

	static int i(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object v) throws Exception {
		o.getClass().getField(name).set(o, v);
	}

	static Object player() throws Exception {
		return Emu.get("Actor", "player");
	}

	/** The first live object of the type from index k on, or null; spawned shots start at World.sceneObjectTotal. */
	static Object find(int type, int k) throws Exception {
		Object[] all = (Object[]) Emu.get("World", "objects");
		for (; k < all.length; k++) {
			if (all[k] != null && i(all[k], "type") == type && (Boolean) get(all[k], "alive")) {
				return all[k];
			}
		}
		return null;
	}

	static Object find(int type) throws Exception {
		return find(type, 0);
	}

	static Object shot(int type) throws Exception {
		return find(type, stat("World", "sceneObjectTotal"));
	}

	/** Puts the actor (the player by default) at the px position and lets it stand there. */
	static void place(Object a, int x, int y) throws Exception {
		set(a, "posX", x << 8);
		set(a, "targetX", x << 8);
		set(a, "posY", y << 8);
		set(a, "targetY", y << 8);
	}

	static void hold(int code, int n) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Emu.frames(n);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Emu.frames(2);
	}

	static int[] area(int x, int y, int w, int h) {
		int[] a = new int[w * h];
		for (int k = 0; k < a.length; k++) {
			a[k] = Emu.pixel(x + k % w, y + k / w);
		}
		return a;
	}

	static int stat(String cls, String name) throws Exception {
		return ((Number) Emu.get(cls, name)).intValue();
	}

	/** Calls a public game method on o from the test thread; use it only while the game is paused. */
	static Object call(Object o, String name, int... a) throws Exception {
		Class<?>[] t = new Class<?>[a.length];
		Object[] v = new Object[a.length];
		for (int k = 0; k < a.length; k++) {
			t[k] = int.class;
			v[k] = a[k];
		}
		return o.getClass().getMethod(name, t).invoke(o, v);
	}

	@Test
	public void shootHunterUntilItDies() throws Exception {
		play(0);
		Object p = player();
		set(p, "maxHp", 200);
		set(p, "hp", 200);
		place(p, 312, 104); // 80 px west of the hunter
		Emu.key(-4); // face east
		for (int n = 0; n < 60 && find(2) == null; n++) {
			Emu.frames(1);
		}
		Object h = find(2);
		assertNotNull("the hunter of level 0", h);
		int[] ammo = area(151, 287, 29, 9);
		assertEquals(30, i(p, "cooldown"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
		StringBuilder hits = new StringBuilder();
		int last = i(h, "hp");
		for (int n = 0; n < 300 && i(h, "hp") > 0; n++) {
			Emu.frames(1);
			if (i(h, "hp") != last) {
				last = i(h, "hp");
				hits.append(last).append(' ');
			}
		}
		assertEquals("each rifle bullet takes 6", "14 8 2 0 ", hits.toString());
		assertEquals("the kill scores 100 x combo 1", 100, stat("Actor", "score"));
		assertEquals(1, stat("Actor", "comboLevel"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
		assertTrue("rounds were spent", i(p, "cooldown") < 27);
		assertFalse("the HUD ammo count changed", Arrays.equals(ammo, area(151, 287, 29, 9)));
		for (int n = 0; n < 100 && find(2) != null; n++) {
			Emu.frames(1);
		}
		assertNull("the dead hunter is gone", find(2));
	}

	@Test
	public void reloadSpendsAClipAndClipsRunOut() throws Exception {
		play(0);
		Object p = player();
		Emu.key(-3); // face west, away from the hunter
		set(p, "cooldown", 1);
		assertEquals(2, i(p, "clips"));
		hold(-5, 12);
		Emu.frames(10);
		assertEquals("the empty rifle reloads", 30, i(p, "cooldown"));
		assertEquals(1, i(p, "clips"));
		set(p, "clips", 0);
		set(p, "cooldown", 1);
		hold(-5, 12);
		Emu.frames(5);
		assertEquals("no clip left: no reload", 0, i(p, "cooldown"));
		for (int n = 0; n < 60 && i(p, "cooldown") == 0; n++) {
			Emu.frames(1);
		}
		assertEquals("the HUD hands out a few rounds", 6, i(p, "cooldown"));
		Emu.frames(30);
		assertEquals("and the rifle keeps them until fire is pressed", 6, i(p, "cooldown"));
	}

	@Test
	public void grenadeFliesExplodesAndShakes() throws Exception {
		play(0);
		Object p = player();
		Object t = find(5); // the target at (136,120)
		place(p, 200, 120);
		Emu.key(-3); // face west, 64 px from the target
		Emu.key(42);
		Object g = null;
		int shake = 0;
		int height = 0;
		for (int n = 0; n < 60 && (Boolean) get(t, "alive"); n++) {
			Emu.frames(1);
			g = g == null ? shot(9) : g;
			height = g == null ? 0 : Math.max(height, i(g, "depthOffset"));
			shake = Math.max(shake, stat("World", "shakeY"));
		}
		assertNotNull("a grenade was thrown", g);
		assertTrue("it flies in an arc", height > 1024);
		assertEquals(2, i(p, "grenades"));
		assertFalse("the target near the blast is destroyed", (Boolean) get(t, "alive"));
		assertTrue("the screen shakes", shake > 0);
		Emu.frames(3);
		assertFalse("the grenade is spent", (Boolean) get(g, "alive"));
		assertEquals(100, stat("Actor", "score"));
	}

	@Test
	public void grenadeHurtsOnlyWhatIsNear() throws Exception {
		play(1);
		Object p = player();
		Object near = find(6);
		Object far = find(8);
		Emu.key(-6); // pause: the scene stands still while the throw is set up
		Emu.waitFor("gameState", 11, 5000L);
		set(p, "goalX", 150 << 8);
		set(p, "goalY", 250 << 8);
		Object g = call(p, "spawnActor", 9, 0, 0);
		place(near, 170, 250); // 20 px from where it lands
		place(far, 150, 280); // 30 px
		Emu.key(-7);
		Emu.waitFor("gameState", 4, 5000L);
		for (int n = 0; n < 100 && (Boolean) get(g, "alive"); n++) {
			Emu.frames(1);
		}
		assertEquals("20 damage within 24 px", 0, i(near, "hp"));
		assertEquals(10, i(far, "hp"));
	}

	@Test
	public void rankRisesWhenTheScorePassesTheStep() throws Exception {
		play(0);
		Object p = player();
		Emu.set("Actor", "score", 3950); // the step of rank 0 is 4000
		place(p, 200, 120);
		Emu.key(-3);
		Emu.key(42); // the grenade destroys the target: +100
		for (int n = 0; n < 100 && Emu.get("World", "boss") != p; n++) {
			Emu.frames(1);
		}
		assertEquals(1, stat("Player", "levelIndex"));
		assertTrue("the badge ceremony", Emu.get("World", "boss") == p && i(p, "mode") == 61);
		assertFalse((Boolean) Emu.get("World", "controlsActive"));
		Emu.waitFor("controlsActive", true, 10000L);
		assertEquals("the new rank's health", 28, i(p, "maxHp"));
		assertEquals(28, i(p, "hp"));
		assertEquals(5, i(p, "clips"));
	}
}
