/*
 * Keeps a black 30x40 image and a tinted copy made by ImageTinter, and paints that copy tiled 8 by
 * 8 over a 240x320 area. setup must run before advance or draw, because it creates the base image.
 * Each advance moves the tint phase one fixed step up or down and rebuilds the tinted copy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorCycler {
	private Image baseImage;
	private Image tintedImage;
	private int phase = 0;
	private int direction;
	public final void setup(int phase, int direction) {
		this.baseImage = Image.createImage(30, 40);
		this.baseImage.getGraphics().setColor(0);
		this.baseImage.getGraphics().fillRect(0, 0, 30, 40);
		this.direction = direction;
		this.phase = phase;
		ImageTinter.setTintColor(this.phase);
		this.tintedImage = ImageTinter.getInstance().tint(this.baseImage);
		System.out.println("over");
	}
	public final void advance() {
		// Direction 0 steps the phase down and any other value steps it up. Int overflow wraps, so
		// eight steps in one direction return to the starting phase.
		if (this.direction == 0) {
			this.phase -= 536870912;
		} else {
			this.phase += 536870912;
		}
		ImageTinter.setTintColor(this.phase);
		this.tintedImage = ImageTinter.getInstance().tint(this.baseImage);
	}
	public final int getPhase() {
		return this.phase;
	}
	public final int getDirection() {
		return this.direction;
	}
	public final void clear() {
		this.tintedImage = null;
		this.baseImage = null;
	}
	public final void draw(Graphics graphics) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				graphics.drawImage(this.tintedImage, i * 30, j * 40, 20);
			}
		}
	}
}
