import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksFirst() throws Exception {
		MenuTest.toMenu();
		MenuTest.open(6);
		Emu.waitFor("gameState", 21, 2000L);
		Emu.key(-7); // no
		Emu.waitFor("gameState", 3, 2000L);
		MenuTest.open(6);
		Emu.waitFor("gameState", 21, 2000L);
		MenuTest.pressToEnd(-6); // yes
	}
}
