/*
 * Draws an exit prompt and a promotional page on a fixed 240x320 screen, and handles their keys.
 * handleKey branches on DCWasabi.smGameState: in the exit state, state 0 shows the prompt; the
 * left soft key or select loads the background, builds the menu and moves to state 1, while the
 * right soft key returns to the menu. In state 1, either key sets quitRequested, and the left one
 * first tries to open the web page. The static background is shared by both pages and dropped when
 * leaving for the menu. drawMoreGames dereferences menu, so createMenu must have run before it.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one glyph, used to right-align the two-character right soft-key label at 240 - 2 *
	 * width - 2. For a 12 px glyph that gives x = 214.
	 */
	public static final int softKeyWidth = font.stringWidth("遥");
	/**
	 * Font height plus 2 px. Soft-key labels are drawn at 320 - lineHeight, so they sit on the
	 * bottom row.
	 */
	public static final int lineHeight = font.getHeight() + 2;

	public static MenuLayout menu;
	private String [] labels = { "是否退出？", "确定", "返回", "退出" };

	public static String menuText = "";

	// 背景图片
	public static String  imagePath = "";
	public static Image  background = null;
	/**
	 * 0 while the prompt is shown and 1 once the promotional page is shown. handleKey only changes
	 * it from 0 to 1.
	 */
	public       int       state = 0; 

	/**
	 * 显示背景图片、菜单文字与软键标签
	 */
	public final void drawMoreGames(Graphics g)
	{
		// 填充背景为黑色
		g.setFont(font);
		g.setColor(0x00000000);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);

		// 绘制背景图片
		if(background != null)
			g.drawImage(background, (240 - background.getWidth()) >> 1, (320 - background.getHeight()) >> 1, 0);

		// 显示菜单
		drawMenu(g, 10, 0, 0x00000000, 0xFFFFFF, 1, (byte)3, true);
		g.drawString(labels[1], 2, 320 - lineHeight, Graphics.LEFT | Graphics.TOP);
		g.drawString(labels[2], 240 - softKeyWidth * 2 - 2, 320 - lineHeight, Graphics.LEFT | Graphics.TOP);
	}

	public final void drawExitPage(Graphics g)
	{
		// 填充背景为黑色
		g.setFont(font);
		g.setClip(0, 0, 240, 320);
		g.setColor(0x00000000);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0xFFFFFF);

		// 显示"是否退出"提示
		if(state == 0)
		{
			g.drawString(labels[0], 120, 160, Graphics.HCENTER | Graphics.TOP);
			g.drawString(labels[1], 2, 320 - lineHeight, Graphics.LEFT | Graphics.TOP);
			g.drawString(labels[2], 240 - softKeyWidth * 2 - 2, 320 - lineHeight, Graphics.LEFT | Graphics.TOP);
		}
		// 显示更多游戏页面
		else if(state == 1)
		{
			// 尝试读取背景图片
			if(background == null)
			{
				try
				{
					background = Image.createImage("/Hbg.png");
				}
				catch (Exception ex)
				{
					System.out.println("create image is err");
				}
			}
			// 绘制背景图片
			if(background != null)
				g.drawImage(background, (240 - background.getWidth()) >> 1, (320 - background.getHeight()) >> 1, 0);

			// Centres three lines with two 5 px gaps. For a lineHeight of 14 this gives (320 - 42
			// - 10) >> 1 = 134.
			int textY = (320 - lineHeight * 3 - 10) >> 1;
			g.drawString("更多精彩游戏", 120, textY, Graphics.HCENTER | Graphics.TOP);
			g.drawString("尽在游戏频道", 120, textY+lineHeight+5, Graphics.HCENTER | Graphics.TOP);
			g.drawString("wap.portal.example", 120, textY+lineHeight*2+10, Graphics.HCENTER | Graphics.TOP);
			g.drawString(labels[1], 2, 320 - lineHeight, Graphics.LEFT | Graphics.TOP);
			g.drawString(labels[3], 240 - softKeyWidth * 2 - 2, 320 - lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * A launch failure is ignored, so callers still go on to set quitRequested.
	 */
	public static final void openWebsite() 
	{
		String strURL = "http://portal.example";

		try 
		{
			DChocMIDlet.getInstance().platformRequest(strURL);
		} 
		catch (ConnectionNotFoundException cnfe) 
		{}

	}

	/**
	 * Reads only when nothing is cached. On failure background stays null, and drawExitPage then loads
	 * /Hbg.png.
	 */
	private static void loadBackground() 
	{
		// 尝试读取背景图片
		if(background == null)
		{
			try
			{
				if(imagePath != "")
					background = Image.createImage(imagePath);
			}
			catch (Exception ex)
			{
				System.out.println("create image is err");
			}
		}
	}
	
	private void createMenu() 
	{
		// A width of 220, drawn at x = 10 by drawMoreGames, leaves 10 px margins; each page holds
		// at most 17 lines.
		menu = new MenuLayout(this, menuText, 220, lineHeight, 17, font);
	}

	private void drawMenu(Graphics g, int x, int y, int outlineColor, 
			                int color, int effect, 
			                byte align, boolean center) 
	{
		g.setClip(0, 0, 240, 320);
		// The style must be set before draw, because MenuLayout draws nothing when effect is 0.
		menu.setStyle(align, outlineColor, color, effect);
		// Centring overrides the y passed in, for the lines of one page. For example, 5 lines of
		// 14 px give y = (320 - 70) >> 1 = 125.
		if (center)
			y = (320 - Math.min(menu.lines.length, menu.maxLines) * lineHeight) >> 1;
		menu.draw(g, x, y);
	}

	public final void handleKey(int keyCode)
	{
		switch(DCWasabi.smGameState)
		{
		case DCWasabi.GAMESTATE_EXIT:

			if(state == 0)
			{
				switch(keyCode)
				{
				// 右软键
				case -22:
				case -7:
					DCWasabi.changeGameState(DCWasabi.GAMESTATE_MENU);
					// Clearing the cache makes loadBackground read the image again the next time
					// the page is entered.
					if(background != null)
						background = null;
					break;
				// 左软键、确认键、数字键5
				case -21:
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// The load happens before state becomes 1, so drawExitPage falls back to
					// /Hbg.png only when this read failed.
					loadBackground();
					createMenu();
					state = 1;
					break;
				default:
					break;
				}
			}
			else if(state == 1)
			{
				switch(keyCode)
				{
				case -22:
				case -7:
					{
						// Only sets the flag; the game state is not changed here.
						DChocMIDlet.getInstance().quitRequested = true;
					}
					break;
				case -21:
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					openWebsite();
					DChocMIDlet.getInstance().quitRequested = true;
					break;
				default:
					break;
				}
			}
			break;
		// The promotional page reached directly uses the same keys as exit state 1, except that
		// the right soft key returns to the menu instead of quitting.
		case DCWasabi.GAMESTATE_GMG:
			switch(keyCode)
			{
			case -22:
			case -7:
				DCWasabi.changeGameState(DCWasabi.GAMESTATE_MENU);
				if(background != null)
					background = null;
				break;
			case -21:
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				openWebsite();
				DChocMIDlet.getInstance().quitRequested = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
