/*
 * A singleton that drives the frame loop on its own thread. start creates the SceneManager, shows
 * the canvas and launches the thread. Each frame either waits for a key after an interruption or
 * passes input and update to the current scene, then repaints synchronously and sleeps out the
 * rest of frameDelay. Key state is a static bitmask in GameCanvas, and paused hides it from every
 * query. stop ends the loop, after which the scene manager is disposed and Main exits.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.Main;

public final class GameLoop implements Runnable {
   /** Bits of GameCanvas.keyState: the arrow keys, FIRE, the right soft key and the digits 2, 4, 5, 6 and 8. */
   public static final int KEY_UP = 0x1000, KEY_NUM2 = 0x4, KEY_DOWN = 0x2000, KEY_NUM8 = 0x100;
   public static final int KEY_LEFT = 0x4000, KEY_NUM4 = 0x10, KEY_RIGHT = 0x8000, KEY_NUM6 = 0x40;
   public static final int KEY_FIRE = 0x10000, KEY_NUM5 = 0x20, KEY_RSOFT = 0x40000;
   private static GameLoop instance;
   /**
    * Written by stop from another thread; volatile makes run see the change.
    */
   private volatile boolean running;
   boolean introShown;
   /**
    * Target frame length in milliseconds; 50 allows at most 20 frames a second.
    */
   private int frameDelay = 50;
   private Main main;
   private int frameCount;
   private boolean paused;
   public boolean sceneReady;
   private GameCanvas canvas;
   private MusicPlayer musicPlayer = MusicPlayer.getInstance();
   public SceneManager sceneManager;
   public boolean loaded;
   /**
    * Set by pause; while it is true, run waits for a key instead of updating the scene.
    */
   boolean interrupted;

   public static GameLoop getInstance() {
      if (instance == null) {
         instance = new GameLoop();
      }

      return instance;
   }

   private GameLoop() {
      this.canvas = new GameCanvas(this);
   }

   public final void start(Main main) {
      this.introShown = false;
      this.frameCount = 0;
      this.sceneManager = new SceneManager();
      if(sceneManager!=null) sceneManager.start();
      this.main = main;
      Display.getDisplay(this.main).setCurrent(this.canvas);
      (new Thread(this)).start();
   }

   public final void run() {
      this.running = true;

      while(this.running) {
         // Counts every frame, including frames spent waiting during an interruption.
         ++this.frameCount;
         long frameStart = System.currentTimeMillis();
         long elapsed;
         // pause also blocks input, so the interruption can end on a key only after
         // resume has cleared paused.
         if (this.interrupted) {
            if (this.hasKeyPressed()) {
               this.interrupted = false;
               // Music is restarted here because pause stopped it.
               if (GameState.getInstance().musicAvailable && GameState.getInstance().soundEnabled) {
                  this.playMusic(GameState.getInstance().musicPath, GameState.getInstance().musicLoop);
               }

               // Clears the key that ended the interruption so the scene does not also act on it.
               GameCanvas.keyState = 0;
            }
         } else if (this.sceneManager != null && this.sceneManager.getScene()!= null && this.sceneReady) {
            this.sceneManager.getScene().handleInput();
            this.sceneManager.getScene().update();
         }

         this.canvas.repaint();
         // serviceRepaints blocks until painting finishes, so elapsed includes drawing time.
         this.canvas.serviceRepaints();
         elapsed = System.currentTimeMillis() - frameStart;
         long sleepTime;
         // A frame that took longer than frameDelay starts the next one without sleeping.
         if ((sleepTime = this.frameDelay - elapsed) > 0L) {
            try {
               Thread.sleep(sleepTime);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      // Reached only after stop clears running.
      this.sceneManager.dispose();
      this.main.exit();
   }

   public final int getFrameDelay() {
      return this.frameDelay;
   }

   public final void setFrameDelay(int delay) {
      this.frameDelay = delay;
   }

   public final void setPaused(boolean paused) {
      this.paused = paused;
   }

   public final boolean hasKeyPressed() {
      // While paused, every key query reports nothing pressed.
      return this.paused ? false : GameCanvas.keyState != 0;
   }

   /**
    * Example: isKeyHeld(KEY_UP | KEY_NUM2) is true when either bit is set.
    */
   public final boolean isKeyHeld(int mask) {
      return this.paused ? false : (GameCanvas.keyState & mask) != 0;
   }

   public static void clearKeys() {
      GameCanvas.keyState = 0;
   }

   public final void stop() {
      this.running = false;
   }

   public static void clearScreen(Graphics g, int color) {
      g.setColor(color);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
   }

   public final int getFrameCount() {
      return this.frameCount;
   }

   public final void playMusic(String path, int loops) {
      // A loop count of 0 becomes 1 and any negative count becomes -1 (endless); positive counts
      // pass through unchanged.
      if (loops == 0) {
         loops = 1;
      } else if (loops < 0) {
         loops = -1;
      }

      this.musicPlayer.play(path, loops);
   }

   public final void stopMusic() {
      this.musicPlayer.stop();
   }

   public final void pause() {
      this.interrupted = true;
      GameCanvas.keyState = 0;
      this.paused = true;
      this.musicPlayer.stop();
   }

   /**
    * Only clears paused; interrupted stays set until run sees the next key.
    */
   public final void resume() {
      this.paused = false;
   }
}
