/**
 * run calls init once, after Resources holds the landscape screen size and before the first
 * frame.
 */
public final class Startup
{
	public static void init() {
		// paint fills and blits the back buffer at the landscape screen size.
		MainCanvas.backBuffer = new PixelBuffer(Resources.screenWidth, Resources.screenHeight);
		Resources.reload();
		CGame.sound.play(SoundManager.currentTrack);
	}
}
