/*
 * Runs the game twice on one record store. The first run plays level 0 under a new name and exits.
 * The second run checks that the save record and the high-score table were read back, continues
 * from level 1, and checks that all 7 table entries still hold a name and a score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The save and the high-score table outlive the MIDlet: two runs on one record store. */
public class SaveTest {
	/**
	 * Reads a slot's score as a big-endian 32-bit int from the first 4 bytes of its 10-byte row;
	 * slot 3's row starts at byte 30.
	 */
	private static int score(byte[] table, int slot) {
		return (table[slot * 10] & 0xff) << 24 | (table[slot * 10 + 1] & 0xff) << 16 | (table[slot * 10 + 2] & 0xff) << 8 | table[slot * 10 + 3] & 0xff;
	}

	/** On the level end screen: fire skips the count, then leads to the next map; returns the score. */
	private static int skipCount(int bonus) throws Exception {
		// A single fire press skips the count, so the score plus the bonus must be in place at
		// once.
		int score = (Integer) Emu.get("Actor", "score") + bonus;
		Emu.key(-5);
		assertEquals("fire skips the count", score, Emu.get("Actor", "score"));
		while (!Emu.is("gameState", 18)) {
			Emu.key(-5);
		}
		return score;
	}

	@Test
	public void continueAndHighScoresOutliveTheMidlet() throws Exception {
		Emu.boot();
		Emu.toMenu();
		Emu.open(0);
		Emu.waitFor("gameState", 16, 2000L);
		Emu.key(53); // '5' adds a J
		Emu.key(-6);
		Emu.waitFor("gameState", 18, 2000L);
		Emu.play();
		Emu.set("Actor", "score", 3900);
		int score = skipCount(ScriptTest.finish());
		byte rank = (Byte) Emu.get("Player", "rank");
		// In the expected save the score goes in as its low 16 bits: for 3900 + 4500 = 8400
		// (0x20D0), the two bytes are 32 and -48.
		byte[] save = {1, rank, 0, 0, (byte) (score >> 8), (byte) score, 'A', 'a', 'a', 'j', 0, 0};
		int slot = (Byte) Emu.get("World", "scoreSlot");
		assertTrue("entered", slot < 7 && score(((byte[]) Emu.get("World", "scoreData")), slot) == score);
		Emu.key(-7); // to the main menu, then exit
		Emu.waitFor("gameState", 21, 2000L);
		Emu.key(-6);
		Emu.waitFor("gameState", 3, 2000L);
		Emu.open(7); // exit
		Emu.waitFor("gameState", 21, 2000L);
		Emu.pressToEnd(-6);

		Emu.restart();
		Emu.toMenu();
		assertArrayEquals("the save record", save, (byte[]) Emu.get("World", "levelSave"));
		byte[] table = (byte[]) Emu.get("World", "scoreData");
		// Byte 70, just past 7 rows of 10 bytes, holds the slot of the last entry.
		assertEquals("the table record", slot, table[70]);
		assertEquals(score, score(table, slot));
		Emu.open(3); // high scores
		Emu.waitFor("gameState", 8, 2000L);
		Emu.frames(2);
		// The row for a slot is drawn at y 110 + 16 * slot.
		assertTrue("the entry is listed", Emu.lit(62, 110 + slot * 16, 60, 8) > 0);
		Emu.key(-7);
		Emu.waitFor("gameState", 3, 2000L);
		Emu.open(1); // Continue
		Emu.waitFor("gameState", 18, 2000L);
		assertEquals((byte) 1, Emu.get("World", "currentLevel"));
		Emu.play();
		assertEquals("Aaaj", ((String) Emu.get("World", "displayName")).trim());
		assertEquals(rank, Emu.get("Player", "rank"));
		assertEquals(score, Emu.get("Actor", "score"));
		score = skipCount(ScriptTest.finish());
		table = (byte[]) Emu.get("World", "scoreData");
		assertEquals("the entry moved up", score, score(table, (Byte) Emu.get("World", "scoreSlot")));
		for (int i = 0; i < 7; i++) {
			assertTrue("entry " + i + " kept", table[i * 10 + 4] != 0 && score(table, i) > 0);
		}
	}
}
