import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** In a host of its own, as the game ends when running is cleared (the host's destroyApp). */
public class ExitTest
{
	@Test
	public void destroyEndsTheLoopAndTheMIDlet() throws Exception {
		GameTest.start();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof CGame);
		CGame.soundOn = true;
		CGame.running = false;
		// the loop pauses sound and CGame.exit hands the phone back to the host's launcher
		GameTest.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CGame));
		assertFalse(CGame.soundOn);
	}
}
