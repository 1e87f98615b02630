import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and text-box widget: selectable lists (kind 0), text pages (kind 1) and the in-game
 * text box (kind 2). Keys arrive raw through keyPressed and are acted on in update, which returns
 * {0, option id} for a soft key, {1, row id} for a chosen row, or null.
 */
public final class HudPainter {
	// One font for wrapping and drawing, so wrapped lines fit where they are drawn.
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static final int PAD = 4;

	public int itemHeight;

	public int contentHeight;

	public int scrollOffset;

	public int selectedIndex;

	public int height;

	private int kind;

	private int style;

	private int width;

	private int count;

	private String title;

	private String[] titleLines;

	private int titleHeight;

	// Row type: 0 plain, 1 toggle, 2 slider, 3 table.
	private byte[] types;

	private int[] ids;

	private int[] states;

	private int[] values;

	private int[] mins;

	private int[] maxs;

	private String[] texts;

	private Image[][] icons;

	private GameObject[] glyphs;

	private String[][] valueLabels;

	private Image[][] valueImages;

	private String[][] lines;

	// Row r spans rowTops[r] .. rowTops[r + 1]; null until laid out.
	private int[] rowTops;

	private int iconWidth;

	private String[] cells;

	private GameObject[] cellIcons;

	private int cellX;

	private int cellPitch;

	private int leftOption = -1;

	private int rightOption = -1;

	private boolean optionsShown;

	private int pendingKey;

	private int pendingSoftKey = -1;

	public void setup(int kind, int capacity, int style) {
		this.kind = kind;
		this.style = style;
		types = new byte[capacity];
		ids = new int[capacity];
		states = new int[capacity];
		values = new int[capacity];
		mins = new int[capacity];
		maxs = new int[capacity];
		texts = new String[capacity];
		icons = new Image[capacity][];
		glyphs = new GameObject[capacity];
		valueLabels = new String[capacity][];
		valueImages = new Image[capacity][];
	}

	public void setTitle(String text, int unused) {
		title = text;
		rowTops = null;
	}

	private void setRow(int row, int type, String text, Image[] icon,
			GameObject glyph, int id) {
		types[row] = (byte) type;
		texts[row] = text;
		icons[row] = icon;
		glyphs[row] = glyph;
		ids[row] = id;
		states[row] = 0;
		if (row >= count) {
			count = row + 1;
		}
		rowTops = null;
	}

	public void setItem(int row, int rowKind, String text, Image[] icon, int id) {
		setRow(row, 0, text, icon, null, id);
	}

	public void setItem(int row, int rowKind, String text, GameObject icon,
			int id) {
		setRow(row, 0, text, null, icon, id);
	}

	public void setToggleItem(int row, String text, Image[] icon,
			String[] labels, Image[] images, int id) {
		setRow(row, 1, text, icon, null, id);
		valueLabels[row] = labels;
		valueImages[row] = images;
	}

	public void setSliderItem(int row, String text, Image[] icon, int min,
			int max, int id) {
		setRow(row, 2, text, icon, null, id);
		mins[row] = min;
		maxs[row] = max;
	}

	public void setItemValue(int row, int value) {
		values[row] = value;
	}

	public int getItemValue(int row) {
		return values[row];
	}

	// State 1 locks the row: it can be selected but not chosen.
	public void setItemState(int row, int state) {
		states[row] = state;
	}

	/**
	 * cells holds label/value pairs; a null value shows the GameObject at the same index of
	 * icons. columns[0] is the x offset of the value column; alignments are not used.
	 */
	public void setTable(int row, int[] columns, int[] alignments,
			String[] cells, GameObject[] icons) {
		setRow(row, 3, null, null, null, -1);
		this.cells = cells;
		cellIcons = icons;
		cellX = columns[0];
	}

	// side 0 = left, 1 = right; shown on the next update. GameCanvas forces left with 1, right
	// with 2.
	public void setOption(int id, int side) {
		if (side == 0) {
			leftOption = id;
		} else {
			rightOption = id;
		}
		optionsShown = false;
	}

	public void select(int row) {
		if (row >= count) {
			row = count - 1;
		}
		if (row < 0) {
			row = 0;
		}
		selectedIndex = row;
		if (rowTops != null) {
			int view = getViewHeight();
			if (kind == 0) {
				int top = rowTops[row];
				if (top < scrollOffset) {
					scrollOffset = top;
				}
				if (top + itemHeight > scrollOffset + view) {
					scrollOffset = top + itemHeight - view;
				}
			}
			int max = rowTops[count] - view;
			if (scrollOffset > max) {
				scrollOffset = max;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		}
	}

	/**
	 * Sets the size and lays the rows out. For the text box (kind 2) the second argument is the
	 * top of the box, which then reaches down to the bottom of the screen.
	 */
	public void setBounds(int width, int height) {
		this.width = width;
		this.height = kind == 2 ? GameCanvas.getScreenHeight() - height
				: height;
		layout();
	}

	public void finishLayout() {
		layout();
	}

	public boolean isOverflowing() {
		return contentHeight > height;
	}

	private int getViewHeight() {
		return height - titleHeight - PAD - smallFont.getHeight() - 4;
	}

	private int getIconSize(int row, boolean wide) {
		Image[] icon = icons[row];
		if (icon != null && icon[0] != null) {
			return wide ? icon[0].getWidth() : icon[0].getHeight();
		}
		GameObject glyph = glyphs[row];
		if (glyph == null) {
			return 0;
		}
		return wide ? glyph.getWidth() : glyph.getHeight();
	}

	private void layout() {
		int lh = smallFont.getHeight();
		titleLines = title == null ? null : wrapText(title, smallFont, width
				- 2 * PAD);
		titleHeight = titleLines == null ? 0 : titleLines.length * lh + 2
				* PAD;
		iconWidth = 0;
		itemHeight = lh;
		cellPitch = lh;
		for (int r = 0; r < count; r++) {
			if (kind == 0) {
				iconWidth = Math.max(iconWidth, getIconSize(r, true));
				itemHeight = Math.max(itemHeight, getIconSize(r, false));
				if (valueImages[r] != null && valueImages[r][0] != null) {
					itemHeight = Math.max(itemHeight, valueImages[r][0]
							.getHeight());
				}
			}
		}
		if (kind == 0) {
			itemHeight += 6;
		}
		if (cellIcons != null) {
			for (int i = cellIcons.length; --i >= 0;) {
				if (cellIcons[i] != null) {
					cellPitch = Math.max(cellPitch, cellIcons[i].getHeight());
				}
			}
		}
		cellPitch += 2;
		lines = new String[count][];
		int[] tops = new int[count + 1];
		for (int r = 0; r < count; r++) {
			int h = itemHeight;
			if (types[r] == 3) {
				h = (cells.length >> 1) * cellPitch;
			} else if (kind != 0) {
				int iw = getIconSize(r, true);
				lines[r] = wrapText(texts[r], smallFont, width - 2 * PAD
						- (iw > 0 && texts[r] != null ? iw + PAD : 0));
				h = Math.max(getIconSize(r, false), lines[r].length * lh) + 2;
			}
			tops[r + 1] = tops[r] + h;
		}
		rowTops = tops;
		contentHeight = titleHeight + PAD + tops[count] + lh + 4;
		select(selectedIndex);
	}

	public void pointerPressed(int x, int y, int action) {
	}

	// LeagueClient.listener events; the game never sets the listener.
	public void handleEvent(int view, int userData) {
	}

	// action 0 press, 1 release, 2 repeat; 3 = soft key, whose id arrives as the key.
	public synchronized void keyPressed(int key, int action) {
		if (action == 3) {
			pendingSoftKey = key;
		} else if (action != 1) {
			pendingKey = GameCanvas.mapKeyCode(key);
		}
	}

	public synchronized void pause() {
		pendingKey = 0;
		pendingSoftKey = -1;
	}

	public int[] update(int elapsed) {
		if (!optionsShown) {
			optionsShown = true;
			if (leftOption != -1) {
				GameCanvas.setSoftKey(leftOption, 1);
			}
			if (rightOption != -1) {
				GameCanvas.setSoftKey(rightOption, 2);
			}
		}
		if (rowTops == null) {
			layout();
		}
		// The text box's glyph is animated by the game itself; shared icons advance once.
		if (kind != 2) {
			Vector done = new Vector();
			for (int i = count + (cellIcons == null ? 0 : cellIcons.length); --i >= 0;) {
				GameObject o = i < count ? glyphs[i] : cellIcons[i - count];
				if (o != null && !done.contains(o)) {
					done.addElement(o);
					o.update(elapsed);
				}
			}
		}
		int key;
		int softKey;
		synchronized (this) {
			key = pendingKey;
			softKey = pendingSoftKey;
			pendingKey = 0;
			pendingSoftKey = -1;
		}
		// Soft key 0 (Select) chooses the row like FIRE.
		if (softKey == 0) {
			key = '5';
		} else if (softKey != -1) {
			return new int[] { 0, softKey };
		}
		int row = selectedIndex;
		if (kind == 0 && count > 0) {
			int type = types[row];
			if (key == '2' || key == '8') {
				select(row + (key == '2' ? -1 : 1));
			} else if (states[row] == 0
					&& (key == '5' || (type != 0 && (key == '4' || key == '6')))) {
				if (type == 1) {
					values[row] ^= 1;
				} else if (type == 2 && key != '5') {
					int value = values[row];
					int next = value + (key == '4' ? -1 : 1);
					if (next > maxs[row]) {
						next = maxs[row];
					}
					// A muted slider (below the minimum) stays muted on LEFT.
					if (next < mins[row]) {
						next = value < mins[row] ? value : mins[row];
					}
					if (next == value) {
						return null;
					}
					values[row] = next;
				}
				return new int[] { 1, ids[row] };
			}
		} else if (key == '2' || key == '8') {
			scrollOffset += key == '2' ? -smallFont.getHeight() : smallFont
					.getHeight();
			select(row);
		} else if (key == '5' && leftOption != -1) {
			// On a page FIRE means the left option.
			return new int[] { 0, leftOption };
		}
		return null;
	}

	private void drawIcon(Graphics g, int row, int x, int y, boolean selected) {
		Image[] icon = icons[row];
		GameObject glyph = glyphs[row];
		if (icon != null && icon[0] != null) {
			g.drawImage(selected && icon.length > 1 && icon[1] != null ? icon[1]
					: icon[0], x, y, Graphics.TOP | Graphics.LEFT);
		} else if (glyph != null) {
			glyph.draw(g, x + glyph.getAnchorX(), y + glyph.getAnchorY());
		}
	}

	/** Draws with (x, y) as the top-left corner. */
	public void paint(Graphics g, int x, int y) {
		if (rowTops == null) {
			layout();
		}
		int lh = smallFont.getHeight();
		g.setFont(smallFont);
		if (titleLines != null) {
			g.setColor(0x434443);
			g.fillRect(x, y, width, titleHeight);
			g.setColor(0xffffff);
			for (int i = 0; i < titleLines.length; i++) {
				g.drawString(titleLines[i], x + (width >> 1), y + PAD + i * lh,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		int view = getViewHeight();
		int top = y + titleHeight + PAD;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, top, width, view);
		if (style == 3 && rowTops[count] < view) {
			top += (view - rowTops[count]) >> 1;
		}
		top -= scrollOffset;
		int right = x + width - PAD;
		for (int r = 0; r < count; r++) {
			int ry = top + rowTops[r];
			int rh = rowTops[r + 1] - rowTops[r];
			int color = states[r] != 0 ? 0x808080 : 0;
			boolean selected = kind == 0 && r == selectedIndex;
			if (selected) {
				g.setColor(0xf52c54);
				g.fillRect(x + 2, ry, width - 4, rh);
				if (color == 0) {
					color = 0xffffff;
				}
			}
			if (kind == 0) {
				int mid = ry + (rh >> 1);
				int ty = mid - (lh >> 1);
				drawIcon(g, r, x + PAD, mid - (getIconSize(r, false) >> 1),
						selected);
				g.setColor(color);
				if (texts[r] != null) {
					g.drawString(texts[r], x + PAD
							+ (iconWidth > 0 ? iconWidth + PAD : 0), ty,
							Graphics.TOP | Graphics.LEFT);
				}
				int value = values[r];
				if (types[r] == 1) {
					if (valueLabels[r] != null) {
						g.drawString(valueLabels[r][value], right, ty,
								Graphics.TOP | Graphics.RIGHT);
					} else if (valueImages[r][value] != null) {
						g.drawImage(valueImages[r][value], right, mid,
								Graphics.VCENTER | Graphics.RIGHT);
					}
				} else if (types[r] == 2) {
					int n = maxs[r] - mins[r] + 1;
					for (int i = 0; i < n; i++) {
						int bx = right - (n - i) * 8;
						if (mins[r] + i <= value) {
							fillBox(g, bx, mid - 4, 6, 8);
						} else {
							g.drawRect(bx, mid - 4, 5, 7);
						}
					}
				}
			} else if (types[r] == 3) {
				g.setColor(0);
				for (int i = 0; i < cells.length; i += 2) {
					int py = ry + (i >> 1) * cellPitch;
					if (cells[i] != null) {
						g.drawString(cells[i], x + PAD, py, Graphics.TOP
								| Graphics.LEFT);
					}
					if (cells[i + 1] != null) {
						g.drawString(cells[i + 1], x + PAD + cellX, py,
								Graphics.TOP | Graphics.LEFT);
					} else if (cellIcons[i + 1] != null) {
						GameObject o = cellIcons[i + 1];
						o.draw(g, x + PAD + cellX + o.getAnchorX(), py
								+ o.getAnchorY());
					}
				}
			} else {
				int iw = getIconSize(r, true);
				if (texts[r] == null) {
					drawIcon(g, r, x + ((width - iw) >> 1), ry + 1, false);
				} else {
					drawIcon(g, r, x + PAD, ry + 1, false);
					int tx = x + PAD + (iw > 0 ? iw + PAD : 0);
					g.setColor(color);
					String[] rowLines = lines[r];
					for (int i = 0; i < rowLines.length; i++) {
						// Pages centre their lines; the text box reads from the left.
						if (kind == 1) {
							g.drawString(rowLines[i], (tx + right) >> 1, ry + 1 + i
									* lh, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString(rowLines[i], tx, ry + 1 + i * lh,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Breaks text into lines no wider than width (a single wider character keeps its own line),
	 * between any two characters, and at "\n" or the two characters backslash and n. Null gives
	 * no lines.
	 */
	public static String[] wrapText(String text, Font font, int width) {
		Vector result = new Vector();
		if (text != null) {
			int length = text.length();
			int start = 0;
			for (int i = 0; i <= length; i++) {
				char c = i < length ? text.charAt(i) : '\n';
				int skip = c == '\n' ? 1 : c == '\\' && i + 1 < length
						&& text.charAt(i + 1) == 'n' ? 2 : 0;
				if (skip == 0) {
					if (i > start
							&& font.substringWidth(text, start, i + 1 - start) > width) {
						result.addElement(text.substring(start, i));
						start = i;
					}
				} else {
					result.addElement(text.substring(start, i));
					i += skip - 1;
					start = i + 1;
				}
			}
		}
		String[] wrapped = new String[result.size()];
		result.copyInto(wrapped);
		return wrapped;
	}

	/** Fills with the current colour; nothing is drawn when w or h is 0 or less. */
	public static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}
}
