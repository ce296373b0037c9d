/*
 * Runs the game on a full-screen canvas: a background thread drives the frame loop, key events are
 * turned into per-slot marks, and a landscape back buffer is copied to the screen, rotated when
 * the canvas is portrait. On start, run waits for the first paint, matches the screen against
 * /id.ent to choose key codes, and loads slot codes from /k.map. It then stores the screen size
 * with the longer side as width, calls Startup.init and repaints about every frameDelay
 * milliseconds. The mark arrays, slotTable and the pause state are static and shared by the key
 * handlers, pauseGame/resumeGame, the visibility callbacks and the player listener.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Key events that arrive before this time clear all marks and are otherwise dropped.
	 */
	public static long pauseUntil = 0;
	/**
	 * Read as 30 slots of three key codes: a key belongs to slot i when it equals any of entries
	 * 3i to 3i+2. loadKeyMap fills only the first 81 entries, so slots 27 to 29 stay 0.
	 */
	private static short[] slotTable;
	/**
	 * Unpermuted copy of the codes from /k.map, which applySlotLayout restores before it reorders
	 * slots 19 to 26 again.
	 */
	private static short[] slotBackup;
	/**
	 * Mark arrays are indexed by slot, with 33 entries each: index 30 is set alongside any slot
	 * mark, and index 31 is set by pauseGame (active) and resumeGame (held).
	 */
	public static byte[] activeMarks;
	private static byte[] heldMarks;
	private static byte[] pressedMarks;
	/**
	 * Last pressed slot whose index is below 13.
	 */
	public static int highlightIndex;
	public static int currentStage = 0;
	public static int idleTicks = 0;
	private static int frameDelay;
	private Thread loopThread;
	public static boolean reloadPending = false;
	public static PixelBuffer backBuffer;
	private long lastFpsStamp = 0L;
	private long frameStamp = 0L;
	private long fpsCounter = 0L;
	private static int fps;
	private int fpsSum;
	private long lastPaintStamp = 0L;
	private long paintStamp = 0L;
	private long paintCount = 0L;
	/**
	 * Scans /id.ent for an entry whose size matches this screen (smaller side as width) and whose
	 * first four codes report LEFT, RIGHT, UP and DOWN, loading its key codes and two sound
	 * parameters. With force set, the first entry is accepted regardless.
	 */
	private boolean checkIdent(boolean force) {
		int w = getWidth();
		int h = getHeight();
		// orient: swap so smaller dimension is the x axis
		if (w > h) {
			int t = w; w = h; h = t;
		}

		boolean matched = false;
		try {
			InputStream in = Resources.openStream("/id.ent");
			int n = in.read();
			for (int i = 0; i < n; i++) {
				// the first value of each entry is not used
				Resources.readInt(in);
				int ew = Resources.readInt(in);
				int eh = Resources.readInt(in);
				// keyCodes is overwritten by every entry read, so after a full miss it holds the
				// last entry's codes.
				for (int k = 0; k < 10; k++) {
					keyCodes[k] = Resources.readInt(in);
				}
				try {
					// getGameAction throws for codes the device does not know; catching it makes
					// that entry count as unmatched instead of ending the scan.
					if (ew == w && eh == h &&
					    getGameAction(keyCodes[0]) == Canvas.LEFT &&
					    getGameAction(keyCodes[1]) == Canvas.RIGHT &&
					    getGameAction(keyCodes[2]) == Canvas.UP &&
					    getGameAction(keyCodes[3]) == Canvas.DOWN) {
						matched = true;
					}
				} catch (IllegalArgumentException e) {}

				if (matched || force) {
					// On a forced pick, codes 0 to 4 come from the device and codes 5 to 9 stay as
					// the entry gave them.
					if (!matched) {
						keyCodes[0] = getKeyCode(Canvas.LEFT);
						keyCodes[1] = getKeyCode(Canvas.RIGHT);
						keyCodes[2] = getKeyCode(Canvas.UP);
						keyCodes[3] = getKeyCode(Canvas.DOWN);
						keyCodes[4] = getKeyCode(Canvas.FIRE);
					}
					// two device parameters, followed by six unused bytes
					SoundManager.profileFlags = in.read(); SoundManager.profileMode = in.read();
					in.read(); in.read(); in.read(); in.read();
					in.read(); in.read();
					break;
				}
				// An unmatched entry still has its 8 trailing bytes, so skipping them keeps the
				// next read aligned on the next entry.
				in.skip(8L);
			}
			in.close();
		} catch (Exception e) {}
		// Any exception, including a missing resource, ends the scan and returns whether a match
		// had been found.
		return matched;
	}

	/**
	 * Each /k.map record is a stage byte followed by 81 code bytes. Records are skipped until the
	 * stage byte matches; reaching the end of the stream returns false with currentStage already
	 * set.
	 */
	public static boolean loadKeyMap(int stage) {
		currentStage = stage;
		int matchedStage = -1;
		try {
			InputStream in = Resources.openStream("/k.map");
			while (matchedStage != stage) {
				if ((matchedStage = in.read()) == -1) {
					in.close();
					return false;
				}
				if (stage != matchedStage) {
					in.skip(81L);
					continue;
				}
			}
			// 27 slots of three key codes each
			for (int i = 0; i < 81; i++) {
				int k = in.read();
				// Values 1 to 19 are 1-based indexes into keyCodes and other values are stored
				// literally. For example, byte 3 becomes keyCodes[2], the code checked against UP.
				if (k < 20 && k != 0) {
					k = keyCodes[k - 1];
				}
				slotTable[i] = (short) k;
				slotBackup[i] = (short) k;
			}
			in.close();

			// The reorder reads from slotTable, so results go to temp first; writing in place
			// would overwrite slots that have not been read yet.
			short[] temp = new short[24];

			// The first mapping is for portrait with rotation other than 1, and it matches
			// applySlotLayout(false).
			if (Resources.rotation != 1 && (CGame.canvas == null || CGame.canvas.getWidth() <= CGame.canvas.getHeight())) {
				copySlot(temp, 19, 22);
				copySlot(temp, 20, 21);
				copySlot(temp, 21, 19);
				copySlot(temp, 22, 20);
				copySlot(temp, 23, 25);
				copySlot(temp, 24, 23);
				copySlot(temp, 25, 26);
				copySlot(temp, 26, 24);
			} else {
				copySlot(temp, 19, 21);
				copySlot(temp, 20, 22);
				copySlot(temp, 21, 20);
				copySlot(temp, 22, 19);
				copySlot(temp, 23, 24);
				copySlot(temp, 24, 26);
				copySlot(temp, 25, 23);
				copySlot(temp, 26, 25);
			}
			// 24 shorts are 8 slots, placed at entries 57 to 80, which are slots 19 to 26.
			System.arraycopy(temp, 0, slotTable, 57, temp.length);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Copies the three codes of slot src into temp at slot position dst. For example, (19, 22)
	 * copies slotTable[66..68] into buf[0..2].
	 */
	private static void copySlot(short[] buf, int dst, int src) {
		int di = (dst - 19) * 3;
		int si = src * 3;
		buf[di] = slotTable[si];
		buf[di + 1] = slotTable[si + 1];
		buf[di + 2] = slotTable[si + 2];
	}
	/**
	 * Codes 0 to 3 are checked as LEFT, RIGHT, UP and DOWN, and code 4 is the one keyPressed
	 * timestamps for the visibility callbacks.
	 */
	private static int[] keyCodes = new int[10];
	private static boolean needsClear = true;
	/**
	 * The arrays are allocated before the loop thread starts because run calls clearMarks.
	 */
	public MainCanvas()
	{
		setFullScreenMode(true);
		Resources.workBytes = new byte[60];
		Resources.currentEntry = -1;
		slotTable = new short[90];
		slotBackup = new short[90];
		pressedMarks = new byte[33];
		activeMarks = new byte[33];
		heldMarks = new byte[33];
		(loopThread = new Thread(this)).start();
	}

	public static byte mode = 0;
	private boolean ready = false;
	private static long lastKeyStamp = 0L;
	/**
	 * Orientation last applied by applySlotLayout; it starts as portrait.
	 */
	private static boolean landscape;
	/**
	 * -1 means no sound setting is saved.
	 */
	private static byte savedSound = -1;

	/**
	 * Marks every slot that holds key. A press sets pressedMarks and activeMarks, while a release
	 * clears pressedMarks and sets heldMarks.
	 */
	private void markCell(int key, byte p, boolean sound) {
		int idx = 0;
		// Ignoring key 0 also keeps slots whose entries are still 0 from matching.
		if (key == 0) return;
		if (p != 0) {
			for (int i = 0; i < slotTable.length; i += 3) {
				if (slotTable[i] == key || slotTable[i + 1] == key || slotTable[i + 2] == key) {
					pressedMarks[idx] = 1;
					pressedMarks[30] = 1;
					activeMarks[idx] = 1;
					activeMarks[30] = 1;
					if (idx < 13) {
						highlightIndex = idx;
					}
				}
				idx++;
			}
		} else {
			for (int i = 0; i < slotTable.length; i += 3) {
				if (slotTable[i] == key || slotTable[i + 1] == key || slotTable[i + 2] == key) {
					pressedMarks[idx] = 0;
					pressedMarks[30] = 0;
					heldMarks[idx] = 1;
					heldMarks[30] = 1;
				}
				idx++;
			}
		}
	}

	/**
	 * Reorders slots 19 to 26 only when the orientation changes. The flag is updated even when
	 * rotation is not 2, so later calls with the same orientation return at once.
	 */
	private void applySlotLayout(boolean flip) {
		if (flip == landscape) return;
		landscape = flip;
		if (Resources.rotation != 2) return;
		short[] temp = new short[24];
		// Starting from the unpermuted codes keeps repeated flips from compounding the
		// permutation.
		System.arraycopy(slotBackup, 0, slotTable, 0, slotTable.length);
		if (flip) {
			copySlot(temp, 19, 21);
			copySlot(temp, 20, 22);
			copySlot(temp, 21, 20);
			copySlot(temp, 22, 19);
			copySlot(temp, 23, 24);
			copySlot(temp, 24, 26);
			copySlot(temp, 25, 23);
			copySlot(temp, 26, 25);
		} else {
			copySlot(temp, 19, 22);
			copySlot(temp, 20, 21);
			copySlot(temp, 21, 19);
			copySlot(temp, 22, 20);
			copySlot(temp, 23, 25);
			copySlot(temp, 24, 23);
			copySlot(temp, 25, 26);
			copySlot(temp, 26, 24);
		}
		System.arraycopy(temp, 0, slotTable, 57, temp.length);
	}

	public final void keyPressed(int key)
	{
		if (pauseUntil > System.currentTimeMillis()) {
			clearMarks(false);
			return;
		}
		boolean flip = getWidth() > getHeight();
		applySlotLayout(flip);
		// rotate the arrow keys when the screen is in landscape
		if (flip) {
			// The four codes cycle -1→-4→-2→-3→-1 and other keys pass unchanged. This runs after
			// the layout is applied, so the lookup uses the landscape slots.
			switch (key) {
				case -4:
					key = -2;
					break;
				case -3:
					key = -1;
					break;
				case -2:
					key = -3;
					break;
				case -1:
					key = -4;
					break;
			}
		}
		// Show and hide events shortly after this key are ignored.
		if (key == keyCodes[4]) {
			lastKeyStamp = System.currentTimeMillis();
		}
		// Bit 1 of keyWait makes the next press clear all marks and the flag before marking.
		if ((Resources.keyWait & 1) != 0) {
			Resources.keyWait = 0;
			clearMarks(false);
		}
		markCell(key, (byte) 1, true);
	}

	public final void keyReleased(int key) {
		if (pauseUntil > System.currentTimeMillis()) {
			clearMarks(false);
			return;
		}
		boolean flip = getWidth() > getHeight();
		applySlotLayout(flip);
		// rotate the arrow keys when the screen is in landscape
		if (flip) {
			switch (key) {
				case -4:
					key = -2;
					break;
				case -3:
					key = -1;
					break;
				case -2:
					key = -3;
					break;
				case -1:
					key = -4;
					break;
			}
		}
		// Bit 2 does the same for the next release.
		if ((Resources.keyWait & 2) != 0) {
			Resources.keyWait = 0;
			clearMarks(false);
		}
		markCell(key, (byte) 0, true);
	}

	/**
	 * Clears indexes 0 to 31 and never touches 32. keepLast preserves index 31.
	 */
	public static void clearMarks(boolean keepLast) {
		for (int i = 0; i < 32; i++) {
			if (i == 31 && keepLast) continue;
			heldMarks[i] = activeMarks[i] = pressedMarks[i] = 0;
		}
	}

	private static boolean painting = false;
	private static boolean repaintPending = false;

	/**
	 * Signals the resume through heldMarks 31 and 30, restores the sound setting saved by
	 * pauseGame, and restarts the current track.
	 */
	private static void resumeGame() {
		paused = false;
		clearMarks(false);
		heldMarks[31] = 1;
		heldMarks[30] = 1;
		Resources.keyWait = 0;
		if (savedSound != -1) {
			CGame.soundOn = (savedSound != 0);
		}
		savedSound = -1;
		if (CGame.sound != null) CGame.sound.play(SoundManager.currentTrack);
		if (CGame.sound != null) CGame.sound.update(1);
		painting = false;
		repaintPending = false;
		paused = false;
	}

	public static void pauseGame() {
		clearMarks(true);
		activeMarks[31] = 1;
		activeMarks[30] = 1;
		paused = true;
		Resources.keyWait = 0;
		// Only the first pause saves the setting; a second pause would otherwise record the false
		// it forced.
		if (savedSound == -1) {
			savedSound = CGame.soundOn ? (byte) 1 : (byte) 0;
			CGame.soundOn = false;
		}
		if (CGame.sound != null) CGame.sound.update(1);
	}

	private static long pauseStamp = 0L;
	private static boolean paused = false;

	protected final void showNotify() {
		// A show within 50 ms of the timestamped key is ignored.
		if (lastKeyStamp + 50L > System.currentTimeMillis()) return;
		resumeGame();
	}

	protected final void hideNotify() {
		// A hide within 1000 ms of the timestamped key does not pause.
		if (lastKeyStamp + 1000L > System.currentTimeMillis()) return;
		pauseGame();
	}
	private boolean paintedOnce = false;
	/**
	 * Clears the screen to white once. After that it draws either the loading bar or the back
	 * buffer, guarded by painting so that nested calls return at once.
	 */
	public final void paint(Graphics g) {
		if (needsClear) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			needsClear = false;
		}

		paintedOnce = true;
		if (!CGame.running) return;
		if (Resources.loading) {
			// draw loading progress bar
			int big = getHeight();
			int small = getWidth();
			if (big < small) {
				int t = big; big = small; small = t; // local only, doesn't affect other use
			}
			int trackSize = big - 16;
			int trackPos = small - 12;
			int filled = trackSize * Resources.loadPercent / 100;
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);
			if (getWidth() < getHeight()) {
				if (Resources.rotation == 1) {
					g.fillRect(getWidth() - trackPos - 4, 8, 4, trackSize);
				} else {
					g.fillRect(trackPos, getHeight() - 8 - trackSize, 4, trackSize);
				}
			} else {
				g.fillRect(8, trackPos, trackSize, 4);
			}
			// The outline sits one pixel outside the track and is drawn before the yellow track
			// and red fill cover it.
			g.setColor(0, 0, 0);
			if (getWidth() < getHeight()) {
				if (Resources.rotation == 1) {
					g.drawRect(getWidth() - (trackPos - 1) - 5, 7, 5, trackSize + 1);
				} else {
					g.drawRect(trackPos - 1, getHeight() - 7 - (trackSize + 1), 5, trackSize + 1);
				}
			} else {
				g.drawRect(7, trackPos - 1, trackSize + 1, 5);
			}
			g.setColor(255, 255, 128);
			if (getWidth() < getHeight()) {
				if (Resources.rotation == 1) {
					g.fillRect(getWidth() - trackPos - 4, 8, 4, trackSize);
				} else {
					g.fillRect(trackPos, getHeight() - 8 - trackSize, 4, trackSize);
				}
			} else {
				g.fillRect(8, trackPos, trackSize, 4);
			}
			g.setColor(255, 21, 21);
			if (getWidth() < getHeight()) {
				if (Resources.rotation == 1) {
					g.fillRect(getWidth() - trackPos - 4, 8, 4, filled);
				} else {
					g.fillRect(trackPos, getHeight() - 8 - filled, 4, filled);
				}
			} else {
				g.fillRect(8, trackPos, filled, 4);
			}
			repaintPending = false;
			return;
		}
		if (!ready) return;
		if (painting) return;
		painting = true;
		int screenW = Resources.screenWidth;
		int screenH = Resources.screenHeight;
		try {
			// Fills the four border strips of the back buffer with blending mode 100, 0, and only
			// after borderDirty is set.
			if (Resources.borderDirty) {
				backBuffer.setColor(Resources.borderRed, Resources.borderGreen, Resources.borderBlue);
				backBuffer.setClip(0, 0, screenW, screenH);
				Blender.setMode(100, 0);
				backBuffer.fillRect(0, 0, screenW, Resources.borderTop);
				backBuffer.fillRect(0, Resources.borderTop, Resources.borderLeft, screenH);
				backBuffer.fillRect(screenW - Resources.borderRight, Resources.borderTop, Resources.borderRight, screenH);
				backBuffer.fillRect(Resources.borderLeft, screenH - Resources.borderBottom, screenW, Resources.borderBottom);
				Resources.borderDirty = false;
			}
			if (Resources.frameReady) {
				Resources.render(backBuffer);
			}
			paintStamp = System.currentTimeMillis();
			paintCount++;
			// paintCount restarts each second.
			if (paintStamp - lastPaintStamp > 999) {
				paintCount = 0L;
				lastPaintStamp = System.currentTimeMillis();
			}
			g.setClip(0, 0, getWidth(), getHeight());
			if (backBuffer != null) {
				PixelBuffer buf = backBuffer;
				// A landscape canvas takes the back buffer as is, with buf.width as scan length.
				if (CGame.canvas.getWidth() > CGame.canvas.getHeight()) {
					g.drawRGB(buf.pixels, 0, buf.width, 0, 0, screenW, screenH, false);
				} else {
					// rotate the landscape buffer into portrait orientation
					if (buf.scratch == null) {
						buf.scratch = new int[buf.width * buf.height];
					}
					// The copy is unrolled by 8. For a width of 320, blocks is 40 and extra is 0.
					int blocks = buf.width >> 3;
					int extra = buf.width - (blocks << 3);
					int src = 0;
					// Source row ty becomes scratch column height-1-ty, and each source pixel
					// moves down one scratch row of buf.height pixels.
					if (Resources.rotation == 1) {
						for (int ty = 0; ty < buf.height; ty++) {
							int di = buf.height - 1 - ty;
							for (int n = blocks; n != 0; n--) {
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
							}
							for (int n = extra; n != 0; n--) {
								buf.scratch[di] = buf.pixels[src++];
								di += buf.height;
							}
						}
					} else {
						// This direction starts at the last scratch row in column ty and moves up
						// one row per pixel.
						int pos = (buf.width - 1) * buf.height;
						for (int ty = 0; ty < buf.height; ty++) {
							int di = ty + pos;
							for (int n = blocks; n != 0; n--) {
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
							}
							for (int n = extra; n != 0; n--) {
								buf.scratch[di] = buf.pixels[src++];
								di -= buf.height;
							}
						}
					}
					// The scratch image is buf.height wide and buf.width tall, hence the swapped
					// width and height.
					g.drawRGB(buf.scratch, 0, buf.height, 0, 0, screenH, screenW, false);
				}
			}
			painting = false;
			repaintPending = false;
		} catch (Exception e) {
			e.printStackTrace();
			painting = false;
			repaintPending = false;
		}
	}

	/**
	 * Ring of the last 16 fps samples; fpsSum holds their total.
	 */
	private int[] fpsWindow = new int[16];
	private int fpsIndex = 0;
	private static boolean loopStarted = false;

	public final void run() {

		if (!ready) {
			setFullScreenMode(true);
			// Setup waits until paint has run at least once.
			try {
				while (!paintedOnce) Thread.sleep(10);
			} catch (InterruptedException e) {}
			CGame.running = true;
				// A failed match is followed by a forced pick of the first entry.
				if (!checkIdent(false)) {
					System.err.println("ident failed");
					checkIdent(true);
				}
				loadKeyMap(0);
				CGame.sound = new SoundManager();
				Resources.screenWidth = getWidth();
				Resources.screenHeight = getHeight();
				// First the smaller side is made the width, then the sides swap. For example,
				// 240x320 gives screenWidth 320 and screenHeight 240, with the view set to the
				// same size.
				if (Resources.screenWidth > Resources.screenHeight) {
					int t = Resources.screenHeight;
					Resources.screenHeight = getWidth();
					Resources.screenWidth = t;
				}
				// store the screen as landscape: the width becomes the longer side
				Resources.viewWidth = Resources.screenHeight;
				Resources.screenHeight = Resources.screenWidth;
				Resources.screenWidth = Resources.viewWidth;
				Resources.viewHeight = Resources.screenHeight;
				frameDelay = 100;

				clearMarks(false);
				Startup.init();
				ready = true;
			}
			try {
				while (true) {
					if (!loopStarted) {
						loopStarted = true;
					}
					long frameStart = System.currentTimeMillis();
					// While keyWait is non-zero the loop only sleeps 50 ms and counts idleTicks,
					// with no repaint.
					boolean stopHint = Resources.keyWait != 0;
					if (!CGame.running) break;

					if (stopHint) {
						pauseStamp = System.currentTimeMillis();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						idleTicks++;
						pauseStamp = System.currentTimeMillis();
						continue;
					}
					long sleepMs;
					// A paused but shown canvas waits 1 s and then tries to resume through
					// showNotify.
					if (paused && CGame.canvas.isShown()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
						}
						showNotify();
					}

					if (reloadPending) Resources.reload();

					frameStamp = System.currentTimeMillis();
					fpsCounter++;
					// fps holds the frame count of the last completed second.
					if (frameStamp - lastFpsStamp > 999) {
						fps = (int) fpsCounter;
						fpsCounter = 0L;
						lastFpsStamp = System.currentTimeMillis();
					}
					fpsIndex++;
					fpsIndex &= 0xf;
					fpsSum -= fpsWindow[fpsIndex];
					fpsSum += fps;
					fpsWindow[fpsIndex] = fps;

					// Only one repaint is requested at a time; serviceRepaints waits for it to be
					// painted.
					if (!repaintPending) {
						repaintPending = true;
						repaint();
						serviceRepaints();
					}

					pauseStamp = System.currentTimeMillis();
					// Sleeps the rest of frameDelay, at least 5 ms. For example, a 30 ms frame
					// leaves 70 ms.
					if ((sleepMs = frameDelay - (pauseStamp - frameStart)) <= 5) {
						sleepMs = 5;
					}
					long until = System.currentTimeMillis() + sleepMs;
					do Thread.yield(); while (System.currentTimeMillis() <= until);
					if (!CGame.running) break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Leaving the loop, normally or by exception, pauses and then exits the game.
			pauseGame();
			CGame.exit();
	}

	/**
	 * When the audio device becomes unavailable, this pauses, waits 100 ms, then resumes and
	 * restarts the current track.
	 */
	public final void playerUpdate(Player p, String event, Object eventData) {
		if (event.equals("deviceUnavailable")) {
			try {
				pauseGame();
				Thread.sleep(100);
				resumeGame();
			} catch (InterruptedException e) {
			}
		}
	}
}
