import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It creates the MainCanvas once and makes it current; the
 * canvas's own thread does the rest.
 */
public class CGame extends MIDlet
{
	public static MainCanvas canvas;
	public static boolean running = false;
	public static SoundManager sound;
	public static boolean soundOn = true;
	private static CGame midlet;

	protected void startApp() {
		midlet = this;
		// "Rotation" picks how the landscape picture is turned into a portrait screen.
		String r = getAppProperty("Rotation");
		Resources.rotation = (r == null) ? 0 : Integer.parseInt(r.trim());
		// startApp comes again when the host resumes, so the canvas is created once.
		if (canvas == null) {
			canvas = new MainCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		MainCanvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		// The frame loop ends on this, pauses sound and calls exit.
		running = false;
	}

	public static void exit() {
		midlet.notifyDestroyed();
	}
}
