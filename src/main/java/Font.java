/*
 * Draws 8x8 glyphs from a sheet with 16 per row; the sheet's height splits into six bands and
 * setPalette picks the band drawChar reads, so load must run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Font {
	public static int height = 8;
	private Image image;
	private int band;
	private int palette;

	public final void load(String path) {
		try {
			image = Image.createImage(path);
			band = image.getHeight() / 6;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setPalette(int n) {
		palette = n;
	}

	public final void drawChar(int glyph, int x, int y, Graphics g) {
		g.drawRegion(image, (glyph % 16) * 8, palette * band + (glyph / 16) * 8, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
