/*
 * Starts the game once in MicroEmulator's headless host on a 240 x 320 screen, waits for the
 * picture to reach MainCanvas's back buffer, then checks keys, drawing, sound and buffers through
 * the game's static state. Every test shares that one running game and its frame loop, so tests
 * that change rotation, keyWait, loading, border or sound set them back in finally blocks. hold
 * idles the loop so that paint, which draws the canvas into an off-screen image and reads it back,
 * is the only drawing. orient turns the host's screen, and marks reads private mark arrays by
 * reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.impl.Rectangle;

/** What the game does, run as MicroEmulator's headless host runs CGame on a 240 x 320 screen. */
public class GameTest
{
	/**
	 * The value the tests expect in every pixel of the picture's area of the back buffer.
	 */
	static final int PICTURE = 0xffffffff;
	static String startLog;

	@BeforeClass
	public static void start() throws Exception {
		// System.err is captured during start-up so that a test can check that "ident failed"
		// never appeared, and is put back once the first frame is seen.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		// CGame starts with running false: run sets it once the first paint has come
		org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "CGame"});
		// Index 24 * 320 + 32 is the picture's top-left corner in the 320-wide landscape buffer,
		// so this waits until reload has run and a frame has drawn it.
		await(() -> MainCanvas.backBuffer != null && MainCanvas.backBuffer.pixels[24 * 320 + 32] == PICTURE);
		System.setErr(err);
		startLog = log.toString();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, and the final assertTrue turns a
		// timeout into a test failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	static byte[] marks(String name) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		// The fields are static, so get takes null in place of an instance.
		f.setAccessible(true);
		return (byte[]) f.get(null);
	}

	/** Keeps the frame loop idle, so that a test's own paint is the only one. */
	static void hold() throws InterruptedException {
		// The sleep gives the loop time to see keyWait before the test paints.
		Resources.keyWait = 4;
		Thread.sleep(200);
	}

	static int[] paint(int w, int h) {
		Image img = Image.createImage(w, h);
		CGame.canvas.paint(img.getGraphics());
		int[] px = new int[w * h];
		// getRGB gives ARGB, so opaque pixels carry 0xff alpha: a buffer value 0x123456 reads back
		// as 0xff123456.
		img.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	/** Turns the host's screen, as a phone does. */
	static void orient(int w, int h) {
		Rectangle r = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
		r.width = w;
		r.height = h;
		// Without sizeChanged the canvas would not learn of the new width and height.
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	@Test
	public void startDrawsThePictureInsideItsBorder() {
		assertTrue(CGame.canvas.isShown());
		// The canvas is portrait, 320 high, while Resources keeps the landscape size 320 x 240.
		assertEquals(320, CGame.canvas.getHeight());
		assertEquals(320, Resources.screenWidth);
		assertEquals(240, Resources.screenHeight);
		// The asserted corners show a 256 x 192 picture, so centring in 320 x 240 gives (320 -
		// 256) / 2 = 32 and (240 - 192) / 2 = 24.
		assertEquals(32, Resources.borderLeft);
		assertEquals(24, Resources.borderTop);
		int[] px = MainCanvas.backBuffer.pixels;
		// Column 31 is border, row 215 column 287 is the picture's last pixel, and row 216 below
		// it is border again.
		assertEquals(0, px[24 * 320 + 31]);
		assertEquals(PICTURE, px[(24 + 191) * 320 + 32 + 255]);
		assertEquals(0, px[(24 + 192) * 320 + 32 + 255]);
	}

	@Test
	public void identificationMatchesTheShippedEntry() throws Exception {
		assertFalse(startLog.contains("ident failed"));
		assertEquals(1, SoundManager.profileFlags);
		assertEquals(2, SoundManager.profileMode);
		// fire, identified code 5, is in slot 0
		MainCanvas.clearMarks(false);
		// Key code -5 is the host's fire key.
		CGame.canvas.keyPressed(-5);
		assertEquals(1, MainCanvas.activeMarks[0]);
	}

	@Test
	public void keyMapTakesTheStageRecordAndPermutesDirections() throws Exception {
		assertTrue(MainCanvas.loadKeyMap(0));
		// portrait: LEFT, identified code 1 in slot 19, moves to slot 21
		MainCanvas.clearMarks(false);
		// Key code -3 is LEFT on the host.
		CGame.canvas.keyPressed(-3);
		assertEquals(1, MainCanvas.activeMarks[21]);
		// rotation 1 takes the landscape order: slot 19 moves to 22
		Resources.rotation = 1;
		assertTrue(MainCanvas.loadKeyMap(0));
		// a stage the file lacks leaves the table as it was
		assertFalse(MainCanvas.loadKeyMap(7));
		MainCanvas.clearMarks(false);
		CGame.canvas.keyPressed(-3);
		assertEquals(1, MainCanvas.activeMarks[22]);
		assertEquals(0, MainCanvas.activeMarks[21]);
		Resources.rotation = 0;
		MainCanvas.loadKeyMap(0);
	}

	@Test
	public void keysMarkTheirSlots() throws Exception {
		byte[] pressed = marks("pressedMarks");
		byte[] held = marks("heldMarks");
		MainCanvas.clearMarks(false);
		MainCanvas.highlightIndex = 5;
		// Key code 0 marks no slot, so slot 30 stays clear.
		CGame.canvas.keyPressed(0);
		assertEquals(0, MainCanvas.activeMarks[30]);
		// a direction slot leaves the highlight where it was
		CGame.canvas.keyPressed(-1);
		assertEquals(5, MainCanvas.highlightIndex);
		// Key code 53 is the 5 key; it marks slots 0 and 30 and resets the highlight to 0.
		CGame.canvas.keyPressed(53);
		assertEquals(0, MainCanvas.highlightIndex);
		assertEquals(1, MainCanvas.activeMarks[0]);
		assertEquals(1, MainCanvas.activeMarks[30]);
		assertEquals(1, pressed[0]);
		// Release clears the pressed marks but leaves the held marks set.
		CGame.canvas.keyReleased(53);
		assertEquals(0, pressed[0]);
		assertEquals(0, pressed[30]);
		assertEquals(1, held[0]);
		assertEquals(1, held[30]);
		// keys are dropped while pauseUntil lies ahead
		MainCanvas.pauseUntil = System.currentTimeMillis() + 10000;
		CGame.canvas.keyPressed(53);
		MainCanvas.pauseUntil = 0;
		// The dropped press leaves slot 0 inactive and also clears held[0], set by the release
		// above.
		assertEquals(0, MainCanvas.activeMarks[0]);
		assertEquals(0, held[0]);
	}

	@Test
	public void turnedScreenTurnsArrowsAndDrawing() throws Exception {
		try {
			// A 320 x 240 screen is landscape, so arrows are turned before lookup.
			orient(320, 240);
			// RIGHT is turned to DOWN, which the portrait table holds in slot 19
			MainCanvas.clearMarks(false);
			CGame.canvas.keyPressed(-4);
			assertEquals(1, MainCanvas.activeMarks[19]);
			// with rotation 2 the direction slots follow the screen: DOWN moves to slot 20
			Resources.rotation = 2;
			orient(240, 320);
			CGame.canvas.keyPressed(42);
			orient(320, 240);
			MainCanvas.clearMarks(false);
			CGame.canvas.keyPressed(-4);
			assertEquals(1, MainCanvas.activeMarks[20]);
			assertEquals(0, MainCanvas.activeMarks[19]);

			hold();
			Resources.rotation = 0;
			// With borderDirty false paint leaves buffer pixel 10 alone, and a landscape screen
			// shows the buffer unturned at index 10.
			Resources.borderDirty = false;
			MainCanvas.backBuffer.pixels[10] = 0x123456;
			assertEquals(0xff123456, paint(320, 240)[10]);
			Resources.loading = true;
			Resources.loadPercent = 50;
			int[] px = paint(320, 240);
			// the red fill grows from the left
			assertEquals(0xffff1515, px[229 * 320 + 159]);
			assertEquals(0xffffff80, px[229 * 320 + 160]);
		} finally {
			Resources.loading = false;
			Resources.rotation = 0;
			orient(240, 320);
			CGame.canvas.keyPressed(42);
			MainCanvas.loadKeyMap(0);
			Resources.keyWait = 0;
		}
	}

	@Test
	public void keyWaitSkipsFramesUntilConsumed() throws Exception {
		Resources.keyWait = 1;
		int ticks = MainCanvas.idleTicks;
		// More than one idle tick shows frames being skipped while keyWait is set.
		await(() -> MainCanvas.idleTicks > ticks + 1);
		// bit 1 is left for a press, bit 2 for a release
		MainCanvas.activeMarks[3] = 1;
		// With keyWait 1 a release is ignored; the press then clears keyWait and slot 3.
		CGame.canvas.keyReleased(42);
		assertEquals(1, Resources.keyWait);
		CGame.canvas.keyPressed(42);
		assertEquals(0, Resources.keyWait);
		assertEquals(0, MainCanvas.activeMarks[3]);
		Resources.keyWait = 2;
		MainCanvas.activeMarks[3] = 1;
		// With keyWait 2 the roles swap: the press is ignored and the release clears them.
		CGame.canvas.keyPressed(42);
		assertEquals(2, Resources.keyWait);
		assertEquals(1, MainCanvas.activeMarks[3]);
		CGame.canvas.keyReleased(42);
		assertEquals(0, Resources.keyWait);
		assertEquals(0, MainCanvas.activeMarks[3]);
	}

	@Test
	public void loadingBarFillsLoadPercent() throws Exception {
		hold();
		try {
			Resources.loading = true;
			Resources.loadPercent = 50;
			// 152 of 304 pixels, from the bottom
			int[] px = paint(240, 320);
			// In portrait the 304-pixel bar fills 152 rows from the bottom: rows 160 to 311 red at
			// column 229, row 159 background.
			assertEquals(0xffff1515, px[160 * 240 + 229]);
			assertEquals(0xffffff80, px[159 * 240 + 229]);
			assertEquals(0xffff1515, px[311 * 240 + 229]);
			// from the top with rotation 1
			Resources.rotation = 1;
			px = paint(240, 320);
			// With rotation 1 column 9 fills from the top, so row 159 is red and row 160
			// background.
			assertEquals(0xffff1515, px[159 * 240 + 9]);
			assertEquals(0xffffff80, px[160 * 240 + 9]);
		} finally {
			Resources.loading = false;
			Resources.rotation = 0;
			Resources.keyWait = 0;
		}
	}

	@Test
	public void frameTurnsTheBufferIntoPortrait() throws Exception {
		hold();
		try {
			Resources.borderRed = 255;
			Resources.borderDirty = true;
			paint(240, 320);
			// The dirty border is painted in borderRed into the buffer, which holds no alpha,
			// while the picture stays intact.
			assertEquals(0xff0000, MainCanvas.backBuffer.pixels[0]);
			assertEquals(PICTURE, MainCanvas.backBuffer.pixels[24 * 320 + 32]);
			// buffer (10, 0) lands at (0, 309), and at (239, 10) with rotation 1
			MainCanvas.backBuffer.pixels[10] = 0x123456;
			// Rotation 0 maps buffer (x, y) to screen (y, 319 - x): (10, 0) becomes (0, 309),
			// index 309 * 240.
			assertEquals(0xff123456, paint(240, 320)[309 * 240]);
			Resources.rotation = 1;
			assertEquals(0xff123456, paint(240, 320)[10 * 240 + 239]);
		} finally {
			Resources.rotation = 0;
			Resources.borderRed = 0;
			// borderDirty true makes the next frame repaint the border in its restored colour.
			Resources.borderDirty = true;
			Resources.keyWait = 0;
		}
	}

	@Test
	public void pauseSavesSoundOnceAndResumeRestoresIt() throws Exception {
		byte[] held = marks("heldMarks");
		CGame.soundOn = true;
		MainCanvas.activeMarks[31] = 0;
		MainCanvas.pauseGame();
		// The second call must not save the already-cleared sound state; otherwise resume would
		// restore false and the await below would time out.
		MainCanvas.pauseGame();
		assertFalse(CGame.soundOn);
		assertEquals(1, MainCanvas.activeMarks[31]);
		assertEquals(1, MainCanvas.activeMarks[30]);
		// a fire press just before keeps showNotify from resuming
		CGame.canvas.keyPressed(-5);
		// A fire press just before showNotify keeps it from resuming, so sound stays off.
		CGame.canvas.showNotify();
		assertFalse(CGame.soundOn);
		// shown while paused, the loop resumes within a second or so
		await(() -> CGame.soundOn && CGame.sound.player != null && CGame.sound.player.getState() == Player.STARTED);
		assertEquals(0, MainCanvas.activeMarks[31]);
		assertEquals(1, held[31]);
		assertEquals(1, held[30]);
		// a fire press keeps hideNotify from pausing
		CGame.canvas.keyPressed(-5);
		CGame.canvas.hideNotify();
		assertTrue(CGame.soundOn);
		assertEquals(0, MainCanvas.activeMarks[31]);
	}

	@Test
	public void lostAudioDeviceRestartsTheTrack() throws Exception {
		CGame.soundOn = true;
		Player before = CGame.sound.player;
		// deviceUnavailable replaces the player with a new, started one.
		CGame.canvas.playerUpdate(before, "deviceUnavailable", null);
		assertTrue(CGame.soundOn);
		assertNotSame(before, CGame.sound.player);
		assertEquals(Player.STARTED, CGame.sound.player.getState());
		// the loop saw the pause and resumes once more within a second
		Thread.sleep(1200);
	}

	@Test
	public void musicPlaysOnlyWhileSoundIsOn() {
		try {
			CGame.soundOn = true;
			CGame.sound.play(0);
			Player p = CGame.sound.player;
			assertEquals(Player.STARTED, p.getState());
			CGame.soundOn = false;
			// update stops the player while soundOn is false, and a stopped player returns to
			// PREFETCHED.
			CGame.sound.update(1);
			assertEquals(Player.PREFETCHED, p.getState());
			// play with sound off closes the old player and makes no new one.
			CGame.sound.play(0);
			assertNull(CGame.sound.player);
		} finally {
			CGame.soundOn = true;
			// Restarts track 0 so later tests find a playing player.
			CGame.sound.play(0);
		}
	}

	@Test
	public void reloadDrawsThePictureAgain() throws Exception {
		int[] px = MainCanvas.backBuffer.pixels;
		Resources.frameReady = false;
		px[0] = 0x123456;
		px[24 * 320 + 32] = 0x123456;
		// The loop runs reload, which repaints the border, clearing pixel 0, and redraws the
		// picture over the corner.
		MainCanvas.reloadPending = true;
		await(() -> !MainCanvas.reloadPending && px[0] == 0 && px[24 * 320 + 32] == PICTURE);
	}

	@Test
	public void clearMarksKeepsEntry31OnlyWhenAsked() {
		byte[] a = MainCanvas.activeMarks;
		a[0] = a[31] = a[32] = 1;
		// Passing true keeps entry 31 and clears the others; entry 32 is outside what clearMarks
		// clears.
		MainCanvas.clearMarks(true);
		assertEquals(0, a[0]);
		assertEquals(1, a[31]);
		MainCanvas.clearMarks(false);
		assertEquals(0, a[31]);
		assertEquals(1, a[32]);
		// Cleared by hand because later tests share the array.
		a[32] = 0;
	}

	@Test
	public void pixelBufferKeepsToItsClip() {
		PixelBuffer b = new PixelBuffer(320, 240);
		b.setClip(-10, 5, 50, 300);
		// -10 is raised to 0 while the right edge stays at -10 + 50 = 40; 5 + 300 is cut to the
		// height 240.
		assertArrayEquals(new int[] {0, 5, 40, 240}, new int[] {b.clipX, b.clipY, b.clipRight, b.clipBottom});
		b.setClip(400, 0, 10, 10);
		// A clip wholly right of the buffer collapses to zero width.
		assertEquals(b.clipX, b.clipRight);

		b.setClip(10, 10, 20, 20);
		b.setColor(0, 0, 255);
		// The first fill reaches column 15 exclusive, so 10 to 14 are set; the second is cut at 30
		// exclusive.
		b.fillRect(-5, -5, 20, 20);
		b.fillRect(25, 25, 100, 100);
		assertEquals(255, b.pixels[10 * 320 + 10]);
		assertEquals(255, b.pixels[14 * 320 + 14]);
		assertEquals(0, b.pixels[14 * 320 + 15]);
		assertEquals(0, b.pixels[9 * 320 + 10]);
		assertEquals(255, b.pixels[29 * 320 + 29]);
		assertEquals(0, b.pixels[30 * 320 + 29]);

		PixelBuffer src = new PixelBuffer(4, 4);
		for (int i = 0; i < 16; i++) src.pixels[i] = i + 1;
		b.setClip(0, 0, 320, 240);
		b.drawBuffer(src, -2, -1);
		// Drawn at (-2, -1), buffer (0, 0) takes src (2, 1) = 4 + 2 + 1 = 7 and (1, 2) takes src
		// (3, 3) = 16; (2, 0) would need src column 4 and stays 0.
		assertEquals(7, b.pixels[0]);
		assertEquals(16, b.pixels[2 * 320 + 1]);
		assertEquals(0, b.pixels[2]);
		b.drawBuffer(src, 318, 238);
		// At (318, 238) only src (0..1, 0..1) fits, so (319, 239) takes src (1, 1) = 6.
		assertEquals(6, b.pixels[239 * 320 + 319]);

		// while Blender is active the fill mixes with what is under it
		b.fillRect(100, 100, 1, 1);
		Blender.setMode(50, 50);
		b.setColor(255, 0, 0);
		b.fillRect(100, 100, 1, 1);
		Blender.setMode(100, 0);
		assertEquals(0x7f007f, b.pixels[100 * 320 + 100] & 0xffffff);
	}

	@Test
	public void blenderMixesEachChannel() {
		Blender.setMode(100, 0);
		assertFalse(Blender.active);
		Blender.setMode(50, 25);
		assertTrue(Blender.active);
		// Red: (0x20 * 50 + 0x80 * 25) / 100 = 4800 / 100 = 0x30; green likewise 0x30; blue: (96 *
		// 50 + 32 * 25) / 100 = 56 = 0x38.
		assertEquals(0x303038, Blender.blend(0x204060, 0x804020));
		Blender.setMode(150, 100);
		// 128 * 150 + 128 * 100 = 32000, / 100 = 320, capped to 255 in each channel.
		assertEquals(0xffffff, Blender.blend(0x808080, 0x808080));
		Blender.setMode(100, 0);
	}
}
