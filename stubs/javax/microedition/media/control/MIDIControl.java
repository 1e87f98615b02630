// Stand-in for the MMAPI (JSR 135) interface javax.microedition.media.control.MIDIControl, which
// MicroEmulator 2.0.4 lacks. Only the member GameCanvas calls. Compiled with the game, not shipped.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
	void setChannelVolume(int channel, int volume);
}
