/*
 * Runs one entry of the system script through a ScriptPlayer and tracks its outcome. start()
 * builds the player with this dialog, plays the given index and sets running along with
 * GameController's dialogActive. Each outcome handler clears both; success sets succeeded, while
 * failure and cancel both set failed. paint() and keyPressed() forward to the player only while
 * running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptDialog {
   boolean succeeded;
   boolean failed;
   private ScriptPlayer player;
   public boolean running;

   public final void start(int index) {
      try {
         GameController.getInstance();
         this.player = new ScriptPlayer(320, 240, 4096, 8192, 131072, 262144, this);
         this.player.play(new StringBuffer("/sys").append("/1.sms").toString(), index);
         this.running = true;
         GameController.getInstance().dialogActive = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void onFail() {
      GameController.getInstance();
      System.out.println("fail");
      GameController.getInstance().dialogActive = false;
      this.failed = true;
      this.running = false;
   }

   public final void onSuccess() {
      System.out.println("success");
      GameController.getInstance();
      this.succeeded = true;
      GameController.getInstance().dialogActive = false;
      this.running = false;
   }

   public final void onCancel() {
      System.out.println("isCancel");
      GameController.getInstance();
      GameController.getInstance().dialogActive = false;
      this.failed = true;
      this.running = false;
   }

   public final void paint(Graphics graphics) {
      if (this.running) {
         if (this.player != null) {
            this.player.paint(graphics);
         }
      }
   }

   protected final void keyPressed(int keyCode) {
      if (this.running) {
         if (this.player != null) {
            this.player.keyPressed(keyCode);
         }
      }
   }
}
