/*
 * Acts as the game's full-screen canvas and its shared platform layer. It turns key presses and
 * releases into event codes for the midlet, draws soft-key labels after the midlet's own drawing,
 * and shows a pause screen. It also loads packed binary resources and localized strings with
 * caching, plays music and sound through MMAPI players, and saves byte blobs in record stores.
 * setMidlet must run before initialize, since initialize reads resources through the shared
 * instance and sets up the caches, the menu table and the font. Only one resource pack is held in
 * memory at a time, and the music and sound players are never active together.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements PlayerListener {
	private static DChocMIDlet midlet;

	private static boolean paused;

	private static boolean skipResume;

	private static int leftSoftKey;

	private static String leftSoftKeyText;

	private static Image leftSoftKeyImage;

	private static int leftSoftKeyPriority;

	private static int rightSoftKey;

	private static String rightSoftKeyText;

	private static Image rightSoftKeyImage;

	private static int rightSoftKeyPriority;

	private static Hashtable menuEntries;

	private static Font font;

	private static boolean repainting;

	public static GameCanvas instance;

	/**
	 * Keys currently held down, in press order; heldKeyCount is the index of the last one, so -1
	 * means none are held.
	 */
	private static int[] heldKeys;

	private static int heldKeyCount;

	private static int lineHeight;

	private static final String[] mimeTypes = { "audio/midi", "audio/wav",
			"audio/amr", "audio/mpeg" };

	static {
		String[] extensions = { ".mid", ".wav", ".amr", ".mp3" };
	}

	private static Player musicPlayer;

	private static Player soundPlayer;

	private static int playingId;

	private static int musicVolume;

	private static int soundVolume;

	private static int soundLoopCount;

	private static RateControl rateControl;

	private static MIDIControl midiControl;

	private static int[] channelVolumes;

	private static int playbackRate;

	private static int volumeLevel;

	private static boolean rateOverride = false;

	private static boolean volumeOverride = false;

	private static boolean channelVolumeEnabled = false;

	private static int resourceFormat;

	/**
	 * Name of the pack now held in resourceData, so loadResource can skip reloading it.
	 */
	private static String loadedResourceName;

	private static byte[] resourceData;

	private static Hashtable resourceCache;

	private static Hashtable stringCache;

	private static int languageIndex;

	private static String[] gameNames;

	private static String[] textTable;
	
	public static boolean pauseScreen = false;
	
	public static int pauseReturnState;

	// True while the canvas is hidden; the game logic waits.
	public static boolean suspended;

	/**
	 * The array starts with five slots and keyPressed grows it by one whenever it fills.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		heldKeys = new int[5];
		heldKeyCount = -1;
	}

	public static int getScreenWidth() {
		return instance.getWidth();
	}

	public static int getScreenHeight() {
		return instance.getHeight();
	}

	/**
	 * The id's high 16 bits choose the pack "r<n>" and its low 16 bits the entry in it. For
	 * example, 0x00030005 loads "r3" and takes entry 5. Results are cached under the full id, so
	 * each entry is read once until clearCaches runs. An id of -1 returns null.
	 */
	public static byte[] getResourceBytes(int id) {
		byte[] data = null;
		if (id != -1
				&& (data = (byte[]) resourceCache.get(new Integer(id))) == null) {
			int index = id & 0xffff;
			loadResource("r" + (id >>> 16));
			data = extractResource(index);
			resourceCache.put(new Integer(id), data);
		}
		return data;
	}

	/**
	 * Every player is created as "audio/midi", because getMimeIndex returns 0. Any failure,
	 * including a null resource, yields null.
	 */
	private static Player createPlayer(int id) {
		try {
			Player player;
			(player = Manager.createPlayer(new ByteArrayInputStream(
					getResourceBytes(id)), mimeTypes[getMimeIndex()]))
					.addPlayerListener(instance);
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * -6 and -7 are the soft keys; their repeats are dropped. Other keys go to the midlet with
	 * event type 2.
	 */
	public final void keyRepeated(int key) {
		if (key == -6 || key == -7) {
			return;
		}
		midlet.keyEventOccurred(key, 2);
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	/**
	 * RateControl works in thousandths of a percent, so 100000 is normal speed and serves as the
	 * fallback when no control exists.
	 */
	private static int getMinRate() {
		if (soundPlayer != null) {
			refreshRateControl();
			if (rateControl != null) {
				return rateControl.getMinRate();
			}
		}

		return 100000;
	}

	private static int readBigEndianInt(int offset) {
		return (resourceData[offset] & 255) << 24
				| (resourceData[offset + 1] & 255) << 16
				| (resourceData[offset + 2] & 255) << 8
				| (resourceData[offset + 3] & 255);
	}

	/**
	 * Digits, star and pound pass through unchanged. Navigation game actions become the matching
	 * keypad digit characters, such as FIRE to '5' and UP to '2', so the game only needs to handle
	 * keypad codes. Anything else returns 0.
	 */
	public static int mapKeyCode(int keyCode) {
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
			return keyCode;
		}
		int gameAction = 0;
		try {
			gameAction = instance.getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (gameAction != 0) {
			int mappedKey;
			if (gameAction == FIRE) {
				mappedKey = '5';
			} else if (gameAction == UP) {
				mappedKey = '2';
			} else if (gameAction == DOWN) {
				mappedKey = '8';
			} else if (gameAction == LEFT) {
				mappedKey = '4';
			} else if (gameAction == RIGHT) {
				mappedKey = '6';
			} else {
				mappedKey = 0;
			}
			return mappedKey;
		}

		return 0;
	}

	public static DataInputStream openDataStream(int resourceId) {
		if (resourceId != -1) {
			return new DataInputStream(new ByteArrayInputStream(
					getResourceBytes(resourceId)));
		}
		return null;
	}

	/**
	 * The text, image and priority come from the tables putMenuEntry fills, so the id must have
	 * been registered first or the priority lookup fails. Side 1 forces the left slot and any
	 * other side except 0 forces the right. Side 0 places the key by priority: 0 or 1 prefer the
	 * left and take it from a key of higher priority value, while others prefer an empty right
	 * slot or take it from a key of lower priority value.
	 */
	public static void setSoftKey(int softKeyId, int side) {
		String text = (String) menuEntries.get(new Integer(0x1000000
				| softKeyId));
		Image image = (Image) menuEntries.get(new Integer(0x2000000
				| softKeyId));
		int priority = ((Integer) menuEntries.get(new Integer(0x3000000
				| softKeyId))).intValue();
		int mode = 1;
		int switchId = -1;
		if (side == 0) {
			if (priority == 0 || priority == 1) {
				if (leftSoftKey != -1) {
					if (priority < leftSoftKeyPriority) {
						switchId = leftSoftKey;
					} else {
						mode = 0;
					}
				}
			} else if (rightSoftKey == -1) {
				mode = 0;
			} else if (priority > rightSoftKeyPriority) {
				switchId = rightSoftKey;
				mode = 0;
			}
			if (switchId != -1) {
				// the displaced key moves to the other side
				clearSoftKeys();
				if (mode != 0) {
					setSoftKey(switchId, 3);
				} else {
					setSoftKey(switchId, 1);
				}
			}
		} else if (side != 1) {
			mode = 0;
		}
		if (mode != 0) {
			leftSoftKey = softKeyId;
			leftSoftKeyImage = image;
			leftSoftKeyText = text;
			leftSoftKeyPriority = priority;
		} else {
			rightSoftKey = softKeyId;
			rightSoftKeyImage = image;
			rightSoftKeyText = text;
			rightSoftKeyPriority = priority;
		}
	}

	/**
	 * A non-zero volume closes the current player without clearing the field, so restartSound
	 * still sees it and replays playingId at the new level.
	 */
	public static void setSoundVolume(int volume) {
		soundVolume = volume;
		if (soundVolume == 0) {
			releaseSound();
		} else {
			closePlayer(soundPlayer);
			restartSound();
		}
	}

	private static void setChannelVolume(int channel, int volume) {
		if (soundPlayer != null && midiControl != null) {
			midiControl.setChannelVolume(channel, volume);
			channelVolumes[channel] = volume;
		}
	}

	/**
	 * Entries equal to the key are counted, later entries are shifted down by that count, and the
	 * held count shrinks to match. The release is then reported as event type 1, unless it is a
	 * soft key.
	 */
	public final void keyReleased(int key) {
		int keyRemoved = 0;
		for (int i = 0; i <= heldKeyCount; i++) {
			if (heldKeys[i] == key) {
				keyRemoved++;
			}
			if (i + keyRemoved <= heldKeyCount) {
				heldKeys[i] = heldKeys[i + keyRemoved];
			}
		}
		heldKeyCount -= keyRemoved;
		if (key == -6 || key == -7) {
			return;
		}
		midlet.keyEventOccurred(key, 1);
	}

	/**
	 * While the pause screen shows, the right soft key (-7) only dismisses it and returns to the
	 * saved game state. In the GMG and exit states keys go straight to the exit screen and are not
	 * tracked as held.
	 */
	public final void keyPressed(int key) {
		if (pauseScreen && key == -7) {
			pauseScreen = false;
			DCWasabi.changeGameState(pauseReturnState);
			return;
		}
		releaseHeldKeys(3);
		if (DCWasabi.smGameState == DCWasabi.GAMESTATE_GMG || DCWasabi.smGameState == DCWasabi.GAMESTATE_EXIT) {
			DCWasabi.exitScreen.handleKey(key);
			return;
		}
		heldKeyCount++;
		if (heldKeyCount >= heldKeys.length) {
			int[] oldKeys;
			heldKeys = new int[(oldKeys = heldKeys).length + 1];
			System.arraycopy(oldKeys, 0, heldKeys, 0,
					oldKeys.length);
		}
		heldKeys[heldKeyCount] = key;
		// Soft keys report the command id of their slot with event type 3, not the raw key. An
		// empty slot sends nothing.
		if (key == -6) {
			if (leftSoftKey != -1) {
				midlet.keyEventOccurred(leftSoftKey, 3);
			}
		} else if (key == -7) {
			if (rightSoftKey != -1) {
				midlet.keyEventOccurred(rightSoftKey, 3);
			}
		} else {
			midlet.keyEventOccurred(key, 0);
		}
	}

	/**
	 * The player is prefetched before the loop count is set, because MMAPI rejects setLoopCount on
	 * a started player. The volume is scaled by 20 into VolumeControl's 0-100 range, so a volume
	 * of 3 sets level 60.
	 */
	private static Player startPlayer(int resId, int loopCount, int volume) {
		Player player = null;
		try {
			player = createPlayer(resId);
			// A null player from createPlayer throws here and is caught, so null is returned.
			if (player.getState() != Player.PREFETCHED) {
				player.prefetch();
			}

			player.setLoopCount(loopCount);
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl) player
					.getControl("VolumeControl")) != null) {
				volumeControl.setLevel(volume * 20);
			}

			if (player.getState() != Player.STARTED) {
				player.start();
			}
		} catch (Exception e) {
		}

		return player;
	}

	/**
	 * paint draws game content only while repainting is true, and serviceRepaints blocks until
	 * that paint finishes. Repaints the system starts on its own therefore draw nothing but the
	 * pause screen.
	 */
	public static void repaintNow() {
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}

	/**
	 * Channel volumes of -1 mark channels that restoreChannelVolumes leaves alone.
	 */
	private static void resetOverrides() {
		if (channelVolumeEnabled) {
			channelVolumes = new int[16];
			for (int i = 0; i < 16; i++) {
				channelVolumes[i] = -1;
			}
		}
		if (volumeOverride) {
			volumeLevel = 127;
		}
		if (rateOverride) {
			playbackRate = 10;
		}
	}

	private static void closePlayer(Player player) {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * skipResume makes one showNotify pass without calling startApp, which happens after
	 * setDisplayed(true) or after a resume already ran. hideNotify clears it, so the next show
	 * after a hide resumes the game. Throwables are swallowed so a failing callback cannot break
	 * the display.
	 */
	public final void showNotify() {
		suspended = false;
		try {
			if (skipResume) {
				skipResume = false;
				return;
			}
			midlet.startApp();
			if (!skipResume) {
				skipResume = true;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Images are anchored 2 pixels in from the bottom corners. A key without an image falls back
	 * to its text.
	 */
	private static void drawSoftKeys(Graphics g) {
		int width = getScreenWidth();
		int height = getScreenHeight();
		g.setClip(0, 0, width, height);
		int baseY = height - 2;
		g.setFont(font);
		if (leftSoftKey != -1) {
			if (leftSoftKeyImage != null) {
				g.drawImage(leftSoftKeyImage, 2, baseY
						- leftSoftKeyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else {
				int startX = 0;
				int startY = baseY - 1;
				// The text is drawn in black one pixel off in four directions, then in white on
				// top, to give it an outline.
				g.setColor(0x000000);
				g.drawString(leftSoftKeyText, startX + 2, startY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftSoftKeyText, startX + 3, startY - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftSoftKeyText, startX + 4, startY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftSoftKeyText, startX + 3, startY + 1, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(leftSoftKeyText, startX + 3, startY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if (rightSoftKey != -1) {
			if (rightSoftKeyImage != null) {
				g.drawImage(rightSoftKeyImage, width
						- 2
						- rightSoftKeyImage.getWidth(), baseY
						- rightSoftKeyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else {
				int startX = width - 2;
				int startY = baseY - 1;
				g.setColor(0x000000);
				g.drawString(rightSoftKeyText, startX - 1, startY, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightSoftKeyText, startX, startY - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightSoftKeyText, startX + 1, startY, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightSoftKeyText, startX, startY + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0xffffff);
				g.drawString(rightSoftKeyText, startX, startY, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Hiding through this method sets paused, so the hideNotify that follows does not call
	 * pauseApp.
	 */
	public static void setDisplayed(boolean shown) {
		if (shown) {
			paused = false;
			skipResume = true;
			DChocMIDlet.setCurrent(instance);
		} else {
			paused = true;
		}
	}
	
	/**
	 * The pause label is centred, and the right soft key's label sits at the bottom right, since
	 * -7 dismisses the screen.
	 */
	private static void drawPauseScreen(Graphics g) {
		int width = getScreenWidth();
		int height = getScreenHeight();
		int lh = MenuScreen.lineHeight;
		g.setFont(MenuScreen.font);
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawString("暂停", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString("返回", width - 2, height - lh, Graphics.TOP | Graphics.RIGHT);
	}

	public final void paint(Graphics g) {
		if(pauseScreen) {
			drawPauseScreen(g);
			return;
		}
		if (repainting) {
			midlet.doDraw(g);
			drawSoftKeys(g);
			midlet.doPostDraw(g);
		}
	}

	public static void clearSoftKeys() {
		leftSoftKey = -1;
		leftSoftKeyImage = null;
		leftSoftKeyText = null;
		rightSoftKey = -1;
		rightSoftKeyImage = null;
		rightSoftKeyText = null;
	}

	/**
	 * Only record id 1 is read, which matches the single record writeRecordStore adds. A missing
	 * store or any error returns null.
	 */
	public static byte[] readRecordStore(String name) {
		byte[] record = null;
		try {
			RecordStore store;
			record = (store = RecordStore.openRecordStore(name, false))
					.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return record;
	}

	public static int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Any sound effect is stopped first, so music and effects never play together. A volume of 0
	 * or an id of -1 does nothing.
	 */
	public static void playMusic(int resId, int loopCount) {
		if (musicVolume != 0 && resId != -1) {
			releaseSound();
			stopMusic();
			musicPlayer = startPlayer(resId, loopCount, musicVolume);
		}
	}

	/**
	 * Each command id is stored under four keys, with tag 0x0, 0x1000000, 0x2000000 or 0x3000000
	 * in the high byte, for its text id, resolved text, optional icon and priority.
	 */
	public static void putMenuEntry(int softKeyId, int textId, Image icon,
			int priority) {
		menuEntries.put(new Integer(0 | softKeyId), new Integer(textId));
		menuEntries.put(new Integer(0x1000000 | softKeyId), getText(textId));
		if (icon != null) {
			menuEntries.put(new Integer(0x2000000 | softKeyId), icon);
		}
		menuEntries.put(new Integer(0x3000000 | softKeyId), new Integer(
				priority));
	}

	/**
	 * Id 63 returns a fixed literal that bypasses the cache. -1 gives null and -2 the empty
	 * string. Other ids read pack "l<language>_<high 16 bits>", entry low 16 bits, as a readUTF
	 * string. Strings that fail to load are not cached, so they are retried on the next call.
	 */
	public static String getText(int stringId) {
		switch (stringId) { // Special case strings.
		case 63: {
			return "游戏名称：\\n反恐战争-终极无间\\n发行商：\\n星辰互娱\\n提供商：\\n蓝海软件\\n客服电话：\\n010-00000000\\n客服信箱:\\nsupport@publisher.example\\n公司网站：\\nwap.publisher.example";
		}

		} // Index-based strings.

		if (stringId == -1) {
			return null;
		}

		if (stringId == -2) {
			return "";
		}

		String text;
		if ((text = (String) stringCache.get(new Integer(stringId))) == null) {
			try {
				int index = stringId & 0xffff;
				loadResource("l" + languageIndex + "_"
						+ (stringId >>> 16));
				byte[] data = extractResource(index);
				DataInputStream stream;
				text = (stream = new DataInputStream(new ByteArrayInputStream(
						data))).readUTF();
				stream.close();
			} catch (Exception e) {
			}

			if (text != null) {
				stringCache.put(new Integer(stringId), text);
			}
		}
		return text;
	}

	/**
	 * Dropping the loaded pack forces the next lookup to read it again from the jar.
	 */
	public static void clearCaches() {
		resourceCache.clear();
		stringCache.clear();
		loadedResourceName = null;
		resourceData = null;
	}

	private static void restartSound() {
		if (soundVolume != 0 && soundPlayer != null) {
			soundPlayer = startPlayer(playingId, soundLoopCount,
					soundVolume);
		}
	}

	/**
	 * Only mode 0 acts. It sends a release for every held key and empties the list.
	 */
	public static void releaseHeldKeys(int mode) {
		if (mode == 0) {
			for (int i = 0; i <= heldKeyCount; i++) {
				midlet.keyEventOccurred(heldKeys[i], 1);
			}
			heldKeyCount = -1;
		}
	}

	/**
	 * A non-zero volume does not restart music that was stopped; the next playMusic call uses it.
	 */
	public static void setMusicVolume(int volume) {
		musicVolume = volume;
		if (musicVolume == 0) {
			stopMusic();
		}
	}

	/**
	 * A single argument replaces "%U". Several arguments replace "%0U", "%1U" and so on, first
	 * occurrence only. For example, "Score %0U of %1U" with {"3","5"} gives "Score 3 of 5". A null
	 * argument array is caught, and the text comes back unchanged.
	 */
	public static String formatString(String text, String[] args) {
		try {
			if (args.length == 1) {
				text = replacePlaceholder(text, "%U", args[0]);
			} else {
				for (int i = 0; i < args.length; i++) {
					text = replacePlaceholder(text, "%" + i + "U", args[i]);
				}
			}
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * Runs after a new sound starts, to reapply the recorded settings that resetOverrides reset. A
	 * volume level of 100 is skipped, since it matches the level startPlayer already set.
	 */
	private static void restoreChannelVolumes() {
		if (channelVolumeEnabled && midiControl != null) {
			for (int channel = 0; channel < channelVolumes.length; channel++) {
				if (channelVolumes[channel] != -1) {
					setChannelVolume(channel, channelVolumes[channel]);
				}
			}
		}

		if (volumeOverride && volumeLevel != 100) {
			setVolumeLevel(volumeLevel);
		}

		if (rateOverride) {
			setPlaybackRate(playbackRate);
		}
	}

	/**
	 * Pack layout: a big-endian int with the total length, including these 4 bytes, then the entry
	 * count, then one start offset per entry. The first read fills a 4-byte buffer to learn the
	 * length, and the full buffer is then filled from offset 4 in a loop, because a single read
	 * may return fewer bytes.
	 */
	private static boolean loadResource(String name) {
		boolean result = false;
		if (name.equals(loadedResourceName)) {
			result = true;
		} else {
			loadedResourceName = null;
			resourceData = null;

			try {
				InputStream stream;
				switch (resourceFormat) {
				case 0:
					resourceData = new byte[4];
					if ((stream = instance.getClass().getResourceAsStream(
							name)) != null) {
						stream.read(resourceData, 0, 4);
						int claimedLength = readBigEndianInt(0);
						int readCount = 4;

						resourceData = new byte[claimedLength];
						for (; readCount < claimedLength; readCount += stream
								.read(resourceData, readCount, claimedLength
										- readCount)) {
						}

						stream.close();
						loadedResourceName = name;
						result = true;
					}
				// Only format 0 loads anything; other formats leave no pack loaded and return
				// false.
				default:
					break;
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	public static void closeSoundPlayer() {
		if (soundPlayer != null) {
			closePlayer(soundPlayer);
		}
	}

	/**
	 * Offsets are counted from the start of the pack. Each entry ends where the next one starts,
	 * and the last runs to the end of the data. With offsets 16 and 40 in a 60-byte pack, entry 0
	 * has 24 bytes and entry 1 has 20.
	 */
	private static byte[] extractResource(int index) {
		int totalSize = resourceData.length;
		int entryCount = readBigEndianInt(4);
		int entryOffset = readBigEndianInt(8 + index * 4);
		int entrySize;
		if (index == entryCount - 1) {
			entrySize = totalSize - entryOffset;
		} else {
			entrySize = readBigEndianInt(8 + index * 4 + 4) - entryOffset;
		}
		byte[] entryData = new byte[entrySize];
		System.arraycopy(resourceData, entryOffset, entryData, 0, entrySize);
		return entryData;
	}

	public static void stopMusic() {
		closePlayer(musicPlayer);
		musicPlayer = null;
	}

	/**
	 * Overrides are reset before the new player starts and reapplied after it, and music is
	 * stopped so only the effect plays. The id is kept for restartSound.
	 */
	public static void playSound(int resId, int loopCount) {
		if (soundVolume != 0 && resId != -1) {
			resetOverrides();
			stopMusic();
			releaseSound();
			soundLoopCount = loopCount;
			soundPlayer = startPlayer(resId, loopCount, soundVolume);
			restoreChannelVolumes();
			playingId = resId;
		}
	}

	private static int getMaxRate() {
		if (soundPlayer != null) {
			refreshRateControl();
			if (rateControl != null) {
				return rateControl.getMaxRate();
			}
		}

		return 100000;
	}

	/**
	 * Ids are 1-based, matching the ids in file "p" and the "DCHOC-n" properties.
	 */
	public static String getTextItem(int index) {
		return textTable[index - 1];
	}

	/**
	 * File "p" holds pairs of an id byte and a UTF string, read until EOFException ends the
	 * stream. "DCHOC-n" application properties then replace entries, and the caches, menu table
	 * and empty soft-key slots are set up. The line height adds 6 pixels of padding to the font
	 * height.
	 */
	public static void initialize() {
		textTable = new String[24];

		try {
			InputStream input;
			if ((input = instance.getClass().getResourceAsStream("p")) != null) {
				DataInputStream stream = new DataInputStream(input);
				try {
					do {
						int itemId = stream.readByte();
						textTable[itemId - 1] = stream.readUTF();
					} while (true);
				} catch (EOFException e) {
					stream.close();
				}
			}
		} catch (Exception e) {
		}

		// application properties override the bundled texts
		for (int itemId = 1; itemId <= textTable.length; itemId++) {
			String property;
			if ((property = DChocMIDlet.getInstance().getAppProperty(
					"DCHOC-" + itemId)) != null) {
				textTable[itemId - 1] = property;
			}
		}

		resourceCache = new Hashtable();
		stringCache = new Hashtable();
		gameNames = new String[1];
		gameNames[0] = getText(1); // game_name
		menuEntries = new Hashtable();
		leftSoftKey = -1;
		rightSoftKey = -1;

		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 2 + 2 + 2;
	}

	public static String getGameName() {
		return gameNames[languageIndex];
	}

	public static void releaseSound() {
		closePlayer(soundPlayer);
		playingId = -1;
		soundPlayer = null;
		playbackRate = 10;
	}

	/**
	 * The store is deleted first, so the new record is always record 1. Passing null just removes
	 * the store.
	 */
	public static void writeRecordStore(String name, byte[] data) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}

		if (data != null) {
			try {
				RecordStore store;
				(store = RecordStore.openRecordStore(name, true)).addRecord(
						data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void setMidlet(DChocMIDlet newMidlet) {
		if (instance == null) {
			instance = new GameCanvas();
		}
		midlet = newMidlet;
	}

	private static void refreshRateControl() {
		if (soundPlayer != null) {
			rateControl = (RateControl) soundPlayer
					.getControl("RateControl");
		} else {
			rateControl = null;
		}
	}

	/**
	 * The scale is percent of the sound volume's level. For example, soundVolume 4 at level 50
	 * gives 4*20*50/100 = 40.
	 */
	private static void setVolumeLevel(int level) {
		if (soundPlayer != null) {
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl) soundPlayer
					.getControl("VolumeControl")) != null) {
				volumeControl.setLevel(soundVolume * 20 * level / 100);
				volumeLevel = level;
			}
		}
	}

	private static String replacePlaceholder(String text, String placeholder,
			String value) {
		int index;
		if ((index = text.indexOf(placeholder)) >= 0) {
			return text.substring(0, index)
					+ value
					+ text.substring(index + placeholder.length());
		} else {
			return text;
		}
	}

	/**
	 * pauseApp is called only if setDisplayed(false) did not already pause the game. Clearing
	 * skipResume lets the next showNotify resume it.
	 */
	public final void hideNotify() {
		System.out.println("hide");
		suspended = true;
		try {
			if (!paused) {
				midlet.pauseApp();
				if (skipResume) {
					skipResume = false;
				}
			}
		} catch (Throwable e) {
		}

	}

	/**
	 * Maps a 1-100 scale, with 10 as normal speed, onto milli-percent rates. Below 10, rate 1 hits
	 * the minimum (at least 10000). Above 10, rate 100 hits the maximum (at most 1000000). For
	 * example, with a maximum of 200000, rate 55 gives 100000*45/90+100000 = 150000.
	 */
	private static void setPlaybackRate(int rate) {
		if (soundPlayer != null) {
			refreshRateControl();
			if (rateControl != null) {
				if (rate < 10) {
					int minRate = Math.max(getMinRate(), 10000);
					playbackRate = (100000 - minRate) * (rate - 1) / 9
							+ minRate;
				} else if (rate > 10) {
					int maxRate = Math.min(getMaxRate(), 1000000);
					playbackRate = (maxRate - 100000) * (rate - 10) / 90
							+ 100000;
				} else {
					playbackRate = 100000;
				}
				rateControl.setRate(playbackRate);
			}
		}
	}

	public static int getMusicVolume() {
		return musicVolume;
	}

	private static int getMimeIndex() {
		return 0;
	}
}
