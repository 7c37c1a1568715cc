import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens of the main menu; each test starts and ends on the main menu. */
public class MenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
		Emu.toMenu();
	}

	@Test
	public void newGameTakesANameAndShowsTheMap() throws Exception {
		Emu.open(0);
		Emu.waitFor("gameState", 16, 2000L);
		Emu.key(-7); // back
		Emu.waitFor("gameState", 3, 2000L);
		Emu.open(0);
		Emu.waitFor("gameState", 16, 2000L);
		for (int i = 0; i < 3; i++) {
			Emu.key(42); // '*' deletes the "AAA" offered
		}
		Emu.key(-6); // an empty name is not taken
		Emu.frames(3);
		assertEquals("16", String.valueOf(Emu.get("World", "gameState")));
		// Keys work multi-tap: repeated presses of one key cycle its letters.
		Emu.key(52);
		Emu.key(52); // 4 4: H
		Emu.waitFor("nameCursor", 1, 3000L); // the cursor moves on after a pause
		Emu.key(52);
		Emu.key(52);
		Emu.key(52); // I
		Emu.key(53); // another key starts the next letter at once: J
		// '*' deletes the J, leaving HI.
		Emu.key(42);
		assertEquals("HI", String.valueOf((char[]) Emu.get("World", "playerName")).trim());
		Emu.key(-6);
		Emu.waitFor("gameState", 18, 2000L);
		// The shown name keeps only the first letter capital: HI becomes Hi.
		assertEquals("Hi", ((String) Emu.get("World", "displayName")).trim());
		Emu.frames(3);
		assertNotEquals(0, Emu.pixel(120, 130)); // the map of level 1
		assertTrue(Emu.lit(0, 177, 240, 24) > 0); // its briefing text
		// Back from the map asks first. Yes returns to the main menu.
		Emu.key(-7);
		Emu.key(-6); // back to the main menu
		Emu.waitFor("gameState", 3, 2000L);
	}

	@Test
	public void optionsToggleSoundAndMessages() throws Exception {
		Emu.open(1);
		Emu.waitFor("gameState", 5, 2000L);
		// Fire toggles the selected option, and each toggle is checked both ways.
		Emu.key(-5);
		Emu.waitFor("soundOn", false, 1000L);
		Emu.key(-5);
		Emu.waitFor("soundOn", true, 1000L);
		// Down moves to the messages option.
		Emu.key(-2);
		Emu.key(-5);
		Emu.waitFor("messagesOn", false, 1000L);
		Emu.key(-5);
		Emu.waitFor("messagesOn", true, 1000L);
		Emu.key(-7);
		Emu.waitFor("gameState", 3, 1000L);
	}

	@Test
	public void highScoresShowTheDefaultTable() throws Exception {
		Emu.open(2);
		Emu.waitFor("gameState", 8, 2000L);
		byte[] table = (byte[]) Emu.get("World", "scoreData");
		String[] strings = (String[]) Emu.get("World", "strings");
		int last = Integer.MAX_VALUE;
		// There are seven rows of 10 bytes: a 4-byte big-endian score, then a 6-byte padded name.
		// The default names are strings 135 to 141, and the scores strictly fall.
		for (int i = 0; i < 7; i++) {
			assertEquals(strings[135 + i], new String(table, i * 10 + 4, 6, "ISO-8859-1").trim());
			int score = ByteBuffer.wrap(table, i * 10, 4).getInt();
			assertTrue(score > 0 && score < last);
			last = score;
		}
		Emu.frames(2);
		assertTrue(Emu.lit(0, 110, 240, 8) > 0); // the first row is drawn
		Emu.key(-7);
		Emu.waitFor("gameState", 3, 2000L);
	}

	@Test
	public void helpHasTwoPages() throws Exception {
		Emu.open(3);
		Emu.waitFor("gameState", 7, 2000L);
		Emu.frames(2);
		int page = Emu.rows(100, 250);
		Emu.key(-6);
		// The page turn must change the screen rows 100..250.
		assertNotEquals(page, Emu.rows(100, 250));
		Emu.key(-7);
		Emu.waitFor("gameState", 3, 1000L);
	}

	@Test
	public void aboutPagesCarryTheVersion() throws Exception {
		Emu.open(5);
		Emu.waitFor("gameState", 6, 2000L);
		// The about text is string 30.
		assertTrue(((String[]) Emu.get("World", "strings"))[30].startsWith("Version 1.0.0^"));
		Emu.frames(2);
		int page = Emu.rows(104, 231);
		Emu.key(-6);
		assertNotEquals(page, Emu.rows(104, 231));
		Emu.key(-6);
		Emu.key(-6); // the last (third) page leads back to the first
		// textOffset 0 marks the first page again.
		Emu.waitFor("textOffset", 0, 1000L);
		Emu.frames(2);
		assertEquals(page, Emu.rows(104, 231));
		Emu.key(-7);
		Emu.waitFor("gameState", 3, 1000L);
	}
}
