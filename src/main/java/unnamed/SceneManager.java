/*
 * Owns the current scene and swaps it by a numeric type. switchScene clears keys, unpauses the
 * loop and tears down the old scene by stopping music when available, clearing sceneReady,
 * releasing it and requesting GC. It then builds the new scene and calls enter. start sets the
 * frame delay, then shows type 1.
 */
package unnamed;

public final class SceneManager {
	private GameLoop engine = GameLoop.getInstance();
	private Scene scene;
	public final void start() {
		this.engine.setFrameDelay(60);
		this.switchScene(1);
	}
	public final void dispose() {
		if (this.scene != null) {
			this.scene.release();
		}
	}
	public final Scene getScene() {
		return this.scene;
	}
	public final void switchScene(int type) {
		GameLoop.clearKeys();
		this.engine.setPaused(false);
		if (this.scene != null) {
			if (GameState.getInstance().musicAvailable) {
				this.engine.stopMusic();
			}
			this.engine.sceneReady = false;
			this.scene.release();
			this.scene = null;
			System.gc();
		}
		switch(type) {
		case 1:
			this.scene = new SplashScreen();
			break;
		case 2:
			this.scene = new MenuScreen();
			break;
		case 3:
			this.scene = new StoryScreen();
			break;
		case 4:
			// Type 4 reuses the stage object that GameState builds in loadStage.
			GameState.getInstance().loadStage();
			this.scene = GameState.getInstance().stage;
			break;
		case 5:
			this.scene = new BattleScreen();
			break;
		case 7:
			this.scene = new LoadingScreen();
			break;
		}
		this.scene.enter();
	}
}
