/*
 * Kills the player on level 0 and goes through the game-over screen: the retry, the single
 * continue, restarting through the map, and leaving to the main menu. The cases share one game and
 * depend on their order, since each begins on the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Death and the game-over screen with each of its choices; the cases run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.boot();
		Emu.toMenu();
		Emu.newGame();
		Emu.play(0);
	}

	/** The player, down to his last point, stands 60 px from the hunter until it shoots him. */
	private static void die() throws Exception {
		Object p = CombatTest.player();
		CombatTest.place(p, 332, 104);
		Emu.set(p, "hp", 1);
		// Waits up to 30 s for state 10, the game-over screen, then for its stateTimer to reach 40
		// before the screen is read.
		Emu.waitFor("gameState", 10, 30000L);
		Emu.waitFor("stateTimer", 40, 10000L);
		Emu.frames(2);
	}

	private static int timer() throws Exception {
		return Emu.i("World", "stateTimer");
	}

	@Test
	public void a_retryOnceThenTheContinueQuestion() throws Exception {
		die();
		assertTrue("the title", Emu.lit(0, 31, 240, 8) > 0);
		assertTrue("the mission goal", Emu.lit(0, 120, 240, 8) > 0);
		assertTrue("rank and name", Emu.lit(0, 135, 240, 8) > 0);
		assertTrue("'You were killed.'", Emu.lit(0, 151, 240, 8) > 0);
		assertTrue("a closing line", Emu.lit(0, 165, 240, 8) > 0);
		// One fire press moves stateTimer to 80, the choices, and raises continueCount to 1.
		Emu.key(-5);
		assertEquals("the choices", 80, timer());
		assertEquals(1, Emu.i("World", "continueCount"));
		assertTrue(Emu.lit(0, 175, 240, 8) > 0 && Emu.lit(0, 186, 240, 8) > 0 && Emu.lit(0, 197, 240, 8) > 0);
		Emu.key(-5); // Retry
		Emu.waitFor("gameState", 4, 5000L);
		assertEquals(24, Emu.i(CombatTest.player(), "hp"));
		die();
		Emu.key(-5);
		// The second death shows the question at 50 instead. After a Yes, a third death goes
		// straight to 80 with continueCount at 2.
		assertEquals("now the question", 50, timer());
		assertTrue("'Use a continue?'", Emu.lit(0, 151, 240, 8) > 0 && Emu.lit(0, 175, 240, 8) == 0);
		Emu.key(-6); // Yes
		Emu.waitFor("gameState", 4, 5000L);
		die();
		Emu.key(-5);
		assertEquals("the continue is used up: straight to the choices", 80, timer());
		assertEquals(2, Emu.i("World", "continueCount"));
	}

	@Test
	public void b_restartViaTheMap() throws Exception {
		// Starts on the choices left by the previous case; one step down selects Restart mission.
		Emu.key(-2);
		Emu.key(-5); // Restart mission
		Emu.waitFor("gameState", 21, 5000L);
		Emu.key(-7); // No: back to the choices
		Emu.waitFor("gameState", 10, 5000L);
		assertEquals(80, timer());
		Emu.key(-5);
		Emu.key(-6); // Yes
		Emu.waitFor("gameState", 18, 5000L);
		Emu.key(-5);
		Emu.waitFor("gameState", 4, 20000L);
		assertEquals("a fresh start", 0, Emu.i("World", "continueCount"));
	}

	@Test
	public void c_mainMenu() throws Exception {
		Emu.frames(25);
		die();
		Emu.key(-5);
		// Steps down until choiceIndex is 2, whatever the index was after the death.
		while (Emu.i("World", "choiceIndex") != 2) {
			Emu.key(-2);
		}
		Emu.key(-5); // Main menu
		// Main menu sets pendingState 19 and waits for a Yes before state 3 follows.
		Emu.waitFor("pendingState", 19, 5000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 5000L);
	}
}
