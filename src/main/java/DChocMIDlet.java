import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the game's MIDlet: starts GameCanvas and runs the one game thread, which delivers the
 * app events and calls logicUpdate, then repaints, every frame.
 */
public abstract class DChocMIDlet extends MIDlet implements Runnable {
	private static DChocMIDlet instance;

	public boolean quitRequested;

	private Thread gameThread;

	private boolean paused;

	// App events wait here for the game thread: changeGameState repaints, and a repaint from
	// another thread waits for the emulator's event thread.
	private final Vector events = new Vector();

	public DChocMIDlet() {
		instance = this;
	}

	public static DChocMIDlet getInstance() {
		return instance;
	}

	public static void setCurrent(Displayable displayable) {
		Display.getDisplay(instance).setCurrent(displayable);
	}

	public void startApp() {
		if (gameThread == null) {
			GameCanvas.setMidlet(this);
			GameCanvas.initialize();
			initLicenseManager();
			GameCanvas.setDisplayed(true);
			gameThread = new Thread(this);
			gameThread.start();
		} else if (paused) {
			// The right soft key leaves the pause screen for the menu.
			paused = false;
			GameCanvas.pauseReturnState = DCWasabi.GAMESTATE_MENU;
			GameCanvas.pauseScreen = true;
			events.addElement(new Integer(1));
		}
	}

	public void pauseApp() {
		if (gameThread != null && !paused) {
			paused = true;
			events.addElement(new Integer(0));
		}
	}

	public void destroyApp(boolean unconditional) {
		quitRequested = true;
		GameCanvas.stopMusic();
		GameCanvas.releaseSound();
	}

	public void run() {
		// Event 2 loads the data; it is sent once.
		appEventOccurred(2);
		long last = System.currentTimeMillis();
		while (!quitRequested) {
			while (events.size() > 0) {
				int event = ((Integer) events.elementAt(0)).intValue();
				events.removeElementAt(0);
				appEventOccurred(event);
				if (event == 0) {
					GameCanvas.stopMusic();
				}
			}
			long now = System.currentTimeMillis();
			logicUpdate((int) (now - last));
			last = now;
			GameCanvas.repaintNow();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
		destroyApp(true);
		notifyDestroyed();
	}

	public abstract void doDraw(Graphics g);

	public void doPostDraw(Graphics g) {
	}

	public abstract void logicUpdate(int elapsed);

	public abstract void keyEventOccurred(int key, int action);

	public abstract void appEventOccurred(int event);

	public abstract void initLicenseManager();
}
