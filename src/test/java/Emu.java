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
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "GloftBRAR")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
	}

	/** Waits until n more frames have been drawn. */
	public static void frames(int n) throws InterruptedException {
		int end = frames + n;
		long deadline = System.currentTimeMillis() + 5000L;
		while (frames < end && System.currentTimeMillis() < deadline) {
			Thread.sleep(5L);
		}
	}

	/** Presses and releases a key, then waits two frames. */
	public static void key(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		frames(1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(2);
	}

	public static int pixel(int x, int y) {
		return frame[y * 240 + x] & 0xffffff;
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

	/** Waits until World.name prints as value (so 3 matches a byte 3); fails after timeoutMs. */
	public static void waitFor(String name, Object value, long timeoutMs) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (MIDletBridge.getCurrentMIDlet() == null || !String.valueOf(get("World", name)).equals(String.valueOf(value))) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("World." + name + " is " + (MIDletBridge.getCurrentMIDlet() == null ? "?" : get("World", name)) + ", expected " + value);
			}
			Thread.sleep(20L);
		}
	}
}
