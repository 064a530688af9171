/*
 * Runs two full-screen overlays and the per-stage rules. setHint picks hint text into
 * game.hintText and shows the popup, and drawPopup paints it with a blinking loading animation
 * until hide is called. The defeat sequence needs loadGameoverImages first, then one drawGameOver
 * call per frame while handleKey moves and confirms a two-option menu; counting back down to step
 * 11 frees the images and switches the game state. isStageComplete, isSideQuestDone and
 * isStageFailed each switch on game.map.getNumber() and test that stage's rule against player
 * units, enemy units, the animator counter and the turn.
 */
import javax.microedition.lcdui.Image;

//popup提示類
public class PopupScreen {
	GameContext game;

	/**
	 * Only the even slots 0, 2, 4, 6 and 8 are filled by loadLoadingImages, and drawPopup reads
	 * only those.
	 */
	Image[] loadingImages = new Image[9];
	
	boolean visible;
	/**
	 * Passed unchanged to drawLines as its line argument on every draw; nothing in this class
	 * changes it.
	 */
	byte hintLine;
	
	/**
	 * Slots 0 to 10 hold gameover/0 to gameover/10 and slots 11 to 16 hold popup/ending_text_0 to
	 * popup/ending_text_5, all filled by loadGameoverImages.
	 */
	Image[] gameoverImages = new Image[17];
	/**
	 * Goes up by one per drawGameOver call until it reaches 14, and after confirmation goes down
	 * by one until it reaches 11.
	 */
	byte gameOverStep;			//結局動畫顯示進度
	
	/**
	 * menuChosen false resumes play and true sends the game to state 2; confirmed is set by
	 * handleKey or setConfirmed and reverses the step count.
	 */
	boolean menuChosen, confirmed;	//結局選單的選項與結束旗標
	
	//各關卡的目標座標 (x, y)，-1 結尾
	public byte[][] goalCells = new byte[][] {
		{3,2,4,2,5,2,-1},
		{30,3,31,3,30,4,31,4,-1},
		{12,2,13,2,14,2,-1},
		{16,2,17,2,18,2,19,2,-1},
		{3,3,4,3,30,3,29,3,3,29,4,29,29,29,30,29,-1},	//場地四角
		{3,3,4,3,16,3,17,3,29,3,30,3,3,17,4,17,29,17,30,17,3,29,4,29,16,29,17,29,29,29,30,29},	
		{16,2,17,2,16,3,17,3,-1},
		{31,7,31,8,-1}
	};
	
	
	/**
	 * Keeps the shared game context only; no images load until loadLoadingImages or
	 * loadGameoverImages is called.
	 */
	public PopupScreen(GameContext g) {
		this.game = g;
	}
	
	//設定提示表示
	void setHint(int hintValue) {
	    String text;
	    
	    // The menu is reset first, whatever hintValue is, including values that give no text.
	    game.menu.reset();
	    
	    // Values 1, 2 and 3 draw a random entry from texts starting at 0, 13 and 18, using
	    // randomInt(13), randomInt(5) and randomInt(9). As long as randomInt(n) stays below n, the
	    // three kinds never share an entry.
	    if (hintValue == 1) {
	        text = TextData.texts[GraphicsUtil.randomInt(13)];
	    } else if (hintValue == 2) {
	        text = TextData.texts[GraphicsUtil.randomInt(5) + 13];
	    } else if (hintValue == 3) {
	        text = TextData.texts[GraphicsUtil.randomInt(9) + 18];
	    } else if (hintValue == 4) {
	        // Value 4 joins the fixed entries 27 to 33 into one seven-line block, with a newline
	        // after each line including the last.
	        text = TextData.texts[27] + "\n" 
	             + TextData.texts[28] + "\n" 
	             + TextData.texts[29] + "\n" 
	             + TextData.texts[30] + "\n" 
	             + TextData.texts[31] + "\n" 
	             + TextData.texts[32] + "\n" 
	             + TextData.texts[33] + "\n";
	    } else {
	        // Any other value leaves game.hintText null but still makes the popup visible.
	        text = null;
	    }
	    
	    game.hintText = text;
	    visible = true;
	}

	
	/**
	 * Hides the popup and, only when the menu is at a level above 0 and enabled, selects its entry
	 * 0; game.hintText is kept.
	 */
	void hide() {
		visible = false;
		
		if (game.menu.level > 0) {
			if (game.menu.enabled) {
				game.menu.select(0);
			}
		}
	}
	
	boolean isVisible() {
		return visible;
	}
	
	void loadLoadingImages() {
		// i takes the values 0, 2, 4, 6 and 8, so five images load. game.imagePath is overwritten
		// on each pass and ends as loading/8.
		for(byte i = 0; i < 9; i += 2) {
			game.imagePath = "loading/" + i;
			loadingImages[i] = GraphicsUtil.loadImage(game.imagePath);
		}
	}
	
	//訊息加載
	public void drawPopup(int step) {
	    // While hidden, nothing is drawn, not even the black fill.
	    if (!visible) {
	        return;
	    }
	    
	    GraphicsUtil.fillScreen(0, 0, 0);
	    
	    game.text.drawText(game.getCenter().x - 84, game.getCenter().y - 60, 
	             "小提示:", 6, 255, 255, 255, false, 0, 0, 0);
	    
	    // The 176 by 130 box starts 88 left of the center, so it is centered horizontally. The
	    // label drawn above sits 10 pixels over its top edge.
	    GraphicsUtil.drawRectColor(game.getCenter().x - 88, game.getCenter().y - 50, 
	                               176, 130, 100, 255, 255, 255);
	    
	    // The hint text starts at center minus 80, which is 8 pixels inside the box's left edge.
	    game.text.drawLines(game.getCenter().x - 80, game.getCenter().y - 33, game.hintText, 
	               20, 160, hintLine, 6, 6, 255, 255, 255, false, 0, 0, 0, 1);
	    
	    // step % 4 is 0 to 3, so the image index is 0, 2, 4 or 6; step 7 gives 3 and image 6. step
	    // must not be negative, because Java's % would give a negative index.
	    GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getScreenSize().y, 
	                                   loadingImages[step % 4 * 2], 100, 1, 33);
	    
	    // Image 8 is drawn in the bottom-right corner only on the first two of every four steps,
	    // so it blinks. Step 5 gives 1 and draws it; step 6 gives 2 and does not.
	    if (step % 4 <= 1) {
	        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, 
	                                       loadingImages[8], 100, 1, 40);
	    }
	}
	
	/**
	 * Must run before the defeat sequence. It fills all 17 slots and resets the step and both menu
	 * flags, so drawGameOver starts from step 0 with the first option marked.
	 */
	void loadGameoverImages() {
		for(byte i = 0; i < 11; i++) {
			game.imagePath = "gameover/" + i;
			gameoverImages[i] = GraphicsUtil.loadImage(game.imagePath);
		}
		
		for(byte i = 0; i < 6; i++) {
			game.imagePath = "popup/ending_text_" + i;
			gameoverImages[i + 11] = GraphicsUtil.loadImage(game.imagePath);
		}
		
		gameOverStep = 0;
		menuChosen = false;
		confirmed = false;
	}
	
	//清除圖片
	void clearGameoverImages() {
		// Drops every reference, so the images can be garbage collected. drawGameOver calls this
		// once the count has come back down to step 11.
		for (byte i = 0; i < 17; i++) {
			gameoverImages[i] = null;
		}
	}

	/**
	 * Draws one frame of the defeat and then moves gameOverStep. Steps 1 to 10 rise and fall through
	 * images 1, 2, 3, 2, 1; step 11 shows only the background; 12 and 13 show image groups; 14
	 * holds the menu.
	 */
	void drawGameOver() {
		
		GraphicsUtil.fillScreen(0, 0, 0);
		
        // Image 0 is the backdrop on every step. Steps 0 and 11 draw nothing else.
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y, gameoverImages[0], 100, 1, 3);
		//gameoverImages[1]
		if(gameOverStep == 1 || gameOverStep == 10) {
			GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y, gameoverImages[1], 100, 1, 3);
		}
		//gameoverImages[2]
		else if (gameOverStep == 2 || gameOverStep == 9) {
			GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y, gameoverImages[2], 100, 1, 3);
		}
		//gameoverImages[3]
		else if (gameOverStep >= 3 && gameOverStep <= 8) {
			GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y, gameoverImages[3], 100, 1, 3);
		}
		//gameoverImages[4~10]
		else if (gameOverStep == 12) {
			// Steps 12 to 14 place three images at center minus 70, plus 10 and plus 40 with
			// anchor 6. Step 14 reuses these spots for image 6 and the option images 11 and 12.
			GraphicsUtil.drawImageAnchored(game.getCenter().x - 70, game.getCenter().y, gameoverImages[4], 100, 1, 6);
			GraphicsUtil.drawImageAnchored(game.getCenter().x + 10, game.getCenter().y, gameoverImages[7], 100, 1, 6);
			GraphicsUtil.drawImageAnchored(game.getCenter().x + 40, game.getCenter().y, gameoverImages[8], 100, 1, 6);
		}
		else if (gameOverStep == 13) {
			GraphicsUtil.drawImageAnchored(game.getCenter().x - 70, game.getCenter().y, gameoverImages[5], 100, 1, 6);
			GraphicsUtil.drawImageAnchored(game.getCenter().x + 10, game.getCenter().y, gameoverImages[9], 100, 1, 6);
			GraphicsUtil.drawImageAnchored(game.getCenter().x + 40, game.getCenter().y, gameoverImages[10], 100, 1, 6);
		}
		//選單與選取標記
		else if (gameOverStep == 14) {
			GraphicsUtil.drawImageAnchored(game.getCenter().x - 70, game.getCenter().y, gameoverImages[6], 100, 1, 6);
			GraphicsUtil.drawImageAnchored(game.getCenter().x + 10, game.getCenter().y, gameoverImages[11], 100, 1, 6);
			GraphicsUtil.drawImageAnchored(game.getCenter().x + 40, game.getCenter().y, gameoverImages[12], 100, 1, 6);
			
			// The marker sits on the option at x + 10 when menuChosen is false and at x + 40 when it
			// is true.
			if (!menuChosen) {
				GraphicsUtil.drawImageAnchored(game.getCenter().x + 10, game.getCenter().y, gameoverImages[15], 100, 1, 6);
			}
			else {
				GraphicsUtil.drawImageAnchored(game.getCenter().x + 40, game.getCenter().y, gameoverImages[16], 100, 1, 6);
			}
		}
		
		// Before confirmation the step rises by one per frame and then stays at 14; the else
		// branch only pins it there.
		if(!confirmed) {
			if(gameOverStep < 14){
				gameOverStep++;
			}
			else {
				gameOverStep = 14;
			}
		}
		else {
			// After a confirm at 14, the frames draw 14, 13 and 12 while the step falls, so the
			// image groups play backwards. The drop that reaches 11 starts the transition.
			gameOverStep--;
			
			// The transition runs on the call that brings the step to 11. The images are cleared
			// before the state changes.
			if(gameOverStep == 11) {
				clearGameoverImages();
				
				// With menuChosen false the player resumes play: the chapter title when lastStage is
				// 0, otherwise the saved stage. With menuChosen true the game goes to state 2.
				if(!menuChosen) {
					if (game.campaign.lastStage == 0) {
						game.story.setState(1);
						game.setState(3);
					}
					else {
						game.map.load(game.campaign.lastStage);
						game.setState(12);
					}
				}
				else {
					game.setState(2);
				}
			}
		}
	}

	//關卡條件
	boolean isStageComplete() {
	    // Stages with no case below return false.
	    boolean complete = false;
	    
	    switch (game.map.getNumber()) {
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 6:
	        case 8:
	        case 9:
	        case 12:
	        case 14:
	        case 16:
	        case 17:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	        case 22:
	        case 24:
	        case 25:
	        case 28:
	        case 29:
	        case 30:
	        case 31:
	        case 32:
	        case 33:
	        case 34:
	        case 35:
	        case 36:
	        case 38:
	        case 39:
	        case 40:
	        case 42:
	        case 43:
	        case 47:
	        case 48:
	        case 50:
	        case 51:
	        case 53:
	            // These stages count as cleared once enemyUnits.getRemaining() returns 0.
	            if (game.enemyUnits.getRemaining() == 0) 
	                complete = true;
	            break;
	            
	        case 5:
	        	// Goal stages start from true. Each player unit on one of the stage's goal cells
	        	// gets flag 0 and kind -1, and its tile is written back with its own value. Pairs
	        	// are read as x = goalCells[row][j*2] and y = goalCells[row][j*2+1]; for row 0, j
	        	// from 0 to 2 gives (3,2), (4,2) and (5,2).
	        	complete = true;

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {

	        		for(byte j = 0; j < 3; j++) {
	        			if(game.playerUnits.getUnit(i).position.x == goalCells[0][j * 2 + 0] && 
	        			   game.playerUnits.getUnit(i).position.y == goalCells[0][j * 2 + 1]) {
	        				
	        				game.playerUnits.setFlag(0);
	        				game.playerUnits.setKind(i, -1);
	        				game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));
	        				break;
	        			}
	        		}
	        	}

	        	// The stage is complete only if every player unit has stat 0 above 0 and kind -1.
	        	// One unit off the goal or at 0 keeps it false, and an empty unit list leaves it
	        	// true.
	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		
	        		// Stage 5 stops at the first failing unit. The later goal stages scan every
	        		// unit, which gives the same result.
	        		if(game.playerUnits.getStat(i, 0) <= 0 ||	game.playerUnits.getUnit(i).kind != -1) {
	        			complete = false;
	        			break;
	        		}
	        	}
	        	
	            break;
	            
	        case 7:
	        	complete = false;
	            // This line is reached only when getCount(1) is 0, so the index passed is 0 and
	            // enemy 0's stat 0 is checked. Both conditions must hold.
	            if (game.animator.getCount(1) == 0 && game.enemyUnits.getStat(game.animator.getCount(1), 0) <= 0) 
	                complete = true;
	            break;
	            
	        case 10:
	            if (game.enemyUnits.getRemaining() == 0) complete = true;
	            break;
	            
	        case 11:
	        case 41:
	        	complete = false;
	            // Stages 11 and 41 are complete while enemy 0's stat 0 is in 1 to 500. For
	            // example, 300 completes and 600 does not. 0 does not complete either; instead
	            // isStageFailed returns true.
	            if (0 < game.enemyUnits.getStat(0, 0) && game.enemyUnits.getStat(0, 0) <= 500) 
	                complete = true;
	            break;
	            
	        case 13:
	            if (game.enemyUnits.getRemaining() == 0) complete = true;
	            break;
	            
	        case 15:
	        	// Row 1 gives four goal cells: (30,3), (31,3), (30,4) and (31,4).
	        	complete = true;

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		for(byte j = 0; j < 4; j++) {
	        			if(game.playerUnits.getUnit(i).position.x == goalCells[1][j * 2 + 0] && 
	        			   game.playerUnits.getUnit(i).position.y == goalCells[1][j * 2 + 1]) {
	        				
	        				game.playerUnits.setFlag(0);
	        				game.playerUnits.setKind(i, -1);
	        				game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));

	        				break;
	        			}
	        		}
	        	}

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		if(game.playerUnits.getStat(i, 0) <= 0 ||	game.playerUnits.getUnit(i).kind != -1) {
	        			complete = false;
	        		}
	        	}
	        	
	            break;
	            
	        case 23:
	            if (game.enemyUnits.getRemaining() == 0) 
	                complete = true;
	            break;
	            
	        case 26:
	        	// Row 2 gives three goal cells: (12,2), (13,2) and (14,2).
	        	complete = true;

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {

	        		for(byte j = 0; j < 3; j++) {
	        			if(game.playerUnits.getUnit(i).position.x == goalCells[2][j * 2 + 0] && 
	        			   game.playerUnits.getUnit(i).position.y == goalCells[2][j * 2 + 1]) {

	        				game.playerUnits.setFlag(0);
	        				game.playerUnits.setKind(i, -1);
	        				game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));

	        				break;
	        			}
	        		}
	        	}

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		if(game.playerUnits.getStat(i, 0) <= 0 ||	game.playerUnits.getUnit(i).kind != -1) {
	        			complete = false;
	        		}
	        	}
	        	
	            break;
	            
	        case 44:
	        case 27:
	        	// complete stays false unless one unit of kind 3 or 10 stands on a goalCells[6]
	        	// cell. On stage 27 that unit becomes kind 10 and the HUD is refreshed.
	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		for(byte j = 0; j < 4; j++) {
	        			// The kind test sits inside the j loop, so it is repeated for each cell of
	        			// row 6: (16,2), (17,2), (16,3) and (17,3). Units keep their kind here,
	        			// except on stage 27.
	        			if(game.playerUnits.getUnit(i).kind == 3 || game.playerUnits.getUnit(i).kind == 10) {
	        				if(game.playerUnits.getUnit(i).position.x == goalCells[6][j * 2 + 0] && 
	        				   game.playerUnits.getUnit(i).position.y == goalCells[6][j * 2 + 1]) {
								
	        					complete = true;
	        					if(game.map.getNumber() == 27) {
	        						game.playerUnits.setKind(i, 10);
									game.actionMenu.loadImages();
	        					}
								break;
							}
						}
					}
				}
					
	        	break;
	            
	        case 37:
	        	// Row 3 gives four goal cells in a line: (16,2), (17,2), (18,2) and (19,2).
	        	complete = true;

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {

	        		for(byte j = 0; j < 4; j++) {
	        			if(game.playerUnits.getUnit(i).position.x == goalCells[3][j * 2 + 0] && 
	        			   game.playerUnits.getUnit(i).position.y == goalCells[3][j * 2 + 1]) {
	        				
	        				game.playerUnits.setFlag(0);
	        				game.playerUnits.setKind(i, -1);
	        				game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));
	        				break;
	        			}
	        		}
	        	}

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		if(game.playerUnits.getStat(i, 0) <= 0 ||	game.playerUnits.getUnit(i).kind != -1) {
	        			complete = false;
	        		}
	        	}
	        	
	            break;
	            
	        case 45:
	        	// Row 4 gives eight cells, two at each corner. For example, (3,3) and (4,3) are
	        	// top left, and (29,29) and (30,29) are bottom right.
	        	complete = true;

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		for(byte j = 0; j < 8; j++) {
	        			if(game.playerUnits.getUnit(i).position.x == goalCells[4][j * 2 + 0] && 
	        			   game.playerUnits.getUnit(i).position.y == goalCells[4][j * 2 + 1]) {
	        				
	        				game.playerUnits.setFlag(0);
	        				game.playerUnits.setKind(i, -1);
	        				game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));
	        				break;
	        			}
	        		}
	        	}

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		if(game.playerUnits.getStat(i, 0) <= 0 || game.playerUnits.getUnit(i).kind != -1) {
	        			complete = false;
	        		}
	        	}
	        	
	            break;
	            
	        case 52:
	        case 46:
	        	// With j below 16, all 32 entries of row 5 are read as 16 cells: the corners plus
	        	// the midpoints of each edge.
	        	complete = true;

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		for(byte j = 0; j < 16; j++) {
	        			if(game.playerUnits.getUnit(i).position.x == goalCells[5][j * 2 + 0] && 
	        			   game.playerUnits.getUnit(i).position.y == goalCells[5][j * 2 + 1]) {

	        				game.playerUnits.setFlag(0);
	        				game.playerUnits.setKind(i, -1);
	        				game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));
	        				break;
	        			}
	        		}
	        	}

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		if(game.playerUnits.getStat(i, 0) <= 0 || game.playerUnits.getUnit(i).kind != -1) {
	        			complete = false;
	        		}
	        	}
	        	
	            break;
	            
	        case 49:
	        	// Row 7 gives two cells, (31,7) and (31,8).
	        	complete = true;
	        	
	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		for(byte j = 0; j < 2; j++) {
	        			if(game.playerUnits.getUnit(i).position.x == goalCells[7][j * 2 + 0] && 
	        			   game.playerUnits.getUnit(i).position.y == goalCells[7][j * 2 + 1]) {
	        				
	        				game.playerUnits.setFlag(0);
	        				game.playerUnits.setKind(i, -1);
	        				game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));
	        				break;
	        			}
	        		}
	        	}

	        	for(byte i = 0; i < game.playerUnits.getCount(); i++) {
	        		if(game.playerUnits.getStat(i, 0) <= 0 || game.playerUnits.getUnit(i).kind != -1) {
						complete = false;
					}
				}
	        	
	            break;
	    }
	    
	    return complete;
	}
		
	//关卡条件
	boolean isSideQuestDone() {
	    // Stages with no case return false. Every check reads the current values, so turn limits
	    // compare against getTurn() at the moment of the call.
	    boolean done = false;
	    
	    switch (game.map.getNumber()) {
	        case 1:
	            // Stage 1 needs the current turn to be 15 or earlier; turn 15 passes and turn 16
	            // does not.
	            if (game.map.getTurn() <= 15) done = true;
	            break;
	            
	        case 2:
	        case 6:
	        case 8:
	        case 9:
	        case 13:
	        case 14:
	        case 17:
	        case 18:
	        case 21:
	        case 23:
	        case 25:
	        case 28:
	        case 31:
	        case 33:
	        case 35:
	        case 38:
	        case 40:
	        case 47:
	        case 50:
	        case 51:
	        case 53:
	            // Done only if no player unit has stat 0 at or below 0. With no units it stays
	            // true.
	            done = true;
	            
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getStat(i, 0) <= 0) {
	                    done = false;
	                    break;
	                }
	            break;
	            
	        case 3:
	        case 12:
	        case 30:
	            // Depends only on the animator's count 1 being 0.
	            if (game.animator.getCount(1) == 0) 
	                done = true;
	            break;
	            
	        case 4:
	        case 5:
	        case 10:
	            if (game.map.getTurn() <= 10) 
	                done = true;
	            break;
	            
	        case 7:
	        case 15:
	            if (game.enemyUnits.getRemaining() == 0) 
	                done = true;
	            break;
	            
	        case 11:
	        case 41:
	            // Enemy 0's stat 0 must be at or below 100. With the 1 to 500 window in
	            // isStageComplete, a value of 80 both clears the stage and meets this.
	            if (game.enemyUnits.getStat(0, 0) <= 100) 
	                done = true;
	            break;
	            
	        case 16:
	        case 20:
	        case 24:
	        case 29:
	        case 32:
	        case 34:
	        case 36:
	        case 37:
	        case 49:
	            // Both limits apply: turn 10 or earlier and no enemies remaining. Turn 11 with no
	            // enemies is not enough.
	            if (game.map.getTurn() <= 10 && game.enemyUnits.getRemaining() == 0) 
	                done = true;
	            break;
	            
	        case 19:
	            done = true;
	            
	            // Only units of kind 1 or 2 matter here; losing a unit of another kind keeps done
	            // true.
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if ((game.playerUnits.getUnit(i).kind == 1 && game.playerUnits.getStat(i, 0) <= 0) || 
	                    (game.playerUnits.getUnit(i).kind == 2 && game.playerUnits.getStat(i, 0) <= 0)) {
	                    done = false;
	                    break;
	                }
	            break;
	            
	        case 22:
	            done = true;
	            
	            // Only a unit of kind 9 with stat 0 at or below 0 breaks this condition.
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 9 && game.playerUnits.getStat(i, 0) <= 0) {
	                    done = false;
	                    break;
	                }
	            break;
	            
	        case 26:
	            if (game.map.getTurn() <= 8) 
	                done = true;
	            break;
	            
	        case 27:
	        case 44:
	            if (game.map.getTurn() <= 5) 
	                done = true;
	            break;

	        case 39:
	        case 42:
	        case 43:
	        case 48:
	            if (game.map.getTurn() <= 12) 
	                done = true;
	            break;
	            
	        case 45:
	        case 46:
	        case 52:
	            if (game.enemyUnits.getRemaining() == 0) 
	                done = true;
	            break;
	    }
	    
	    return done;
	}

	//关卡条件
	boolean isStageFailed() {
	    // Each stage's case sets failed. The turn check after the switch can then only turn it
	    // true.
	    boolean failed = false;
	    
	    switch (game.map.getNumber()) {
	        case 1:
	        case 3:
	        case 6:
	        case 9:
	        case 12:
	        case 18:
	        case 23:
	        case 24:
	        case 25:
	        case 27:
	        case 28:
	        case 31:
	        case 32:
	        case 35:
	        case 36:
	        case 38:
	        case 39:
	        case 40:
	        case 42:
	        case 43:
	        case 44:
	        case 47:
	        case 48:
	        case 50:
	        case 51:
	        case 53:
	            // Fails once any unit of kind 3 or 10 has stat 0 at or below 0. These are the same
	            // two kinds that stages 27 and 44 need on a goal cell.
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 3 || game.playerUnits.getUnit(i).kind == 10) {
	                    if (game.playerUnits.getStat(i, 0) <= 0) {
	                        failed = true;
	                        break;
	                    }
	                }
	            break;
	            
	        case 2:
	        case 7:
	        case 14:
	        case 16:
	        case 22:
	        case 29:
	        case 30:
	            // These stages fail when the unit of kind 9 is down; other units may fall.
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 9 && game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            break;
	            
	        case 4:
	        case 19:
	        case 33:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 0 && game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            break;
	            
	        case 5:
	        case 15:
	        case 26:
	        case 37:
	            // Here any player unit with stat 0 at or below 0 fails the stage. This matches
	            // isStageComplete, which needs every unit alive.
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            break;
	            
	        case 8:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if ((game.playerUnits.getUnit(i).kind == 1 && game.playerUnits.getStat(i, 0) <= 0) || 
	                    (game.playerUnits.getUnit(i).kind == 2 && game.playerUnits.getStat(i, 0) <= 0)) {
	                    failed = true;
	                    break;
	                }
	            break;
	            
	        case 10:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 11 && game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            break;
	            
	        case 13:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 6 && game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            // Stage 13 also fails from turn 15 on, whatever the unit check found.
	            if (game.map.getTurn() >= 15) failed = true;
	            break;
	            
	        case 11:
	        case 41:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 3 || game.playerUnits.getUnit(i).kind == 10) {
	                    if (game.playerUnits.getStat(i, 0) <= 0) {
	                        failed = true;
	                        break;
	                    }
	                }
	            // Enemy 0 is checked only when no player-side loss was found. Its stat 0 reaching
	            // 0 or below fails these stages.
	            if (!failed) 
	                if (game.enemyUnits.getStat(0, 0) <= 0) failed = true;
	            break;
	            
	        case 17:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if ((game.playerUnits.getUnit(i).kind == 5 && game.playerUnits.getStat(i, 0) <= 0) || 
	                    (game.playerUnits.getUnit(i).kind == 8 && game.playerUnits.getStat(i, 0) <= 0)) {
	                    failed = true;
	                    break;
	                }
	            break;
	            
	        case 20:
	            failed = false;
	            // Enemies of kind -1 are skipped. The stage fails as soon as any other enemy
	            // stands on a tile whose getTileAt value is 629.
	            for (byte i = 0; i < game.enemyUnits.getCount(); i++) {
	                if (game.enemyUnits.getUnit(i).kind != -1) {
	                    if (game.map.getTileAt(game.enemyUnits.getUnit(i).position.x, game.enemyUnits.getUnit(i).position.y) == 629) {
	                        failed = true;
	                        break;
	                    }
	                }
	            }
	            break;
	            
	        case 21:
	        case 34:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getUnit(i).kind == 7 && game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            break;
	            
	        case 45: 
	        case 46:
	        case 52:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            // Turn 10 or later fails these stages even when every unit is alive.
	            if (game.map.getTurn() >= 10) 
	                failed = true;
	            break;
	            
	        case 49:
	            for (byte i = 0; i < game.playerUnits.getCount(); i++) 
	                if (game.playerUnits.getStat(i, 0) <= 0) {
	                    failed = true;
	                    break;
	                }
	            if (game.map.getTurn() >= 15) 
	                failed = true;
	            break;
	    }
	    
	    // Runs after the switch for every stage, including stages with no case, so turn 30 or
	    // later always fails.
	    if (game.map.getTurn() >= 30) 
	        failed = true;
	    
	    return failed;
	}

		
	//玩家輸入
	void handleKey(int key) {

		// 53, 52 and 54 are the character codes of '5', '4' and '6'. Each negative code is handled
		// exactly like the digit it shares a case with.
		switch (key) {
		
		case -5:
		case 53:

			// Confirm is taken only once the menu is up at step 14, and only once; drawGameOver then
			// starts counting back down.
			if (gameOverStep == 14 && !confirmed) {
				confirmed = true;
			}

			break;
			
		case -4:
		case 54://左右
			// With only two options, left and right both just flip menuChosen.
			if (gameOverStep == 14) {
				menuChosen = !menuChosen;
			}
			break;
			
		case -3:
		case 52://左右
			// Same toggle as the other direction, so pressing either side twice returns to the
			// first option.
			if (gameOverStep == 14) {
				menuChosen = !menuChosen;
			}
			break;
		}
	}

	

	/**
	 * Any nonzero value sets confirmed and 0 clears it. When confirmed is true, the next
	 * drawGameOver call counts down instead of up, whatever step it is on.
	 */
	void setConfirmed(int f) {
		confirmed = f != 0;
	}
}
