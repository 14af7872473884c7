/*
 * Starts the emulated phone, enters the menu state and opens its exit entry, expecting
 * MicroEmulator to hold no MIDlet context for the game afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Phone.start();
		Phone.canvas.setState(MainCanvas.STATE_MENU);
		assertNotNull(MIDletBridge.getMIDletContext(MainCanvas.midlet));
		Phone.openMenu(MainCanvas.STATE_EXIT);
		assertNull(MIDletBridge.getMIDletContext(MainCanvas.midlet));
	}
}
