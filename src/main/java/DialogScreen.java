/*
 * Shows a scripted conversation one line at a time in a window at the bottom of the screen, and
 * scrolls the map to the unit that speaks each line. startDialog picks a text resource and loads
 * it into game.dialogText. countLines, parseSpeaker and parseLine then read that text for the line
 * count, the current line's speaker and expression, and the line body. drawDialog draws the window
 * on the side chosen by unitType; loadWindowImages must fill windowImages first, and releaseImages
 * clears them. handleKey pages through the text, and after the last line, or on the skip key,
 * moves the game on to its next state.
 */
import javax.microedition.lcdui.Image;

public class DialogScreen
{
	GameContext game;
	
	/**
	 * Slots 0-3 hold player-side window pieces and slot 4 its pointer, slots 5-8 the other side's
	 * pieces and slot 9 its pointer, and slot 10 the skip image.
	 */
	Image windowImages[] = new Image[11];
	
	public int lineWidth;
	/**
	 * currentLine is the 0-based line on screen and lastLine the index of the final line.
	 * lineCount is scratch that each parse method resets and reuses.
	 */
	int lineCount, currentLine, lastLine;
	/**
	 * textOffset is passed to drawText and grows by 2 per key press; once it reaches maxTextOffset
	 * (from measureText), the next line is parsed.
	 */
	int textOffset, maxTextOffset;
	
	String speaker;
	int speakerLength;
	int expression;
	/**
	 * Index into unitNames of the current speaker, or 17 when no entry matches. Values up to 11
	 * select the player layout and the player unit search.
	 */
	int unitType;
	String lineText;
	
	int frameCount;
	int blinkPhase;
	
	/**
	 * 35 entries, searched in order, so a string stored twice (entries 3 and 10 are identical)
	 * always yields the lower index.
	 */
	String unitNames[] = {
		"\u5948\u7279", "\u6d77\u56e0\u522b\u514b", "\u739b\u4e3d\u5a1c", "\u96f7\u5207",
		"\u7c73\u5229\u5b89", "\u8d1d\u4f26", "\u65af\u6cf0\u56e0", "\u65af\u76ae\u5c14" +
		"\u65af", "\u5361\u7279", "\u514b\u91cc\u65af", "\u96f7\u5207", "\u5e15\u52aa" +
		"\u5947", "\u98de\u884c\u5175", "\u81ea\u7206\u5175", "\u58eb\u5175", "\u5e15" +
		"\u5c14\u5361\u65af", "\u5c06\u519b", "\u5c06\u6821", "\u4fa6\u67e5\u5175", "\u827e" +
		"\u62c9\u8036", "\u98de\u884c\u5175", "\u5c06\u519b", "\u8c0b\u9677\u5175", "\u58eb" +
		"\u5175", "\u5361\u62c9\u6ee8", "\u673a\u7532\u5175", "\u5c06\u6821", "\u98de\u884c" +
		"\u5175", "\u4fa6\u67e5\u5175", "\u8c0b\u9677\u5175", "\u963f\u5c14\u6cf0\u56e0", "\u5fb7" +
		"\u62c9\u6301", "\u673a\u7532\u5175", "\u79d1\u514b\u83b1\u56e0", "\u58eb\u5175"
	};
	
	 int getCurrentLine()
	{
		return currentLine;
	}
	
	 String getUnitName(int unitId)
	{
		return unitNames[unitId];
	}
	
	public DialogScreen(GameContext game)
	{
		this.game = game;
		// On a 240-pixel-wide screen this gives 233.
		lineWidth = game.getScreenSize().x-7;
		frameCount = 0;
	}
	
	void startDialog(int dialogType)
	{
		// Types 0 and 1 load per-map files keyed by map number minus one, e.g. map 5 with type 1
		// gives "talk4_1". Type 2 loads a shared file with its own variant for map 39, and type 3
		// loads the tutorial text for step+1. Any other type reuses the last resourceName.
		if(dialogType==0 || dialogType==1)
		{
			game.resourceName = "talk"+(game.map.getNumber()-1)+"_"+dialogType;
		}
		else
			if(dialogType==2)
			{
				if(game.map.getNumber()==39)
				{
					game.resourceName = "talk200_0";
				}
				else
				{
					game.resourceName = "talk100_0";
				}
			}
			else 
				if(dialogType==3)
				{
					game.resourceName = "tuto"+ (game.campaign.getStep()+1);
				}
		
		game.dialogText = game.text.loadText(game.resourceName);
		
		currentLine = 0;
		lastLine = 0;
		textOffset = 0;
		maxTextOffset = 0;
		expression = 0;
		
		// countLines sets lastLine. parseSpeaker must run before parseLine, because parseLine uses
		// speakerLength to skip past the name.
		countLines();
		parseSpeaker();
		parseLine();
		
		// center the map on the unit that is speaking
		if(unitType<=11)
		{
			for(int i=0; i<game.playerUnits.getCount(); i++)
			{
				if(unitType==game.playerUnits.getUnit(i).type)
				{
					game.map.selectUnitById(game.playerUnits.getUnit(i).id);
					// Tiles are 20 pixels, e.g. cursor x 3 on a 240-wide screen scrolls to -60+120
					// = 60. The cursor is read after selectUnitById, so the scroll uses
					// whatever position selectUnitById leaves.
					game.map.scrollTo(-((game.map.getCursor()).x*20)+(game.getScreenSize().x >> 1), -((game.map.getCursor()).y*20)+(game.getScreenSize().y >> 1));
					break;
				}
			}
		}
		else
			if(unitType>=12 && unitType<=16)
			{
				for(int i=0; i<game.enemyUnits.getCount(); i++)
				{
					if(unitType==game.enemyUnits.getUnit(i).type)
					{
						game.map.selectUnitById(game.enemyUnits.getUnit(i).id);
						game.map.scrollTo(-((game.map.getCursor()).x*20)+(game.getScreenSize().x >> 1), -((game.map.getCursor()).y*20)+(game.getScreenSize().y >> 1));
						break;
					}
				}
			}
			else
			{
				// Reached for unitType 17 and above, including the no-match value 17, so the first
				// enemy unit is centred.
				game.map.selectUnitById(game.enemyUnits.getUnit(0).id);
				game.map.scrollTo(-((game.map.getCursor()).x*20)+(game.getScreenSize().x >> 1), -((game.map.getCursor()).y*20)+(game.getScreenSize().y >> 1));
			}
	}
	
	 void loadWindowImages()
	{
		for(int i=0; i<4; i++)
		{
			// i only runs 0-3, so the zero-padded names are used, e.g. "story/window_02", and the
			// matching "e_" image goes to slot i+5.
			if(i>10)
				game.resourceName = "story/window_"+i;
			else
				game.resourceName = "story/window_0"+i;
			
			windowImages[i] = GraphicsUtil.loadImage(game.resourceName);
			
			if(i>10)
				game.resourceName = "story/e_window_"+i;
			else
				game.resourceName = "story/e_window_0"+i;
			
			windowImages[i+5] = GraphicsUtil.loadImage(game.resourceName);
		}
		
		windowImages[4] = GraphicsUtil.loadImage("story/point");
		windowImages[9] = GraphicsUtil.loadImage("story/e_point");
		windowImages[10] = GraphicsUtil.loadImage("opening/skip");
	}
	
	 void releaseImages()
	{
		// Run when the dialog ends or is skipped; drawDialog needs loadWindowImages again after
		// this.
		for(int k=0; k<11; k++)
			windowImages[k] = null;
	}
	
	 void drawDialog()
	{
		// Player units and type 100 get the portrait at the right edge with the name at x 76; the
		// other layout mirrors this, with the name at width-73 (167 on a 240-wide screen).
		if(unitType<=11 || unitType==100)
		{
			game.dialog.drawPortrait(game.getScreenSize().x, game.getScreenSize().y, unitType, expression, 40);
			
			GraphicsUtil.drawImageAnchored(0, game.getScreenSize().y, windowImages[1], 70, 1, 36); // left
			GraphicsUtil.drawImageAnchored(10, game.getScreenSize().y, windowImages[2], 70, 1, 36); // left
			GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, windowImages[3], 70, 1, 40); // right
			
			{
				// Fills the middle with one-pixel steps, e.g. width 240 gives 101 draws from x 123
				// to 223.
				for(int j=0; j<(game.getScreenSize().x-140+1); j++)
					GraphicsUtil.drawImageAnchored(123+j, game.getScreenSize().y, windowImages[0], 70, 1, 36);
			}
			
			game.text.drawText(76, (game.getScreenSize().y)-46, speaker, 20, lineWidth, 0, 1, 17, 255, 255, 255, false, 0, 0, 0, 0);
		}
		else
		{
			game.dialog.drawPortrait(0, game.getScreenSize().y, unitType, expression, 36);
			
			GraphicsUtil.drawImageAnchored(0, game.getScreenSize().y, windowImages[8], 70, 1, 36); // left
			GraphicsUtil.drawImageAnchored((game.getScreenSize().x-10), game.getScreenSize().y, windowImages[7], 70, 1, 40); // right
			GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, windowImages[6], 70, 1, 40); // right
			
			{
				// Same fill for the mirrored window, starting at x 17.
				for(int j=0; j<(game.getScreenSize().x-140+1); j++)
					GraphicsUtil.drawImageAnchored(17+j, game.getScreenSize().y, windowImages[5], 70, 1, 36);
			}
			
			game.text.drawText((game.getScreenSize().x-77)+4, (game.getScreenSize().y)-46, speaker, 20, lineWidth, 0, 1, 17, 255, 255, 255, false, 0, 0, 0, 0);
		}
		
		// textOffset lets drawText start further into a long line as the player presses the key.
		game.text.drawText(5, (game.getScreenSize().y)-24, lineText, 20, lineWidth, textOffset, 1, 0, 255, 255, 255, false, 0, 0, 0, 0);
		
		if(unitType<=11 || unitType==100)
			drawCursor(164, game.getScreenSize().y-46);
		else
			drawCursor(117, game.getScreenSize().y-46);
	}
	
	 void drawCursor(int x, int y)
	{
		frameCount++;
		// player units and type 100 use the pointer in slot 4, the others the one in slot 9
		int pointer = unitType<=11 || unitType==100 ? 4 : 9;
		
		// alternate the arrow offsets every frame
		blinkPhase = (blinkPhase+1)%2;
		
		// Phase 0 draws the two arrows at y-14 and y-17, phase 1 at y-15 and y-12, so the pair
		// shifts on each call.
		if(blinkPhase==0)
		{
			GraphicsUtil.drawImageAnchored(x-16, y-14, windowImages[pointer], 100, 1, 40);
			GraphicsUtil.drawImageAnchored(x-16, y-17, windowImages[pointer], 100, 1, 40);
			
		}
		else
		{
			GraphicsUtil.drawImageAnchored(x-16, y-15, windowImages[pointer], 100, 1, 40);
			GraphicsUtil.drawImageAnchored(x-16, y-12, windowImages[pointer], 100, 1, 40);
		}
		
		GraphicsUtil.drawImageAnchored(x, y, windowImages[10], 100, 1, 40);
	}
	
	void parseSpeaker()
	{
		// The loop stops only at '(' on the current line or at a 0 char, so dialogText must
		// contain a 0; toCharArray adds none.
		char[] textChars = game.dialogText.toCharArray();
		int[] index = new int[2];
		int lineStart = -1;
		
		index[0] = index[1] = 0;
		lineCount = 0;
		speakerLength = 0;
		expression = 0;
		speaker = null;
		
		while(true)
		{
			if(lineCount==currentLine && lineStart<0)
				lineStart = index[0];
			
			// the speaker name ends at '(' followed by the expression digit
			if(lineCount==currentLine && textChars[index[0]]=='(')
			{
				// The digit after '(' minus 0x30 ('0'), e.g. "(3" gives expression 3.
				int i = textChars[index[0]+1]-0x30;
				expression = i;
				// index[1] is the column, so this is the name length. A '(' at column 0 leaves
				// speaker null.
				speakerLength = index[1];
				if(index[1]>0)
				{
					speaker = game.dialogText.substring(lineStart, index[0]);
				}
				else
					speaker = null;
				
				break;
			}
			
			index[0]++;
			index[1]++;
			
			// The newline itself is stepped over and the column restarts, and speaker is cleared
			// so a name comes only from the current line.
			if(textChars[index[0]]=='\n')
			{
				lineCount++;
				index[0]++;
				index[1] = 0;
				speaker = null;
			}
			
			if(textChars[index[0]]==0)
			{
				speaker = null;
				break;
			}
		};
		
		// Stays 17 when speaker is null or matches no entry.
		unitType = 17;
		
		if(speaker!=null)
			for(int i=0; i<35; i++)
				if(speaker.compareTo(unitNames[i])==0)
				{
					unitType = i;
					break;
				}
	}
	
	void parseLine()
	{
		// One extra slot holds a 0, so the scan always finds a terminator.
		char[] textChars = (new char[game.dialogText.length()+1]);
		int[] index = new int[2];
		int strStartIndex = -1;
		
		System.arraycopy(game.dialogText.toCharArray(), 0, textChars, 0, game.dialogText.length());
		textChars[game.dialogText.length()] = 0;
		
		index[0] = index[1] = 0;
		lineCount = 0;
		lineText = null;
		
		// The body starts speakerLength+5 characters after the line start, e.g. offset 7 for a
		// two-character name.
		if(speakerLength!=0)
			speakerLength += 5;// skip the speaker name and expression marker
		
		while(true)
		{
			if(textChars[index[0]]==0 || textChars[index[0]]=='\n')
			{
				lineCount++;
				// A newline right before the end starts no extra line, which matches countLines.
				if(textChars[index[0]]=='\n' && textChars[index[0]+1]==0)
					lineCount--;
				
				if(lineCount>currentLine)
				{
					lineText = null;
					
					if(textChars[index[0]]==0)
						lastLine = lineCount;
					
					break;
				}
				
				index[0]++;
				index[1] = 0;
			}
			
			if(lineCount==currentLine && strStartIndex<0)
				strStartIndex = index[0]+speakerLength;
			
			index[0]++;
			index[1]++;
			
			if(lineCount!=currentLine)
				continue;
			
			// The check looks ahead by speakerLength so it lines up with the body's end. At a 0
			// the body runs up to it; at a newline the character before the newline is cut too,
			// e.g. "abc" then a newline with no speaker yields "ab".
			if(textChars[index[0]+speakerLength]==0)
			{
				lineText = game.dialogText.substring(strStartIndex, index[0]+speakerLength);
				break;
			}
			
			if(textChars[index[0]+speakerLength]=='\n')
			{
				lineText = game.dialogText.substring(strStartIndex, (index[0]+speakerLength)-1);
				break;
			}
		};
		
		if(speakerLength!=0)
			speakerLength--;
		
		maxTextOffset = game.text.measureText(lineText, lineWidth);
		// Each new line starts from its beginning.
		textOffset = 0;
	}
	
	void countLines()
	{
		char[] textChars = game.dialogText.toCharArray();
		int i = 0;
		
		lineCount = 0;
		
		do
		{
			if(textChars[i]=='\n')
			{
				lineCount++;
				
				if(textChars[i+1]==0)
					lineCount--;
			}
			
			i++;
		} while(textChars[i]!=0);
		lastLine = lineCount;
	}
	
	void handleKey(int keyCode)
	{
		// 53 and 35 are the MIDP Canvas KEY_NUM5 and KEY_POUND codes; -5 advances too.
		switch(keyCode)
		{
			case -5:
			case 53:
				// Two more per press, e.g. a maxTextOffset of 7 needs 4 presses (2, 4, 6, 8).
				textOffset += 2;
				
				if(textOffset>=maxTextOffset)
				{
					currentLine++;
					
					if(currentLine<=lastLine)
					{
						parseSpeaker();
						parseLine();
						
						// center the map on the unit that is speaking
						if(unitType<=11)
						{
							for(int i=0; i<game.playerUnits.getCount(); i++)
							{
								// Because entries 3 and 10 are equal, parseSpeaker gives 3. On map
								// 27 after stage completion, or on any later map, it becomes 10,
								// so the type-10 player unit is centred instead. Both values use
								// the same layout.
								if(unitType==3)
								{
									if(game.map.getNumber()==27 && game.popup.isStageComplete())
										unitType = 10;
									else
										if(game.map.getNumber()>27)
											unitType = 10;
								}
								if(unitType==game.playerUnits.getUnit(i).type)
								{
									game.map.selectUnitById(game.playerUnits.getUnit(i).id);
									game.map.scrollTo(-((game.map.getCursor()).x*20)+(game.getScreenSize().x >> 1), -((game.map.getCursor()).y*20)+(game.getScreenSize().y >> 1));
									break;
								}
							}
						}
						else
						{
							// Unlike startDialog there is no fallback to the first enemy unit, so
							// the map stays put when no enemy has this type.
							for(int i=0; i<game.enemyUnits.getCount(); i++)
							{
								if(unitType==game.enemyUnits.getUnit(i).type)
								{
									game.map.selectUnitById(game.enemyUnits.getUnit(i).id);
									game.map.scrollTo(-((game.map.getCursor()).x*20)+(game.getScreenSize().x >> 1), -((game.map.getCursor()).y*20)+(game.getScreenSize().y >> 1));
									break;
								}
							}
						}
					}
					else
					{
						releaseImages();
						
						if(game.getState() == 0x10)// tutorial: go on to the next step
						{
							// Steps 1-4 advance by one, so the next startDialog(3) loads
							// "tuto"+(step+1), e.g. step 2 becomes 3 and loads "tuto4". Step 0
							// opens the menu, and step 5 leaves for stage change 8.
							switch(game.campaign.getStep())
							{
								case 3:
									game.campaign.setStep(4);
									break;
								
								case 5:
									game.setState(0xa);
									game.battle.changeStage(8);
									break;
								case 0:
									game.setState(4);
									game.menu.open(1);
									break;
								case 4:
									game.campaign.setStep(5);
									break;
								case 2:
									game.campaign.setStep(3);
									break;
								case 1:
									game.campaign.setStep(2);
									break;
							}
						}
						else if(game.getReturnState() == 12)
						{
							// Map 1 unlocks entry 0 and any other map unlocks entry 1. dialogText
							// is then replaced by "zoneall" for state 12.
							if(game.map.getNumber()==1)
							{
								game.campaign.setUnlocked(0, true);
							}
							else
							{
								game.campaign.setUnlocked(1, true);
							}
							
							game.dialogText = game.text.loadText("zoneall");
							game.setState(12);
						}
						else if(game.getReturnState() == 4)
						{
							game.setState(0xa);
							game.battle.changeStage(2);
						}
						else if(game.popup.isStageComplete())
						{
							game.setState(0xa);
							game.battle.changeStage(9);
						}
					}
				}
				break;
			
			case 35:
				
				// Skipping runs the same end-of-dialog steps at once, whatever line is showing.
				releaseImages();
				
				if(game.getState() == 0x10)// tutorial: go on to the next step
				{
					switch(game.campaign.getStep())
					{
						case 3:
							game.campaign.setStep(4);
							break;
							
						case 5:
							game.setState(0xa);
							game.battle.changeStage(8);
							break;
						case 0:
							game.setState(4);
							game.menu.open(1);
							break;
						case 4:
							game.campaign.setStep(5);
							break;
						case 2:
							game.campaign.setStep(3);
							break;
						case 1:
							game.campaign.setStep(2);
							break;
					}
				}
				else if(game.getReturnState() == 12)
				{
					if(game.map.getNumber()==1)
					{
						game.campaign.setUnlocked(0, true);
					}
					else
					{
						game.campaign.setUnlocked(1, true);
					}
					game.dialogText = game.text.loadText("zoneall");
					game.setState(12);
				}
				else if(game.getReturnState() == 4)
				{
					game.setState(0xa);
					game.battle.changeStage(2);
				}
				else if(game.popup.isStageComplete())
				{
					game.setState(0xa);
					game.battle.changeStage(9);
				}
				break;
		}
	}

	/** The speaker's portrait, a placeholder of the unit's sprite on its side of the window. */
	void drawPortrait(int x, int y, int type, int expression, int anchor)
	{
		// Types 35 and up, such as 100, draw no portrait.
		if (type < 35)
		{
			// Anchor 40, used by the player layout at the right edge, puts the sprite 20 pixels
			// left of x; any other anchor puts it 20 pixels right.
			game.mapRenderer.drawUnitSprite(type, new Point(anchor == 40 ? x - 20 : x + 20, y - 70), 1, false, 0, 0, 0, 0);
		}
	}
}
