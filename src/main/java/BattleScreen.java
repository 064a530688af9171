import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面
 */
public class BattleScreen {

    /**
     * stage selects the active screen. changeStage moves between screens and keeps each screen's
     * images loaded only while that screen is current.
     */
    GameContext game;
    int stage;

    int getStage() { return stage; }

    //--------------------------------- 字段 ---------------------------------
    int prevStage;
    /**
     * Cursor of the active menu or dialog; it holds -1 only during stage 1's opening animation.
     */
    int choice;
    Image[] endingImages = new Image[7];
    int step;
    boolean confirming;
    Image missionImage;
    int fadeFrame;
    Image[] fieldMenuImages = new Image[7];
    /**
     * Slide-in counter for the field menu, 0 to 4.
     */
    int menuCursor;
    Image[] battleImages = new Image[12];
    /**
     * Cycles 0 to 2 in drawBattleScreen.
     */
    int blinkPhase;
    boolean busy;
    /**
     * Index 0 of these arrays is the player side and index 1 the enemy side; -1 in moveIndex means
     * no move.
     */
    int[] unitIndex = new int[2];
    int[] hitChance = new int[2];
    int[] moveIndex = new int[2];
    Image[] phaseImages = new Image[2];
    int phaseTimer;
    boolean defending;
    boolean evading;
    boolean hit;
    boolean critical;
    boolean counterAttack;
    Image okButton;
    Image resultImage;
    boolean sideQuestDone;
    String title;
    String unitName;
    /**
     * Result rank, kept in 0..4 by computeResultScore.
     */
    int resultLevel;
    int lostCount;
    int lossPenalty;
    int bonusScore;
    int supportBonus;
    int totalReward;
    boolean locked;
    int counter;
    int animFrame = 0;

    //--------------------------------- 方法 ---------------------------------
    public BattleScreen(GameContext game) {
        this.game = game;
    }

    /**
     * Switches stages in a fixed order. The exit hook runs while stage still holds the old value,
     * so it frees the old stage's images. Only then are prevStage and stage updated and the enter
     * hook run for the new value. Drawing stays off for the whole exchange and is turned back on
     * after loading.
     */
    void changeStage(int newStage) {
        game.setDrawEnabled(false);
        onStageExit();
        // choice is reset on every switch, so callers that need another cursor position assign
        // choice after changeStage returns. Stage 3 starts on entry 1 when the current unit has
        // acted, because the up and down keys keep such a unit off entry 0.
        if (newStage == 3 && game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted) {
            choice = 1;
        } else {
            choice = 0;
        }
        prevStage = stage;
        stage = newStage;
        onStageEnter();
        game.setDrawEnabled(true);
    }

    int getChoice() {
        return choice;
    }

    boolean getCritical() {
        return critical;
    }

    boolean getDefending() {
        return defending;
    }

    boolean getEvading() {
        return evading;
    }

    boolean getHit() {
        return hit;
    }

    int getHitChance(int index) {
        return hitChance[index];
    }

    int getMoveIndex(int index) {
        return moveIndex[index];
    }

    int getUnitIndex(int index) {
        return unitIndex[index];
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * resetStage and setStage change stage without the exit and enter hooks. The old stage's
     * images stay referenced, prevStage is untouched, and nothing is loaded for the new value.
     */
    int resetStage() {
        stage = 0;
        return stage;
    }

    void setChoice(int value) {
        choice = value;
    }

    void setCritical(boolean value) {
        critical = value;
    }

    void setHit(boolean value) {
        hit = value;
    }

    void setMoveIndex(int side, int move) {
        // 敌方只允许两种招式
        if (side == 1 && (move < 0 || move > 1)) {
            move = 0;
        }
        moveIndex[side] = move;
        // Only side 0 can reach this with -1, because side 1 values were forced into 0..1 above.
        // Clearing side 0's move this way also drops any stance.
        if (move == -1) {
            defending = false;
            evading = false;
        }
    }

    void setStage(int value) {
        stage = value;
    }

    void setUnitIndex(int side, int value) {
        unitIndex[side] = value;
    }

    boolean isCounterAttack() {
        return counterAttack;
    }

    void loadPlayerUnit() {
        unitIndex[0] = game.playerUnits.getCurrentIndex();
    }

    /**
     * Each case loads what the matching case in onStageExit releases; stages without a case here
     * (0, 19, 20) load nothing. Stage 5 runs computeCombatResult before loading its images, so
     * every entry to stage 5 recomputes the preview.
     */
    void onStageEnter() {
        switch (stage) {
        case 1:
            initEndingPopup();
            break;
        case 2:
            loadMissionImages();
            break;
        case 3:
        case 4:
            loadFieldMenuImages();
            break;
        case 5:
            computeCombatResult();
            game.commandMenu.clearImages();
            loadBattleImages();
            break;
        case 6:
            // Stage 6 builds a text key from "attname" plus the unit type id; type 3, for example,
            // gives "attname3". For battle type 6 or phase 16 the type comes from the current
            // player unit. If neither condition holds, imagePath keeps the last path built
            // elsewhere.
            if (game.getBattleType() == 6 || game.getPhaseType() == 16) {
                game.imagePath = new StringBuffer().append("attname").append((int) game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).typeId).toString();
            } else if (game.getBattleType() == 7) {
                game.imagePath = new StringBuffer().append("attname").append((int) game.playerUnits.getUnit(game.enemyUnits.getCurrentIndex()).typeId).toString();
            }
            /* 根据单位类型ID获取单位名称资源键并加载文本 */
            unitName = game.text.getText(game.imagePath);
            loadBattleImages();
            break;
        case 7:
            game.actionMenu.drawMenu();
            break;
        case 8:
            loadPhaseImages();
            break;
        case 9:
            missionImage = GraphicsUtil.loadImage("popup/mission/clear");
            fadeFrame = 0;
            confirming = false;
            break;
        case 10:
            game.menuScreen.resetSelection();
            game.menuScreen.loadOptionImages();
            break;
        case 11:
            game.menuScreen.resetSelection();
            game.menuScreen.loadHelpImages();
            break;
        case 12:
        case 13:
        case 14:
        case 15:
            reloadOkButton();
            break;
        case 16:
            computeResultScore();
            break;
        case 17:
        case 18:
            // drawTutorialDialog draws only for state 0, so entering stages 17 and 18 resets the
            // panel state first.
            game.eventPanel.state = 0;
            break;
        case 21:
            loadExitImages();
            break;
        }
    }
    /**
     * Runs while stage still holds the old value. Stages 17 to 20 have no case because nothing is
     * loaded for them on entry.
     */
    void onStageExit() {
        switch (stage) {
        case 1:
            releaseEndingImages();
            break;
        case 2:
            releaseMissionImages();
            break;
        case 3:
        case 4:
            releaseFieldMenuImages();
            break;
        case 5:
            game.commandMenu.releaseImages();
            releaseBattleImages();
            break;
        case 6:
            game.commandMenu.releaseImages();
            releaseBattleImages();
            break;
        case 7:
            game.actionMenu.releaseMenuImages();
            break;
        case 8:
            releasePhaseImages();
            break;
        case 9:
            missionImage = null;
            break;
        case 10:
            game.menuScreen.clearOptionImages();
            break;
        case 11:
            game.menuScreen.clearHelpImages();
            break;
        case 12:
        case 13:
        case 14:
        case 15:
            unloadOkButton();
            break;
        case 16:
            resultImage = null;
            break;
        case 21:
            releaseExitImages();
            break;
        }
    }
    /**
     * Called every frame for the current stage. Stages 0, 14 and 17 have no case and draw nothing
     * here; stage 4 shares the field menu with stage 3.
     */
    void renderStage() {
        switch (stage) {
        case 1:
            drawConfirmDialog();
            break;
        case 2:
            drawUnitCard();
            break;
        case 3:
        case 4:
            drawFieldMenu();
            break;
        case 5:
            drawBattleScreen();
            break;
        case 6:
            drawBattleMenu();
            break;
        case 7:
            game.actionMenu.updateMenu();
            break;
        case 8:
            drawPhaseTransition();
            break;
        case 9:
            drawFadeIndicator();
            break;
        case 10:
            game.menuScreen.drawSettings();
            break;
        case 11:
            game.menuScreen.drawTextPage();
            break;
        case 12:
            drawSaveDoneDialog();
            break;
        case 13:
            drawReturnToMenuDialog();
            break;
        case 15:
            drawEndTurnDialog();
            break;
        case 16:
            drawResultScreen();
            break;
        case 18:
            drawTutorialDialog();
            break;
        case 19:
            drawStartStageDialog();
            break;
        case 20:
            drawSaveGameDialog();
            break;
        case 21:
            drawMessageDialog(game.message);
            break;
        }
    }
    /**
     * Slots 0 to 5 come from "popup/ending_text_0" to "_5" and slot 6 from "InterFace/select1",
     * seven slots matching releaseEndingImages. choice -1 marks the opening animation:
     * drawConfirmDialog grows the band while it holds, and the confirm key is ignored until it
     * changes.
     */
    void initEndingPopup() {
        for (int i = 0; i < 6; i++) {
            game.imagePath = new StringBuffer().append("popup/ending_text_").append((int) i).toString();
            endingImages[i] = GraphicsUtil.loadImage(game.imagePath);
        }
        endingImages[6] = GraphicsUtil.loadImage("InterFace/select1");
        step = 0;
        choice = -1;
        confirming = false;
    }

    void releaseEndingImages() {
        int j;
        for (j = 0; j < 7; j++) {
            endingImages[j] = null;
        }
    }

    /**
     * Runs one animation step per call. While choice is -1, steps 0 to 4 grow a band of height
     * step * 4 centred on the screen; step 3 starts 6 px above centre and is 12 px tall. At step 5
     * choice becomes 0. After that, step toggles between 0 and 1 so the selected button alternates
     * between two images. When confirming starts, the key handler resets step to 0.
     */
    void drawConfirmDialog() {
        int i;
        /** 展开动画阶段 */
        if (!confirming) {
            /** 展开动画: 矩形框逐渐展开 */
            if (choice == -1 && step < 5) {
                /** 绘制背景框, 高度随step增加而扩展 */
                GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) (step * 2), game.getScreenSize().x, (int) (step * 4), 50, 182, 146, 255);
                step++;
                if (step >= 5) {
                    choice = 0;
                }
            } else {
                GraphicsUtil.drawLine(0, game.getCenter().y - (int) 13, game.getScreenSize().x, game.getCenter().y - (int) 13, 50);
                GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) 11, game.getScreenSize().x, (int) 22, 50, 182, 146, 255);
                GraphicsUtil.drawLine(0, game.getCenter().y + (int) 13, game.getScreenSize().x, game.getCenter().y + (int) 13, 50);
                game.text.drawText(game.getCenter().x - (int) 88, game.getCenter().y + (int) 10, "\u8981\u51fa\u5f81\u5417?", 0, 255, 255, 255, true, 0, 0, 0);
                if (choice == 0) {
                    if (step == 0) {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 42, game.getCenter().y, endingImages[0], 100, 1, 3);
                    } else {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 42, game.getCenter().y, endingImages[4], 100, 1, 3);
                    }
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 72, game.getCenter().y, endingImages[3], 100, 1, 3);
                } else {
                    if (step == 0) {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 72, game.getCenter().y, endingImages[1], 100, 1, 3);
                    } else {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 72, game.getCenter().y, endingImages[5], 100, 1, 3);
                    }
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 42, game.getCenter().y, endingImages[2], 100, 1, 3);
                }
                // 0 becomes 1 and anything else becomes 0, giving a two-frame blink.
                step = (step < 1) ? step + 1 : 0;
            }
        } else {
            /** 收缩动画阶段 */
            if (step <= 5) {
                GraphicsUtil.drawLine(0, game.getCenter().y - (int) 13, game.getScreenSize().x, game.getCenter().y - (int) 10, 50);
                GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) 11, game.getScreenSize().x, (int) 22, 50, 182, 146, 255);
                GraphicsUtil.drawLine(0, game.getCenter().y + (int) 13, game.getScreenSize().x, game.getCenter().y + (int) 9, 50);
                game.text.drawText(game.getCenter().x - (int) 88, game.getCenter().y + (int) 10, "\u8981\u51fa\u5f81\u5417?", 0, 255, 255, 255, true, 0, 0, 0);
                GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 42, game.getCenter().y, endingImages[0], 100, 1, 3);
                GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 72, game.getCenter().y, endingImages[1], 100, 1, 3);
                if (choice == 0) {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 72, game.getCenter().y, endingImages[3], 100, 1, 3);
                } else {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 42, game.getCenter().y, endingImages[2], 100, 1, 3);
                }
                if (choice == 0 && step % 2 == 0) {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 42, game.getCenter().y, endingImages[4], 100, 1, 3);
                } else if (choice == 1 && step % 2 == 0) {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 72, game.getCenter().y, endingImages[5], 100, 1, 3);
                }
            } else {
                // Steps 6 to 9 shrink the band by 4 px per step around the centre. Step 6 is 12 px
                // tall starting 6 px above centre; step 8 is 4 px tall starting 2 px above; step 9
                // is 0 px tall.
                GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) 8 + (step - (int) 5) * 2, game.getScreenSize().x, (int) 16 - (step - (int) 5) * 4, 50, 182, 146, 255);
            }
            step++;
            /** 执行选择结果 */
            if (step >= 10) {
                if (choice == 0) {
                    // For choice 0, every enemy entry with a type id below 12 is added to the
                    // player list at the enemy's position and removed from the enemy list. Then
                    // battle data state 1 and game state 5 are set.
                    releaseOkButton();
                    game.popup.clearGameoverImages();
                    game.popup.drawEnding();
                    int count = game.enemyUnits.getCount();
                    for (i = 0; i < count; i++) {
                        if (game.enemyUnits.getEnemy(i).typeId < 12) {
                            game.playerUnits.addUnit(game.enemyUnits.getEnemy(i).typeId);
                            game.playerUnits.setPosition(game.playerUnits.getCount() - (int) 1, game.enemyUnits.getEnemy(i).position);
                            game.enemyUnits.removeEnemy(i);
                        }
                    }
                    game.battleData.setState(1);
                    game.setState(5);
                } else {
                    // For choice 1, every player slot is cleared to -1 and the count is set to 0
                    // before returning to game state 4.
                    for (i = 0; i < game.playerUnits.getCount(); i++) {
                        game.progress.setDefense(game.playerUnits.getUnit(i).position, game.progress.getDefense(game.playerUnits.getUnit(i).position));
                        game.playerUnits.setSlot(i, (int) -1);
                    }
                    game.playerUnits.setCount(0);
                    game.battleData.setState(1);
                    game.setState(4);
                    game.popup.setFinished(1);
                }
            }
        }
    }

    /**
     * okButton is shared with stages 12 to 15. Leaving stage 2 nulls it, and those stages load it
     * again on entry.
     */
    void loadMissionImages() {
        missionImage = GraphicsUtil.loadImage("popup/mission/mission");
        resultImage = GraphicsUtil.loadImage("popup/result");
        okButton = GraphicsUtil.loadImage("opening/ok");
        step = 0;
    }

    void releaseMissionImages() {
        missionImage = null;
        resultImage = null;
        okButton = null;
    }

    /**
     * Draws one bordered panel around (x, y). The corner cells come from resultImage at source x
     * 410, and the right-hand pair uses -1 in place of 1. dy is 4 / 2 = 2 and moves the top up and
     * the bottom down by 2 px. The dark fill is 116 px wide and 42 + 4 = 46 px tall.
     */
    void drawPanelFrame(int x, int y) {
        int dy = (int) 4 / (int) 2;
        GraphicsUtil.drawImageAt(x - (int) 70, y - (int) 60 - dy, 12, 15, resultImage, 410, 2, 100, 1, 0);
        GraphicsUtil.drawImageAt(x - (int) 70, y - (int) 30 + dy, 12, 15, resultImage, 410, 17, 100, 1, 0);
        GraphicsUtil.drawImageAt(x + (int) 70, y - (int) 60 - dy, 12, 15, resultImage, 410, 2, 100, -1, 24);
        GraphicsUtil.drawImageAt(x + (int) 70, y - (int) 30 + dy, 12, 15, resultImage, 410, 17, 100, -1, 24);
        GraphicsUtil.setColor(107, 95, 97);
        GraphicsUtil.drawLine(x - (int) 58, y - (int) 60 - dy, x + (int) 57, y - (int) 60 - dy, (int) 100);
        GraphicsUtil.setColor((int) 87, (int) 82, (int) 98);
        GraphicsUtil.drawLine(x - (int) 58, y - (int) 17 + dy, x + (int) 57, y - (int) 17 + dy, (int) 100);
        GraphicsUtil.setColor((int) 35, (int) 42, (int) 59);
        GraphicsUtil.drawLine(x - (int) 58, y - (int) 16 + dy, x + (int) 57, y - (int) 16 + dy, (int) 100);
        GraphicsUtil.fillRectColor(x - (int) 58, y - (int) 59 - dy, (int) 116, (int) 42 + (int) 4, (int) 100, 22, 17, 33);
        GraphicsUtil.fillRectColor(x - (int) 70, y - (int) 45 - dy, (int) 2, (int) 15 + (int) 4, (int) 100, 74, 60, 74);
        GraphicsUtil.fillRectColor(x + (int) 68, y - (int) 45 - dy, (int) 2, (int) 15 + (int) 4, (int) 100, 74, 60, 74);
        GraphicsUtil.fillRectColor(x - (int) 68, y - (int) 45 - dy, (int) 10, (int) 15 + (int) 4, (int) 100, 22, 17, 33);
        GraphicsUtil.fillRectColor(x + (int) 58, y - (int) 45 - dy, (int) 10, (int) 15 + (int) 4, (int) 100, 22, 17, 33);
    }

    /**
     * The whole card is drawn 35 px higher. The two translates at the start and end must stay
     * paired.
     */
    void drawUnitCard() {
        int wrapWidth = 140;
        GraphicsUtil.graphics.translate((int) 0, -(int) 35);
        game.actionMenu.drawPanel((int) 1, game.getCenter().x - (int) 88, game.getCenter().y - (int) 90, (int) 214, (int) 0);
        // Stage numbers are shown relabelled. Below 4 they appear as themselves; 7 to 9 and 10 to
        // 13 appear minus 1. Stages 4, 14, 16 and 18 appear as 4, 13, 14 and 15 followed by a
        // separator and 1. Stages 5, 6, 15 and 17 appear as 4, 5, 13 and 14 followed by a
        // separator and 2. Above 18 they appear minus 3. Example: stage 17 shows 14, separator, 2,
        // and stage 20 shows 17.
        if (game.progress.getStageNumber() < 4) {
            game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 38, game.getCenter().y - (int) 90 + (int) 11, (int) game.progress.getStageNumber(), false, (int) 1);
        } else if ((int) 7 <= game.progress.getStageNumber() && game.progress.getStageNumber() <= (int) 9) {
            game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 38, game.getCenter().y - (int) 90 + (int) 11, (int) game.progress.getStageNumber() - (int) 1, false, (int) 1);
        } else if ((int) 10 <= game.progress.getStageNumber() && game.progress.getStageNumber() <= (int) 13) {
            game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 33, game.getCenter().y - (int) 90 + (int) 11, (int) game.progress.getStageNumber() - (int) 1, false, (int) 2);
        } else if (game.progress.getStageNumber() == (int) 4 || game.progress.getStageNumber() == (int) 14 || game.progress.getStageNumber() == (int) 16 || game.progress.getStageNumber() == (int) 18) {
            if (game.progress.getStageNumber() == (int) 4) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 27, game.getCenter().y - (int) 90 + (int) 11, (int) 4, false, (int) 1);
            } else if (game.progress.getStageNumber() == (int) 14) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 20, game.getCenter().y - (int) 90 + (int) 11, (int) 13, false, (int) 2);
            } else if (game.progress.getStageNumber() == (int) 16) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 20, game.getCenter().y - (int) 90 + (int) 11, (int) 14, false, (int) 2);
            } else if (game.progress.getStageNumber() == (int) 18) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 20, game.getCenter().y - (int) 90 + (int) 11, (int) 15, false, (int) 2);
            }
            game.numbers.drawSymbol((int) 2, game.getCenter().x - (int) 88 + (int) 35, game.getCenter().y - (int) 90 + (int) 11);
            game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 41, game.getCenter().y - (int) 90 + (int) 11, (int) 1, false, (int) 1);
        } else if (game.progress.getStageNumber() == (int) 5 || game.progress.getStageNumber() == (int) 6 || game.progress.getStageNumber() == (int) 15 || game.progress.getStageNumber() == (int) 17) {
            if (game.progress.getStageNumber() == (int) 5) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 27, game.getCenter().y - (int) 90 + (int) 11, (int) 4, false, (int) 1);
            } else if (game.progress.getStageNumber() == (int) 6) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 27, game.getCenter().y - (int) 90 + (int) 11, (int) 5, false, (int) 1);
            } else if (game.progress.getStageNumber() == (int) 15) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 20, game.getCenter().y - (int) 90 + (int) 11, (int) 13, false, (int) 2);
            } else if (game.progress.getStageNumber() == (int) 17) {
                game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 20, game.getCenter().y - (int) 90 + (int) 11, (int) 14, false, (int) 2);
            }
            game.numbers.drawSymbol((int) 2, game.getCenter().x - (int) 88 + (int) 35, game.getCenter().y - (int) 90 + (int) 11);
            game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 41, game.getCenter().y - (int) 90 + (int) 11, (int) 2, false, (int) 1);
        } else if (game.progress.getStageNumber() > (int) 18) {
            game.numbers.drawNumber((int) 0, game.getCenter().x - (int) 88 + (int) 33, game.getCenter().y - (int) 90 + (int) 11, game.progress.getStageNumber() - (int) 3, false, (int) 2);
        }
        GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - (int) 90 + (int) 10, 49, 13, missionImage, 98, 0, 100, 1, 17);
        drawPanelFrame(game.getCenter().x, game.getCenter().y + (int) 8);
        drawPanelFrame(game.getCenter().x, game.getCenter().y + (int) 66 + (int) 5);
        drawPanelFrame(game.getCenter().x, game.getCenter().y + (int) 132 + (int) 3);
        GraphicsUtil.drawImageAt(game.getCenter().x - (int) 60, game.getCenter().y - (int) 67, 25, 13, missionImage, 0, 0, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x - (int) 60, game.getCenter().y - (int) 3, 25, 13, missionImage, 25, 0, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x - (int) 60, game.getCenter().y + (int) 61, 48, 13, missionImage, 50, 0, 100, 1, 0);
        // Each stage has three texts starting at (stageNumber - 1) * 3. Stage 2 draws entries 3, 5
        // and 4, in that top-to-bottom order. The stage number must be at least 1 or the index
        // goes negative.
        game.text.drawWrappedText(game.getCenter().x - (int) 65, game.getCenter().y - (int) 40 + (int) 9, TextData.unitTexts[((int) game.progress.getStageNumber() - (int) 1) * 3], (int) 20, wrapWidth, (int) 0, (int) 1, (int) 0, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0, (int) 1);
        game.text.drawWrappedText(game.getCenter().x - (int) 65, game.getCenter().y + (int) 20 + (int) 11, TextData.unitTexts[((int) game.progress.getStageNumber() - (int) 1) * 3 + (int) 2], (int) 20, wrapWidth, (int) 0, (int) 1, (int) 0, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0, (int) 1);
        game.text.drawWrappedText(game.getCenter().x - (int) 65, game.getCenter().y + (int) 80 + (int) 14, TextData.unitTexts[((int) game.progress.getStageNumber() - (int) 1) * 3 + (int) 1], (int) 20, wrapWidth, (int) 0, (int) 1, (int) 0, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0, (int) 1);
        GraphicsUtil.graphics.translate((int) 0, (int) 35);
    }

    /**
     * Slot 0 is the top bar, slots 1 to 5 load "menu/fieldmenu/00" to "04", and slot 6 holds the
     * label strip for stage 3 or stage 4. The seven slots match releaseFieldMenuImages, which also
     * releases the actionMenu images loaded here. Resetting menuCursor restarts the slide-in.
     */
    void loadFieldMenuImages() {
        fieldMenuImages[0] = GraphicsUtil.loadImage("menu/fieldmenu/top");
        for (int i = 0; i < 5; i++) {
            if (i > 10) {
                game.imagePath = new StringBuffer().append("menu/fieldmenu/").append((int) i).toString();
            } else {
                game.imagePath = new StringBuffer().append("menu/fieldmenu/0").append((int) i).toString();
            }
            fieldMenuImages[i + 1] = GraphicsUtil.loadImage(game.imagePath);
        }
        if (stage == (int) 3) {
            fieldMenuImages[6] = GraphicsUtil.loadImage("menu/fieldmenu/text_00");
        } else {
            fieldMenuImages[6] = GraphicsUtil.loadImage("menu/fieldmenu/text_01");
        }
        game.actionMenu.loadImages();
        menuCursor = (int) 0;
    }

    void releaseFieldMenuImages() {
        int k;
        for (k = 0; k < 7; k++) {
            fieldMenuImages[k] = null;
        }
        game.actionMenu.releaseImages();
    }

    /**
     * Rows sit 16 px apart. The selected row is pushed right by menuCursor * 4, and menuCursor
     * climbs to 4 and stops, giving a 16 px slide over four frames that the up and down keys
     * restart. choice indexes the width and offset arrays, so it must stay within the active
     * layout: 0..3, 0..5 or 0..7, as the key handler keeps it.
     */
    void drawFieldMenu() {
        GraphicsUtil.drawImageAnchored((int) 0, (int) 0, fieldMenuImages[0], (int) 40, (int) 1, (int) 0);
        // Stage 3 labels are 31 px cells placed side by side, so entry 2 reads source x 62. The
        // highlighted copy of the chosen label comes from source row 12.
        if (stage == (int) 3) {
            for (int i = 0; i < (int) 4; i++) {
                if (i == choice) {
                    GraphicsUtil.drawImageAnchored(-(int) 16 + menuCursor * (int) 4, (int) 6 + i * (int) 16, fieldMenuImages[1], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAnchored((int) 52 + menuCursor * (int) 4, (int) 6 + i * (int) 16, fieldMenuImages[2], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAt((int) 6 + menuCursor * (int) 4, (int) 8 + i * (int) 16, 31, 12, fieldMenuImages[6], i * (int) 31, (int) 0, 100, (int) 1, 0);
                } else {
                    GraphicsUtil.drawImageAnchored(-(int) 16, (int) 6 + i * (int) 16, fieldMenuImages[1], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAnchored((int) 52, (int) 6 + i * (int) 16, fieldMenuImages[2], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAt((int) 6, (int) 8 + i * (int) 16, 31, 12, fieldMenuImages[6], i * (int) 31, (int) 0, 100, (int) 1, 0);
                }
            }
            GraphicsUtil.drawImageAt((int) 6 + menuCursor * (int) 4, (int) 8 + choice * (int) 16, 31, 12, fieldMenuImages[6], choice * (int) 31, (int) 12, 100, (int) 1, 0);
        } else if (game.getBattleType() == 12) {
            int[] menuWidths = new int[]{30, 30, 30, 30, 42, 30};
            int[] menuOffsets = new int[]{35, 65, 125, 155, 185, 227};
            for (int i = 0; i < 6; i++) {
                if (i == choice) {
                    GraphicsUtil.drawImageAnchored(-(int) 16 + menuCursor * (int) 4, i * (int) 16 + (int) 6, fieldMenuImages[1], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAnchored((int) 52 + menuCursor * (int) 4, i * (int) 16 + (int) 6, fieldMenuImages[2], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAt((int) 4 + menuCursor * (int) 4, i * (int) 16 + (int) 8, menuWidths[i], (int) 12, fieldMenuImages[6], menuOffsets[i], (int) 0, 100, (int) 1, 0);
                } else {
                    GraphicsUtil.drawImageAnchored(-(int) 16, i * (int) 16 + (int) 6, fieldMenuImages[1], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAnchored((int) 52, i * (int) 16 + (int) 6, fieldMenuImages[2], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAt((int) 4, i * (int) 16 + (int) 8, menuWidths[i], (int) 12, fieldMenuImages[6], menuOffsets[i], (int) 0, 100, (int) 1, 0);
                }
            }
            GraphicsUtil.drawImageAt((int) 4 + menuCursor * (int) 4, choice * (int) 16 + (int) 8, menuWidths[choice], (int) 12, fieldMenuImages[6], menuOffsets[choice], (int) 12, 100, (int) 1, 0);
        } else {
            int[] menuWidths = new int[]{30, 30, 30, 30, 30, 30, 42, 30};
            int[] menuOffsets = new int[]{5, 35, 65, 95, 125, 155, 185, 227};
            for (int i = 0; i < 8; i++) {
                if (i == choice) {
                    GraphicsUtil.drawImageAnchored(-(int) 16 + menuCursor * (int) 4, i * (int) 16 + (int) 6, fieldMenuImages[1], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAnchored((int) 52 + menuCursor * (int) 4, i * (int) 16 + (int) 6, fieldMenuImages[2], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAt((int) 4 + menuCursor * (int) 4, i * (int) 16 + (int) 8, menuWidths[i], (int) 12, fieldMenuImages[6], menuOffsets[i], (int) 0, 100, (int) 1, 0);
                } else {
                    GraphicsUtil.drawImageAnchored(-(int) 16, i * (int) 16 + (int) 6, fieldMenuImages[1], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAnchored((int) 52, i * (int) 16 + (int) 6, fieldMenuImages[2], (int) 50, (int) 1, (int) 0);
                    GraphicsUtil.drawImageAt((int) 4, i * (int) 16 + (int) 8, menuWidths[i], (int) 12, fieldMenuImages[6], menuOffsets[i], (int) 0, 100, (int) 1, 0);
                }
            }
            GraphicsUtil.drawImageAt((int) 4 + menuCursor * (int) 4, choice * (int) 16 + (int) 8, menuWidths[choice], (int) 12, fieldMenuImages[6], menuOffsets[choice], (int) 12, 100, (int) 1, 0);
        }
        if (menuCursor < (int) 4) {
            menuCursor++;
        }
    }

    /**
     * Builds the stage 5 preview: both sides' moves, stances, hit chances, and the critical and
     * counter flags. Whichever index source fills unitIndex, the code below always reads
     * unitIndex[0] through playerUnits and unitIndex[1] through enemyUnits. moveIndex[0],
     * defending and evading are read here before being written, so a move or stance chosen in
     * stages 5 and 6 survives a recompute; in a player attack the stance is the target's own.
     */
    void computeCombatResult() {
        int[] attackableIndices = new int[4];
        int attackableCount = (int) 0;
        // Phase 7, or battle type 7 during phase 10, is the enemy-attack case. Phase 6, or battle
        // type 6 during phase 10, is the player-attack case. Any other combination leaves
        // unitIndex unchanged and falls to the final else, which sets both chances to 100.
        if (game.getPhaseType() == (int) 7 || game.getBattleType() == (int) 7 && game.getPhaseType() == (int) 10) {
            unitIndex[0] = (int) game.enemyUnits.getCurrentIndex();
            unitIndex[1] = (int) game.enemyUnits.getSelectedIndex();
        } else if (game.getPhaseType() == (int) 6 || game.getBattleType() == (int) 6 && game.getPhaseType() == (int) 10) {
            unitIndex[0] = (int) game.playerUnits.getCurrentIndex();
            unitIndex[1] = (int) game.playerUnits.getTargetIndex();
        }
        if (game.getPhaseType() == (int) 6 || game.getBattleType() == (int) 6 && game.getPhaseType() == (int) 10) {
            // The enemy takes the first of its two moves whose column 1 value is at least the
            // Manhattan distance and whose column 2 value stat 1 can cover; moveIndex[1] stays -1
            // if none fits. Example: enemy at (3,5) and player at (5,4) are 2 + 1 = 3 apart, so a
            // column 1 value of 3 or more qualifies.
            moveIndex[1] = (int) -1;
            for (int j = 0; j < (int) 2; j++) {
                if (game.battleData.stats[game.enemyUnits.getEnemy(unitIndex[1]).typeId][j][1] >= Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y) && game.enemyUnits.getStat(unitIndex[1], (int) 1) >= game.battleData.stats[game.enemyUnits.getEnemy(unitIndex[1]).typeId][j][2]) {
                    moveIndex[1] = (int) j;
                    break;
                }
            }
            // The enemy takes a stance if it has no usable move, or if stat 0 is at or below a
            // quarter of its maximum. Above the quarter it defends, otherwise it evades. With a
            // maximum of 100, stat 0 of 25 evades and 26 with no move defends. An enemy low on
            // stat 0 keeps its moveIndex[1] even while evading. A stance left from another
            // target is dropped first.
            defending = false;
            evading = false;
            if (moveIndex[1] == (int) -1 || game.enemyUnits.getStat(unitIndex[1], (int) 0) <= game.enemyUnits.getMaxStat(unitIndex[1], (int) 0) / (int) 4) {
                if (game.enemyUnits.getStat(unitIndex[1], (int) 0) > game.enemyUnits.getMaxStat(unitIndex[1], (int) 0) / (int) 4) {
                    defending = true;
                } else {
                    evading = true;
                }
            }
            if (moveIndex[0] != (int) -1) {
                // The base chance is column 3 of the move, plus the attacker's stat 8, minus the
                // defender's stat 9. It is then scaled by terrain: kind 3 under the attacker adds
                // its percent (value 4), and kind 4 under the defender removes its percent.
                // Example: 70 + 10 - 5 = 75; a 20 percent attacker bonus gives 75 + 15 = 90; a 10
                // percent defender bonus gives 90 - 9 = 81. Integer division truncates at each
                // step.
                hitChance[0] = (int) game.battleData.stats[game.playerUnits.getUnit(unitIndex[0]).typeId][moveIndex[0]][3] + game.playerUnits.getStat(unitIndex[0], (int) 8) - game.enemyUnits.getStat(unitIndex[1], (int) 9);
                if (game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 3) == (int) 3) {
                    hitChance[0] += hitChance[0] * game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 4) / (int) 100;
                }
                if (game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 3) == (int) 4) {
                    hitChance[0] -= hitChance[0] * game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 4) / (int) 100;
                }
            } else {
                hitChance[0] = (int) 0;
            }
            if (evading) {
                // Evading cuts the attacker's chance by 15 percent, truncated: 81 becomes 81 -
                // 1215 / 100 = 81 - 12 = 69.
                hitChance[0] -= hitChance[0] * (int) 15 / (int) 100;
            }
            if (hitChance[0] < (int) 0) {
                hitChance[0] = (int) 0;
            }
            if (moveIndex[1] != (int) -1) {
                hitChance[1] = (int) game.battleData.stats[game.enemyUnits.getEnemy(unitIndex[1]).typeId][moveIndex[1]][3] + game.enemyUnits.getStat(unitIndex[1], (int) 8) - game.playerUnits.getStat(unitIndex[0], (int) 9);
                if (game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 3) == (int) 3) {
                    hitChance[1] += hitChance[1] * game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 4) / (int) 100;
                }
                if (game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 3) == (int) 4) {
                    hitChance[1] -= hitChance[1] * game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 4) / (int) 100;
                }
            } else {
                hitChance[1] = (int) 0;
            }
            if (hitChance[1] < (int) 0) {
                hitChance[1] = (int) 0;
            }
            hit = false;
            if (GraphicsUtil.randomInt((int) 100) >= hitChance[0]) {
                hit = true;
            }
            critical = false;
            // The critical roll needs a chosen move and succeeds when randomInt(100) falls below
            // stat 6 plus column 7 of the move. The sum is not capped here; the 99 cap in
            // drawBattleMenu applies only to what is shown.
            if (moveIndex[0] >= (int) 0 && GraphicsUtil.randomInt((int) 100) < game.playerUnits.getStat(unitIndex[0], (int) 6) + game.battleData.stats[game.playerUnits.getUnit(unitIndex[0]).typeId][moveIndex[0]][7]) {
                critical = true;
            }
        } else if (game.getPhaseType() == (int) 7 || game.getBattleType() == (int) 7 && game.getPhaseType() == (int) 10) {
            // The player's first usable move among four is picked only when no move and no stance
            // are set yet. This keeps a pick made in stage 6 or a stance made in stage 5. The
            // reach adds actionMenu stat 0 of the unit type, and moves whose column 4 equals 36
            // are passed over.
            if (moveIndex[0] == (int) -1 && !defending && !evading) {
                for (int j = 0; j < (int) 4; j++) {
                    if (game.battleData.stats[game.playerUnits.getUnit(unitIndex[0]).typeId][j][1] + game.actionMenu.getStat((int) game.playerUnits.getUnit(unitIndex[0]).typeId, (int) 0) >= Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y) && game.playerUnits.getStat(unitIndex[0], (int) 1) >= game.battleData.stats[game.playerUnits.getUnit(unitIndex[0]).typeId][j][2] && game.battleData.stats[game.playerUnits.getUnit(unitIndex[0]).typeId][j][4] != (int) 36) {
                        attackableIndices[j] = j;
                        attackableCount++;
                        moveIndex[0] = (int) j;
                        break;
                    }
                }
            }
            // Same quarter rule as the enemy side: above a quarter of the maximum the player
            // defends, otherwise it evades.
            if (moveIndex[0] == (int) -1 && !defending && !evading) {
                if (game.playerUnits.getStat(unitIndex[0], (int) 0) > game.playerUnits.getMaxStat(unitIndex[0], (int) 0) / (int) 4) {
                    defending = true;
                } else {
                    evading = true;
                }
            }
            counterAttack = false;
            // A counter needs a chosen move, no stance, and randomInt(100) below actionMenu stat 5
            // of the unit type. When it is set, the hit roll below uses hitChance[0] instead of
            // hitChance[1].
            if (moveIndex[0] != (int) -1 && !defending && !evading && GraphicsUtil.randomInt((int) 100) < game.actionMenu.getStat((int) game.playerUnits.getUnit(unitIndex[0]).typeId, (int) 5)) {
                counterAttack = true;
            }
            if (moveIndex[0] != (int) -1) {
                hitChance[0] = (int) game.battleData.stats[game.playerUnits.getUnit(unitIndex[0]).typeId][moveIndex[0]][3] + game.playerUnits.getStat(unitIndex[0], (int) 8) - game.enemyUnits.getStat(unitIndex[1], (int) 9);
                if (game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 3) == (int) 3) {
                    hitChance[0] += hitChance[0] * game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 4) / (int) 100;
                }
                if (game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 3) == (int) 4) {
                    hitChance[0] -= hitChance[0] * game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 4) / (int) 100;
                }
            } else {
                hitChance[0] = (int) 0;
            }
            if (hitChance[0] < (int) 0) {
                hitChance[0] = (int) 0;
            }
            if (moveIndex[1] != (int) -1) {
                hitChance[1] = (int) game.battleData.stats[game.enemyUnits.getEnemy(unitIndex[1]).typeId][moveIndex[1]][3] + game.enemyUnits.getStat(unitIndex[1], (int) 8) - game.playerUnits.getStat(unitIndex[0], (int) 9);
                if (game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 3) == (int) 3) {
                    hitChance[1] += hitChance[1] * game.progress.getTerrainBonus(game.enemyUnits.getEnemy(unitIndex[1]).position, (int) 4) / (int) 100;
                }
                if (game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 3) == (int) 4) {
                    hitChance[1] -= hitChance[1] * game.progress.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, (int) 4) / (int) 100;
                }
            } else {
                hitChance[1] = (int) 0;
            }
            if (evading) {
                // In this branch the player is the defender, so evading lowers the enemy's chance
                // by the same 15 percent.
                hitChance[1] -= hitChance[1] * (int) 15 / (int) 100;
            }
            if (hitChance[1] < (int) 0) {
                hitChance[1] = (int) 0;
            }
            hit = false;
            if (!counterAttack && GraphicsUtil.randomInt((int) 100) >= hitChance[1]) {
                hit = true;
            } else if (counterAttack && GraphicsUtil.randomInt((int) 100) >= hitChance[0]) {
                hit = true;
            }
            critical = false;
            if (moveIndex[1] >= (int) 0 && GraphicsUtil.randomInt((int) 100) < game.enemyUnits.getStat(unitIndex[1], (int) 6) + game.battleData.stats[game.enemyUnits.getEnemy(unitIndex[1]).typeId][moveIndex[1]][7]) {
                critical = true;
            }
        } else {
            hitChance[0] = (int) 100;
            hitChance[1] = (int) 100;
        }
        // Terrain percents can push a chance past 100, and stat subtraction can push it below 0.
        // This clamp keeps both within 0..100 for every branch. Example: 90 with a 20 percent
        // bonus would be 108 and is stored as 100.
        for (int j = 0; j < (int) 2; j++) {
            if (hitChance[j] < (int) 0) {
                hitChance[j] = (int) 0;
            }
            if (hitChance[j] > (int) 100) {
                hitChance[j] = (int) 100;
            }
        }
    }

    /**
     * Indexes are fixed: drawBattleScreen reads 0 to 6, 9, 10 and 11, and drawBattleMenu reads 0,
     * 1, 2, 7 and 8. The images are loaded on entering both stage 5 and stage 6;
     * releaseBattleImages nulls all 12.
     */
    void loadBattleImages() {
        battleImages[0] = GraphicsUtil.loadImage("InterFace/popup_select_win_00");
        battleImages[1] = GraphicsUtil.loadImage("InterFace/popup_select_win_01");
        battleImages[2] = GraphicsUtil.loadImage("InterFace/popup_select_win_02");
        battleImages[3] = GraphicsUtil.loadImage("popup/vs/countermove_text");
        battleImages[4] = GraphicsUtil.loadImage("popup/vs/index_00");
        battleImages[5] = GraphicsUtil.loadImage("popup/vs/index_01");
        battleImages[6] = GraphicsUtil.loadImage("popup/vs/attact_mark");
        battleImages[7] = GraphicsUtil.loadImage("popup/vs/weapon_select_text");
        battleImages[8] = GraphicsUtil.loadImage("popup/vs/weapon_select_menu");
        battleImages[9] = GraphicsUtil.loadImage("popup/vs/player");
        battleImages[10] = GraphicsUtil.loadImage("popup/vs/enemy");
        battleImages[11] = GraphicsUtil.loadImage("popup/vs/per");
    }

    void releaseBattleImages() {
        int k;
        for (k = 0; k < (int) 12; k++) {
            battleImages[k] = null;
        }
    }

    /**
     * Stage 5 preview. The translates must net to zero: -20 at the start, +2 before the hit boxes,
     * +13 and -13 around drawInfo, then -2 and +20 at the end. Enemy data sits on the left and
     * player data on the right.
     */
    void drawBattleScreen() {
        GraphicsUtil.graphics.translate((int) 0, -(int) 20);
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - (int) 65, battleImages[0], (int) 50, (int) 1, (int) 17);
        int i;
        for (i = 0; i < (int) 24; i++) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 17 + i * (int) 6, battleImages[1], (int) 100, (int) 1, (int) 17);
        }
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 17 + i * (int) 6 - (int) 5, battleImages[1], (int) 100, (int) 1, (int) 17);
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y + (int) 65 + (int) 41, battleImages[2], (int) 100, (int) 1, (int) 33);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 88 + (int) 10, game.getCenter().y - (int) 67 + (int) 1, battleImages[3], (int) 100, (int) 1, (int) 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 + (int) 4 - (int) 16, game.getCenter().y - (int) 65 + (int) 17, (int) 200, (int) 36, (int) 100, 189, 242, 36);
        GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 + (int) 5 - (int) 16, game.getCenter().y - (int) 65 + (int) 18, (int) 94, (int) 20, (int) 100, 109, 0, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x + (int) 5, game.getCenter().y - (int) 65 + (int) 18, (int) 94, (int) 20, (int) 100, (int) 36, (int) 36, (int) 85);
        game.text.drawText(game.getCenter().x - (int) 88 + (int) 45 - (int) 8, game.getCenter().y - (int) 65 + (int) 36 + (int) 2, game.battleData.getIcon((int) game.enemyUnits.getEnemy(unitIndex[1]).typeId), (int) 17, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0);
        game.text.drawText(game.getCenter().x + (int) 45 + (int) 8, game.getCenter().y - (int) 65 + (int) 36 + (int) 2, game.battleData.getIcon((int) game.playerUnits.getUnit(unitIndex[0]).typeId), (int) 17, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 - (int) 2, game.getCenter().y - (int) 65 + (int) 46, (int) 77, (int) 5, (int) 100, 146, 0, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 - (int) 1, game.getCenter().y - (int) 65 + (int) 47, (int) 75, (int) 3, (int) 100, 73, 0, 0);
        // The bar is 75 px at full value and scales by integer division: 30 of 60 gives 37 px. The
        // maximum is checked first, so a zero maximum draws no bar instead of dividing by zero.
        if (game.enemyUnits.getMaxStat(unitIndex[1], (int) 0) > (int) 0) {
            GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 - (int) 1, game.getCenter().y - (int) 65 + (int) 47, game.enemyUnits.getStat(unitIndex[1], (int) 0) * (int) 75 / game.enemyUnits.getMaxStat(unitIndex[1], (int) 0), (int) 3, (int) 100, 255, 0, 0);
        }
        game.numbers.drawLabel(game.getCenter().x - (int) 88 - (int) 2, game.getCenter().y - (int) 65 + (int) 40, (int) 0);
        GraphicsUtil.fillRectColor(game.getCenter().x + (int) 13, game.getCenter().y - (int) 65 + (int) 46, (int) 77, (int) 5, (int) 100, 146, 0, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x + (int) 14, game.getCenter().y - (int) 65 + (int) 47, (int) 75, (int) 3, (int) 100, 73, 0, 0);
        if (game.playerUnits.getMaxStat(unitIndex[0], (int) 0) > (int) 0) {
            GraphicsUtil.fillRectColor(game.getCenter().x + (int) 14, game.getCenter().y - (int) 65 + (int) 47, game.playerUnits.getStat(unitIndex[0], (int) 0) * (int) 75 / game.playerUnits.getMaxStat(unitIndex[0], (int) 0), (int) 3, (int) 100, 255, 0, 0);
        }
        game.numbers.drawLabel(game.getCenter().x + (int) 13, game.getCenter().y - (int) 65 + (int) 40, (int) 0);
        game.numbers.drawNumber((int) 2, game.getCenter().x - (int) 88 + (int) 6 + (int) 4, game.getCenter().y - (int) 65 + (int) 39, game.enemyUnits.getStat(unitIndex[1], (int) 0), false, (int) 6);
        game.numbers.drawSymbol((int) 3, game.getCenter().x - (int) 88 + (int) 6 + (int) 4 + (int) 30, game.getCenter().y - (int) 65 + (int) 39);
        game.numbers.drawNumber((int) 2, game.getCenter().x - (int) 88 + (int) 6 + (int) 4 + (int) 30 + (int) 4, game.getCenter().y - (int) 65 + (int) 39, game.enemyUnits.getMaxStat(unitIndex[1], (int) 0), false, (int) 6);
        game.numbers.drawNumber((int) 2, game.getCenter().x + (int) 5 + (int) 20, game.getCenter().y - (int) 65 + (int) 39, game.playerUnits.getStat(unitIndex[0], (int) 0), false, (int) 6);
        game.numbers.drawSymbol((int) 3, game.getCenter().x + (int) 5 + (int) 20 + (int) 30, game.getCenter().y - (int) 65 + (int) 39);
        game.numbers.drawNumber((int) 2, game.getCenter().x + (int) 5 + (int) 20 + (int) 30 + (int) 4, game.getCenter().y - (int) 65 + (int) 39, game.playerUnits.getMaxStat(unitIndex[0], (int) 0), false, (int) 6);
        if (game.getBattleType() == (int) 6) {
            GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 20, 21, 15, battleImages[6], 0, 0, 50, (int) 1, 17);
            GraphicsUtil.drawImageAt(game.getCenter().x + (int) 2 - blinkPhase * (int) 6, game.getCenter().y - (int) 65 + (int) 20, (int) 9, (int) 15, battleImages[6], 21, 0, 100, (int) 1, 0);
        } else if (game.getBattleType() == (int) 7) {
            GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 20, 21, 15, battleImages[6], 0, 0, 50, -(int) 1, 17);
            GraphicsUtil.drawImageAt(game.getCenter().x + (int) 2 - blinkPhase * (int) 6, game.getCenter().y - (int) 65 + (int) 20, (int) 9, (int) 15, battleImages[6], 21, 0, 100, -(int) 1, 0);
        }
        GraphicsUtil.graphics.translate((int) 0, (int) 2);
        GraphicsUtil.drawRectColor(game.getCenter().x - (int) 88 + (int) 4 - (int) 16, game.getCenter().y - (int) 65 + (int) 17 + (int) 34, (int) 60, (int) 20, (int) 100, 189, 242, 36);
        // The left box shows hitChance[1] (enemy) and the right box shows hitChance[0] (player),
        // matching the sides of the bars.
        game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 4 + (int) 8, game.getCenter().y - (int) 65 + (int) 58, hitChance[1], false, (int) 2);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 88 + (int) 4 + (int) 24 + (int) 5, game.getCenter().y - (int) 65 + (int) 59, battleImages[11], (int) 100, (int) 1, (int) 0);
        GraphicsUtil.drawRectColor(game.getCenter().x - (int) 88 + (int) 4 + (int) 102 + (int) 20, game.getCenter().y - (int) 65 + (int) 17 + (int) 34, (int) 61, (int) 20, (int) 100, 189, 242, 36);
        game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 88 + (int) 4 + (int) 102 + (int) 40, game.getCenter().y - (int) 65 + (int) 58, hitChance[0], false, (int) 2);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 88 + (int) 4 + (int) 102 + (int) 40 + (int) 21, game.getCenter().y - (int) 65 + (int) 59, battleImages[11], (int) 100, (int) 1, (int) 0);
        GraphicsUtil.drawRectColor(game.getCenter().x - (int) 88 + (int) 57 - (int) 8, game.getCenter().y - (int) 65 + (int) 17 + (int) 34, (int) 78, (int) 20, (int) 100, 189, 242, 36);
        GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 + (int) 57 - (int) 8, game.getCenter().y - (int) 65 + (int) 17 + (int) 35, (int) 78, (int) 19, (int) 100, (int) 0, (int) 36, (int) 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 + (int) 59 - (int) 8, game.getCenter().y - (int) 65 + (int) 17 + (int) 37, (int) 74, (int) 15, (int) 100, (int) 36, (int) 73, (int) 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 17 + (int) 43 + (int) 2, "\u547d\u4e2d\u7387", (int) 3, (int) 73, (int) 219, (int) 0, false, (int) 0, (int) 0, (int) 0);
        GraphicsUtil.drawImageAnchored(game.getCenter().x + (int) 53 + (int) 16, game.getCenter().y - (int) 3 + (int) 16, battleImages[9], (int) 100, (int) 1, (int) 17);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 53 - (int) 16, game.getCenter().y - (int) 3 + (int) 16, battleImages[10], (int) 100, (int) 1, (int) 17);
        GraphicsUtil.graphics.translate((int) 0, (int) 13);
        game.commandMenu.drawInfo();
        GraphicsUtil.graphics.translate((int) 0, -(int) 13);
        // The player-side label depends on battle type 6, or failing that on the stance flags; the
        // enemy side uses battle type 7 the same way. defending is tested before evading.
        if (game.getBattleType() == (int) 6) {
            game.text.drawText(game.getCenter().x + (int) 53 + (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u653b\u51fb", (int) 3, (int) 0, (int) 0, (int) 0, true, 255, 255, 255);
        } else if (!defending && !evading) {
            game.text.drawText(game.getCenter().x + (int) 53 + (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u53cd\u51fb", (int) 3, (int) 0, (int) 0, (int) 0, true, 255, 255, 255);
        } else if (defending) {
            game.text.drawText(game.getCenter().x + (int) 53 + (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u9632\u5fa1", (int) 3, (int) 0, (int) 0, (int) 0, true, 255, 255, 255);
        } else if (evading) {
            game.text.drawText(game.getCenter().x + (int) 53 + (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u8eb2\u907f", (int) 3, (int) 0, (int) 0, (int) 0, true, 255, 255, 255);
        }
        if (game.getBattleType() == (int) 7) {
            game.text.drawText(game.getCenter().x - (int) 53 - (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u653b\u51fb", (int) 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
        } else if (!defending && !evading) {
            game.text.drawText(game.getCenter().x - (int) 53 - (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u53cd\u51fb", (int) 3, (int) 0, (int) 0, (int) 0, true, 255, 255, 255);
        } else if (defending) {
            game.text.drawText(game.getCenter().x - (int) 53 - (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u9632\u5fa1", (int) 3, (int) 0, (int) 0, (int) 0, true, 255, 255, 255);
        } else if (evading) {
            game.text.drawText(game.getCenter().x - (int) 53 - (int) 16, game.getCenter().y + (int) 50 + (int) 32 + (int) 2, "\u8eb2\u907f", (int) 3, (int) 0, (int) 0, (int) 0, true, 255, 255, 255);
        }
        // Row 0 and rows 1 to 3 follow choice. The highlighted row and its arrow are drawn only
        // while blinkPhase is 1 or 2, with an overlay strength of blinkPhase * 35.
        if (choice == 0 && blinkPhase > 0) {
            GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 59 + (int) 14, battleImages[4], (int) 100, (int) 1, (int) 17, true, blinkPhase * (int) 35, (int) 255, (int) 255, (int) 255);
            GraphicsUtil.drawImageAt(game.getCenter().x - (int) 50, game.getCenter().y - (int) 65 + (int) 59 + (int) 14, 21, 15, battleImages[6], 0, 0, 50, -(int) 1, 17);
            GraphicsUtil.drawImageAt(game.getCenter().x + (int) 2 - blinkPhase * (int) 6 - (int) 50, game.getCenter().y - (int) 65 + (int) 59 + (int) 14, (int) 9, (int) 15, battleImages[6], 21, 0, 100, -(int) 1, 0);
        } else {
            GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 59 + (int) 14, battleImages[4], (int) 100, (int) 1, (int) 17, false, 0, (int) 0, (int) 0, (int) 0);
        }
        for (int k = 0; k < (int) 3; k++) {
            if (choice == k + (int) 1 && blinkPhase > 0) {
                GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 96 + k * (int) 22, battleImages[5], (int) 100, (int) 1, (int) 17, true, blinkPhase * (int) 35, (int) 255, (int) 255, (int) 255);
                GraphicsUtil.drawImageAt(game.getCenter().x - (int) 40, game.getCenter().y - (int) 65 + (int) 96 + k * (int) 22, 21, 15, battleImages[6], 0, 0, 50, -(int) 1, 17);
                GraphicsUtil.drawImageAt(game.getCenter().x + (int) 2 - blinkPhase * (int) 6 - (int) 40, game.getCenter().y - (int) 65 + (int) 96 + k * (int) 22, (int) 9, (int) 15, battleImages[6], 21, 0, 100, -(int) 1, 0);
            } else {
                GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 96 + k * (int) 22, battleImages[5], (int) 100, (int) 1, (int) 17, false, (int) 0, (int) 0, (int) 0, (int) 0);
            }
        }
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 69 + (int) 14 + (int) 2, "\u6218\u6597\u5f00\u59cb", 3, 255, 255, 255, false, (int) 0, (int) 0, (int) 0);
        if (!defending && !evading) {
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 90 + (int) 16 + (int) 2, "\u53cd \u51fb", (int) 3, 255, 0, 0, false, (int) 0, (int) 0, (int) 0);
        } else {
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 90 + (int) 16 + (int) 2, "\u53cd \u51fb", (int) 3, 255, 255, 255, false, (int) 0, (int) 0, (int) 0);
        }
        if (defending) {
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 112 + (int) 16 + (int) 2, "\u9632 \u5fa1", (int) 3, 255, 0, 0, false, (int) 0, (int) 0, (int) 0);
        } else {
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 112 + (int) 16 + (int) 2, "\u9632 \u5fa1", (int) 3, 255, 255, 255, false, (int) 0, (int) 0, (int) 0);
        }
        if (evading) {
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 134 + (int) 16 + (int) 2, "\u8eb2 \u907f", (int) 3, 255, 0, 0, false, (int) 0, (int) 0, (int) 0);
        } else {
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 65 + (int) 134 + (int) 16 + (int) 2, "\u8eb2 \u907f", (int) 3, 255, 255, 255, false, (int) 0, (int) 0, (int) 0);
        }
        GraphicsUtil.graphics.translate((int) 0, -(int) 2);
        GraphicsUtil.graphics.translate((int) 0, (int) 20);
        // blinkPhase cycles 0, 1, 2 once per frame, which also drives the header arrow's 6 px
        // steps.
        blinkPhase++;
        if (blinkPhase > (int) 2) {
            blinkPhase = (int) 0;
        }
    }

    /**
     * Stage 6 move list. The highlight's y is 26 + choice * 20 while move rows sit at (j + 1) *
     * 20, so choice 0 highlights the header row and choice k highlights move k - 1, matching
     * moveIndex = choice - 1 in handleKeyAction. The +6 translate is undone before the cursor icon
     * is drawn.
     */
    void drawBattleMenu() {
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - (int) 55, battleImages[0], (int) 70, (int) 1, (int) 17);
        int i;
        for (i = 0; i < (int) 19; i++) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - (int) 55 + (int) 17 + i * (int) 6, battleImages[1], (int) 100, (int) 1, (int) 17);
        }
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - (int) 55 + (int) 17 + i * (int) 6 - (int) 4, battleImages[1], (int) 100, (int) 1, (int) 17);
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y + (int) 55 + (int) 32, battleImages[2], (int) 100, (int) 1, (int) 33);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 88 + (int) 10, game.getCenter().y - (int) 55 + (int) 1, battleImages[7], (int) 100, (int) 1, (int) 0);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 88 - (int) 11, game.getCenter().y - (int) 55 + (int) 17, battleImages[8], (int) 100, (int) 1, (int) 0);
        GraphicsUtil.graphics.translate((int) 0, (int) 6);
        // animFrame runs 0 to 3. Frames 0 and 1 use the bright highlight and frames 2 and 3 the
        // dim one, a four-frame blink.
        animFrame = (animFrame + (int) 1) % (int) 4;
        if (animFrame < (int) 2) {
            GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 + (int) 5 - (int) 16, game.getCenter().y - (int) 55 + (int) 26 + choice * (int) 20, (int) 198, (int) 20, (int) 100, (int) 100, (int) 149, (int) 0);
        } else {
            GraphicsUtil.fillRectColor(game.getCenter().x - (int) 88 + (int) 5 - (int) 16, game.getCenter().y - (int) 55 + (int) 26 + choice * (int) 20, (int) 198, (int) 20, (int) 100, (int) 60, (int) 109, (int) 0);
        }
        GraphicsUtil.drawRectColor(game.getCenter().x - (int) 88 + (int) 4 - (int) 16, game.getCenter().y - (int) 55 + (int) 25, (int) 199, (int) 101, (int) 100, 189, 242, 36);
        GraphicsUtil.setColor(189, 242, 36);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 8, game.getCenter().y - (int) 55 + (int) 46, game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 8, game.getCenter().y - (int) 55 + (int) 51 + (int) 75, (int) 100);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 12, game.getCenter().y - (int) 55 + (int) 46, game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 12, game.getCenter().y - (int) 55 + (int) 51 + (int) 75, (int) 100);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 25 + (int) 4, game.getCenter().y - (int) 55 + (int) 46, game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 25 + (int) 4, game.getCenter().y - (int) 55 + (int) 51 + (int) 75, (int) 100);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 25 + (int) 22 + (int) 8, game.getCenter().y - (int) 55 + (int) 46, game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 25 + (int) 22 + (int) 8, game.getCenter().y - (int) 55 + (int) 51 + (int) 75, (int) 100);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 25 + (int) 22 + (int) 18 + (int) 11, game.getCenter().y - (int) 55 + (int) 46, game.getCenter().x - (int) 88 + (int) 4 + (int) 53 + (int) 34 + (int) 25 + (int) 22 + (int) 18 + (int) 11, game.getCenter().y - (int) 55 + (int) 51 + (int) 75, (int) 100);
        for (int k = 0; k < (int) 4; k++) {
            GraphicsUtil.drawLine(game.getCenter().x - (int) 88 + (int) 4 - (int) 16, game.getCenter().y - (int) 55 + (int) 31 + (int) 15 + k * (int) 20, game.getCenter().x - (int) 88 + (int) 4 + (int) 167 + (int) 16, game.getCenter().y - (int) 55 + (int) 31 + (int) 15 + k * (int) 20, (int) 100);
        }
        // Counter-move list, drawn for battle types other than 6 and 16 and outside phase 16. A
        // row is white only when it passes the same reach, stat 1 and 36 checks used when
        // confirming a stage 6 pick for battle type 7; otherwise it is drawn red.
        if (game.getBattleType() != (int) 6 && game.getBattleType() != (int) 16 && game.getPhaseType() != (int) 16) {
            int typeId = (int) game.playerUnits.getUnit(game.enemyUnits.getCurrentIndex()).typeId;
            int dist = Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y);
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 55 + (int) 25 + (int) 19 + (int) 2, "\u673a\u7532\u683c\u6597", (int) 17, (int) 255, (int) 0, (int) 0, false, (int) 0, (int) 0, (int) 0);
            for (int j = 0; j < (int) 4; j++) {
                if (game.battleData.stats[typeId][j][1] + game.actionMenu.getStat((int) game.playerUnits.getUnit(unitIndex[0]).typeId, (int) 0) >= dist && game.playerUnits.getStat(unitIndex[0], (int) 1) >= game.battleData.stats[typeId][j][2] && game.battleData.skills[typeId][j] != (int) 36) {
                    game.text.drawTextRect(game.getCenter().x - (int) 88 - (int) 9, game.getCenter().y - (int) 55 + (int) 25 + (int) 19 + (j + (int) 1) * (int) 20 + (int) 2, unitName, (int) 0, game.getScreenSize().x, j, (int) 0, (int) 0, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0, (int) 0);
                } else {
                    game.text.drawTextRect(game.getCenter().x - (int) 88 - (int) 9, game.getCenter().y - (int) 55 + (int) 25 + (int) 19 + (j + (int) 1) * (int) 20 + (int) 2, unitName, (int) 0, game.getScreenSize().x, j, (int) 0, (int) 0, (int) 255, (int) 0, (int) 0, false, (int) 0, (int) 0, (int) 0, (int) 0);
                }
                // The shown attack adds stat 2 as a percent of the base: base 40 with stat 2 of 25
                // shows 40 + 1000 / 100 = 50.
                int attack = game.battleData.stats[typeId][j][0] + game.battleData.stats[typeId][j][0] * game.playerUnits.getStat(unitIndex[0], (int) 2) / (int) 100;
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 56 + (int) 2, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 3, attack, false, (int) 5);
                // This local hit shadows the field of the same name; drawing leaves the field
                // unchanged.
                int hit = game.battleData.stats[typeId][j][1] + game.actionMenu.getStat((int) game.playerUnits.getUnit(unitIndex[0]).typeId, (int) 0);
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 3, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, hit, false, (int) 2);
                int range = (int) game.battleData.stats[typeId][j][3] + game.playerUnits.getStat(unitIndex[0], (int) 8);
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 22, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, range, false, (int) 3);
                int crit = (int) game.battleData.stats[typeId][j][7] + game.playerUnits.getStat(unitIndex[0], (int) 6);
                // The crit figure is capped at 99 for display only; computeCombatResult rolls
                // against the uncapped sum.
                if (crit > (int) 99) {
                    crit = (int) 99;
                }
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 25 + (int) 22 + (int) 3, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, crit, false, (int) 2);
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 25 + (int) 22 + (int) 23, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, game.battleData.stats[typeId][j][2], false, (int) 2);
            }
        } else {
            int typeId = (int) game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).typeId;
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 55 + (int) 25 + (int) 19 + (int) 2, "\u673a\u7532\u683c\u6597", (int) 17, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0);
            for (int j = 0; j < (int) 4; j++) {
                int unusedSlot = (int) 0;
                if (game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), (int) 1) < game.battleData.stats[(int) game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).typeId][j][2]) {
                    game.text.drawTextRect(game.getCenter().x - (int) 88 - (int) 9, game.getCenter().y - (int) 55 + (int) 25 + (int) 19 + (j + (int) 1) * (int) 20 + (int) 4, unitName, (int) 0, game.getScreenSize().x, j, (int) 0, (int) 0, (int) 255, (int) 0, (int) 0, false, (int) 0, (int) 0, (int) 0, (int) 0);
                } else {
                    game.text.drawTextRect(game.getCenter().x - (int) 88 - (int) 9, game.getCenter().y - (int) 55 + (int) 25 + (int) 19 + (j + (int) 1) * (int) 20 + (int) 2, unitName, (int) 0, game.getScreenSize().x, j, (int) 0, (int) 0, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0, (int) 0);
                }
                int attack = game.battleData.stats[typeId][j][0] + game.battleData.stats[typeId][j][0] * game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), (int) 2) / (int) 100;
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 56 + (int) 2, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, attack, false, (int) 5);
                int hit = game.battleData.stats[typeId][j][1] + game.actionMenu.getStat((int) game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).typeId, (int) 0);
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 3, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, hit, false, (int) 2);
                int range = (int) game.battleData.stats[typeId][j][3] + game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), (int) 8);
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 22, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, range, false, (int) 3);
                int crit = (int) game.battleData.stats[typeId][j][7] + game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), (int) 6);
                if (crit > (int) 99) {
                    crit = (int) 99;
                }
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 25 + (int) 22 + (int) 3, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, crit, false, (int) 2);
                game.numbers.drawNumber((int) 4, game.getCenter().x - (int) 89 + (int) 4 + (int) 61 + (int) 34 + (int) 25 + (int) 22 + (int) 24, game.getCenter().y - (int) 55 + (int) 25 + (int) 18 + (j + (int) 1) * (int) 20 + (int) 4, game.battleData.stats[typeId][j][2], false, (int) 2);
            }
        }
        GraphicsUtil.graphics.translate((int) 0, -(int) 6);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, game.actionMenu.cursorIcon, (int) 100, (int) 1, (int) 40);
    }

    void loadPhaseImages() {
        phaseImages[0] = GraphicsUtil.loadImage("popup/phase0");
        phaseImages[1] = GraphicsUtil.loadImage("popup/phase1");
        phaseTimer = (int) 0;
    }

    void releasePhaseImages() {
        phaseImages[0] = null;
        phaseImages[1] = null;
    }

    /**
     * The banner's x follows phaseTimer. Values 0 to 2 slide in from the right, 3 to 12 hold at
     * the centre, and 13 onward slide left, each step being a third of (centre x + 70). With
     * centre x at 120, the positions are 310, 246, 183 and then 120.
     */
    void drawPhaseTransition() {
        int baseX;
        if (phaseTimer < (int) 3) {
            baseX = game.getCenter().x + (int) ((int) 3 - phaseTimer) * (game.getCenter().x + (int) 70) / (int) 3;
        } else if ((int) 3 <= phaseTimer && phaseTimer < (int) 13) {
            baseX = game.getCenter().x;
        } else {
            baseX = game.getCenter().x - (int) (phaseTimer - (int) 13) * (game.getCenter().x + (int) 70) / (int) 3;
        }
        // Battle types 5, 7 and 16 use phase0 and all others use phase1. The stripe colour below
        // splits differently: type 16 gets the red stripes.
        if (!(game.getBattleType() == (int) 5 || game.getBattleType() == (int) 7 || game.getBattleType() == (int) 16)) {
            GraphicsUtil.drawImageAnchored(baseX, game.getCenter().y, phaseImages[1], (int) 100, (int) 1, (int) 3);
        } else {
            GraphicsUtil.drawImageAnchored(baseX, game.getCenter().y, phaseImages[0], (int) 100, (int) 1, (int) 3);
        }
        GraphicsUtil.setColor((int) 255, (int) 255, (int) 255);
        GraphicsUtil.drawLine(0, game.getCenter().y - (int) 10, game.getScreenSize().x, game.getCenter().y - (int) 10, (int) 100);
        GraphicsUtil.drawLine(0, game.getCenter().y - (int) 8, game.getScreenSize().x, game.getCenter().y - (int) 8, (int) 100);
        GraphicsUtil.drawLine(0, game.getCenter().y + (int) 7, game.getScreenSize().x, game.getCenter().y + (int) 7, (int) 100);
        GraphicsUtil.drawLine(0, game.getCenter().y + (int) 9, game.getScreenSize().x, game.getCenter().y + (int) 9, (int) 100);
        if (game.getBattleType() == (int) 5 || game.getBattleType() == (int) 7) {
            GraphicsUtil.setColor((int) 36, (int) 73, (int) 170);
        } else {
            GraphicsUtil.setColor((int) 146, (int) 0, (int) 0);
        }
        GraphicsUtil.drawLine(0, game.getCenter().y - (int) 9, game.getScreenSize().x, game.getCenter().y - (int) 9, (int) 100);
        GraphicsUtil.drawLine(0, game.getCenter().y + (int) 8, game.getScreenSize().x, game.getCenter().y + (int) 8, (int) 100);
        phaseTimer++;
        // The hand-off runs when phaseTimer reaches 10, while the banner is still centred.
        if (phaseTimer > (int) 9) {
            if (game.getBattleType() == (int) 5 || game.getBattleType() == (int) 7 || game.getBattleType() == (int) 16) {
                // Only the first player entry whose type id is not -1 is selected and removed in
                // each transition.
                for (int i = 0; i < game.playerUnits.getCount(); i++) {
                    if (game.playerUnits.getUnit(i).typeId != (int) -1) {
                        game.progress.selectUnit(game.playerUnits.getUnit(i).position);
                        game.playerUnits.removeUnit(i);
                        break;
                    }
                }
                // Centres the view on the cursor using 20 px tiles. Cursor (4, 3) on a 240 x 320
                // screen moves by (-80 + 120, -60 + 160) = (40, 100); the shift by 1 halves the
                // screen size.
                game.progress.moveCursor(-game.progress.getCursor().x * (int) 20 + (game.getScreenSize().x >> (int) 1), -game.progress.getCursor().y * (int) 20 + (game.getScreenSize().y >> (int) 1));
                game.playerUnits.setAction((int) 0);
                game.setState((int) 6);
            } else if (game.getBattleType() == (int) 6) {
                game.playerUnits.clearActive();
                game.enemyUnits.setAction((int) 0);
                game.setState((int) 7);
            }
        }
    }

    /**
     * fadeFrame counts up to 10 while opening and back down to 0 once confirming. The band is 3,
     * 9, 21 and 33 px tall for frames 0, 1, 2, and 3 onward. The mission image appears from frame
     * 3: offset half the centre x to the left while opening, to the right while closing, and
     * centred from frame 4.
     */
    void drawFadeIndicator() {
        switch (fadeFrame) {
        case 0:
            GraphicsUtil.drawLine(0, game.getCenter().y - (int) 3, game.getScreenSize().x, game.getCenter().y - (int) 3, (int) 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) 1, game.getScreenSize().x, (int) 3, (int) 50, (int) 100, (int) 100, (int) 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + (int) 3, game.getScreenSize().x, game.getCenter().y + (int) 3, (int) 50);
            break;
        case 1:
            GraphicsUtil.drawLine(0, game.getCenter().y - (int) 6, game.getScreenSize().x, game.getCenter().y - (int) 6, (int) 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) 4, game.getScreenSize().x, (int) 9, (int) 50, (int) 100, (int) 100, (int) 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + (int) 6, game.getScreenSize().x, game.getCenter().y + (int) 6, (int) 50);
            break;
        case 2:
            GraphicsUtil.drawLine(0, game.getCenter().y - (int) 12, game.getScreenSize().x, game.getCenter().y - (int) 12, (int) 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) 10, game.getScreenSize().x, (int) 21, (int) 50, (int) 100, (int) 100, (int) 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + (int) 12, game.getScreenSize().x, game.getCenter().y + (int) 12, (int) 50);
            break;
        default:
            GraphicsUtil.drawLine(0, game.getCenter().y - (int) 18, game.getScreenSize().x, game.getCenter().y - (int) 18, (int) 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - (int) 16, game.getScreenSize().x, (int) 33, (int) 50, (int) 100, (int) 100, (int) 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + (int) 18, game.getScreenSize().x, game.getCenter().y + (int) 18, (int) 50);
            break;
        }
        if (fadeFrame == (int) 3) {
            if (!confirming) {
                GraphicsUtil.drawImageAnchored(game.getCenter().x - game.getCenter().x / (int) 2, game.getCenter().y, missionImage, (int) 100, (int) 1, (int) 3);
            } else {
                GraphicsUtil.drawImageAnchored(game.getCenter().x + game.getCenter().x / (int) 2, game.getCenter().y, missionImage, (int) 100, (int) 1, (int) 3);
            }
        } else if (fadeFrame >= (int) 4) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y, missionImage, (int) 100, (int) 1, (int) 3);
        }
        if (!confirming) {
            fadeFrame = (fadeFrame < (int) 10) ? fadeFrame + (int) 1 : (int) 10;
        } else {
            fadeFrame = (fadeFrame > (int) 0) ? fadeFrame - (int) 1 : (int) 0;
        }
        // sideQuestDone must be captured before changeStage(16), because entering stage 16 runs
        // computeResultScore, which reads it.
        if (confirming && fadeFrame == (int) 0) {
            sideQuestDone = false;
            if (game.flags.isSideQuestDone()) {
                sideQuestDone = true;
            }
            game.setState((int) 10);
            changeStage((int) 16);
        }
    }

    void loadOkButton() {
        okButton = GraphicsUtil.loadImage("opening/ok");
    }

    void releaseOkButton() {
        okButton = null;
    }

    void drawOkButton(int x, int y) {
        GraphicsUtil.drawImageAnchored(x, y, okButton, (int) 100, (int) 1, (int) 3);
    }

    void reloadOkButton() {
        loadOkButton();
    }

    void unloadOkButton() {
        releaseOkButton();
    }

    void drawSaveDoneDialog() {
        game.menuScreen.drawDialog(game.getCenter().x - (int) 70, game.getCenter().y - (int) 10, (int) 140, (int) 20);
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 2, "\u4fdd\u5b58\u5b8c\u6bd5.", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
        drawOkButton(game.getCenter().x, game.getCenter().y + (int) 20);
    }

    void drawMessageDialog(String message) {
        game.menuScreen.drawDialog(game.getCenter().x - (int) 80, game.getCenter().y - (int) 10, (int) 160, (int) 30);
        game.text.drawText(game.getCenter().x, game.getCenter().y + (int) 2, message, 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y + (int) 27, "\u786e\u8ba4", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
    }

    void drawReturnToMenuDialog() {
        game.menuScreen.drawDialog(game.getCenter().x - (int) 70, game.getCenter().y - (int) 15, (int) 140, (int) 30);
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 5, "\u79fb\u52a8\u5230\u4e3b\u83dc\u5355?", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y + (int) 20, "1.\u786e\u8ba4 2.\u53d6\u6d88", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
    }

    void drawEndTurnDialog() {
        // With no unit awaiting, only the question and the buttons are shown; otherwise an extra
        // line gives the awaiting count. choice 0 brightens the first button and greys the second.
        if (game.playerUnits.getAwaiting() == (int) 0) {
            game.menuScreen.drawDialog(game.getCenter().x - (int) 70 - (int) 9, game.getCenter().y - (int) 15, (int) 158, (int) 30);
            game.text.drawText(game.getCenter().x + (int) 3, game.getCenter().y - (int) 3, "\u7ed3\u675f\u672c\u56de\u5408\u64cd\u4f5c\u5417\uff1f", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
            if (choice == (int) 0) {
                game.text.drawText(game.getCenter().x - (int) 20, game.getCenter().y + (int) 20, "\u786e\u8ba4", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
                game.text.drawText(game.getCenter().x + (int) 20, game.getCenter().y + (int) 20, "\u53d6\u6d88", 3, 128, 128, 128, true, (int) 0, (int) 0, (int) 0);
            } else {
                game.text.drawText(game.getCenter().x - (int) 20, game.getCenter().y + (int) 20, "\u786e\u8ba4", 3, 128, 128, 128, true, (int) 0, (int) 0, (int) 0);
                game.text.drawText(game.getCenter().x + (int) 20, game.getCenter().y + (int) 20, "\u53d6\u6d88", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
            }
        } else {
            game.menuScreen.drawDialog(game.getCenter().x - (int) 70 - (int) 15, game.getCenter().y - (int) 25, (int) 170, (int) 50);
            String text = new StringBuffer().append("\u672a\u884c\u52a8\u673a\u5668\u6570: ").append((int) game.playerUnits.getAwaiting()).toString();
            game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 15, text, 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
            game.text.drawText(game.getCenter().x, game.getCenter().y + (int) 5, "\u7ed3\u675f\u672c\u56de\u5408\u64cd\u4f5c\u5417\uff1f", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
            if (choice == (int) 0) {
                game.text.drawText(game.getCenter().x - (int) 20, game.getCenter().y + (int) 25, "\u786e\u8ba4", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
                game.text.drawText(game.getCenter().x + (int) 20, game.getCenter().y + (int) 25, "\u53d6\u6d88", 3, 128, 128, 128, true, (int) 0, (int) 0, (int) 0);
            } else {
                game.text.drawText(game.getCenter().x - (int) 20, game.getCenter().y + (int) 25, "\u786e\u8ba4", 3, 128, 128, 128, true, (int) 0, (int) 0, (int) 0);
                game.text.drawText(game.getCenter().x + (int) 20, game.getCenter().y + (int) 25, "\u53d6\u6d88", 3, 255, 255, 255, true, (int) 0, (int) 0, (int) 0);
            }
        }
    }

    /**
     * Rank grows with the turns taken: 10 or fewer gives 0, 11 to 13 give 1 to 3, and 14 or more
     * gives 4. A missed side quest adds 1. Any player unit with stat 0 at or below 0 adds 1 once,
     * however many such units there are. The rank is capped at 4 because drawResultScreen has only
     * five cells.
     */
    void computeResultScore() {
        resultImage = GraphicsUtil.loadImage("popup/result");
        if (game.progress.getTurn() <= (int) 10) {
            resultLevel = (int) 0;
        } else if (game.progress.getTurn() == (int) 11) {
            resultLevel = (int) 1;
        } else if (game.progress.getTurn() == (int) 12) {
            resultLevel = (int) 2;
        } else if (game.progress.getTurn() == (int) 13) {
            resultLevel = (int) 3;
        } else if (game.progress.getTurn() >= (int) 14) {
            resultLevel = (int) 4;
        }
        if (!sideQuestDone) {
            resultLevel++;
        }
        for (int i = 0; i < game.playerUnits.getCount(); i++) {
            if (game.playerUnits.getStat(i, (int) 0) <= (int) 0) {
                resultLevel++;
                break;
            }
        }
        if (resultLevel > (int) 4) {
            resultLevel = (int) 4;
        }
        lostCount = (int) 0;
        for (int i = 0; i < game.playerUnits.getCount(); i++) {
            if (game.playerUnits.getStat(i, (int) 0) <= (int) 0) {
                lostCount++;
            }
        }
        // Example for stage 7: two lost units cost 2 * (800 + 1400) = 4400. The bonus uses integer
        // stage / 5, so stages 5 to 9 all add 3000. Rank 1 gives 4000 + 3000 - 1000 = 6000, and
        // finishing in turn 8 adds (10 - 8) * 1000 = 2000.
        lossPenalty = (int) lostCount * ((int) 800 + game.progress.getStageNumber() * (int) 200);
        bonusScore = (int) 4000 + game.progress.getStageNumber() / (int) 5 * (int) 3000 - (int) resultLevel * (int) 1000;
        if (game.progress.getTurn() < (int) 10) {
            bonusScore += ((int) 10 - game.progress.getTurn()) * (int) 1000;
        }
        if (sideQuestDone) {
            // With the side quest done, stage 7 gives 5000 + 3000 = 8000; without it the support
            // bonus is 0.
            supportBonus = (int) 5000 + game.progress.getStageNumber() / (int) 5 * (int) 3000;
        } else {
            supportBonus = (int) 0;
        }
        // value grows by totalReward minus getTotalValue(), that is by bonusScore + supportBonus -
        // lossPenalty, with both totals read before the update. With the figures above that is
        // 8000 + 8000 - 4400 = 11600.
        totalReward = game.playerUnits.getTotalValue() - lossPenalty + bonusScore + supportBonus;
        game.playerUnits.setValue(game.playerUnits.getValue() + (int) totalReward - game.playerUnits.getTotalValue());
    }

    /**
     * width 20, half 10 and span 12 + 10 = 22 widen the panel on both sides. The source cell for
     * resultLevel is 81 px wide at x = resultLevel * 81, so the level must lie in 0..4. The -20
     * and +20 translates must stay paired.
     */
    void drawResultScreen() {
        int gap = (int) 12;
        int width = (int) 20;
        int half = width / (int) 2;
        int span = gap + half;
        GraphicsUtil.graphics.translate((int) 0, -(int) 20);
        game.actionMenu.drawPanel((int) 1, game.getCenter().x - (int) 88, game.getCenter().y - (int) 90, (int) 186, width);
        GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - (int) 80, 78, 17, resultImage, 422, 22, 100, (int) 1, 17);
        GraphicsUtil.drawImageAt(game.getCenter().x - (int) 70 - half, game.getCenter().y - (int) 50, (int) 12, (int) 30, resultImage, 410, 2, 100, (int) 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 70 + half, game.getCenter().y - (int) 50, (int) 12, (int) 30, resultImage, 410, 2, 100, -(int) 1, 24);
        GraphicsUtil.setColor((int) 107, (int) 95, (int) 97);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 58 - half, game.getCenter().y - (int) 50, game.getCenter().x + (int) 57 + half, game.getCenter().y - (int) 50, (int) 100);
        GraphicsUtil.setColor((int) 87, (int) 82, (int) 98);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 58 - half, game.getCenter().y - (int) 22, game.getCenter().x + (int) 57 + half, game.getCenter().y - (int) 22, (int) 100);
        GraphicsUtil.setColor((int) 35, (int) 42, (int) 59);
        GraphicsUtil.drawLine(game.getCenter().x - (int) 58 - half, game.getCenter().y - (int) 21, game.getCenter().x + (int) 57 + half, game.getCenter().y - (int) 21, (int) 100);
        GraphicsUtil.fillRectColor(game.getCenter().x - (int) 58 - half, game.getCenter().y - (int) 49, (int) 116 + width, (int) 27, (int) 100, (int) 22, (int) 17, (int) 33);
        GraphicsUtil.drawImageAt(game.getCenter().x - (int) 67 - half, game.getCenter().y - (int) 35, (int) 60, (int) 20, resultImage, 438, 2, 100, (int) 1, 6);
        switch (resultLevel) {
        case 0:
            GraphicsUtil.drawImageAt(game.getCenter().x - (int) 5, game.getCenter().y - (int) 37, (int) 81, (int) 39, resultImage, 0, 0, 100, (int) 1, 6);
            break;
        case 1:
            GraphicsUtil.drawImageAt(game.getCenter().x - (int) 5, game.getCenter().y - (int) 37, (int) 81, (int) 39, resultImage, (int) 81, 0, 100, (int) 1, 6);
            break;
        case 2:
            GraphicsUtil.drawImageAt(game.getCenter().x - (int) 5, game.getCenter().y - (int) 37, (int) 81, (int) 39, resultImage, (int) 162, 0, 100, (int) 1, 6);
            break;
        case 3:
            GraphicsUtil.drawImageAt(game.getCenter().x - (int) 5, game.getCenter().y - (int) 37, (int) 81, (int) 39, resultImage, (int) 243, 0, 100, (int) 1, 6);
            break;
        case 4:
            GraphicsUtil.drawImageAt(game.getCenter().x - (int) 5, game.getCenter().y - (int) 37, (int) 81, (int) 39, resultImage, (int) 324, 0, 100, (int) 1, 6);
            break;
        }
        GraphicsUtil.drawImageAt(game.getCenter().x - ((int) 70 + span), game.getCenter().y - (int) 10, (int) 12, (int) 15, resultImage, 410, 2, 100, (int) 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x + ((int) 70 + span), game.getCenter().y - (int) 10, (int) 12, (int) 15, resultImage, 410, 2, 100, -(int) 1, 24);
        GraphicsUtil.drawImageAt(game.getCenter().x - ((int) 70 + span), game.getCenter().y + (int) 75 + (int) 6, (int) 12, (int) 15, resultImage, 410, 17, 100, (int) 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x + ((int) 70 + span), game.getCenter().y + (int) 75 + (int) 6, (int) 12, (int) 15, resultImage, 410, 17, 100, -(int) 1, 24);
        GraphicsUtil.setColor((int) 107, (int) 95, (int) 97);
        GraphicsUtil.drawLine(game.getCenter().x - ((int) 58 + span), game.getCenter().y - (int) 10, game.getCenter().x + ((int) 57 + span), game.getCenter().y - (int) 10, (int) 100);
        GraphicsUtil.setColor((int) 87, (int) 82, (int) 98);
        GraphicsUtil.drawLine(game.getCenter().x - ((int) 58 + span), game.getCenter().y + (int) 88 + (int) 6, game.getCenter().x + ((int) 57 + span), game.getCenter().y + (int) 88 + (int) 6, (int) 100);
        GraphicsUtil.setColor((int) 35, (int) 42, (int) 59);
        GraphicsUtil.drawLine(game.getCenter().x - ((int) 58 + span), game.getCenter().y + (int) 89 + (int) 6, game.getCenter().x + ((int) 57 + span), game.getCenter().y + (int) 89 + (int) 6, (int) 100);
        GraphicsUtil.setColor((int) 74, (int) 60, (int) 74);
        GraphicsUtil.drawLine(game.getCenter().x - ((int) 70 + span), game.getCenter().y + (int) 5, game.getCenter().x - ((int) 70 + span), game.getCenter().y + (int) 74, (int) 100);
        GraphicsUtil.drawLine(game.getCenter().x - ((int) 69 + span), game.getCenter().y + (int) 5, game.getCenter().x - ((int) 69 + span), game.getCenter().y + (int) 74 + (int) 6, (int) 100);
        GraphicsUtil.drawLine(game.getCenter().x + ((int) 68 + span), game.getCenter().y + (int) 5, game.getCenter().x + ((int) 68 + span), game.getCenter().y + (int) 74 + (int) 6, (int) 100);
        GraphicsUtil.drawLine(game.getCenter().x + ((int) 69 + span), game.getCenter().y + (int) 5, game.getCenter().x + ((int) 69 + span), game.getCenter().y + (int) 74 + (int) 6, (int) 100);
        GraphicsUtil.fillRectColor(game.getCenter().x - ((int) 68 + span), game.getCenter().y - (int) 9, (int) 136 + span * (int) 2, (int) 103, (int) 100, (int) 22, (int) 17, (int) 33);
        game.text.drawText(game.getCenter().x - (((int) 66 + span) - (int) 2), game.getCenter().y + (int) 6 + (int) 4, "\u6d88\u706d\u654c\u4eba", (int) 0, (int) 255, (int) 255, (int) 255, true, (int) 80, (int) 150, (int) 216);
        // The defeated count is the enemy count minus the remaining count.
        game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 5, game.getCenter().y - (int) 3, game.enemyUnits.getCount() - game.enemyUnits.getRemaining(), false, (int) 2);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 7 + (span - (int) 2), game.getCenter().y + (int) 2, (int) 61, (int) 16, game.numbers.images[0], (int) 15, (int) 0, (int) 100, -(int) 1, (int) 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 17 + (span - (int) 2), game.getCenter().y - (int) 1, (int) 8, (int) 7, game.actionMenu.icons, (int) 69, (int) 105, (int) 100, (int) 1, 0);
        game.numbers.drawNumber((int) 0, game.getCenter().x + (int) 25 + (span - (int) 2), game.getCenter().y - (int) 2, game.playerUnits.getTotalValue(), false, (int) 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 61 + (span - (int) 2), game.getCenter().y, (int) 7, (int) 5, game.actionMenu.icons, (int) 30, (int) 116, (int) 100, (int) 1, 0);
        game.text.drawText(game.getCenter().x - (((int) 66 + span) - (int) 2), game.getCenter().y + (int) 24 + (int) 4, "\u6211\u519b\u635f\u5931", (int) 0, (int) 255, (int) 255, (int) 255, true, (int) 80, (int) 150, (int) 216);
        game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 5, game.getCenter().y + (int) 14, (int) lostCount, false, (int) 2);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 7 + (span - (int) 2), game.getCenter().y + (int) 21, (int) 61, (int) 16, game.numbers.images[0], (int) 15, (int) 0, (int) 100, -(int) 1, (int) 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 17 + (span - (int) 2), game.getCenter().y + (int) 18, (int) 8, (int) 7, game.actionMenu.icons, (int) 69, (int) 105, (int) 100, (int) 1, 0);
        game.numbers.drawNumber((int) 5, game.getCenter().x + (int) 25 + (span - (int) 2), game.getCenter().y + (int) 17, (int) lossPenalty, false, (int) 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 61 + (span - (int) 2), game.getCenter().y + (int) 19, (int) 7, (int) 5, game.actionMenu.icons, (int) 23, (int) 116, (int) 100, (int) 1, 0);
        game.text.drawText(game.getCenter().x - (((int) 66 + span) - (int) 2), game.getCenter().y + (int) 42 + (int) 4, "\u5b8c\u6210\u56de\u5408", (int) 0, (int) 255, (int) 255, (int) 255, true, (int) 80, (int) 150, (int) 216);
        game.numbers.drawNumber((int) 3, game.getCenter().x - (int) 5, game.getCenter().y + (int) 34, game.progress.getTurn(), false, (int) 2);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 7 + (span - (int) 2), game.getCenter().y + (int) 39, (int) 61, (int) 16, game.numbers.images[0], (int) 15, (int) 0, (int) 100, -(int) 1, (int) 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 17 + (span - (int) 2), game.getCenter().y + (int) 36, (int) 8, (int) 7, game.actionMenu.icons, (int) 69, (int) 105, (int) 100, (int) 1, 0);
        game.numbers.drawNumber((int) 0, game.getCenter().x + (int) 25 + (span - (int) 2), game.getCenter().y + (int) 35, (int) bonusScore, false, (int) 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 61 + (span - (int) 2), game.getCenter().y + (int) 37, (int) 7, (int) 5, game.actionMenu.icons, (int) 30, (int) 116, (int) 100, (int) 1, 0);
        if (sideQuestDone) {
            game.text.drawText(game.getCenter().x - (((int) 66 + span) - (int) 2), game.getCenter().y + (int) 60 + (int) 4, "\u652f\u7ebf\u4efb\u52a1", (int) 0, (int) 255, (int) 255, (int) 255, true, (int) 80, (int) 150, (int) 216);
            game.text.drawText(game.getCenter().x - (int) 12, game.getCenter().y + (int) 60 + (int) 4, "\u6210\u529f", (int) 0, (int) 30, (int) 60, (int) 100, true, (int) 0, (int) 230, (int) 250);
        } else {
            game.text.drawText(game.getCenter().x - (((int) 66 + span) - (int) 2), game.getCenter().y + (int) 60 + (int) 4, "\u652f\u7ebf\u4efb\u52a1", (int) 0, (int) 255, (int) 255, (int) 255, true, (int) 80, (int) 150, (int) 216);
            game.text.drawText(game.getCenter().x - (int) 12, game.getCenter().y + (int) 60 + (int) 4, "\u5931\u8d25", (int) 0, (int) 115, (int) 35, (int) 35, true, (int) 255, (int) 0, (int) 0);
        }
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 7 + (span - (int) 2), game.getCenter().y + (int) 57, (int) 61, (int) 16, game.numbers.images[0], (int) 15, (int) 0, (int) 100, -(int) 1, (int) 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 17 + (span - (int) 2), game.getCenter().y + (int) 54, (int) 8, (int) 7, game.actionMenu.icons, (int) 69, (int) 105, (int) 100, (int) 1, 0);
        game.numbers.drawNumber((int) 0, game.getCenter().x + (int) 25 + (span - (int) 2), game.getCenter().y + (int) 53, (int) supportBonus, false, (int) 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + (int) 61 + (span - (int) 2), game.getCenter().y + (int) 55, (int) 7, (int) 5, game.actionMenu.icons, (int) 30, (int) 116, (int) 100, (int) 1, 0);
        GraphicsUtil.setColor(104, 99, 115);
        GraphicsUtil.drawLine(game.getCenter().x - ((int) 68 + span), game.getCenter().y + (int) 70, game.getCenter().x + ((int) 67 + span), game.getCenter().y + (int) 70, (int) 100);
        GraphicsUtil.drawImageAt(game.getCenter().x - (int) 60, game.getCenter().y + (int) 72, (int) 42, (int) 20, resultImage, (int) 502, (int) 2, (int) 100, (int) 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x - (int) 10, game.getCenter().y + (int) 78, (int) 11, (int) 9, game.actionMenu.icons, (int) 58, (int) 105, (int) 100, (int) 1, 0);
        game.numbers.drawNumber((int) 3, game.getCenter().x, game.getCenter().y + (int) 78, (int) totalReward, false, (int) 8);
        GraphicsUtil.graphics.translate((int) 0, (int) 20);
    }

    /**
     * Only panel state 0 draws. Both stage entry and the cancel key reset the state to 0.
     */
    void drawTutorialDialog() {
        switch (game.eventPanel.state) {
        case 0:
            game.menuScreen.drawDialog(game.getScreenSize().x / (int) 2 - (int) 85, game.getScreenSize().y / (int) 2 - (int) 45, (int) 170, (int) 90);
            game.text.drawText(game.getCenter().x, game.getScreenSize().y / (int) 2 - (int) 40, "\uc720\ub2db\uc744 \ubd80\ud65c\uc2dc\ud0a4\uaca0\uc2b5\ub2c8\uae4c?", 1, (int) 240, (int) 240, (int) 120, false, (int) 0, (int) 0, (int) 0);
            game.text.drawText(game.getCenter().x, game.getScreenSize().y / (int) 2 - (int) 15, "\ubd80\ud65c\ucea1\uc290 \uad6c\uc785 \uc2dc 100\uc6d0\uc758", 1, (int) 4, (int) 234, (int) 236, false, (int) 0, (int) 0, (int) 0);
            game.text.drawText(game.getCenter().x, game.getScreenSize().y / (int) 2, " \uc815\ubcf4\uc774\uc6a9\ub8cc\uac00 \ubd80\uacfc\ub429\ub2c8\ub2e4.", 1, (int) 4, (int) 234, (int) 236, false, (int) 0, (int) 0, (int) 0);
            if (choice == (int) 0) {
                GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 20 - (int) 3, game.getCenter().y + (int) 25 - (int) 4, game.menuScreen.replyImages[4], (int) 100, (int) 1, (int) 3);
                GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 20 + (int) 36, game.getCenter().y + (int) 25 - (int) 2, game.menuScreen.replyImages[1], (int) 100, (int) 1, (int) 3);
            } else {
                GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 20 - (int) 3, game.getCenter().y + (int) 25 - (int) 4, game.menuScreen.replyImages[5], (int) 100, (int) 1, (int) 3);
                GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 20 + (int) 36, game.getCenter().y + (int) 25 - (int) 2, game.menuScreen.replyImages[0], (int) 100, (int) 1, (int) 3);
            }
            break;
        }
    }

    void drawStartStageDialog() {
        game.menuScreen.drawFrame(game.getCenter().x - (int) 85, game.getCenter().y - (int) 50, (int) 170, (int) 66);
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 30, "\u8981\u5f00\u59cb\u5173\u5361\u5417?", 3, 255, 255, 255, false, (int) 0, (int) 0, (int) 0);
        if (choice == (int) 0) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 36, game.getCenter().y - (int) 14, game.menuScreen.replyImages[2], (int) 100, (int) 1, (int) 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 3, game.getCenter().y - (int) 12, game.menuScreen.replyImages[1], (int) 100, (int) 1, (int) 0);
        } else {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 36, game.getCenter().y - (int) 14, game.menuScreen.replyImages[3], (int) 100, (int) 1, (int) 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 3, game.getCenter().y - (int) 12, game.menuScreen.replyImages[0], (int) 100, (int) 1, (int) 0);
        }
    }

    void drawSaveGameDialog() {
        game.menuScreen.drawFrame(game.getCenter().x - (int) 85, game.getCenter().y - (int) 70, (int) 170, (int) 120);
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 52, "\u5982\u679c\u4e0d\u4fdd\u5b58\u6e38\u620f", 3, 255, 255, 255, false, (int) 0, (int) 0, (int) 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 32, "\u7684\u8bdd\u7269\u54c1\u53ef\u80fd\u4f1a", (int) 3, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y - (int) 12, "\u6d88\u5931.", (int) 3, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y + (int) 8, "\u8981\u4fdd\u5b58\u6e38\u620f\u5417?", (int) 3, (int) 255, (int) 255, (int) 255, false, (int) 0, (int) 0, (int) 0);
        if (choice == (int) 0) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 36, game.getCenter().y + (int) 21, game.menuScreen.replyImages[2], (int) 100, (int) 1, (int) 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 3, game.getCenter().y + (int) 23, game.menuScreen.replyImages[1], (int) 100, (int) 1, (int) 0);
        } else {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 36, game.getCenter().y + (int) 21, game.menuScreen.replyImages[3], (int) 100, (int) 1, (int) 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - (int) 3, game.getCenter().y + (int) 23, game.menuScreen.replyImages[0], (int) 100, (int) 1, (int) 0);
        }
    }

    /**
     * Each negative key code is paired with the Canvas digit code that does the same thing: 50
     * ('2') with -1, 56 ('8') with -2, 52 ('4') with -3, 54 ('6') with -4, and 53 ('5') with -5.
     * -7 is handled on its own, as are 49 ('1'), 55 ('7') and 57 ('9'). While stage is 21, every
     * key goes to handleKey instead.
     */
    void handleKeyAction(int key) {
        game.refresh = false;
        if (false != false) {
            return;
        }
        if (stage == (int) 21) {
            handleKey(key);
        } else {
            switch (key) {
            case -7:
                switch (stage) {
                case 2:
                    if (game.getBattleType() == (int) 5) {
                        if (game.progress.getStageNumber() == (int) 39) {
                            game.setState((int) 16);
                            game.sound.play((int) 1);
                        } else {
                            changeStage((int) 8);
                        }
                    } else {
                        // changeStage resets choice, so the field-menu cursor is set afterwards to
                        // entry 3, the entry that opens stage 2.
                        changeStage((int) 4);
                        choice = (int) 3;
                    }
                    break;
                case 3:
                case 4:
                    // Backing out of stage 3 after the unit acted undoes its move before returning
                    // to the map state.
                    if (stage == (int) 3 && game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted) {
                        game.playerUnits.undoMove();
                    }
                    game.setState(game.getBattleType());
                    break;
                case 5:
                    if (game.getBattleType() == (int) 6) {
                        game.setState((int) 6);
                    }
                    break;
                case 6:
                    if (game.getBattleType() == (int) 6) {
                        changeStage((int) 3);
                        choice = (int) 2;
                    } else if (game.getBattleType() == (int) 7) {
                        changeStage((int) 5);
                    }
                    break;
                case 7:
                    // Backing out of stage 7 restores the previous stage and puts the cursor on
                    // the entry that opened stage 7: on stage 4 that is 0 for battle type 12 and 1
                    // otherwise, and on stage 3 it is 3.
                    changeStage(prevStage);
                    if (stage == (int) 4) {
                        if (game.getBattleType() == (int) 12) {
                            choice = (int) 0;
                            game.zoneAll = game.text.getText("zoneall");
                        } else {
                            choice = (int) 1;
                        }
                    } else {
                        choice = (int) 3;
                    }
                    break;
                case 10:
                    // Each return to stage 4 puts the cursor on the entry that opened the
                    // sub-stage. The options are entry 2 for battle type 12 and 4 otherwise; the
                    // text page is 3 or 5, and stage 13 is 4 or 6.
                    game.campaign.resetCampaign();
                    changeStage((int) 4);
                    if (game.getBattleType() == (int) 12) {
                        choice = (int) 2;
                    } else {
                        choice = (int) 4;
                    }
                    break;
                case 11:
                    changeStage((int) 4);
                    if (game.getBattleType() == (int) 12) {
                        choice = (int) 3;
                        game.zoneAll = game.text.getText("zoneall");
                    } else {
                        choice = (int) 5;
                    }
                    break;
                case 13:
                    changeStage((int) 4);
                    if (game.getBattleType() == (int) 12) {
                        choice = (int) 4;
                    } else {
                        choice = (int) 6;
                    }
                    break;
                case 15:
                    changeStage((int) 4);
                    choice = (int) 0;
                    break;
                case 17:
                case 18:
                    game.eventPanel.run();
                    game.eventPanel.state = (int) 0;
                    break;
                }
                break;
            case -5:
            case 53:
                switch (stage) {
                // The confirm is accepted only after the opening animation has set choice, and
                // only once; resetting step starts the closing animation.
                case 1:
                    if (!confirming && choice != (int) -1) {
                        step = (int) 0;
                        confirming = true;
                    }
                    break;
                case 2:
                    if (game.getBattleType() == (int) 5) {
                        if (game.progress.getStageNumber() == (int) 39) {
                            game.setState((int) 16);
                            game.sound.play((int) 1);
                        } else {
                            changeStage((int) 8);
                        }
                    } else {
                        changeStage((int) 4);
                        choice = (int) 3;
                    }
                    break;
                case 3:
                    switch (choice) {
                    case 0:
                        game.playerUnits.clearSelection();
                        game.playerUnits.setAction((int) 1);
                        game.setState((int) 6);
                        break;
                    case 1:
                        changeStage((int) 6);
                        break;
                    case 2:
                        // Entry 2 restores stats 0 and 1. The restore is full when actionMenu stat
                        // 4 of the type is 100. Otherwise it adds stat 3 and stat 4 as percents of
                        // each maximum; for example, a maximum of 200 at 30 percent adds 60.
                        int unit = game.playerUnits.getCurrentIndex();
                        if (game.actionMenu.getStat((int) game.playerUnits.getUnit(unit).typeId, (int) 4) == (int) 100) {
                            game.playerUnits.setStat(unit, (int) 0, game.playerUnits.getMaxStat(unit, (int) 0));
                            game.playerUnits.setStat(unit, (int) 1, game.playerUnits.getMaxStat(unit, (int) 1));
                        } else {
                            game.playerUnits.setStat(unit, (int) 0, game.playerUnits.getStat(unit, (int) 0) + game.playerUnits.getMaxStat(unit, (int) 0) * game.actionMenu.getStat((int) game.playerUnits.getUnit(unit).typeId, (int) 3) / (int) 100);
                            game.playerUnits.setStat(unit, (int) 1, game.playerUnits.getStat(unit, (int) 1) + game.playerUnits.getMaxStat(unit, (int) 1) * game.actionMenu.getStat((int) game.playerUnits.getUnit(unit).typeId, (int) 4) / (int) 100);
                        }
                        // After the unit is marked done, the next state is chosen in priority
                        // order: another stage pending, then turn over, then the end-turn dialog
                        // when no unit is awaiting, else back to the map.
                        game.playerUnits.setDone(unit, true);
                        if (game.flags.hasNextStage()) {
                            game.setState((int) 13);
                        } else if (game.flags.isTurnOver()) {
                            game.setState((int) 5);
                        } else if (game.playerUnits.getAwaiting() == (int) 0) {
                            game.playerUnits.setAction((int) 0);
                            changeStage((int) 15);
                        } else {
                            game.playerUnits.setPending((int) 0);
                            game.playerUnits.setAction((int) 0);
                            game.setState((int) 6);
                        }
                        break;
                    case 3:
                        changeStage((int) 7);
                        break;
                    }
                    break;
                case 4:
                    switch (choice) {
                    case 0:
                        if (game.getBattleType() == (int) 12) {
                            changeStage((int) 7);
                        } else {
                            changeStage((int) 15);
                        }
                        break;
                    case 1:
                        if (game.getBattleType() == (int) 12) {
                            if (game.campaign.isDone()) {
                                changeStage((int) 12);
                            }
                        } else {
                            changeStage((int) 7);
                        }
                        break;
                    case 2:
                        if (game.getBattleType() == (int) 12) {
                            changeStage((int) 10);
                        } else if (game.campaign.isDone()) {
                            changeStage((int) 12);
                        }
                        break;
                    case 3:
                        if (game.getBattleType() == (int) 12) {
                            changeStage((int) 11);
                        } else {
                            changeStage((int) 2);
                            // loadMissionImages sets step to 0 on entry, so step = 1 takes effect
                            // only because it is assigned after changeStage.
                            step = (int) 1;
                        }
                        break;
                    case 4:
                        if (game.getBattleType() == (int) 12) {
                            changeStage((int) 13);
                        } else {
                            changeStage((int) 10);
                        }
                        break;
                    case 5:
                        if (game.getBattleType() == (int) 12) {
                            changeStage((int) 21);
                        } else {
                            changeStage((int) 11);
                        }
                        break;
                    case 6:
                        changeStage((int) 13);
                        break;
                    case 7:
                        changeStage((int) 21);
                        break;
                    }
                    break;
                case 5:
                    if (choice == (int) 0) {
                        if (game.getBattleType() == (int) 6) {
                            game.playerUnits.setDone(game.playerUnits.getCurrentIndex(), true);
                        } else if (game.getBattleType() == (int) 7) {
                            game.enemyUnits.setDone(game.enemyUnits.getSelectedIndex(), true);
                        }
                        // onStageExit is called directly instead of changeStage. The images are
                        // freed, but stage stays 5 and prevStage is untouched when control leaves
                        // for state 8 or 15.
                        onStageExit();
                        if (game.menuScreen.options.x == (int) 1) {
                            if (game.getBattleType() == (int) 6) {
                                // With options.x at 1, the command menu gets target 0 for a player
                                // attack or for an enemy attack that is countered, and target 2
                                // otherwise.
                                game.commandMenu.setTarget((int) 0);
                            } else if (game.getBattleType() == (int) 7) {
                                if (counterAttack) {
                                    game.commandMenu.setTarget((int) 0);
                                } else {
                                    game.commandMenu.setTarget((int) 2);
                                }
                            }
                            game.commandMenu.prepareMenu();
                            game.setState((int) 8);
                        } else {
                            game.setState((int) 15);
                        }
                    } else if (choice == (int) 1) {
                        changeStage((int) 6);
                    } else if (choice == (int) 2) {
                        // Choosing a stance clears the player's move and recomputes at once
                        // without leaving stage 5. With moveIndex[0] at -1 and a stance set,
                        // computeCombatResult skips its automatic pick, so hitChance[0] becomes 0.
                        moveIndex[0] = (int) -1;
                        defending = true;
                        evading = false;
                        choice = (int) 0;
                        computeCombatResult();
                    } else if (choice == (int) 3) {
                        moveIndex[0] = (int) -1;
                        defending = false;
                        evading = true;
                        choice = (int) 0;
                        computeCombatResult();
                    }
                    break;
                case 6:
                    if (game.getBattleType() == (int) 6) {
                        if (choice == (int) 0 && moveIndex[0] >= (int) 0) {
                            defending = false;
                            evading = false;
                            // Entry 0 sets busy and leaves moveIndex[0] as it was, so it is taken
                            // only while a move is kept. Entries 1 to 4 require stat 1 to cover
                            // the move's column 2 value, then select move choice - 1.
                            busy = true;
                            game.playerUnits.clearUnits();
                            game.playerUnits.setAction((int) 2);
                            game.setState((int) 6);
                        } else if (choice > (int) 0 && game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), (int) 1) >= game.battleData.stats[(int) game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).typeId][choice - (int) 1][2]) {
                            defending = false;
                            evading = false;
                            busy = false;
                            moveIndex[0] = (int) choice - (int) 1;
                            game.playerUnits.clearUnits();
                            game.playerUnits.setAction((int) 2);
                            game.setState((int) 6);
                        }
                    } else if (game.getBattleType() == (int) 7 && choice > (int) 0 && game.battleData.stats[(int) game.playerUnits.getUnit(unitIndex[0]).typeId][choice - (int) 1][1] + game.actionMenu.getStat((int) game.playerUnits.getUnit(unitIndex[0]).typeId, (int) 0) >= Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getEnemy(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y) && game.playerUnits.getStat(unitIndex[0], (int) 1) >= game.battleData.stats[(int) game.playerUnits.getUnit(unitIndex[0]).typeId][choice - (int) 1][2] && game.battleData.skills[(int) game.playerUnits.getUnit(unitIndex[0]).typeId][choice - (int) 1] != (int) 36) {
                        moveIndex[0] = (int) choice - (int) 1;
                        defending = false;
                        evading = false;
                        changeStage((int) 5);
                    }
                    break;
                case 7:
                    changeStage(prevStage);
                    if (stage == (int) 4) {
                        if (game.getBattleType() == (int) 12) {
                            choice = (int) 0;
                            game.zoneAll = game.text.getText("zoneall");
                        } else {
                            choice = (int) 1;
                        }
                    } else {
                        choice = (int) 2;
                    }
                    break;
                case 9:
                    // Accepted only once the fade has reached 10; a press during the animation is
                    // ignored.
                    if (!confirming && fadeFrame == (int) 10) {
                        confirming = true;
                    }
                    break;
                case 10:
                    game.menuScreen.handleSettingsKey(key);
                    break;
                case 12:
                    game.setState(game.getBattleType());
                    break;
                case 14:
                    // The application exits only if more than 3000 ms have passed since
                    // game.lastTime.
                    if (System.currentTimeMillis() - game.lastTime > 3000L) {
                        game.midlet.destroyApp(true);
                        game.midlet.notifyDestroyed();
                    }
                    break;
                case 15:
                    // Entry 0 ends the turn, and the turn counter advances before hasNextStage is
                    // checked. Key 49 in this stage does the same without looking at choice.
                    if (choice == (int) 0) {
                        game.progress.setTurn(game.progress.getTurn() + (int) 1);
                        if (game.flags.hasNextStage()) {
                            game.setState((int) 13);
                        } else {
                            changeStage((int) 8);
                        }
                    } else {
                        changeStage((int) 4);
                        choice = (int) 0;
                    }
                    break;
                case 16:
                    // Stage 53 leads to state 14. Any other stage resets progress, stage numbers,
                    // story and zone text before state 12.
                    if (game.progress.getStageNumber() == (int) 53) {
                        game.setState((int) 14);
                    } else {
                        game.progress.resetProgress();
                        game.numbers.resetStage();
                        game.numbers.loadImages();
                        game.story.resetStory();
                        game.story.prepareStory();
                        game.zoneAll = game.text.getText("zoneall");
                        game.setState((int) 12);
                    }
                    break;
                case 17:
                    // choice 0 leaves the dialog open unchanged.
                    if (choice == (int) 0) {
                        break;
                    }
                    if (game.getPhaseType() == (int) 2) {
                        changeStage((int) 0);
                        game.menuScreen.changeState((int) 0);
                        game.menuScreen.selection = (int) 4;
                        break;
                    } else if (game.getPhaseType() == (int) 11) {
                        changeStage((int) 0);
                        game.actionMenu.state = (int) 4;
                        game.actionMenu.index = (int) 0;
                        break;
                    }
                    game.progress.resetProgress();
                    game.numbers.resetStage();
                    game.numbers.loadImages();
                    game.setState((int) 2);
                    break;
                case 18:
                    if (choice == (int) 0) {
                        game.actionMenu.reset();
                    } else {
                        game.playerUnits.reloadImages();
                    }
                    break;
                case 19:
                    if (choice == (int) 0) {
                        game.story.showStory();
                    } else {
                        game.setState(game.getBattleType());
                    }
                    break;
                case 20:
                    if (choice == (int) 0) {
                        game.campaign.isDone();
                        game.story.skipped = true;
                        reloadOkButton();
                    }
                    game.setState(game.getBattleType());
                    break;
                }
                break;
            case -4:
            case 54:
                switch (stage) {
                case 1:
                    if (!confirming) {
                        // Left and right flip between 0 and 1. During the opening animation this
                        // turns -1 into 0, which ends the growing band at once. Presses are
                        // ignored once confirming, so the pick cannot change while the band
                        // closes.
                        choice = (int) (choice + (int) 1) % (int) 2;
                    }
                    break;
                case 10:
                    game.menuScreen.handleSettingsKey(key);
                    break;
                case 11:
                    game.menuScreen.handleSaveKey(key);
                    break;
                case 15:
                    choice = (int) (choice + (int) 1) % (int) 2;
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                    if (choice == (int) 0) {
                        choice = (int) 1;
                    } else {
                        choice = (int) 0;
                    }
                    break;
                }
                break;
            case -3:
            case 52:
                switch (stage) {
                case 1:
                    if (!confirming) {
                        choice = (int) (choice + (int) 1) % (int) 2;
                    }
                    break;
                case 10:
                    game.menuScreen.handleSettingsKey(key);
                    break;
                case 11:
                    game.menuScreen.handleSaveKey(key);
                    break;
                case 15:
                    choice = (int) (choice + (int) 1) % (int) 2;
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                    if (choice == (int) 0) {
                        choice = (int) 1;
                    } else {
                        choice = (int) 0;
                    }
                    break;
                }
                break;
            case -2:
            case 56:
                switch (stage) {
                case 3:
                    menuCursor = (int) 0;
                    // Going down past entry 3 wraps to 0, or to 1 once the unit has acted, so
                    // entry 0 is out of reach after acting. These bounds must match the four rows
                    // drawn for stage 3.
                    choice++;
                    if (choice > (int) 3) {
                        if (!game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted) {
                            choice = (int) 0;
                        } else {
                            choice = (int) 1;
                        }
                    }
                    break;
                case 4:
                    menuCursor = (int) 0;
                    choice++;
                    // These bounds must match drawFieldMenu: six entries for battle type 12 and
                    // eight otherwise.
                    if (game.getBattleType() == (int) 12) {
                        if (choice > (int) 5) {
                            choice = (int) 0;
                        }
                    } else if (choice > (int) 7) {
                        choice = (int) 0;
                    }
                    break;
                case 5:
                    // Only battle type 7 can move between the start row and the three stance rows;
                    // for type 6, choice does not move.
                    if (game.getBattleType() == (int) 7) {
                        choice++;
                        if (choice > (int) 3) {
                            choice = (int) 0;
                        }
                    }
                    break;
                case 6:
                    // Five rows: header row 0 and moves 1 to 4.
                    choice++;
                    if (choice > (int) 4) {
                        choice = (int) 0;
                    }
                    break;
                case 10:
                    game.menuScreen.handleSettingsKey(key);
                    break;
                case 11:
                    game.menuScreen.handleHelpKey(key);
                    break;
                }
                break;
            case -1:
            case 50:
                switch (stage) {
                case 3:
                    menuCursor = (int) 0;
                    choice--;
                    // Mirror of the down key: the lowest entry is 0, or 1 once the unit has acted,
                    // and going below it wraps to 3.
                    if (!game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted && choice < (int) 0 || game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted && choice < (int) 1) {
                        choice = (int) 3;
                    }
                    break;
                case 4:
                    menuCursor = (int) 0;
                    choice--;
                    if (choice < (int) 0) {
                        if (game.getBattleType() == (int) 12) {
                            choice = (int) 5;
                        } else {
                            choice = (int) 7;
                        }
                    }
                    break;
                case 5:
                    if (game.getBattleType() == (int) 7) {
                        choice--;
                        if (choice < (int) 0) {
                            choice = (int) 3;
                        }
                    }
                    break;
                case 6:
                    choice--;
                    if (choice < (int) 0) {
                        choice = (int) 4;
                    }
                    break;
                case 10:
                    game.menuScreen.handleSettingsKey(key);
                    break;
                case 11:
                    game.menuScreen.handleHelpKey(key);
                    break;
                // Up in stages 13 and 15 acts as a cancel back to stage 4, the same as the -7 key.
                case 13:
                    changeStage((int) 4);
                    if (game.getBattleType() == (int) 12) {
                        choice = (int) 4;
                    } else {
                        choice = (int) 6;
                    }
                    break;
                case 15:
                    changeStage((int) 4);
                    choice = (int) 0;
                    break;
                }
                break;
            case 49:
                // Key 49 in stage 13 closes the story and resets progress before going to state 2.
                if (stage == (int) 13) {
                    game.story.closeStory();
                    game.progress.resetProgress();
                    game.numbers.resetStage();
                    game.numbers.loadImages();
                    game.setState((int) 2);
                } else if (stage == (int) 15) {
                    game.progress.setTurn(game.progress.getTurn() + (int) 1);
                    if (game.flags.hasNextStage()) {
                        game.setState((int) 13);
                    } else {
                        changeStage((int) 8);
                    }
                }
                break;
            case 55:
            case 57:
                switch (stage) {
                case 7:
                    game.actionMenu.handleKey(key);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Loads "/img/logo/<name>.png". Any exception is printed and null is returned, so callers must
     * allow for a null image.
     */
    public Image loadLogoImage(String name){
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/img/logo/").append(name).append(".png").toString());
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("load_Image:").append(name).append(" don't exist!").toString());
        }
        return image;

    }

    //------------------------------------------------------------------------------------------
    // 退出确认界面
    //------------------------------------------------------------------------------------------

    Image exitImage;
    Image[] exitFrames;
    int subStage;
    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;

    /**
     * 绘制退出确认界面
     */
    public void paint(Graphics g) {
        // 设置背景色为黑色
        g.setColor(0x000000);
        // 填充整个屏幕
        g.fillRect(0, 0, game.screen.x, game.screen.y);
        // 子阶段
        switch (subStage) {
            // Sub-stage 0 draws the prompt with frames 0 and 1 in the bottom corners, checking
            // each for null first. Sub-stage 1 draws exitImage centred, with frames 3 and 2 in the
            // corners.
            case 0:
                g.setColor(0xffffff);
                g.drawString("确认退出", game.screen.x / 2, game.screen.y / 2 - 10, Graphics.HCENTER | Graphics.TOP);
                if (exitFrames != null && exitFrames[0] != null) {
                    g.drawImage(exitFrames[0], 0, game.screen.y, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (exitFrames != null && exitFrames[1] != null) {
                    g.drawImage(exitFrames[1], game.screen.x, game.screen.y, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            case 1:
                g.drawImage(exitImage, game.screen.x / 2, game.screen.y / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(exitFrames[3], 0, game.screen.y, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(exitFrames[2], game.screen.x, game.screen.y, Graphics.RIGHT | Graphics.BOTTOM);
                break;
        }
    }


    /**
     * 按键处理
     */
    public void handleKey(int keyCode) {
        if (keyCode == -6) {       // 左软键
            switch (subStage) {
                case 0:            // 取消退出, 返回上一阶段
                    // Cancelling frees the exit images and returns to prevStage. choice is set
                    // afterwards, because changeStage resets it, to the last field-menu entry: 5
                    // for battle type 12 and 7 otherwise.
                    releaseExitImages();
                    changeStage(prevStage);
                    if (game.getBattleType() == 12) {
                        choice = 5;
                    } else {
                        choice = 7;
                    }
                    break;
                case 1:
                    game.loading = false;
                    break;
            }
        } else if (keyCode == -7) {  // 右软键
            switch (subStage) {
                case 0:
                    // The first right-soft press only moves to sub-stage 1; a second press ends
                    // the application.
                    subStage = 1;
                    int unused = 0;
                    break;
                case 1:            // 终止应用
                    game.midlet.destroyApp(true);
                    game.midlet.notifyDestroyed();
                    break;
            }
        }
    }

    /**
     * 加载退出界面资源
     */
    public void loadExitImages() {
        // The four frames are "00" to "03"; any that fail to load stay null.
        exitImage = loadLogoImage("exit");
        exitFrames = new Image[4];

        for (int i = 0; i < 4; i++) {
            exitFrames[i] = loadLogoImage(new StringBuffer().append("0").append(i).toString());
        }

    }

    public void releaseExitImages() {
        exitImage = null;
        exitFrames = null;
    }

    int lastPressTime = 0;

    // CombatEffect, MapRenderer and the dialogs read the exchange and the battle under these names.
    int getSkill(int side) {
        return getMoveIndex(side);
    }

    int getHitRate(int side) {
        return getHitChance(side);
    }

    boolean isMissed() {
        return getHit();
    }

    void setMissed(boolean value) {
        setHit(value);
    }

    boolean isCritical() {
        return getCritical();
    }

    boolean isPlayerAttack() {
        return isCounterAttack();
    }

    // The defend stance takes 30 percent off the damage and ends the exchange after one strike.
    boolean isTaming() {
        return getDefending();
    }

    // An evading defender does not strike back.
    boolean isBattleOver() {
        return getEvading();
    }

    boolean isCleared() {
        return game.popup.isStageComplete();
    }

    // The score is the player side's value, which the results raise.
    int getScore() {
        return game.playerUnits.getValue();
    }

    void setScore(int value) {
        game.playerUnits.setValue(value);
    }

    // The active count is the player side's energy, which defeated enemies raise.
    int getActiveCount() {
        return game.playerUnits.getEnergy();
    }

    void setActiveCount(int value) {
        game.playerUnits.setEnergy(value);
    }

    void setPhase(int value) {
        game.phase.setValue(value);
    }

    void start(int newStage) {
        changeStage(newStage);
    }

    int countAt(int side) {
        return moveIndex[side];
    }

    int unitAt(int side) {
        return unitIndex[side];
    }

    // The effect id of the player's chosen move.
    int typeId() {
        return moveIndex[0] < 0 ? -1 : game.mapRenderer.unitLayouts[game.playerUnits.getUnit(unitIndex[0]).typeId][moveIndex[0]];
    }
}
