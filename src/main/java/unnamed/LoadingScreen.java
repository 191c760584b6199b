/*
 * Runs a loading scene that shows a tinted map backdrop, wrapped tip text and three role
 * animations walking across the screen. When the walk ends, update switches to the scene in
 * nextScene. enter flips the shared loadingRunsRight flag, so each load walks the opposite way to
 * the last one. update moves scrollX 8 pixels per tick and advances every player, and paint draws
 * from that same scrollX. nextScene must be set before the walk ends, and release frees the
 * players made by enter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements Scene, Runnable {
	private Image background;
	private AnimationPlayer[] roles = new AnimationPlayer[3];
	private GameLoop manager = GameLoop.getInstance();
	private GameState settings = GameState.getInstance();
	private String[] tipLines;
	/**
	 * Tip text wraps at this many widths of one reference glyph, and paint centres the block on
	 * half of that count.
	 */
	private int charsPerLine = 12;
	private int lineSpacing = GameUtil.fontHeight + 10;
	private String[] roleFiles = { "per_zhujue1.ani", "per_zhujue2.ani", "per_zhujue0.ani" };
	private int walkAction;
	private int bottomOffset;
	public byte nextScene;
	private int scrollX;

	public final void enter() {
		// 加载背景
		background = GameUtil.loadImage("/map/map.ps");
		if (background != null) {
			ImageTinter.getInstance();
			ImageTinter.setTintColor(1073741824);
			background = ImageTinter.getInstance().tint(background);
		}

		// 切换加载标志
		settings.loadingRunsRight = !settings.loadingRunsRight;

		// 初始化角色数组
		roles = new AnimationPlayer[roleFiles.length];

		// 加载并格式化提示文本
		tipLines = GameUtil.wrapLines(
			GameState.getInstance().loadText().text, 
			"\r\n", 
			GameUtil.font.stringWidth("\u54c8") * charsPerLine
		);

		// 创建角色动画
		for (int i = 0; i < roles.length; i++) {
			roles[i] = new AnimationPlayer(
				new StringBuffer().append("/role/").append(roleFiles[i]).toString(), 
				"/role/"
			);
		}

		// 设置初始参数
		if (settings.loadingRunsRight) {
			// Walking right starts at the left edge with action 7 and draws the roles at y
			// 320-20-20=280. Walking left starts at x 240 with action 6 and draws them at y 230.
			scrollX = 0;
			walkAction = 7;
			bottomOffset = 20;
		} else {
			scrollX = 240;
			walkAction = 6;
			bottomOffset = 70;
		}

		manager.sceneReady = true;
	}

	/**
	 * Releases the players created by enter.
	 */
	public final void release() {
		for (int i = 0; i < roles.length; i++) {
			roles[i].release();
		}
	}

	public final void update() {
		if (!settings.loadingRunsRight) {
			// 向左移动
			scrollX -= 8;
			// Three roles spaced 40 apart put the last one 80 pixels behind the first, so the
			// leftward walk ends at -80, which takes 40 ticks from 240. The rightward walk ends
			// when the first role reaches 240, after 30 ticks from 0.
			if (scrollX <= -(roles.length - 1) * 40) {
				manager.sceneManager.switchScene(nextScene);
			} else {
				for (int i = 0; i < roles.length; i++) {
					roles[i].advance(walkAction);
				}
			}
		} else {
			// 向右移动
			scrollX += 8;
			if (scrollX >= 240) {
				manager.sceneManager.switchScene(nextScene);
			} else {
				for (int i = 0; i < roles.length; i++) {
					roles[i].advance(walkAction);
				}
			}
		}
	}

	public final void paint(Graphics g) {
		// 绘制背景
		if (background != null) {
			// Anchor 20 is TOP|LEFT. Without a backdrop, the whole 240x320 screen is filled
			// instead.
			GameUtil.drawImage(g, background, 0, 0, 20);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		}

		// 绘制提示文本
		g.setColor(16777215);
		for (int i = 0; tipLines != null && i < tipLines.length; i++) {
			// The wrap width is charsPerLine glyphs, so starting at 120 minus half of it (6 glyphs)
			// centres the block on the 240-wide screen.
			g.drawString(
				tipLines[i], 
				120 - GameUtil.font.stringWidth("\u54c8") * (charsPerLine >> 1), 
				20 + lineSpacing * i, 
				20
			);
		}

		// 绘制角色
		for (int i = 0; i < roles.length; i++) {
			roles[i].draw(
				g, 
				walkAction, 
				scrollX + i * 40, 
				320 - bottomOffset - 20, 
				false
			);
		}

		// 绘制等待文本
		g.setColor(16771588);
		// Anchor 40 is BOTTOM|RIGHT, which pins the waiting message to the lower right corner at
		// 235,315.
		g.drawString(
			"\u7a0d\u7b49\u7247\u523b\uff0c\u6e38\u620f\u66f4\u52a0\u7cbe\u5f69...", 
			235, 
			315, 
			40
		);
	}

	public final void handleInput() {
	}

	public final void run() {
	}
}
