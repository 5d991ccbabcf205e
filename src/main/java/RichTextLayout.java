import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextLayout {
    public String markup;
    public String plainText;
    public int lineWidth;
    public int lineHeight;
    public int frame;
    public int scrollOffset;
    public String action;
    public static int[] palette = new int[] {
        0x000000, 0xFF0018, 0xFF7E00, 0x03B903, 
	0x30D0FF, 0x970072, 0xFF00B4, 0x0000A0,
        0x9C0000, 0xFFFFFF
    };
    public int clipWidth = 0;
    public int lastX   = -1000;
    public int lastY   = -1000;
    public boolean shadowed = false;
    public static char currentEscape;

    // Maps an ASCII digit '0'..'9' to its palette color, anything else to black.
    private static int colorFromDigit(final int digit) 
    {
        if ( digit >= '0' && digit <= '9' ) {
            return RichTextLayout.palette[digit - '0'];
        }
        return 0x0;
    } // colorFromDigit

    // Lays out one line of text starting at start, no wider than maxWidth;
    // returns the index where the next line begins.
    public final int wrapText(final String text, 
			      final int start, 
			      final int maxWidth, 
			      final char escape, 
			      final char altEscape)
    {
        final int length   = text.length();
        final StringBuffer sb = new StringBuffer(text.length() - start + 1);
        final StringBuffer plainBuffer = new StringBuffer(length);
        sb.append('\u001b');   
	sb.append(escape);     
	sb.append('\t');
        int pos = start;
        frame       = 0;
        scrollOffset    = 0;
        lineWidth   = 0;
        markup      = "";
        lineHeight = GameCore.lineHeight + 2;
        currentEscape = escape;
        
        // Main Loop Start 
        // ==================================================================
        for ( ; pos < text.length(); pos++ ) {
            final char ch = text.charAt(pos);
            if ( ch == '\u001b' ) {
                if (++pos < text.length()) {
                    sb.append('\t');
                    sb.append('\u001b');
                    char escapeChar = text.charAt(pos);

                    if (escapeChar == 'a') {
                        escapeChar = altEscape;
                    }

                    sb.append(escapeChar);
                    sb.append('\t');
                    currentEscape = escapeChar;
                }
            } 
	    else if ( ch == '{' ) {
		plainBuffer.append(ch);
		final int closeIndex;
		if ( (closeIndex = text.indexOf('}', pos)) > pos ) {
		    if ( closeIndex > pos + 1 ) {
			int itemWidth = 16;
			int itemHeight = 16;
			final String tag = text.substring(pos + 1, closeIndex);
			plainBuffer.append(tag);
			plainBuffer.append('}');
			String token = null;
			if ( ! tag.startsWith("@")) {
			    if ( tag.startsWith("`")) {
				final Image image = (Image)GameCore.imageCache.get(tag.substring(1));
				if ( image != null ) {
				    itemWidth = image.getWidth();
				    itemHeight = image.getHeight();
				    token = new StringBuffer().append('\u0003').append(tag.substring(1)).toString();
				}
			    } else if ( tag.startsWith(".")) {
				final String animName = tag.substring(1);
				itemHeight = (itemWidth = 24);
				token = new StringBuffer().append('\u0004').append(animName).toString();
				final AnimationSet animation = NpcDialog.lookup(animName);
				if (animation != null) {
				    itemWidth = animation.width;
				}
			    } else {
				int iconIndex;
				for (iconIndex = 0; iconIndex < GameCore.iconNames.length && !tag.equals(GameCore.iconNames[iconIndex]); ++iconIndex) {}
				if ( iconIndex < GameCore.iconNames.length ) {
				    token = new StringBuffer().append('\u0001').append(iconIndex).toString();
				} else {
				    int smallIconIndex = 0;
				    while ( smallIconIndex < GameCore.smallIconNames.length ) {
					if ( tag.equals(GameCore.smallIconNames[smallIconIndex])) {
					    token = new StringBuffer().append('\u0002').append(smallIconIndex).toString();
					    itemWidth = (itemHeight = 10);
					    break;
					}
					++smallIconIndex;
				    }
				}
			    }
			}
			if ( token != null ) {
			    if ( this.lineWidth + itemWidth >= maxWidth && this.lineWidth != 0 ) {
				break;
			    }
			    sb.append('\t');
			    sb.append(token);
			    sb.append('\t');
			    this.lineWidth += itemWidth;
			    if ( this.lineHeight < itemHeight ) {
				this.lineHeight = itemHeight;
			    }
			}
		    }
		    pos = closeIndex;
		}
		else {
		    pos = text.length();
		}
	    } 
	    else if ( ch == '\u0018' ) {
		sb.append('\t');
		sb.append(text.substring(pos));
		++pos;
		break;
	    } 
	    else if ( ch == '\u0014' ) {
		sb.append('\t');
		sb.append('\u0014');
	    }
	    else if ( ch == '\u0016' ) {
		sb.append('\t');
		sb.append('\u0016');
	    }
	    else if ( ch == '\u001a' ) {
		++pos;
		break;
	    } 
	    else {
		final int charWidth;
		if ( this.lineWidth + (charWidth = GameCore.font.charWidth(ch)) > maxWidth ) {
		    break;
		}
		this.lineWidth += charWidth;
		sb.append(ch);
		plainBuffer.append(ch);
	    }
        } 
        // ==================================================================
        // Main Loop End
        
        sb.append('\t');
        this.markup = sb.toString();
        this.plainText = plainBuffer.toString();
        return pos;
    } // wrapText

    // Draws the tab-separated markup; when scroll is set, lines wider than
    // clipWidth scroll left step by step and then restart.
    public final void draw(final Graphics graphics, int color, final int x, final int y, final boolean scroll) 
    {
        if ( clipWidth == 0 ) {
            clipWidth = lineWidth;
        }

        int tabIndex;
        final int startX = x;
        int drawX = x + scrollOffset;
        
	for ( int segStart = 0; (tabIndex = markup.indexOf('\t', segStart)) >= segStart; segStart = tabIndex + 1 ) {
            if ( tabIndex > segStart ) {
		final String segment;
		final char kind;
		if ( (kind = (segment = markup.substring(segStart, tabIndex)).charAt(0)) == '\u001b' ) {
		    color = colorFromDigit(segment.charAt(1));

		}
		else if ( kind == '\u0003' ) {
		    if (GameCore.imageCache != null) {
			final Image image = (Image)GameCore.imageCache.get(segment.substring(1));
			if ( image != null ) {
			    graphics.setClip(drawX, y, lineWidth, lineHeight);
			    graphics.drawImage(image, drawX, y + (lineHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			    drawX += image.getWidth();
			} else {
			    GameCore.messageQueue.addElement("<smg>因为网络原因，暂时无法获取照片。");
			}
		    }

		}
		else if ( kind == '\u0001' ) {
		    GameCore.ui.drawIcon(graphics, drawX, y + (lineHeight - 16) / 2, Integer.parseInt(segment.substring(1)));
		    drawX += 16;

		}
		else if ( kind == '\u0002' ) {
		    GameCore.ui.drawSmallIcon(graphics, drawX, y + (lineHeight - 10) / 2, Integer.parseInt(segment.substring(1)));
		    drawX += 10;

		}
		else if ( kind == '\u0004' ) {
		    GameCore.drawAnimation(graphics, drawX, y, segment.substring(1));
		    drawX += 24;

		}
		else if ( kind == '\u0014' ) {
		    if (segment.charAt(2) != 'z') {
			graphics.setColor(colorFromDigit(segment.charAt(2)));
			graphics.drawString(segment.substring(6), drawX, y - 1, Graphics.TOP | Graphics.LEFT);
		    }
		    if ( segment.charAt(3) != 'z' ) {
			graphics.setColor(colorFromDigit(segment.charAt(3)));
			graphics.drawString(segment.substring(6), drawX, y + 1, Graphics.TOP | Graphics.LEFT);
		    }
		    if ( segment.charAt(4) != 'z' ) {
			graphics.setColor(colorFromDigit(segment.charAt(4)));
			graphics.drawString(segment.substring(6), drawX - 1, y, Graphics.TOP | Graphics.LEFT);
		    }
		    if (segment.charAt(5) != 'z') {
			graphics.setColor(colorFromDigit(segment.charAt(5)));
			graphics.drawString(segment.substring(6), drawX + 1, y, Graphics.TOP | Graphics.LEFT);
		    }
		    graphics.setColor(color = colorFromDigit(segment.charAt(1)));
		    graphics.drawString(segment.substring(6), drawX, y, Graphics.TOP | Graphics.LEFT);
		    drawX += GameCore.font.stringWidth(segment.substring(6));

		}
		else if ( kind == '\u0016' ) {
		    if (GameCore.frameCount % 10 < 5) {
			graphics.setColor(color = colorFromDigit(segment.charAt(1)));
			graphics.setClip(drawX, y, lineWidth, 128);
			graphics.drawString(segment.substring(3), drawX, y + (lineHeight - GameCore.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
			drawX += GameCore.font.stringWidth(segment.substring(3));
		    }
                    else {
			graphics.setColor(color = colorFromDigit(segment.charAt(2)));
			graphics.setClip(drawX, y, lineWidth, 128);
			graphics.drawString(segment.substring(3), drawX, y + (lineHeight - GameCore.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
			drawX += GameCore.font.stringWidth(segment.substring(3));
		    }
		}
                else {
		    if (kind == '\u0018') {
			break;
		    }
		    
		    graphics.setClip(startX, y, clipWidth, 128);
		    if ( shadowed ) {
			graphics.setColor(0);
			graphics.drawString(segment, drawX + 1, y + (lineHeight - GameCore.lineHeight) / 2 + 1, Graphics.TOP | Graphics.LEFT);
		    }
		    graphics.setColor(color);
		    graphics.drawString(segment, drawX, y + (lineHeight - GameCore.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
		    drawX += GameCore.font.stringWidth(segment);

		}
            }
	}
	
	if ( scroll ) {
            if ( frame < 13 ) {
                ++frame;
                return;
            }
            if ( scrollOffset > clipWidth - lineWidth ) {
                scrollOffset -= 8;
                return;
            }
            if (frame < 26) {
                ++frame;
                return;
            }
            frame       = 0;
            scrollOffset    = 0;
            return;
        }

        scrollOffset    = 0;
        frame       = 0;
        return;
    } // draw
}
