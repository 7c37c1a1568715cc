import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class MoreGamesTest {
	@Test
	public void browsesTheGamesAndOpensALink() throws Exception {
		Emu.boot();
		Emu.toMenu();
		// Four presses right reach item 4, this screen.
		for (int i = 0; i < 4; i++) {
			Emu.key(-4);
		}
		// Press and release are split, so frames pass while fire is held down.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(-5);
		boolean bar = false;
		for (int i = 0; i < 20 && !bar; i++) {
			Emu.frames(1);
			bar = Emu.pixel(60, 213) == 0xffffff; // the loading bar's frame
		}
		display.keyReleased(-5);
		assertTrue("no loading bar", bar);
		Emu.frames(10);
		Emu.key(-7);
		Emu.frames(1);
		assertEquals(0, Emu.pixel(40, 150)); // the two-line menu
		Emu.key(-5); // its first line closes it
		Emu.frames(1);
		assertNotEquals(0, Emu.pixel(40, 150));
		Emu.key(-7);
		Emu.key(-2);
		Emu.key(-5); // the second line returns to the main menu
		Emu.waitFor("gameState", 3, 2000L);
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
				throw new RecordStoreNotFoundException(name); // from here on the phone's store fails
			}
		});
		Emu.open(4); // the screen loads all the same
		Emu.frames(10);
		Emu.key(-4);
		Emu.key(-4);
		Emu.key(-3);
		Emu.key(-3);
		Emu.key(-3); // game 1 -> 3 -> past game 1 to the operator entry
		// No link is opened before fire.
		assertEquals(0, Emu.urls.size());
		Emu.pressToEnd(-5); // fire opens its link, then the MIDlet ends
		// Exactly one link is opened, the operator entry's.
		assertEquals(Arrays.asList("http://localhost/games"), Emu.urls);
	}
}
