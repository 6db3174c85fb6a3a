/*
 * MIDlet entry point. The constructor runs its setup only while display is unset. That setup
 * builds a GameManager and a SplashCanvas that returns to it, then shows the splash. startApp and
 * pauseApp forward to the manager's showNotify and hideNotify. exit can open portalUrl before
 * notifyDestroyed.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameManager;
import unnamed.SplashCanvas;

public class Mid extends MIDlet {

    public Display display;
    public GameManager gameManager;
    public SplashCanvas splashCanvas;

    /**
     * Set in the constructor so that static code such as openPortal can reach the running MIDlet.
     */
    public static Mid instance;
    public static boolean openPortalOnExit;
    public static String portalUrl = "http://portal.example/gamecms/go/jpgd";

    public static void openPortal() {
        try {
            // Any failure from platformRequest is swallowed, so exit still goes on to destroy the
            // MIDlet.
            instance.platformRequest(portalUrl);
        } catch (Exception e) {
        }
    }

    public Mid() {
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            instance = this;
            this.gameManager = new GameManager(this);
            this.splashCanvas = new SplashCanvas(this, this.gameManager);
            this.show(this.splashCanvas);
        }

    }

    public final void show(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

    public void startApp() {
        this.gameManager.showNotify();
    }

    public void pauseApp() {
        this.gameManager.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        if (openPortalOnExit) {
            openPortal();
        }

        this.gameManager = null;
        this.notifyDestroyed();
    }
}
