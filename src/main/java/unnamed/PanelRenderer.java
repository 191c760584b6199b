/*
 * Draws a framed menu panel: a filled area, a 10x11 grid of 16-pixel background tiles starting at
 * (40, 66) and, when showFrame is set, border pieces placed around the given rectangle. The four
 * images load on the first call. releaseImages drops the three border images, and because loading
 * is keyed on borderTop, the next drawPanel reloads all four. Every call ends with the clip set to
 * the whole 240x320 screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PanelRenderer {
	private Image borderTop;
	private Image borderMiddle;
	private Image borderBottom;
	private Image background;
	private int lastWidth;
	private int lastHeight;
	public final void drawPanel(Graphics graphics, int x, int y, int pad, int width, int height, boolean showShadow, boolean showFrame) {
		if (this.borderTop == null) {
			this.borderTop = GameUtil.loadImage("/sys/menuElements/b_1.ps");
			this.borderMiddle = GameUtil.loadImage("/sys/menuElements/b_2.ps");
			this.borderBottom = GameUtil.loadImage("/sys/menuElements/b_3.ps");
			this.background = GameUtil.loadImage("/sys/menuElements/UI_allback2.ps");
		}
		int bodyHeight = height;
		// GameUtil.resetState runs whenever width or height differs from the previous call.
		if (this.lastWidth != width) {
			this.lastWidth = width;
			GameUtil.resetState();
		}
		if (this.lastHeight != height) {
			this.lastHeight = height;
			GameUtil.resetState();
		}
		GameUtil.fillPanel(graphics, width - 4, height - 4, 2630042);
		for (int row = 0; row < 11; row++) {
			for (int col = 0; col < 10; col++) {
				graphics.drawImage(this.background, 40 + (col << 4), 66 + (row << 4), 0);
			}
		}
		if (showFrame) {
			graphics.setClip(x - 26, y - 27, width + 46, bodyHeight + 111);
			// The top and middle pieces are each drawn twice at the centre column x 120: once
			// directly and once through drawRegion with transform 2 and the opposite horizontal
			// anchor, so the two copies meet at that column.
			GameUtil.drawImage(graphics, this.borderTop, 120, y + 22, 40);
			GameUtil.drawRegion(graphics, this.borderTop, 0, 0, this.borderTop.getWidth(), this.borderTop.getHeight(), 2, 120, y + 22, 36);
			GameUtil.drawImage(graphics, this.borderMiddle, 120, y + 22 + bodyHeight + 2 - 18, 24);
			GameUtil.drawRegion(graphics, this.borderMiddle, 0, 0, this.borderMiddle.getWidth(), this.borderMiddle.getHeight(), 2, 120, y + 22 + bodyHeight + 2 - 18, 20);
			// Side pieces sit at mid-height; e.g. y 60 and height 100 give 60 + 22 + 50 - 8 = 124.
			GameUtil.drawImage(graphics, this.borderBottom, x + 6 + 6, y + 22 + (bodyHeight >> 1) - 8, 24);
			GameUtil.drawRegion(graphics, this.borderBottom, 0, 0, this.borderBottom.getWidth(), this.borderBottom.getHeight(), 1, x + 6 + 6, y + 22 + (bodyHeight >> 1) - 8, 40);
			GameUtil.drawRegion(graphics, this.borderBottom, 0, 0, this.borderBottom.getWidth(), this.borderBottom.getHeight(), 2, x + 6 + width - 6, y + 22 + (bodyHeight >> 1) - 8, 20);
			GameUtil.drawRegion(graphics, this.borderBottom, 0, 0, this.borderBottom.getWidth(), this.borderBottom.getHeight(), 3, x + 6 + width - 6, y + 22 + (bodyHeight >> 1) - 8, 36);
		} else {
			graphics.setClip(x, y, width + 20, bodyHeight);
		}
		graphics.setClip(0, 0, 240, 320);
	}
	public final void releaseImages() {
		this.borderTop = null;
		this.borderMiddle = null;
		this.borderBottom = null;
	}
}
