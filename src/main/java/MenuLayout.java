import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splits text into lines on "\r", word-wraps each line to a pixel width, and draws one page of up
 * to maxLines lines.
 */
public final class MenuLayout
{
    public String    [] lines;       // Text lines to show
    public int            x;              // X Position of the text area
    public int            y;              // Y Position of the text area
    public int            page;           // Selected page (first page = page 0, second page = page 1. etc)
    public int            width; // Width of the text area
    public byte           align;          // Text alignment of text (1 = RIGHT, 3 = CENTER, otherwise LEFT)
    public int            lineSpacing;    // space between each line in pixels
    public int            maxLines;       // maximum number of lines per page (NOTE: any more
                                           //  than this setting will be cut off)
    public Font           font;           // Font to draw the text with
    public int            outlineColor; 
    public int            color = 0xFFFFFF;
    public int            effect;

    public MenuLayout(MenuScreen menuscreen, String text, int width, int lineSpacing,int maxLines,Font font)
    {
        setLayout(width, lineSpacing, maxLines, font);

        int length = text.length(); 
        int start = 0;
        int end = 0;
        
        Vector rawLines = new Vector();
        
        // A lone "\r" at the very end adds a trailing empty line. A trailing "\r\n" adds none,
        // because start jumps past the end. Empty input yields no lines.
        while (end < length)
        {
            String ch = text.substring(end, end + 1); 

            if (ch.equals("\r")) // Line break found: store the text before it and skip the following character
            {
                rawLines.addElement(text.substring(start, end)); 

                if (end == length - 1) 
                {
                    rawLines.addElement("");
                }
                // Skips the "\r" and the character after it, which is expected to be "\n".
                start = end + 2;
                end = start;
            } 
            else
            {
                end++; 
                if (end >= length)
                {
                    rawLines.addElement(text.substring(start, end));
                }
            }
        }
        
        // Run through the vector and wordwrap each string
        Vector wrappedLines = new Vector();
        String[] exploded = new String[rawLines.size()];
        rawLines.copyInto(exploded); 

        for (int i = 0; i < exploded.length; i++) 
        {
            // Blank lines bypass wrapText, which returns no pieces for an empty string and would
            // drop them.
            if (exploded[i].length() == 0) 
            {
                wrappedLines.addElement(exploded[i]);
            }
            else
            {
                String[] pieces = wrapText(exploded[i], width, this.font);
                for (int j = 0; j < pieces.length; j++)
                {
                    wrappedLines.addElement(pieces[j]);
                }
            }
        }

        // Translate back to an array
        lines = new String[wrappedLines.size()];
        wrappedLines.copyInto(lines);
    }

    private void setLayout(int width, int lineSpacing,int maxLines,Font font)
    {
        this.width       = width;
        this.lineSpacing = lineSpacing;
        this.maxLines    = maxLines;
        this.font        = font;
    }

    public final void setStyle(byte align, int outlineColour, int colour, int effect)
    {
        this.align   = align;
        this.color   = colour;
        this.outlineColor = outlineColour;
        this.effect  = effect;
    }

    /**
     * Breaks text into pieces that stay narrower than wrapWidth, preferring to break after the last
     * space.
     */
    private static String[]  wrapText(String text, int wrapWidth, Font font)
    {
    	int length = text.length();
        int i = 0, cut = 0, pieceWidth = 0, space = 0;
        Vector vector = new Vector(); 
    	int start = 0; 
        while (i < length)
        {
            boolean end = false;
            boolean noSpace = false;
            char c = text.charAt(i);
            // The last character always closes the final piece without a width check, so that
            // piece may be wider than wrapWidth.
            if (i != length - 1)
            {
                if (c == ' ')
                {
                    // Keeps the latest space. space <= start means there is no space since the
                    // current piece began.
                    space = i; 
                }

                // Measures from start through i inclusive. The break triggers once the width
                // reaches wrapWidth, not only when it exceeds it.
                pieceWidth = font.substringWidth(text, start, (i - start) + 1); 
                if (pieceWidth >= wrapWidth)
                {
                    end = true; 
                    if (c != ' ')
                    {
                        // There is no space present
                        if (space <= start)
                        {
                            // With no space to break at, the cut falls before i, so the
                            // overflowing character starts the next piece.
                            cut = i; 
                            noSpace = true; 
                        }
                        else
                        {
                            // Breaks after the last space. The characters after it already belong
                            // to the next piece once start moves to cut.
                            cut = space + 1; 
                        }
                    }
                    else
                    {
                        // The space stays at the end of the current piece.
                        cut = i + 1; 
                    }
                }
            }
            else
            {
                cut = i + 1; // Get the final character
                end = true; 
            }
            if (end)
            {
                String piece = text.substring(start, cut);  
                if (noSpace)
                {
                    piece += ""; 
                } 

                vector.addElement(piece);
                start = cut; 
            }

            i++; 
        }

    	String[] exploded = new String[vector.size()];
        vector.copyInto(exploded); 

        return exploded;
    }
    
    public final void draw(Graphics g,int x, int y)
    {
        this.x = x;
        this.y = y;
        
        if (lines == null) 
        { 
            return; 
        } 
        g.setFont(font);
        for (int i = 0; i < maxLines; i++) // Draw max amount of lines
        {
            // page selects a slice. With maxLines 17, page 1 draws lines 17 to 33, and indices
            // past the end are skipped.
            int index = maxLines*page + i;
            if(index >= lines.length)
                continue;
            int xp = this.x;
                
            switch(align)
            {
                default:
                    break;
                // Right-aligns within width. In the centre case, width 220 and a 100 px line give
                // xp = x + 60.
                case 1: xp = this.x + width -  font.stringWidth(lines[index]); break;
                case 3: xp = this.x + ((width -   font.stringWidth(lines[index])) >> 1); break;
            }
            //draw by effect
            drawEffectText(g, lines[index], xp, this.y + i * lineSpacing,color, outlineColor,effect);
        }
    }

    private void drawEffectText(Graphics g, String text, int x, int y, int color, int outlineColor, int effect) 
    {
        // Only effect 1 draws. 0 and any other value draw nothing, and outlineColor is not used.
        if(effect == 0) 
            return;
        if (effect == 1) 
        {
            // Just draw text
            drawPlainText(g, text, x, y, color);
        }
    }

    private static void drawPlainText(Graphics g, String text, int x, int y, int color) 
    {
        g.setColor(color);
        // Anchor 0 is treated as TOP | LEFT.
        g.drawString(text, x, y, 0);
    }

}
