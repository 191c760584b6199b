/*
 * Shows scrolling story text and then moves on. enter picks the text section and picture;
 * handleInput and update advance scrollTicks. paint scrolls the wrapped lines up through a clip
 * window over a CG animation or a still image. Once scrollTicks passes a length-based limit,
 * update either starts the next level, changes to scene 4, or resets and changes to scene 2,
 * depending on chapterPending and gameFinished. release frees the animations.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen implements Scene {
	private Image background;
	private AnimationPlayer buttonAnim;
	private String[] storyLines;
	private GameLoop input = GameLoop.getInstance();
	private boolean useAnim;
	private int scrollTicks;
	private int charsPerLine;
	private GameState state;
	private AnimationPlayer cgAnim;

	public StoryScreen() {
		this.state = GameState.getInstance();
		this.useAnim = true;
		this.charsPerLine = 10;
		this.scrollTicks = 0;
	}

	/**
	 * Picks the story text. With chapterPending it uses "story<chapterIndex>:"…"story<chapterIndex>End" plus
	 * an optional background. Otherwise, when gameFinished, it uses story2 over CG_6; if not, story1
	 * with the CG animation.
	 */
	public final void enter() {
		// Music restarts only at the end of the game, with musicLoop forced to 1.
		if (GameState.getInstance().gameFinished && this.state.musicAvailable && this.state.soundEnabled) {
			this.state.musicLoop = 1;
			this.input.playMusic(this.state.musicPath, this.state.musicLoop);
		}
		String script = GameUtil.readText("/sys/story1.txt");
		this.buttonAnim = new AnimationPlayer("/sys/menuElements/anniu.ani", "/sys/menuElements/");
		if (!this.state.chapterPending) {
			if (!GameState.getInstance().gameFinished) {
				if (this.useAnim) {
					this.cgAnim = new AnimationPlayer("/sys/menuElements/CG.ani", "/sys/menuElements/");
				}

				// Lines wrap at charsPerLine widths of one full-width character, ten with the
				// constructor's value.
				String storySection = GameUtil.extractSection(script, "story1:", "story1End");
				this.storyLines = GameUtil.wrapLines(storySection, "\r\n",
						GameUtil.font.stringWidth("哈") * this.charsPerLine);
			} else {
				this.background = GameUtil.loadImage("/sys/menuElements/CG_6.ps");
				String storySection = GameUtil.extractSection(script, "story2:", "story2End");
				this.storyLines = GameUtil.wrapLines(storySection, "\r\n",
						GameUtil.font.stringWidth("哈") * this.charsPerLine);
			}
		} else {
			if (this.state.chapterImage != null) {
				this.background = GameUtil
						.loadImage(new StringBuffer("/sys/menuElements/").append(this.state.chapterImage).toString());
			}

			String storySection = GameUtil.extractSection(script, new StringBuffer("story")
					.append(this.state.chapterIndex).append(":").toString(),
					new StringBuffer("story").append(this.state.chapterIndex).append("End").toString());
			this.storyLines = GameUtil.wrapLines(storySection, "\r\n",
					GameUtil.font.stringWidth("哈") * this.charsPerLine);
		}

		this.input.sceneReady = true;
	}

	public final void handleInput() {
		if (this.input.isKeyHeld(GameLoop.KEY_NUM5) || this.input.isKeyHeld(GameLoop.KEY_FIRE)) {
			// Holding confirm adds 5 per frame on top of update's 2, so the text runs 3.5 times as
			// fast.
			this.scrollTicks += 5;
		}

	}

	public final void update() {
		this.scrollTicks += 2;
		if (this.useAnim && this.cgAnim != null) {
			// The CG animation advances every third frame and stops on its last frame.
			if (GameLoop.getInstance().getFrameCount() % 3 == 0) {
				if (!this.cgAnim.isLastFrame(0)) {
					this.cgAnim.advance(0);
				}
			}
		}

		this.buttonAnim.advance(1);
		// The end point grows with the text: with 10 lines and fontHeight 16 it is 10 * 18 + 120 =
		// 300 ticks, or 150 frames without the confirm key.
		if (this.scrollTicks >= this.storyLines.length * (GameUtil.fontHeight + 2) + 120) {
			if (!this.state.chapterPending) {
				if (GameState.getInstance().gameFinished) {
					ScriptPlayer.getInstance().active = false;
					GameState.getInstance().reset();
					GameState.getInstance().changeScene((byte) 2);
					GameState.getInstance().gameFinished = false;
				} else {
					GameState.getInstance().changeScene((byte) 4);
					return;
				}
			} else {
				// chapterPending is cleared before initLevel, so the next visit shows the opening
				// or end-of-game text unless a new chapter is flagged.
				this.state.chapterPending = false;
				this.state.scriptPlayer.initLevel(this.state);
			}

		}
	}

	public final void paint(Graphics graphics) {
		int lineHeight = GameUtil.fontHeight + 2;
		if (this.useAnim && this.cgAnim != null) {
			this.cgAnim.draw(graphics, 0, 120, 120, false);
		} else {
			GameUtil.drawImage(graphics, this.background, 0, 35, 20);
		}

		graphics.setClip(10, 130, 220, 170);
		graphics.setColor(16777215);

		for (int i = 0; i < this.storyLines.length; ++i) {
			// Line i sits at 290 - scrollTicks + i * lineHeight, so text starts near the bottom of
			// the clip at y 300 and rises 1 pixel per tick.
			graphics.drawString(this.storyLines[i], 120, -this.scrollTicks + 290 + i * lineHeight, 17);
		}

		graphics.setClip(0, 0, 240, 320);
		this.buttonAnim.draw(graphics, 1, 120, 310, false);
	}

	public final void release() {
		this.buttonAnim.release();
		// enter loads a background only when chapterImage is set, so clearing it keeps a later
		// chapter from reusing this picture name.
		this.state.chapterImage = null;
		if (this.cgAnim != null) {
			this.cgAnim.release();
		}

	}
}
