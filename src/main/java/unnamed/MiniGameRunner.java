/*
 * Runs a mini-game from /sys/1.sms through an SmsPlayer and records how it ended. start stops the
 * music, builds the player with this object as its callback target, loads the chosen game and sets
 * running and muted. onKey forwards keys only while running, and onSuccess, onFail and onCancel
 * undo the muting, restart music and clear running.
 */
package unnamed;

public final class MiniGameRunner {

	SmsPlayer player;
	boolean succeeded;
	public boolean running;

	public MiniGameRunner() {
		GameLoop.getInstance();
		GameUtil.loadImage("/sys/menuElements/zi_2.ps");
		GameUtil.loadImage("/sys/menuElements/anniu_1.ps");
	}

	public final void start(int miniGameId) {
		try {
			if (GameState.getInstance().musicAvailable && GameState.getInstance().soundEnabled) {
				GameLoop.getInstance().stopMusic();

			}

			// The four codes are the up, down, confirm and close key masks listed in
			// MenuPanel.update.
			this.player = new SmsPlayer(240, 320, 4096, 8192, 131072, 262144, this);
			this.player.load("/sys/1.sms", miniGameId);
			this.running = true;
			GameState.getInstance().muted = true;
			int prevId = 0;
		} catch (Exception e) {
			// If creating or loading the player throws, running and muted keep their previous
			// values.
			e.printStackTrace();
		}
	}

	public final void onFail() {
		if (GameState.getInstance().musicAvailable && GameState.getInstance().soundEnabled) {
			GameLoop.getInstance().playMusic(GameState.getInstance().musicPath, GameState.getInstance().musicLoop);
		}

		System.out.println("fail");
		GameState.getInstance().muted = false;
		this.succeeded = false;
		this.running = false;
	}

	/**
	 * All three callbacks restart the music when musicAvailable and soundEnabled are set, clear muted
	 * and stop running. Only success sets succeeded.
	 */
	public final void onSuccess() {
		System.out.println("success");
		if (GameState.getInstance().musicAvailable && GameState.getInstance().soundEnabled) {
			GameLoop.getInstance().playMusic(GameState.getInstance().musicPath, GameState.getInstance().musicLoop);
		}

		this.succeeded = true;
		GameState.getInstance().muted = false;
		this.running = false;
	}

	public final void onCancel() {
		System.out.println("isCancel");
		if (GameState.getInstance().musicAvailable && GameState.getInstance().soundEnabled) {
			GameLoop.getInstance().playMusic(GameState.getInstance().musicPath, GameState.getInstance().musicLoop);
		}

		GameState.getInstance().muted = false;
		this.succeeded = false;
		this.running = false;
	}

	protected final void onKey(int keyCode) {
		if (this.running) {
			if (this.player != null) {
				this.player.pressKey(keyCode);
			}
		}
	}
}
