/*
 * Checks that the menu's exit item asks first: No returns to the menu, Yes ends the MIDlet.
 */
import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksFirst() throws Exception {
		Emu.boot();
		Emu.toMenu();
		Emu.open(6);
		Emu.waitFor("gameState", 21, 2000L);
		Emu.key(-7); // no
		Emu.waitFor("gameState", 3, 2000L);
		Emu.open(6);
		Emu.waitFor("gameState", 21, 2000L);
		Emu.pressToEnd(-6); // yes
	}
}
