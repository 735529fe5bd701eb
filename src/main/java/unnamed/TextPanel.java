/*
 * Draws a framed, tiled text box on a 128x128 screen and lets the player scroll it or pick entries
 * from it. load reads one row of GameCanvas.panelSpecs and its message buffer, parses an optional
 * '#W' header, binds skin sprites and colors, sizes the panel, then calls layout and wrapLines to
 * count lines and find selectable entries. update reads bits of Utils.keyState to scroll, move the
 * cursor or send a command pair to GameCanvas.handleCommand, while paint draws frame, scroll bar,
 * text and scroller icons through drawLines. Wrapping is done twice with the same rules, in
 * wrapLines to count and locate line starts and in drawLines to render, so the two must change
 * together. Nine-character '#' tags in the text mark selectable entries, level-gated entries,
 * cycling options and inline sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextPanel
{
	/**
	 * Geometry in screen pixels: textX/Y/Width/Height is the inner area left inside the 7-pixel
	 * corners and 4-pixel insets, visibleLines the rows shown at once, totalLines the wrapped line
	 * count, and cursorLine the wrapped line index of the highlighted entry.
	 */
	private int panelX, panelY, panelWidth, panelHeight, visibleLines, totalLines, textX, textY, textWidth, textHeight,cursorLine, cursorBarTiles;

        //controller skin constants
        private final int cornerWidth=7, cornerHeight=7, frameInsetX=4, frameInsetY=4, iconSize=9;
	/**
	 * Tile counts covering the panel's width and height, rounded up so a partial tile fills the
	 * remainder.
	 */
	private int edgeTilesX, edgeTilesY;
	/**
	 * Starts every in-text tag; a tag is this character, a type letter and seven digits, nine
	 * characters in all.
	 */
	private final char escapeChar='#';
	//command icon positions
        public static int iconY, upIconX, downIconX;

	//word wrapping and scrolling variables
	private final int lineMargin=9;
	/**
	 * Message buffer taken from GameCanvas.messages; drawLines writes sprite frame digits back
	 * into it for animated '#P' tags.
	 */
	private StringBuffer text;
	/**
	 * textStart and textLength bound the part of the buffer this panel shows; scrollOffset is the
	 * character index where the first visible line begins and firstVisibleLine its wrapped line
	 * number, and the scroll methods keep the two in step.
	 */
	private int textStart, textLength, scrollOffset, firstVisibleLine;
	/**
	 * hasCursor is set by wrapLines when the text holds a selectable tag; scrollLocked means there
	 * is no background tile, so paint fills the inner area with backgroundColor; noText skips all
	 * text handling.
	 */
	private boolean hasCursor, scrollLocked, noText, hasHeader;

	//resource set
	private int backgroundColor=0x000000, textColor=0xFFFFFF, cursorColor=0x00FF, borderColor=0x000000, upIconIndex,downIconIndex;
	/**
	 * Skin sprites taken in fixed order from one GameCanvas.screenSprites row; cornerTile,
	 * edgeTileH, edgeTileV and arrowTile are used without null checks, while cursorBarTile,
	 * backgroundTile and fillTile are checked before use.
	 */
	private Sprite cornerTile, edgeTileH, edgeTileV, cursorBarTile, arrowTile, backgroundTile, fillTile;
	/**
	 * Tile counts that cover the whole 128x128 screen with fillTile.
	 */
	private int fillColumns,fillRows;
	/**
	 * headerSide is 1 for a header sprite on the left and 2 for the right; headerX and headerY are
	 * set by layout.
	 */
	private int headerSide, headerX, headerY;
	private Sprite headerIcon, fontTile;
	/**
	 * When set, paint advances the header sprite one frame on each call.
	 */
	private boolean headerBlink;
	/**
	 * Taken from the system font instead when Utils.useSystemFont is on or the skin has no font
	 * sprite.
	 */
	private int lineHeight; // = fontTile.height

        //text alignment: 1 left, 2 right, 4 centered
	private int alignment=1;
	/**
	 * Wrapped line indices of the first and last selectable entries or, for plain text, the last
	 * line index; wrapLines sets both to -1 when a count starts.
	 */
	private int firstMatchLine=0, lastMatchLine=0;;

        //common panel variables
	private int scrollMin, scrollMax, actionA=2, actionB=0;

        //common variables
	public boolean active;
	/**
	 * Set from the digit after a '#W' header; a positive value makes the counting pass end this
	 * page at the next '#W' tag.
	 */
	public int linkType;
	/**
	 * Row of GameCanvas.panelSpecs last loaded; kept when load is called with a negative index.
	 */
	public int index;

	/**
	 * Icon positions are static, so each new panel moves the scroller icons for every panel; they
	 * sit in the bottom corners of a 128-pixel screen, one inset from the edges.
	 */
	public TextPanel(int textIndex)
	{
		load(textIndex);
		iconY=128-arrowTile.height-frameInsetY;
		upIconX=frameInsetX;
		downIconX=128-arrowTile.width-frameInsetX;
	}

	/**
	 * Rebuilds the panel: a non-negative index selects a new panelSpecs row and starts at the
	 * beginning of its message, while a negative index keeps the row and starts at the '#W' tag
	 * where the previous counting pass cut the text. The four colors keep their previous values
	 * when the skin has no palette.
	 */
	public void load(int textIndex)
	{
		if(textIndex>=0)
		{
			index=textIndex;
			textStart=0;
			linkType=0;
		}
		else
			textStart=textLength+1;

                //short variables init
		hasCursor= false;
		noText = false;
		scrollLocked = false;
		active=true;
		hasHeader = false;
		alignment = 1;
		headerIcon = null;
		headerBlink = false;
                scrollOffset = 0;
                firstVisibleLine = 0;

		// Row of panelSpecs: 0 message, 1-4 x, y, width, height, 5 skin, 6-7 actions, 8
		// alignment, 9-10 scroller icons, 11 font, 12 logo flag.
		int[] textAttribs = GameCanvas.panelSpecs[index];
		// Retrieve the text alignment set from specs
		if(textAttribs[8] != 0 && textAttribs[8] <= 4)
			alignment = textAttribs[8] & 7;
		panelX=textAttribs[1];
		panelY=textAttribs[2];
		panelWidth=textAttribs[3];
		actionA=textAttribs[6];
		actionB=textAttribs[7];
		int inputHeight=textAttribs[4];
		// A negative width means full screen minus both corners, 128-7-7 = 114 pixels; a negative
		// height lets the line count grow to fill the screen.
		if(textAttribs[3]<0) panelWidth=128-cornerWidth-cornerWidth;
		if(textAttribs[4]<0) inputHeight=128;

		if(textAttribs[0]==-1)
		{
			noText=true;
		}
		else
		{
			text = GameCanvas.messages[textAttribs[0]];
			textLength = text.length();
			// Retrieve the info about textarea mode and headers from message head
			if(text.charAt(0)==escapeChar && text.charAt(1)=='W')
			{
				// Header layout from textStart: '#', 'W', side digit, three sprite digits, two
				// frame digits, one action digit and one more character, ten in all, which is why
				// textStart moves by 10 below.
				linkType=Utils.parseDigits(text,textStart+2,1);
			  if ((linkType == 1) || (linkType == 2))
			  {
				  int sprite = Utils.parseDigits(text, textStart+3,3);

				  headerSide = linkType;
				  // Sprite numbers choose the table by hundreds, e.g. 312 is enemySprites[12] and
				  // 150 is effectSprites[50].
				  if(sprite>299)
				  {
				  	headerIcon = GameCanvas.enemySprites[sprite-300];
				  }
				  else
				  if(sprite>199)
				  {
					headerIcon = GameCanvas.terrainSprites[sprite-200];
				  }
				  else
				  if(sprite>99)
				  {
					headerIcon = GameCanvas.effectSprites[sprite-100];
				  }
				  else headerIcon = GameCanvas.sprites[sprite];

				  // A frame value of 99 starts the sprite at frame 0 and makes paint animate it.
				  if(headerIcon != null)
				  {
					int headerSpriteFrame = Utils.parseDigits(text, textStart+3+3,2);
					// Blinking header case constant is 99
					if(headerSpriteFrame == 99)
					{
						headerBlink = true;
						headerSpriteFrame = 0;
					}
					 headerIcon.setFrame(headerSpriteFrame);
					// Panel must be tall enough for the header sprite
					if(inputHeight < 22+headerIcon.height)
							inputHeight = 22+headerIcon.height;
				}
			  }
			  // The header digit replaces the panelSpecs action, so selecting the panel without a
			  // cursor sends this value with actionB.
			  actionA = Utils.parseDigits(text,textStart+3+3+2,1);
			  textStart+=3+3+2+2;
			  hasHeader = true;
			}
		}

		//resource structures binding
		Sprite screenResourceSet[]=GameCanvas.screenSprites[textAttribs[5]];
		fontTile=GameCanvas.fontSprites[textAttribs[11]];
		cornerTile=screenResourceSet[0];
		edgeTileH=screenResourceSet[1];
		edgeTileV=screenResourceSet[2];
		cursorBarTile=screenResourceSet[3];
		arrowTile=screenResourceSet[4];
		backgroundTile=screenResourceSet[5];
		fillTile=screenResourceSet[6];

                //custom colors
		int[] userColors=GameCanvas.palettes[textAttribs[5]];
		// The skin's palette, when present, overrides all four colors at once.
		if(userColors!=null)
		{
			backgroundColor=userColors[0];
			textColor=userColors[1];
			cursorColor=userColors[2];
			borderColor=userColors[3];
		}
		if(backgroundTile==null)
			scrollLocked=true;

                //font's height
		if (Utils.useSystemFont || fontTile==null) // using device font
			lineHeight=Utils.systemFont.getHeight();
		else
			lineHeight=fontTile.height;
		// 22 is both corners plus both insets (7+7+4+4), so the text area holds whole lines only;
		// e.g. a 60-pixel input with 8-pixel lines gives (60-22)/8 = 4 lines and a 54-pixel panel.
		visibleLines=(inputHeight-22)/lineHeight;
		panelHeight=22+(visibleLines*lineHeight);

                //center alignment
		if(panelX==-1)panelX=(128-panelWidth)>>1;
		// -1 in the spec centers on the 128-pixel screen, e.g. a 54-pixel panel gets y = 37.
		if(panelY==-1)panelY=(128-panelHeight)>>1;

                //layout
		layout();

		//total number of lines
		if(!noText)
		{
                        // number of tiles for the cursor bar
			if(cursorBarTile != null)
				cursorBarTiles = (textWidth-12)/cursorBarTile.width+
                                                 (((textWidth-12)%cursorBarTile.width!=0)?1:0);
			totalLines = wrapLines(10000, true);
			//number of visible lines check
			if(visibleLines>totalLines)
				{
				// Short text shrinks the panel to fit, except when a header sprite is shown, since
				// its height set the minimum panel height.
				visibleLines=totalLines;
				//layout
				if((!hasHeader) || (hasHeader && (headerIcon==null)))
				{
					// Previous layout has to be recomputed
					panelHeight=22+(visibleLines*lineHeight);
					// Recenters only when the spec asked for centering; an explicit y stays fixed.
					if(textAttribs[2]==-1) //center alignment
						panelY=(128-panelHeight)>>1;
					layout();
				}
			}
			scrollMin = firstMatchLine - visibleLines+1;
			scrollMax = lastMatchLine - visibleLines+1;
			if(scrollMin < 0) scrollMin = 0;
			if(scrollMax < 0) scrollMax = 0;
		}


		//tiling boundaries
		edgeTilesX=panelWidth/edgeTileH.width
                             +(((panelWidth%edgeTileH.width)!=0)?1:0);
		edgeTilesY=panelHeight/edgeTileV.height
                             +(((panelHeight%edgeTileV.height)!=0)?1:0);
		//virtual scroller command indexes
		upIconIndex=textAttribs[9];

		// Both indices select rows of GameCanvas.scrollerSpecs, read as icon frame, command and
		// parameter; -1 means no scroller.
		downIconIndex=textAttribs[10];

		if(fillTile!=null)
		{
			fillColumns=128/fillTile.width+(((128%fillTile.width)!=0)?1:0);
			fillRows=128/fillTile.height+(((128%fillTile.height)!=0)?1:0);
		}

		// A 1 in the last spec column turns GameCanvas.showLogo on; any other value turns it off.
		GameCanvas.showLogo=(textAttribs[12]==1);
	}

	//locates controls inside the panel
        private void layout()
        {
            // The text area sits inside the 7-pixel corner plus 4-pixel inset on each side, so it
            // is 22 pixels narrower and shorter than the panel.
            textX=panelX+cornerWidth+frameInsetX;
            textWidth=panelWidth-cornerWidth-cornerWidth-frameInsetX-frameInsetX;
            textY=panelY+cornerHeight+frameInsetY;
            textHeight=panelHeight-cornerHeight-cornerHeight-frameInsetY-frameInsetY;
            // Header sprite is always centered in vertical direction
            if(headerIcon != null)
            {
                    // A header takes its width plus one inset out of the text width; on the left
                    // it also pushes the text right, on the right it is placed one inset past the
                    // text's end.
                    int currentHeaderWidth = headerIcon.width+frameInsetX;
                    if(headerSide == 1) // left header
                    {
                            headerX = textX;
                            textX += currentHeaderWidth;
                            textWidth -= currentHeaderWidth;
                    }
                    else			// right header
                    {
                            textWidth -= currentHeaderWidth;
                            headerX = textX+textWidth+frameInsetX;
                    }
                    headerY = textY+((textHeight-headerIcon.height)>>1);
            }
        }

        //executes commands
	public void update()
	{
		// Reads the bit mask in Utils.keyState, where each action accepts either of two bits, and
		// clears the mask after any command it sends.
		if(!active) return;
		
		//vertical scrolling
		if(!noText)
                {
                    if(((Utils.keyState&1)==1) || ((Utils.keyState&0x40)==0x40))
                        scrollUp();

                    if(((Utils.keyState&2)==2) || ((Utils.keyState&0x1000)==0x1000))
                        scrollDown();
                }

		//panel command
		if(((Utils.keyState&0x10000)==0x10000) || ((Utils.keyState&0x200)==0x200))
		{
			// With a cursor, the start index of the cursor's wrapped line is passed to
			// runCommands, which acts on the first tag found from there; without one, the panel's
			// own action pair is sent.
			if(hasCursor)
                            runCommands(wrapLines(cursorLine,false));
			else
                            GameCanvas.handleCommand(actionA,actionB);
			// Clearing here also keeps the scroller checks below from acting on the same press.
			Utils.keyState = 0;
		}

                // Up and Down scrollers
                int scrollerCommand = -1, scrollerParam = 0;
		if((upIconIndex != -1) && (((Utils.keyState&0x20000)==
                            0x20000) || ((Utils.keyState&0x4000)==0x4000)))
                {
                        scrollerCommand = GameCanvas.scrollerSpecs[upIconIndex][1];
                        scrollerParam = GameCanvas.scrollerSpecs[upIconIndex][2];
                }
		// When both scrollers are pressed, the down scroller's pair wins because it is read last.
		if((downIconIndex != -1) && (((Utils.keyState&0x40000)==
                            0x40000) || ((Utils.keyState&0x8000)==0x8000)))
                {
                        scrollerCommand = GameCanvas.scrollerSpecs[downIconIndex][1];
                        scrollerParam = GameCanvas.scrollerSpecs[downIconIndex][2];
                }
		// Command 99 acts as select when there is a cursor and 9 as the panel's action when there
		// is a header; any other value, or these without the matching state, goes to
		// GameCanvas.handleCommand with its parameter.
		if(scrollerCommand!=-1)
		{
                        //pointer and keyboard command
                        if(hasCursor && (scrollerCommand == 99))
                        {
                                runCommands(wrapLines(cursorLine,false));
                        }
                        else
                        if(hasHeader && (scrollerCommand == 9))
                        {
                                GameCanvas.handleCommand(actionA,actionB);
                        }
                        else // general command
                            GameCanvas.handleCommand(scrollerCommand, scrollerParam);
                        Utils.keyState = 0;
                }

                // Checklist cursor
                if(hasCursor) Utils.keyState = 0;
	}

        //searches the text cursor for special escape commands
	private void runCommands(int startCharIndex)
	{
                // Scans forward from the given index and acts on the first qualifying tag,
                // skipping tags without all nine characters inside the text. 'A' runs command p1
                // (three digits) with p2 (two); 'H' does the same only when the levelFlags entry
                // named by its last digit is 1, otherwise the scan moves on; 'O' advances an
                // option and runs its own command.
                char unicodeChar;
 		for(int i=startCharIndex; i<textLength; i++)
		{
                        if(text.charAt(i)!=escapeChar || i+8>=textLength)
                            continue;
                        unicodeChar=text.charAt(i+1);
                        int p1=Utils.parseDigits(text,i+2,3);
                        int p2=Utils.parseDigits(text,i+5,2);
                        if(unicodeChar=='A')
			{
                                GameCanvas.handleCommand(p1,p2);
				return;
			}
                        if(unicodeChar=='H')
                        {
                                int p3 = Utils.parseDigits(text,i+8,1);
                                if(GameCanvas.levelFlags[p3]==1)
                                {
                                        GameCanvas.handleCommand(p1,p2);
                                        return;
                                }
			}
			else
                        if(unicodeChar=='O')
                        {
				// saveFlags[identifier][0] holds the zero-based choice and later entries name
				// messages; the choice wraps before reaching length-1, e.g. a row of length 4
				// cycles 0, 1, 2, 0, and drawLines shows entry choice+1.
				int identifier=Utils.parseDigits(text,i+2,3);
				int selected=GameCanvas.saveFlags[identifier][0];
				selected++;
				if(selected==GameCanvas.saveFlags[identifier].length-1)
					selected=0;
				GameCanvas.saveFlags[identifier][0]=selected;
				// For 'O' tags the command and parameter are the two-digit fields at offsets 5 and
				// 7, not the generic ones read above.
				p1=Utils.parseDigits(text,i+5,2);
				p2=Utils.parseDigits(text,i+7,2);
				if(p1!=0)
                                    GameCanvas.handleCommand(p1,p2);
				return;
			}
		}
	}


	/**
	 * Draws back to front: screen fill, panel background, corners, header, edges, scroll bar, then
	 * text and scroller icons; the clip changes between groups so edges stay between the corners
	 * and text stays inside the text area.
	 */
	public void paint(Graphics g)
	{
		if(!active) return;

		// Fill color key
		if(fillTile!=null)
		{
			// Covers the whole 128x128 screen with fillTile, using the counts rounded up in load.
			for(int j=0;j<fillRows;j++)
			{
				for(int i=0;i<fillColumns;i++)
				{
					fillTile.draw(g,i*fillTile.width,j*fillTile.height,0);
				}
			}
		}
		Sprite.setClip(5,panelX,panelY,panelWidth,panelHeight);
		// Without a background tile, the inner area between the corners is filled with the
		// background color.
		if(scrollLocked)
		{
			Sprite.resetClip(g,0);
			g.setColor(backgroundColor);
			g.fillRect(panelX+cornerWidth,panelY+cornerHeight,panelWidth-cornerWidth-cornerWidth,
                                    panelHeight-cornerHeight-cornerHeight);
		}

		// corners(upper left, upper right)
		cornerTile.draw(g,panelX,panelY,0,5);
		// Corner frames 0 to 3 are upper left, upper right, lower left and lower right.
		cornerTile.draw(g,panelX+panelWidth-cornerWidth,panelY,1,5);

		// lower corners(lower left, lower right)
		cornerTile.draw(g,panelX,panelY+panelHeight-cornerHeight,2,5);
		cornerTile.draw(g,panelX+panelWidth-cornerWidth,panelY+panelHeight-cornerHeight,3,5);

		// Header Icon
		if(headerIcon != null)
		{
			headerIcon.draw(g, headerX, headerY,5);
			if(headerBlink)
				headerIcon.advance(1);
		}


		// Edge tiles are clipped to the span between corners, so the rounded-up last tile does not
		// cover a corner.
		Sprite.setClip(5,panelX+cornerWidth,panelY,panelWidth-cornerWidth-cornerWidth,panelHeight);
		for(int i=0;i<edgeTilesX;i++)
		{
			int xx=panelX+cornerWidth+i*edgeTileH.width;

			//upper marker
			edgeTileH.draw(g,xx,panelY,0,5);
			//lower marker
			edgeTileH.draw(g,xx,panelY+panelHeight-cornerHeight,1,5);
		}

		//left & right markers
		Sprite.setClip(5,panelX,panelY+cornerHeight,panelWidth,panelHeight-cornerHeight-cornerHeight);
		for(int i=0;i<edgeTilesY;i++)
		{
			int yy=panelY+cornerHeight+i*edgeTileV.height;
			//left marker
			edgeTileV.draw(g,panelX,yy,0,5);
			//right marker
			edgeTileV.draw(g,panelX+panelWidth-cornerWidth,yy,1,5);
		}

		//vertical position bar
		if(!noText && !hasCursor)
		{
                    int barSize = textHeight*visibleLines / totalLines;
                    int yy = textHeight*firstVisibleLine / totalLines;
                    int barX = panelX+panelWidth-frameInsetX-frameInsetX-1;
                        if(barSize!=textHeight)
                        {
                            // Drawn with the full-screen clip because the bar sits right of the
                            // text area.
                            g.setClip(0,0,128,128);
                            g.setColor(borderColor);
                            g.drawRect(barX,textY,2,textHeight-1);
                            g.fillRect(barX,textY+yy,2,barSize);
                        }
		}

		//page content
		Sprite.setClip(5,textX,textY,textWidth,textHeight);
		if(!noText)
		{
                    if(Utils.useSystemFont)
                        g.setColor(textColor);

                    //draw text
                    drawLines(g);

                    //command icons
                    if(upIconIndex>=0)
                    {
                        // The arrow frame comes from column 0 of the scroller row; positions are
                        // the static ones set by the constructor.
                        arrowTile.draw(g,upIconX,iconY,
                                       GameCanvas.scrollerSpecs[upIconIndex][0],-1);
                    }
                    if(downIconIndex>=0)
                    {
                        arrowTile.draw(g,downIconX,iconY,
                                       GameCanvas.scrollerSpecs[downIconIndex][0],-1);
                    }
                }
		else
                    Sprite.resetClip(g,5);
	}

	//scrolls the visible page 1 line
	public void scrollUp()
	{
		// With a cursor, moving above the first entry wraps to the last one and jumps the window
		// to scrollMax; otherwise the cursor moves up and the window scrolls only when the cursor
		// leaves its top.
		if(hasCursor)
		{
			if(cursorLine <= firstMatchLine)
			{
				cursorLine = lastMatchLine;
				firstVisibleLine = scrollMax;
				if(firstVisibleLine < 0) firstVisibleLine = 0;
				// scrollOffset must stay the start character of firstVisibleLine, since drawLines
				// begins there; wrapLines in locate mode supplies it.
				scrollOffset = wrapLines(firstVisibleLine,false);
				return;
			}
			cursorLine--;
			if(cursorLine >= firstVisibleLine)
				return;
		}

		//zero case
		if(firstVisibleLine==0) return;

		int newOffset = wrapLines(firstVisibleLine-1,false);
		scrollOffset = newOffset;
		firstVisibleLine--;
    }

	//scrolls the visible page 1 line
	public void scrollDown()
	{
		// Mirror of scrollUp: moving past the last entry wraps to the first one and scrollMin; the
		// window scrolls only when the cursor passes its bottom row, and never beyond scrollMax.
		if(hasCursor)
		{
			if(cursorLine >= lastMatchLine)
			{
				cursorLine = firstMatchLine;
				firstVisibleLine = scrollMin;
				if(firstVisibleLine < 0) firstVisibleLine = 0;
				scrollOffset = wrapLines(firstVisibleLine,false);
				return;
			}
			cursorLine++;
			if(cursorLine < firstVisibleLine+visibleLines)
				return;
		}

		//rightmost case
		if(firstVisibleLine==scrollMax) return;

		int newOffset = wrapLines(firstVisibleLine+1,false);
		scrollOffset=newOffset;
		firstVisibleLine++;
	}

	//word wrapping: returns the start index of the requested line, or the line count when counting
	public int wrapLines(int lineToBeWrapped, boolean isCount)
	{
                // Walks the text line by line with the same rules as drawLines: leading spaces are
                // skipped, a newline ends its line, tags add no width, and an overflowing line
                // breaks after its last blank or, with none, mid-word. Locate mode returns the
                // start index of lineToBeWrapped; count mode returns the line count and records
                // match lines; -1 comes back when the loop ends without either.
                boolean isTag, isAfterSpace, noBlankYet;
		int charsCount, lineWidth, numChars, blankIndex, i;

		numChars=0;
		int wrappedLineIndex=0;
		int startChar=textStart;
		int matchLine=0;
		char unicodeChar;
		
		if(isCount)
		{
			firstMatchLine = -1;
			lastMatchLine = -1;
		}
		for(int l=textStart; l<textLength; l++)
		{
			charsCount=0;

                        //estimates line width
                        lineWidth=0;

			isAfterSpace = true;
			blankIndex=0;
			noBlankYet = true;
			isTag=false;

			//intra-line cycle
			for(i=l; i<textLength; i++)
			{
				unicodeChar=text.charAt(i);
				// The last character also counts as a blank, so the final word can end a line.
				if(!isTag && (unicodeChar==' ' || i==textLength-1))
				{
					if(isAfterSpace)
					{
						// Spaces at the start of a line move its start forward instead of being
						// measured.
						l++;
						continue;
					}
					blankIndex=i;
					noBlankYet = false;
				}
				else
					isAfterSpace = false;

				// The newline belongs to the line it ends.
				if((unicodeChar=='\n'))
				{
					charsCount++;
					break;
				}
				if(unicodeChar==escapeChar)
				{
					char tagType = text.charAt(i+1);
					if(isCount)
					{
						// Counting pass only: the first 'A' or 'O' tag turns on the cursor at that
						// line and switches to centered text; each one moves matchLine, whose
						// final value becomes lastMatchLine.
						if((tagType == 'A') || (tagType == 'O'))
						{
							//cursor start symbol
							matchLine = wrappedLineIndex;
							if(firstMatchLine == -1)
							{
								firstMatchLine = wrappedLineIndex;
								cursorLine = wrappedLineIndex;
								hasCursor = true;
								alignment = 4;
							}
						}
						else
						if(tagType == 'W')
						{
							// a further header ends the text of this panel
							if(linkType>0)
							{
								// With a header link, a later '#W' ends this page: textLength is
								// set one below the tag's index, so a later load with a negative
								// index starts at the tag, and the line count is reduced by one.
								i-=1;
								textLength = i;
								wrappedLineIndex--;
								isTag=true;
								break;
							}
						}
						else
						if(tagType == 'H')
						{
							int headerType = Utils.parseDigits(text,i+8,1);
							if(GameCanvas.levelFlags[headerType]==0)
							{
								// An entry whose levelFlags digit is 0 resets this line's
								// measurements and skips the tag and the character after it.
								i+=9;
								charsCount=0;
								lineWidth=0;
								isAfterSpace = true;
								blankIndex=i+1;
								noBlankYet = true;
								continue;
							}
							else
							{
								//cursor start symbol
								matchLine = wrappedLineIndex;
								if(firstMatchLine == -1)
								{
									firstMatchLine = wrappedLineIndex;
									cursorLine = wrappedLineIndex;
									hasCursor = true;
									alignment = 4;
								}
							}
						}
					}
					else
					{
						// hidden entries shift the requested line
						if(tagType == 'H')
						{
							int headerType = Utils.parseDigits(text,i+8,1);
							if(GameCanvas.levelFlags[headerType]==0)
								lineToBeWrapped++;
						}
					}
					// Skips the rest of the nine-character tag; the loop's i++ lands after it.
					// From here on isTag stays set, so width no longer breaks this line and spaces
					// are no longer break points.
					i+=8;
					 isTag=true;
					continue;
				}

				// Bitmap glyphs are indexed from the space character, and frame value 6 is read as
				// the advance width, as in drawLines.
				if(!Utils.useSystemFont)
					lineWidth+=fontTile.frameValue(6,unicodeChar-32);
                                else
                                        lineWidth+=Utils.systemFont.charWidth(unicodeChar);

				// Example with 6-pixel glyphs, textWidth 80 and "HELLO WORLD FOO": the 'O' at
				// index 13 reaches 84, the last blank is at 11, so the line keeps 11 characters,
				// "HELLO WORLD", and the next line skips the space and starts at 12.
				if(lineWidth>textWidth && !isTag)
				{
					if(unicodeChar!=' ' && noBlankYet==false)
					{
						charsCount = blankIndex - l;
					}
					break;
				}
				charsCount++;
			}

			if(wrappedLineIndex==lineToBeWrapped)
				return l;

			// A line holding a tag ends at the index where the scan stopped; otherwise at its
			// start plus the kept characters.
			if(isTag)
				numChars=i;
			else
				numChars=l+charsCount;

			if(numChars!=textLength)
			{
				if(!isTag)
				{
					// Minus one because the for loop adds one.
					l+=charsCount-1;
				}
				else
					l = i;
			}
			else
			{
				// End of text in count mode: without a cursor lastMatchLine becomes the last line
				// index, which makes scrollMax the last scroll position; scrollOffset goes back to
				// the page start.
				if(isCount)
				{
					// The end of the menu count reached
					// The last match found if not done yet
					if(lastMatchLine == -1)
					{
						if(hasCursor)
							lastMatchLine = matchLine;
						else
							lastMatchLine = wrappedLineIndex;
					}
					scrollOffset = textStart;
					return wrappedLineIndex+1;
				}
				else
					return l;
			}
			wrappedLineIndex++;
		}
		return -1;
	}

	/**
	 * Draws from scrollOffset down the text area, one wrapped line per lineHeight, and returns the
	 * y just below the last line drawn. It repeats the wrapping of wrapLines but also renders
	 * tags: '#P' draws a sprite, '#O' appends the current option text, '#A' and visible '#H' fix
	 * the width used for alignment, and hidden '#H' drop text from their line.
	 */
	public int drawLines(Graphics g)
	{
            char unicodeChar;
            boolean isTag, isAfterSpace, noBlankYet, hasHardReturn;
            if(Utils.useSystemFont)
                Sprite.resetClip(g,5);

            //some initialization
            int yUppermost=Sprite.getClip(5)[1]-lineHeight;
            int yLowest=Sprite.getClip(5)[1]+Sprite.getClip(5)[3];

            int fontVertPos = textY;
            int lineNumber = firstVisibleLine;
            // y of the cursor line; -100 while it has not been drawn, so no bar is shown.
            int cursorY = -100;
            int l = scrollOffset;
            int charsCount, blankIndex, lineWidth, xAlignPos, blankWidth, lineX;

            // Scrolling loop
            while(l<textLength)
            {
                    // Calculated cursor position for each line (for animation)
                    if(hasCursor)
                    {
                        // Without a bar tile the cursor line gets a cursorColor rectangle behind
                        // its text; with one, only its y is kept and the bar is drawn after all
                        // lines.
                        if(cursorBarTile==null && lineNumber==cursorLine)
                        {
                            Sprite.resetClip(g,5);
                            g.setColor(cursorColor);
                            g.fillRect(textX,fontVertPos,textWidth,lineHeight);
                            if(Utils.useSystemFont)
                                g.setColor(textColor);
                        }
                        if(lineNumber==cursorLine)
                            cursorY = fontVertPos;
                    }

                    charsCount=0;
                    lineWidth=0;
                    blankIndex=0;
                    blankWidth = 0;
                    lineX = 0;
                    isAfterSpace = true;
                    hasHardReturn = false;
                    noBlankYet = true;
                    isTag=false;

                    StringBuffer particularString = null; // The string inserted in the place of command
                    int i;

                    //estimates line width
                    for(i=l; i<textLength; i++)
                    {
                        unicodeChar=text.charAt(i);

                        if(unicodeChar=='\n')
                        {
                            //if the '\n' char is not preceded by a space case
                            if(!isTag && i>0 && text.charAt(i-1) != ' ')
                                noBlankYet = true;
                            hasHardReturn = true;
                            break;
                        }

                        if(unicodeChar==escapeChar)
                        {
                            char unicodeCharNext = text.charAt(i+1);
                            // Print sprite command
                            if(unicodeCharNext == 'P')
                            {
                                int sprite = Utils.parseDigits(text, i+2,3);
                                int sprAlignmentMask = Utils.parseDigits(text, i+5,2);
                                int frame = Utils.parseDigits(text, i+7,2);
                                Sprite textSprite;
                                if(sprite>299) textSprite = GameCanvas.enemySprites[sprite-300];
                                else if(sprite>199) textSprite = GameCanvas.terrainSprites[sprite-200];
                                else if(sprite>99) textSprite = GameCanvas.effectSprites[sprite-100];
                                else textSprite = GameCanvas.sprites[sprite];
                                if(textSprite!=null)
                                {
                                    // Vertical alignment
                                    int spriteVertPos = fontVertPos-((textSprite.height-lineHeight)>>1);
                                    // Horizontal alignment
                                    int spriteHorPos = textX;
                                    if((sprAlignmentMask&4) == 4)
                                            spriteHorPos += ((textWidth - textSprite.width)>>1);
                                    else
                                    if((sprAlignmentMask&2) == 2)
                                            spriteHorPos += textWidth - textSprite.width;
                                    textSprite.draw(g, spriteHorPos, spriteVertPos,
                                                           frame, 0, 5);
                                    // Advance sprite frame
                                    if((sprAlignmentMask&8) == 8)
                                    {
                                            int nextFrame = textSprite.nextFrame(frame, 1);
                                            Utils.formatNumber(text, nextFrame, i + 7, 2);
                                    }
                                    if(Utils.useSystemFont) Sprite.resetClip(g,5);
                                }
                                i+=8;
                                isTag=true;
                            }
                            // Text alignment processing
                            else
                            if(unicodeCharNext == 'A')
                            {
                                noBlankYet = false;
                                // blankWidth records the width so far, so the line aligns by the
                                // text before its tag.
                                blankWidth = lineWidth;
                                i += 8;
                                isTag=true;
                            }
                            // Header processing
                            else
                            if(unicodeCharNext == 'H')
                            {
                                int headerType = Utils.parseDigits(text,i+8,1);
                                if(GameCanvas.levelFlags[headerType]==0)
                                {
                                    // Hidden entry: the line restarts after the tag and the
                                    // character following it, so text before the tag on this line
                                    // is not drawn.
                                    i+=9;
                                    blankIndex=i;
                                    lineWidth=0;
                                    blankWidth=0;
                                    isAfterSpace = true;
                                    charsCount=0;
                                    l = i+1;
                                }
                                else
                                {
                                    noBlankYet = false;
                                    blankWidth = lineWidth;
                                    i += 8;
                                    isTag=true;
                                }
                            }
                            else
                            {
                                // In-page command
                                if(unicodeCharNext == 'O')
                                {
                                    // Shows entry choice+1 of the saveFlags row after the line's
                                    // text; its width counts toward the line and its alignment.
                                    int objectType=Utils.parseDigits(text,i+2,3);
                                    int selected=GameCanvas.saveFlags[objectType][0];
                                    selected++;
                                    // Particular string display
                                    particularString = GameCanvas.messages[GameCanvas.saveFlags[objectType][selected]];
                                    for(int s=0; s<particularString.length(); s++)
                                    {
                                        char particularChar=particularString.charAt(s);
                                        if(!Utils.useSystemFont)
                                            lineWidth+=fontTile.frameValue(6,particularChar-32);
                                        else
                                            lineWidth+=g.getFont().charWidth(particularChar);
                                    }
                                    noBlankYet = false;
                                    blankWidth = lineWidth;
                                }
                                i+=8;
                                isTag=true;
                            }
                            continue;
                        }

                        // Same blank handling as wrapLines; blankWidth is the line's width up to
                        // the latest blank and is used for alignment.
                        if(!isTag && (unicodeChar==' ' || i==textLength-1))
                        {
                            // The case of simultaneous spaces group
                            if(isAfterSpace && unicodeChar==' ')
                            {
                                l++;
                                continue;
                            }
                            blankIndex=i;
                            noBlankYet = false;
                            blankWidth=lineWidth;
                        }
                        else
                            isAfterSpace = false;

                        // lineX keeps the width before the current character.
                        lineX = lineWidth;
                        if(!Utils.useSystemFont)
                            lineWidth+=fontTile.frameValue(6,unicodeChar-32);
                        else
                            lineWidth+=g.getFont().charWidth(unicodeChar);

                        if(lineWidth<=textWidth || isTag)
                        {
                            charsCount++;
                            continue;
                        }
                        if(unicodeChar!=' ' && noBlankYet==false)
                        {
                            charsCount = blankIndex - l;
                        }
                        break;
                    }
                
                    // With no blank seen, alignment uses the width before the last measured
                    // character.
                    if(noBlankYet)
                        blankWidth = lineX;

                    // Alignment processing
                    switch(alignment)
                    {
                        // Right horizontal alignment
                        case 2:
                                xAlignPos = textX+(textWidth-blankWidth);
                        break;

                        // Center horizontal alignment
                        case 4:
                                xAlignPos = textX + ((textWidth - blankWidth)>>1);
                        break;

                        default:
                            xAlignPos = textX;
                            break;
                    }

                    if(fontVertPos>yUppermost)
                    {
                        int letterHorPos=xAlignPos;
                        for(int s=l; s<l+charsCount; s++)
                        {
                            unicodeChar=text.charAt(s);
                            if(!Utils.useSystemFont)
                            {
                                // Glyph frames start at the space character; frame value 3 shifts
                                // the glyph left and value 6 advances the pen.
                                char glyph = (char)(unicodeChar-32);
                                fontTile.draw(g,letterHorPos-
                                                      fontTile.frameValue(3,glyph),
                                                      fontVertPos,glyph,5);
                                letterHorPos+=fontTile.frameValue(6,glyph);
                            }
                            else
                            {
                                g.drawChar(unicodeChar,letterHorPos,fontVertPos,Graphics.LEFT+Graphics.TOP);
                                letterHorPos+=g.getFont().charWidth(unicodeChar);
                            }
                        }

                        // Third part of the line draw
                        if(particularString!=null)
                        {
                            for(int s=0; s<particularString.length(); s++)
                            {
                                unicodeChar=particularString.charAt(s);
                                if(!Utils.useSystemFont)
                                {
                                    char glyph = (char)(unicodeChar-32);
                                    fontTile.draw(g,letterHorPos-fontTile.frameValue(3,glyph),
                                                       fontVertPos,glyph,5);
                                    letterHorPos+=fontTile.frameValue(6,glyph);
                                }
                                else
                                {
                                    g.drawChar(unicodeChar,letterHorPos,fontVertPos,Graphics.LEFT+Graphics.TOP);
                                    letterHorPos+=g.getFont().charWidth(unicodeChar);
                                }
                            }
                        }
                    }
                
                    // Counts the newline so the next line starts after it.
                    if(hasHardReturn)
                        charsCount++;
                    // Region of the special characters
                    if(!isTag)
                        l+=charsCount-1;
                    else
                    {
                        // A tagged line resumes where the scan stopped.
                        l = i;
                    }

                    fontVertPos +=lineHeight;
                    lineNumber++;
                    // Stops once the next line would start below the clip.
                    if(fontVertPos>yLowest)
                        break;
                    l++;
            }

            if(hasCursor && cursorBarTile!=null && cursorY!=-100)
            {
                // Cursor bar: middle tiles span the text width less 6 pixels on each side, with
                // end caps (frames 0 and 2) just outside, all drawn 5 pixels above the cursor
                // line's top.
                Sprite.setClip(1,textX+6,panelY,textWidth-12,panelHeight);
                for(int i=0; i<cursorBarTiles; i++)
                {
                    cursorBarTile.draw(g,textX+cursorBarTile.width*i+6,
                                       cursorY-5,1,1);
                }
                cursorBarTile.draw(g,textX-cursorBarTile.width+6,
                                    cursorY-5,0,-1);
                cursorBarTile.draw(g,textX+textWidth-6,
                                    cursorY-5,2,-1);
            }
            return fontVertPos;
	}
}
