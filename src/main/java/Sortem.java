import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The Sort'em MIDlet: the phone starts the game here.
public final class Sortem extends MIDlet {
    /**
     * Stays null until the first startApp; a later startApp that finds it set is a resume.
     */
    private SortemCanvas canvas = null;

    public final void startApp() {
        if (this.canvas == null) {
            // First start: create the game canvas and start its game loop:
            this.canvas = new SortemCanvas(this);
            new Thread(this.canvas).start();
        }
        // Runs on every start, so a resume puts the existing canvas back on screen.
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    // The canvas pauses itself in hideNotify().
    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
