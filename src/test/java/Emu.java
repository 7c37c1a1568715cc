import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Boots the MIDlet in MicroEmulator inside the test JVM (one game per JVM). */
public final class Emu {
	/** The last frame, 240x320 ARGB. */
	public static volatile int[] frame = new int[240 * 320];
	/**
	 * Written only by the repaint listener and read by the test thread; volatile makes the count
	 * visible.
	 */
	public static volatile int frames;
	/** Every URL the game passed to platformRequest. */
	public static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

	private static Common common;

	/** Starts the MIDlet again after it has exited; the record stores are kept. */
	public static void restart() throws Exception {
		common.initMIDlet(true);
	}

	public static void boot() throws Exception {
		final NoUiDisplayComponent display = new NoUiDisplayComponent();
		display.addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				int[] rgb = new int[240 * 320];
				image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
				// A new array per frame, so a reader never sees half of two frames.
				frame = rgb;
				frames++;
			}
		});
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				urls.add(url);
				return false;
			}
		};
		// The initializer block runs before initParams, so the attributes exist when the MIDlet
		// starts.
		common = new Common(context) {
			{
				// the jar's manifest entries (pom.xml) serve as the application properties
				Matcher m = Pattern.compile("<((?:MIDlet|URL)-[\\w-]+)>([^<]*)<")
						.matcher(new String(Files.readAllBytes(Paths.get("pom.xml")), "UTF-8"));
				while (m.find()) {
					jad.getMainAttributes().putValue(m.group(1), m.group(2));
				}
			}
		};
		// In-memory record stores, so no saved game survives the JVM.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "GloftBRAR")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
	}

	/** Waits until n more frames have been drawn. */
	public static void frames(int n) throws InterruptedException {
		// The deadline is per call, so a stalled game fails the next assertion instead of hanging.
		int end = frames + n;
		long deadline = System.currentTimeMillis() + 5000L;
		while (frames < end && System.currentTimeMillis() < deadline) {
			Thread.sleep(5L);
		}
	}

	/** Holds a key down for n frames, then waits two frames. */
	public static void hold(int code, int n) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		for (int i = 0; i < n; i++) {
			frames(1); // each frame has its own timeout
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(2);
	}

	/** Presses and releases a key, then waits two frames. */
	public static void key(int code) throws InterruptedException {
		hold(code, 1);
	}

	/** Presses the key that ends the MIDlet and waits until MicroEmulator's launcher has taken over. */
	public static void pressToEnd(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		frames(1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		long deadline = System.currentTimeMillis() + 5000L;
		// The current MIDlet changes class once the launcher takes over.
		while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftBRAR")) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the MIDlet did not end");
			}
			Thread.sleep(20L);
		}
	}

	/** After boot or restart: answers the sound question with yes and waits for the main menu. */
	public static void toMenu() throws Exception {
		waitFor("splashStage", 4, 40000L);
		key(-6);
		waitFor("gameState", 3, 10000L);
	}

	/** Moves the main menu strip to the item and selects it (0 new game; with a saved game 1 is Continue). */
	public static void open(int item) throws Exception {
		waitFor("gameState", 3, 2000L);
		// At most 8 steps right, then select whatever is highlighted.
		for (int i = 0; i < 8 && !is("menuIndex", item); i++) {
			key(-4);
		}
		key(-5);
	}

	/** Main menu: New game, keeping the name offered; waits for the map. */
	public static void newGame() throws Exception {
		open(0);
		waitFor("gameState", 16, 5000L);
		key(-6);
		waitFor("gameState", 18, 5000L);
	}

	/** From the map: fire loads the level; waits until it plays. */
	public static void play() throws Exception {
		key(-5);
		waitFor("gameState", 4, 20000L);
	}

	/** Starts the level from its map (as after "Restart mission") and lets it play 25 frames. */
	public static void play(int level) throws Exception {
		set("World", "currentLevel", (byte) level);
		set("World", "gameState", (byte) 18);
		// Lets the game notice the new state before fire is pressed.
		frames(2);
		play();
		frames(25);
	}

	public static int pixel(int x, int y) {
		return frame[y * 240 + x] & 0xffffff;
	}

	/** The pixels of the rectangle in the last frame, row by row. */
	public static int[] area(int x, int y, int w, int h) {
		int[] f = frame;
		int[] a = new int[w * h];
		for (int k = 0; k < a.length; k++) {
			a[k] = f[(y + k / w) * 240 + x + k % w] & 0xffffff;
		}
		return a;
	}

	/** Pixels of the colour in the area; colour -1 counts every lit pixel. */
	public static int count(int[] a, int colour) {
		int n = 0;
		for (int p : a) {
			n += p == colour || colour < 0 && p != 0 ? 1 : 0;
		}
		return n;
	}

	/** The number of lit pixels in the rectangle of the last frame. */
	public static int lit(int x, int y, int w, int h) {
		return count(area(x, y, w, h), -1);
	}

	/** A hash of the pixels in rows y0..y1-1 of the last frame. */
	public static int rows(int y0, int y1) {
		return Arrays.hashCode(area(0, y0, 240, y1 - y0));
	}

	private static Field field(String className, String name) throws Exception {
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		Field f = Class.forName(className, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static of a game class, as the game's class loader sees it. */
	public static Object get(String className, String name) throws Exception {
		return field(className, name).get(null);
	}

	public static void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}

	public static int i(String className, String name) throws Exception {
		return ((Number) get(className, name)).intValue();
	}

	/** A field of a game object (an Actor). */
	public static Object get(Object o, String name) throws Exception {
		// Fields are looked up on Actor, so only fields declared there work, even on a subclass
		// instance.
		return field("Actor", name).get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field("Actor", name).set(o, value);
	}

	public static int i(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	/** Whether World.name prints as value (so 3 matches a byte 3). */
	public static boolean is(String name, Object value) throws Exception {
		// Comparing printed values lets an Integer match a byte or int field.
		return String.valueOf(get("World", name)).equals(String.valueOf(value));
	}

	/** Waits until World.name prints as value; fails after timeoutMs. */
	public static void waitFor(String name, Object value, long timeoutMs) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		// The current MIDlet is null during a restart; waiting continues until it is back.
		while (MIDletBridge.getCurrentMIDlet() == null || !is(name, value)) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("World." + name + " is " + (MIDletBridge.getCurrentMIDlet() == null ? "?" : get("World", name)) + ", expected " + value);
			}
			Thread.sleep(20L);
		}
	}
}
