/*
 * Entry point for the game: the first startApp() fetches the GameLoop singleton and starts it with
 * this MIDlet, later calls resume it, and pauseApp() pauses it. The static instance lets other
 * code reach the MIDlet. exit() runs destroyApp(), which signals destruction, waits one second and
 * then drops the loop reference.
 */
package main;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameLoop;

public final class Main extends MIDlet {
    private static Main instance;
    private GameLoop gameEngine;

    public Main() {
        instance = this;
    }

    protected final void startApp() {
        // The platform calls startApp() again after a pause, so an existing engine is resumed
        // instead of being started a second time.
        if (this.gameEngine == null) {
            this.gameEngine = GameLoop.getInstance();
            Runtime.getRuntime().totalMemory();
            this.gameEngine.start(this);
        } else {
            this.gameEngine.resume();
        }
    }

    protected final void pauseApp() {
        this.gameEngine.pause();
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.notifyDestroyed();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.gameEngine = null;
    }

    public static Main getInstance() {
        return instance;
    }

    public final void exit() {
        try {
            this.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
