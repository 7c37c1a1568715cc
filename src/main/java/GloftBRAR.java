/*
 * MIDlet entry: startApp creates the World canvas once, so a later startApp after pauseApp keeps
 * the running game.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftBRAR extends MIDlet {
	public static World canvas;

	public final void startApp() {
		if (canvas == null) {
			canvas = new World(this);
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
