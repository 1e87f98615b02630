import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An object of the level or the HUD that plays animations.
 *
 * An animation is a resource of big-endian shorts, kept as read (the arrays are shared): [0] width,
 * [1] height, [2] anchor x, [3] anchor y, [4] frame count F, [5] image count M, then M image ids as
 * (high, low) pairs (bit 0x20000000 = mirrored), then F frames: duration in ms, entry count N and N
 * entries of 5 shorts (kind, x, y, width, image). Kind 0 draws image number `image` of the list with
 * its top-left at (x, y); kind 1 is the target-marker point, kind 2 the gun point. All coordinates are
 * from the top-left of the width x height box, like the anchor, which draw puts on its (x, y).
 */
public final class GameObject {
	private static Hashtable animationCache = new Hashtable();

	private static Hashtable imageCache = new Hashtable();

	public int posX;

	public int posY;

	public int cell = -1;

	public int nextInCell = -1;

	public int type;

	public int id;

	public int state;

	public int health;

	public int[] params;

	public byte[] path;

	public int timer;

	public int lifetime;

	public int remaining;

	public int trailOffset;

	public boolean damaged;

	public int animation;

	public int frameOffset;

	public boolean turnReady;

	private short[][] animations;

	// The images of each animation, resolved at construction: the static caches are cleared while
	// objects still draw.
	private Image[][] images;

	private short[] current;

	private boolean loop;

	private int frame;

	private int time;

	public GameObject(short[][] animations, boolean loop) {
		this.animations = animations;
		images = new Image[animations.length][];
		for (int a = animations.length; --a >= 0;) {
			short[] d = animations[a];
			if (d != null) {
				Image[] list = images[a] = new Image[d[5]];
				for (int i = list.length; --i >= 0;) {
					int word = d[6 + 2 * i] << 16 | d[7 + 2 * i] & 0xffff;
					list[i] = loadImage(word & 0xffffff, (word & DCWasabi.DVC_MIRROR_MASK) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
				}
			}
		}
		setAnimation(0, loop);
	}

	public GameObject(short[] animation, boolean loop) {
		this(new short[][] { animation }, loop);
	}

	/** An object with no frames (the pooled tracers). */
	public GameObject(int type) {
		this.type = type;
		params = new int[5];
	}

	public void setAnimation(int animation, boolean loop) {
		this.animation = animation;
		this.loop = loop;
		current = animations[animation];
		turnReady = false;
		setFrame(0);
	}

	public void setFrame(int frame) {
		short[] d = current;
		time = 0;
		if (d != null) {
			this.frame = frame = Math.max(0, Math.min(frame, d[4] - 1));
			int i = 7 + 2 * d[5];
			while (--frame >= 0) {
				i += 2 + 5 * d[i];
			}
			frameOffset = i;
		}
	}

	/** Advances the time; a non-looping animation holds its last frame and sets turnReady. */
	public void update(int elapsed) {
		short[] d = current;
		if (d == null || turnReady) {
			return;
		}
		time += elapsed;
		int duration;
		while (time >= (duration = d[frameOffset - 1])) {
			time -= duration;
			if (++frame < d[4]) {
				frameOffset += 2 + 5 * d[frameOffset];
			} else if (loop) {
				frame = 0;
				frameOffset = 7 + 2 * d[5];
			} else {
				frame--;
				turnReady = true;
				return;
			}
		}
	}

	public void draw(Graphics g, int x, int y) {
		short[] d = current;
		if (d == null) {
			return;
		}
		Image[] list = images[animation];
		x -= d[2];
		y -= d[3];
		int i = frameOffset;
		for (int n = d[i++]; --n >= 0; i += 5) {
			if (d[i] == 0) {
				g.drawImage(list[d[i + 4]], x + d[i + 1], y + d[i + 2], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public int getWidth() {
		return current == null ? 0 : current[0];
	}

	public int getHeight() {
		return current == null ? 0 : current[1];
	}

	public int getAnchorX() {
		return current[2];
	}

	public int getAnchorY() {
		return current[3];
	}

	/** The current animation's data: [4] is its frame count, frameOffset its current frame's entries. */
	public short[] getAnimationData() {
		return current;
	}

	public void release() {
		animations = null;
		images = null;
		current = null;
	}

	/** Loads an animation; transform 2 mirrors it. Flags (0x40000000) only make a separate copy. */
	public static short[] loadAnimation(int flags, int id, int transform) {
		Integer key = new Integer(id | flags | transform << 28);
		short[] d = (short[]) animationCache.get(key);
		if (d == null) {
			byte[] bytes = GameCanvas.getResourceBytes(id);
			d = new short[bytes.length >> 1];
			for (int i = d.length; --i >= 0;) {
				d[i] = (short) (bytes[2 * i] << 8 | bytes[2 * i + 1] & 0xff);
			}
			if (transform == Sprite.TRANS_MIRROR) {
				int width = d[0];
				d[2] = (short) (width - d[2]);
				int i = 6;
				for (int m = d[5]; --m >= 0; i += 2) {
					d[i] ^= 0x2000;
				}
				for (int f = d[4]; --f >= 0;) {
					i++;
					for (int n = d[i++]; --n >= 0; i += 5) {
						d[i + 1] = (short) (width - d[i + 1] - d[i + 3]);
					}
				}
			}
			animationCache.put(key, d);
		}
		return d;
	}

	public static short[][] loadAnimations(int flags, int[] ids, int transform) {
		short[][] result = new short[ids.length][];
		for (int i = ids.length; --i >= 0;) {
			result[i] = loadAnimation(flags, ids[i], transform);
		}
		return result;
	}

	/** Decodes a PNG entry, mirrored for transform 2; kept until releaseImages. */
	public static Image loadImage(int id, int transform) {
		Integer key = new Integer(id | transform << 28);
		Image image = (Image) imageCache.get(key);
		if (image == null) {
			byte[] bytes = GameCanvas.getResourceBytes(id);
			image = Image.createImage(bytes, 0, bytes.length);
			if (transform != Sprite.TRANS_NONE) {
				image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
			}
			imageCache.put(key, image);
		}
		return image;
	}

	public static void releaseAnimations() {
		animationCache.clear();
	}

	public static void releaseImages() {
		imageCache.clear();
	}

	/** Nothing to preload: animations and images load on demand. */
	public static void loadData() throws IOException {
	}
}
