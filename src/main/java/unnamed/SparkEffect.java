/*
 * Simulates a field of falling sparks around a camera, drawn either as randomly chosen images or
 * as small cross shapes. render both updates and draws each frame, so it is called once per frame.
 * The parallel arrays share one index per spark, and an age of zero marks a slot to respawn.
 * Sparks fall by their speed and sway sideways according to where y sits in an 80-pixel band.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SparkEffect {
	private boolean useImages;
	private Image[] images;
	private int[] xs;
	private int[] ys;
	private int[] speeds;
	private Image[] frames;
	/**
	 * Zero means the slot respawns on the next render, and a live spark holds a positive value.
	 */
	private int[] ages;
	private int areaWidth;
	private int areaHeight;
	private Random rand;

	public SparkEffect(int count, boolean useImages, Image[] images, int width, int height) {
		this.rand = new Random();
		this.images = images;
		this.useImages = useImages;
		xs = new int[count];
		ys = new int[count];
		speeds = new int[count];
		ages = new int[count];
		areaWidth = 240;
		areaHeight = 320;
		if (useImages) {
			frames = new Image[count];
		}
	}

	private int randomInRange(int min, int max) {
		// The unsigned shift clears the sign bit so the modulo is never negative, which gives
		// min..max inclusive. For example, 1..3 takes a value mod 3 plus 1.
		return (rand.nextInt() >>> 1) % (max - min + 1) + min;
	}

	public final void render(Graphics g, int cameraX, int cameraY) {
		// 更新火花位置、年龄和图像
		for (int i = 0; i < xs.length; i++) {
			if (ages[i] <= 0) {
				// Respawn lands anywhere in the view widened by half its size on every side: x
				// from cameraX-120 to cameraX+360, and y from cameraY-160 to cameraY+480.
				xs[i] = randomInRange(
					cameraX - (areaWidth >> 1), 
					cameraX + areaWidth + (areaWidth >> 1)
				);
				ys[i] = randomInRange(
					cameraY - (areaHeight >> 1), 
					cameraY + areaHeight + (areaHeight >> 1)
				);
				speeds[i] = randomInRange(1, 3);
				if (useImages) {
					frames[i] = images[randomInRange(0, images.length - 1)];
				}
				ages[i]++;
			} else if (xs[i] < cameraX - (areaWidth >> 1) || 
					xs[i] > cameraX + areaWidth + (areaWidth >> 1) || 
					ys[i] < cameraY - (areaHeight >> 1) || 
					ys[i] > cameraY + areaHeight + (areaHeight >> 1)) {
				// A spark that drifts out of the widened area is flagged for respawn rather than
				// moved.
				ages[i] = 0;
			} else {
				ys[i] += speeds[i];
				// The first 30 pixels of each 80 band push right by 2. After that, image sparks
				// move left 2 up to 60 and left 1 beyond it. Plain sparks move left 2 up to 40,
				// left 1 up to 59, and right 1 from 60, so a plain spark at y 45 moves x by -1.
				if (ys[i] % 80 < 30) {
					xs[i] += 2;
				} else if (useImages) {
					if (ys[i] % 80 >= 30 && ys[i] % 80 <= 60) {
						xs[i] -= 2;
					} else if (ys[i] % 80 > 60 && ys[i] % 80 < 90) {
						xs[i]--;
					} else {
						xs[i]++;
					}
				} else if (ys[i] % 80 >= 30 && ys[i] % 80 <= 40) {
					xs[i] -= 2;
				} else if (ys[i] % 80 > 40 && ys[i] % 80 < 60) {
					xs[i]--;
				} else {
					xs[i]++;
				}
			}
		}

		// 绘制火花
		g.setColor(16777215);
		for (int i = 0; i < xs.length; i++) {
			// Culling is horizontal only: anything up to 240 pixels right of the camera is drawn
			// at screen coordinates.
			if (xs[i] > 0 && xs[i] - cameraX < 240) {
				if (useImages) {
					g.drawImage(frames[i], xs[i] - cameraX, ys[i] - cameraY, 0);
				} else if (i % 5 < 2) {
					g.fillRect(xs[i] - cameraX, ys[i] - cameraY, 3, 1);
					g.fillRect(xs[i] - cameraX + 1, ys[i] - cameraY - 1, 1, 3);
				} else {
					g.fillRect(xs[i] - cameraX, ys[i] - cameraY, 4, 2);
					g.fillRect(xs[i] - cameraX + 1, ys[i] - cameraY - 1, 2, 4);
				}
			}
		}
	}
}
