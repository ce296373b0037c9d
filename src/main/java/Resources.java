import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's shared state and its files: the screen size stored as landscape, the loading
 * bar's state, the border around the picture, and the picture that render draws.
 */
public final class Resources
{
	public static byte[] workBytes;
	public static int currentEntry;
	public static int rotation = 0;
	public static int keyWait = 0;
	public static boolean loading = false;
	public static int loadPercent = 0;
	public static int screenWidth;
	public static int screenHeight;
	public static int viewWidth;
	public static int viewHeight;
	public static boolean borderDirty = false;
	public static int borderRed;
	public static int borderGreen;
	public static int borderBlue;
	public static int borderTop;
	public static int borderLeft;
	public static int borderRight;
	public static int borderBottom;
	public static boolean frameReady = false;
	private static PixelBuffer picture;

	/** The named file of the game's jar, or an IOException when it is absent. */
	public static InputStream openStream(String name) throws IOException {
		InputStream in = Resources.class.getResourceAsStream(name);
		if (in == null) throw new IOException(name);
		return in;
	}

	/** Four bytes, high byte first. */
	public static int readInt(InputStream in) throws IOException {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b == -1) throw new IOException("end of stream");
			v = (v << 8) | b;
		}
		return v;
	}

	/**
	 * Shows the loading bar while /screen.png is loaded, centres the picture in the view and marks
	 * the border and the frame to be drawn.
	 */
	public static void reload() {
		MainCanvas.reloadPending = false;
		loadPercent = 0;
		loading = true;
		repaint();
		try {
			Image img = Image.createImage("/screen.png");
			int w = img.getWidth();
			int h = img.getHeight();
			PixelBuffer buf = new PixelBuffer(w, h);
			img.getRGB(buf.pixels, 0, w, 0, 0, w, h);
			picture = buf;
			borderLeft = (viewWidth - w) / 2;
			borderRight = viewWidth - w - borderLeft;
			borderTop = (viewHeight - h) / 2;
			borderBottom = viewHeight - h - borderTop;
		} catch (IOException e) {
			e.printStackTrace();
		}
		borderDirty = true;
		frameReady = true;
		loadPercent = 100;
		repaint();
		loading = false;
	}

	private static void repaint() {
		CGame.canvas.repaint();
		CGame.canvas.serviceRepaints();
	}

	public static void render(PixelBuffer buf) {
		if (picture != null) buf.drawBuffer(picture, borderLeft, borderTop);
	}
}
