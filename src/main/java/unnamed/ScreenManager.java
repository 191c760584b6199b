/*
 * Keeps the one active Scene and swaps it by numeric id. start sets the engine's frame interval to
 * 50 and opens scene 1, while stop only stops the current scene. setScreen first tears down the
 * old scene: it clears keys, disables input, stops sound if it is on, clears sceneReady, stops the
 * scene and drops it. It then builds the new one and calls its start. Input is not re-enabled in
 * this file.
 */
package unnamed;

public final class ScreenManager {
   private GameEngine input = GameEngine.getInstance();
   private Scene screen;

   public final void start() {
      this.input.setFrameInterval(50);
      this.setScreen(1);
   }

   public final void stop() {
      if (this.screen != null) {
         this.screen.stop();
      }

   }

   public final Scene getScreen() {
      return this.screen;
   }

   public final void setScreen(int id) {
      GameEngine.clearKeys();
      this.input.setEnabled(false);
      if (this.screen != null) {
         if (GameState.getInstance().soundOn) {
            this.input.stopSound();
         }

         this.input.sceneReady = false;
         this.screen.stop();
         this.screen = null;
         // The old scene reference is dropped first, so the collection request can reclaim it
         // before the next scene allocates.
         System.gc();
      }

      switch(id) {
      case 1:
         this.screen = new SplashScreen();
         break;
      case 2:
         this.screen = new MenuScreen2();
         break;
      case 3:
         this.screen = new StoryScroll();
         break;
      // Id 4 does not construct a scene; it reuses GameState's mainScene after loadMainScene has
      // set it up.
      case 4:
         GameState.getInstance().loadMainScene();
         this.screen = GameState.getInstance().mainScene;
         break;
      case 5:
         this.screen = new BattleScene();
         break;
      case 6:
         this.screen = new MenuScreen();
         break;
      case 7:
         this.screen = new ExtraScreen();
         break;
      case 8:
         this.screen = new ShopScreen();
      }

      // An id outside 1 to 8 leaves screen null, and this call then throws NullPointerException.
      this.screen.start();
   }
}
