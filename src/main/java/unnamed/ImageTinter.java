/*
 * Lazily created singleton that returns a new image in which each pixel with a nonzero alpha byte
 * is ANDed with a mask, while fully transparent pixels stay zero. The mask comes from a static
 * color that setTintColor changes for every later tint call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageTinter {
	private static ImageTinter instance = null;
	private int[] pixels;
	private int[] tintedPixels;
	private static int tintColor = -1325400064;
	public static ImageTinter getInstance() {
		if (instance == null) {
			instance = new ImageTinter();
		}
		return instance;
	}
	public static void setTintColor(int color) {
		tintColor = color;
	}
	public final Image tint(Image image) {
		this.pixels = new int[image.getWidth() * image.getHeight()];
		this.tintedPixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(this.pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < this.tintedPixels.length; i++) {
			if ((this.pixels[i] & -16777216) != 0) {
				// Addition binds tighter than &, so the pixel is ANDed with the sum tintColor +
				// 16777215.
				this.tintedPixels[i] = this.pixels[i] & tintColor + 16777215;
			}
		}
		Image tinted = Image.createRGBImage(this.tintedPixels, image.getWidth(), image.getHeight(), true);
		this.pixels = null;
		this.tintedPixels = null;
		return tinted;
	}
}
