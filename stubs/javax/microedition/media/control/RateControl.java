// Stand-in for the MMAPI (JSR 135) interface javax.microedition.media.control.RateControl, which
// MicroEmulator 2.0.4 lacks. Only the members GameCanvas calls. Compiled with the game, not shipped.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
	int setRate(int millirate);

	int getMinRate();

	int getMaxRate();
}
