/*
 * Runs a set of numbered battle-map overlays: the deploy popup, mission briefing, field menus,
 * combat preview, move list, phase banner, mission-clear banner, settings and text pages, small
 * dialogs, the result tally and an exit screen. The stage field picks the overlay. changeStage
 * runs onStageExit for the old stage, which drops its images, then onStageEnter for the new one,
 * which loads images and resets per-stage counters. Each frame renderStage draws the current stage
 * and advances its animation counters, and handleKeyAction sends key codes to the current stage,
 * often changing stage or the game state. computeCombatResult fills the unit, move, hit-chance,
 * stance and roll fields that the preview draws and that other code reads through the getters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面
 */
public class BattleScreen {

    /**
     * Shared game context; every stage reads units, map, text, menus and drawing helpers through
     * it, and stage hand-offs end in game.setState calls.
     */
    GameContext game;
    /**
     * Selects the branch taken by onStageEnter, onStageExit, renderStage and handleKeyAction.
     * Stage 0 matches no case in any of those switches, so it draws nothing and ignores keys.
     */
    int stage;

    int getStage() { return stage; }

    //--------------------------------- 字段 ---------------------------------
    int prevStage;
    /**
     * Highlighted entry of whatever the current stage shows. Its range depends on the stage: -1
     * while the deploy popup is still opening, 0..1 in the yes/no dialogs, 0..3 in stage 3 and
     * stage 5, 0..4 in the stage 6 move list, and 0..5 or 0..7 in stage 4, depending on the
     * layout.
     */
    int choice;
    /**
     * Slots 0..5 hold the six popup frames that drawConfirmDialog composes into two buttons, and
     * slot 6 holds the select image; initEndingPopup fills all seven and releaseEndingImages
     * clears them.
     */
    Image[] endingImages = new Image[7];
    /**
     * Frame counter for the deploy popup. It counts 0..4 while the band opens, flips between 0 and
     * 1 to animate the highlighted button, and counts from 0 up to 10 while the popup closes.
     * loadMissionImages also resets it.
     */
    int step;
    /**
     * In stage 1 it switches drawConfirmDialog to its closing animation. In stage 9 it makes the
     * banner fade back out. Entering either stage clears it, and the select key sets it.
     */
    boolean confirming;
    /**
     * One slot shared by the briefing sheet in stage 2 and the clear banner in stage 9. Each of
     * those stages nulls it on exit, so the two never hold it at once.
     */
    Image missionImage;
    /**
     * Stage 9 animation counter. It climbs from 0 to 10 while the banner opens and falls back to 0
     * after the player confirms.
     */
    int fadeFrame;
    Image[] fieldMenuImages = new Image[7];
    /**
     * Slide offset of the highlighted field-menu row, from 0 to 4. It is multiplied by 4 px when
     * drawn, and the up and down keys reset it to 0.
     */
    int menuSlide;
    /**
     * Twelve images shared by the stage 5 preview and the stage 6 move list. Both stages' exits
     * null all twelve, and both entries reload them.
     */
    Image[] battleImages = new Image[12];
    /**
     * Cycles 0, 1, 2 once per preview frame. Each step moves the arrow 6 px left and adds 35 to
     * the highlight blend; at 0 the highlight is not drawn, so the selected row blinks.
     */
    int blinkPhase;
    /**
     * Set when the move list confirms entry 0 while a move is kept, cleared when a new move is
     * picked. Other code reads it through isBusy.
     */
    boolean busy;
    /**
     * The two combatants' list indices, written by computeCombatResult, setUnitIndex and
     * loadPlayerUnit. Slot 0 is looked up in playerUnits and slot 1 in enemyUnits wherever they
     * are read here.
     */
    int[] unitIndex = new int[2];
    /**
     * Per-side hit chance in percent, clamped to 0..100 at the end of computeCombatResult. The
     * preview draws slot 1 in the left box and slot 0 in the right box.
     */
    int[] hitChance = new int[2];
    /**
     * Chosen move row per side, with -1 for none. The player side indexes four move rows, and
     * setMoveIndex keeps the enemy side at 0 or 1.
     */
    int[] moveIndex = new int[2];
    /**
     * Two banner images for stage 8. Slot 0 is shown for battle types 5, 7 and 16, and slot 1 for
     * any other type.
     */
    Image[] phaseImages = new Image[2];
    /**
     * Frame counter for the stage 8 banner. It sets the banner's x position and decides when the
     * banner hands control back to the map.
     */
    int phaseTimer;
    // The defend stance takes 30 percent off the damage and ends the exchange after one strike;
    // an evading defender does not strike back.
    boolean defending;
    /**
     * Stance flag. In computeCombatResult it cuts the hit chance of the side attacking the evader
     * by 15 percent of itself, and the preview marks the evade row in red while it is set.
     */
    boolean evading;
    /**
     * Outcome of the hit roll in computeCombatResult. Every recompute rolls it again, and
     * setMissed can override it.
     */
    boolean missed;
    boolean critical;
    /**
     * Set only in the enemy-attack branch of computeCombatResult. It decides which side's hit
     * chance the miss roll uses and which combat target stage 5 passes on.
     */
    boolean counterAttack;
    /**
     * Loaded on entry to stage 2 and to stages 12..15, and drawn by drawSaveDoneDialog. Leaving
     * those stages nulls it.
     */
    Image okButton;
    /**
     * Sprite sheet used by drawPanelFrame and drawResultScreen. Stage 2 and stage 16 each load it
     * on entry and null it on exit.
     */
    Image resultImage;
    /**
     * Copied from the popup when the stage 9 banner has faded out. This happens before
     * changeStage(16), because computeResultScore reads it on entry to stage 16.
     */
    boolean sideQuestDone;
    String title;
    /**
     * Text loaded on entry to stage 6. drawBattleMenu draws one of its lines per move row, picking
     * the line by the row index.
     */
    String moveNames;
    /**
     * Result grade from 0 to 4. drawResultScreen uses it to pick one of five 81 px wide frames in
     * the result sheet, and it lowers bonusScore by 1000 per grade.
     */
    int resultLevel;
    /**
     * lostCount and the four score fields after it are written together by computeResultScore on
     * entry to stage 16 and only drawn by drawResultScreen.
     */
    int lostCount;
    int lossPenalty;
    int bonusScore;
    int supportBonus;
    int totalReward;
    boolean locked;
    int counter;
    /**
     * Cycles 0..3 once per move-list frame. Values 0 and 1 draw the row highlight in the brighter
     * green and 2 and 3 in the darker green, so the color changes every two frames.
     */
    int animFrame = 0;

    //--------------------------------- 方法 ---------------------------------
    public BattleScreen(GameContext game) {
        this.game = game;
    }

    /**
     * Drawing is switched off for the whole swap. The old stage releases its images first, then
     * the new stage loads, so the two stages' images are not held at the same time.
     */
    void changeStage(int newStage) {
        game.setDrawEnabled(false);
        onStageExit();
        // A unit that has already acted enters the stage 3 menu on row 1. The up and down handlers
        // never let such a unit reach row 0.
        if (newStage == 3 && game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted) {
            choice = 1;
        } else {
            choice = 0;
        }
        // Saved so that stage 7 and the exit screen can return to the stage that opened them
        // through changeStage(prevStage).
        prevStage = stage;
        stage = newStage;
        // Runs after stage is assigned because loaders such as loadFieldMenuImages branch on the
        // new value. It also runs after choice is set, so initEndingPopup's choice of -1 overrides
        // the 0 chosen above.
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

    boolean isMissed() {
        return missed;
    }

    int getHitChance(int side) {
        return hitChance[side];
    }

    int getMoveIndex(int side) {
        return moveIndex[side];
    }

    int getUnitIndex(int side) {
        return unitIndex[side];
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * Sets stage to 0 directly. No exit handler runs, so the images loaded for the stage being
     * left stay referenced.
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

    void setMissed(boolean value) {
        missed = value;
    }

    /**
     * For side 1 any value outside 0..1, including -1, becomes 0. As a result the stance reset
     * below can only fire for side 0.
     */
    void setMoveIndex(int side, int move) {
        // 敌方只允许两种招式
        if (side == 1 && (move < 0 || move > 1)) {
            move = 0;
        }
        moveIndex[side] = move;
        // Clearing the player's move also drops any defend or evade stance. computeCombatResult
        // then picks a move or stance again from scratch, because it only does so when all three
        // are unset.
        if (move == -1) {
            defending = false;
            evading = false;
        }
    }

    /**
     * Like resetStage, this skips changeStage, so no enter or exit handler runs.
     */
    void setStage(int value) {
        stage = value;
    }

    void setUnitIndex(int side, int value) {
        unitIndex[side] = value;
    }

    boolean isCounterAttack() {
        return counterAttack;
    }

    /**
     * Fills only slot 0; slot 1 keeps whatever index it held before.
     */
    void loadPlayerUnit() {
        unitIndex[0] = game.playerUnits.getCurrentIndex();
    }

    /**
     * Loads each stage's images and resets its counters. Stages with no case here, such as 19 and
     * 20, draw with images owned by other objects.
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
            // The preview numbers are computed before its images load, so the first stage 5 frame
            // already has them. The combat images are released first so the two image sets are not
            // held together.
            computeCombatResult();
            game.combat.releaseImages();
            loadBattleImages();
            break;
        case 6:
            // The move-name text is looked up by a key built from "attname" and a unit type.
            // Battle type 6, and mode 16, use the player's current unit; battle type 7 picks the
            // unit through enemyUnits' current index.
            if (game.getBattleType() == 6 || game.getMode() == 16) {
                game.imagePath = new StringBuffer().append("attname").append(game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).type).toString();
            } else if (game.getBattleType() == 7) {
                game.imagePath = new StringBuffer().append("attname").append(game.playerUnits.getUnit(game.enemyUnits.getCurrentIndex()).type).toString();
            }
            /* 根据单位类型ID获取单位名称资源键并加载文本 */
            moveNames = game.text.loadText(game.imagePath);
            loadBattleImages();
            break;
        case 7:
            // Stage 7 hands its drawing and keys 55 and 57 to actionMenu. Its exit releases
            // actionMenu's images.
            game.actionMenu.drawMenu();
            break;
        case 8:
            loadPhaseImages();
            break;
        case 9:
            // The counter and the flag are reset so the banner opens from its thinnest stripe and
            // runs forward.
            missionImage = GraphicsUtil.loadImage("popup/mission/clear");
            fadeFrame = 0;
            confirming = false;
            break;
        case 10:
            game.menu.resetSelection();
            game.menu.loadOptionImages();
            break;
        case 11:
            game.menu.resetSelection();
            game.menu.loadHelpImages();
            break;
        case 12:
        case 13:
        case 14:
        case 15:
            // All four dialog stages load the ok button on entry and release it on exit, whichever
            // of them draws it.
            reloadOkButton();
            break;
        case 16:
            // Scores are computed once, on entry, and later frames only draw them. This entry
            // relies on sideQuestDone having been set before changeStage(16).
            computeResultScore();
            break;
        case 17:
        case 18:
            // drawTutorialDialog draws only for campaign state 0, so both stages start in the
            // state it can show.
            game.campaign.state = 0;
            break;
        case 21:
            loadExitImages();
            break;
        }
    }
    /**
     * Mirrors onStageEnter: each case drops what the matching entry loaded. Stages 17..20 own no
     * images here and have nothing to release.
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
        // Stages 5 and 6 share battleImages, so each exit clears all twelve along with the combat
        // images. Each entry reloads them.
        case 5:
            game.combat.releaseImages();
            releaseBattleImages();
            break;
        case 6:
            game.combat.releaseImages();
            releaseBattleImages();
            break;
        case 7:
            game.actionMenu.releaseImages();
            break;
        case 8:
            releasePhaseImages();
            break;
        case 9:
            missionImage = null;
            break;
        case 10:
            game.menu.clearOptionImages();
            break;
        case 11:
            game.menu.clearHelpImages();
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
     * Called once per frame. Stages 14 and 17 have no drawer here, and several drawers also
     * advance animation counters or end their own stage, so drawing drives these stages forward.
     */
    void renderStage() {
        switch (stage) {
        case 1:
            drawConfirmDialog();
            break;
        case 2:
            drawMission();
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
            drawMissionClear();
            break;
        case 10:
            game.menu.drawSettings();
            break;
        case 11:
            game.menu.drawTextPage();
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
     * Loads "popup/ending_text_0" to "_5" into slots 0..5. A choice of -1 marks the opening
     * animation, and the select key is ignored until drawConfirmDialog sets choice to 0.
     */
    void initEndingPopup() {
        for (int i = 0; i < 6; i++) {
            game.imagePath = new StringBuffer().append("popup/ending_text_").append(i).toString();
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
     * Three phases share step. Opening grows the band over five frames. The idle phase shows a
     * prompt and two buttons, yes at x+42 for choice 0 and no at x+72 for choice 1. Closing blinks
     * the chosen button, then shrinks the band and applies the choice at step 10. The key handler
     * sets step to 0 when it sets confirming.
     */
    void drawConfirmDialog() {
        int i;
        /** 展开动画阶段 */
        if (!confirming) {
            /** 展开动画: 矩形框逐渐展开 */
            if (choice == -1 && step < 5) {
                /** 绘制背景框, 高度随step增加而扩展 */
                GraphicsUtil.fillRectColor(0, game.getCenter().y - (step * 2), game.getScreenSize().x, step * 4, 50, 182, 146, 255);
                // The band is drawn step*4 px tall around the centre line, so frames 0..4 draw
                // heights 0, 4, 8, 12 and 16 before the full 22 px band takes over.
                step++;
                if (step >= 5) {
                    // choice only becomes 0 after the last opening frame. That unblocks the select
                    // key and shows the yes button highlighted.
                    choice = 0;
                }
            } else {
                GraphicsUtil.drawLine(0, game.getCenter().y - 13, game.getScreenSize().x, game.getCenter().y - 13, 50);
                GraphicsUtil.fillRectColor(0, game.getCenter().y - 11, game.getScreenSize().x, 22, 50, 182, 146, 255);
                GraphicsUtil.drawLine(0, game.getCenter().y + 13, game.getScreenSize().x, game.getCenter().y + 13, 50);
                game.text.drawText(game.getCenter().x - 88, game.getCenter().y + 10, "\u8981\u51fa\u5f81\u5417?", 0, 255, 255, 255, true, 0, 0, 0);
                // The highlighted button is drawn from one of two frames chosen by step (slot 0 or
                // 4 for yes, slot 1 or 5 for no), so it animates. The other button is drawn from
                // slot 3 or slot 2.
                if (choice == 0) {
                    if (step == 0) {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + 42, game.getCenter().y, endingImages[0], 100, 1, 3);
                    } else {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + 42, game.getCenter().y, endingImages[4], 100, 1, 3);
                    }
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + 72, game.getCenter().y, endingImages[3], 100, 1, 3);
                } else {
                    if (step == 0) {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + 72, game.getCenter().y, endingImages[1], 100, 1, 3);
                    } else {
                        GraphicsUtil.drawImageAnchored(game.getCenter().x + 72, game.getCenter().y, endingImages[5], 100, 1, 3);
                    }
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + 42, game.getCenter().y, endingImages[2], 100, 1, 3);
                }
                // Flips step between 0 and 1 each idle frame, which alternates the highlighted
                // button's two frames.
                step = (step < 1) ? step + 1 : 0;
            }
        } else {
            /** 收缩动画阶段 */
            if (step <= 5) {
                GraphicsUtil.drawLine(0, game.getCenter().y - 13, game.getScreenSize().x, game.getCenter().y - 10, 50);
                GraphicsUtil.fillRectColor(0, game.getCenter().y - 11, game.getScreenSize().x, 22, 50, 182, 146, 255);
                GraphicsUtil.drawLine(0, game.getCenter().y + 13, game.getScreenSize().x, game.getCenter().y + 9, 50);
                game.text.drawText(game.getCenter().x - 88, game.getCenter().y + 10, "\u8981\u51fa\u5f81\u5417?", 0, 255, 255, 255, true, 0, 0, 0);
                GraphicsUtil.drawImageAnchored(game.getCenter().x + 42, game.getCenter().y, endingImages[0], 100, 1, 3);
                GraphicsUtil.drawImageAnchored(game.getCenter().x + 72, game.getCenter().y, endingImages[1], 100, 1, 3);
                if (choice == 0) {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + 72, game.getCenter().y, endingImages[3], 100, 1, 3);
                } else {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + 42, game.getCenter().y, endingImages[2], 100, 1, 3);
                }
                // For steps 0..5 the chosen button's bright frame is drawn only on even steps, so
                // it flashes three times before the band shrinks.
                if (choice == 0 && step % 2 == 0) {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + 42, game.getCenter().y, endingImages[4], 100, 1, 3);
                } else if (choice == 1 && step % 2 == 0) {
                    GraphicsUtil.drawImageAnchored(game.getCenter().x + 72, game.getCenter().y, endingImages[5], 100, 1, 3);
                }
            } else {
                // Steps 6..9 shrink the band from 16 px: height 16-(step-5)*4 gives 12, 8, 4, 0,
                // and the top edge moves 2 px down per step to keep it centred.
                GraphicsUtil.fillRectColor(0, game.getCenter().y - 8 + (step - 5) * 2, game.getScreenSize().x, 16 - (step - 5) * 4, 50, 182, 146, 255);
            }
            step++;
            /** 执行选择结果 */
            if (step >= 10) {
                // Yes: every enemy unit whose type is below 12 is added to the player list at the
                // same position and then removed from the enemy list. The map images are then
                // reloaded and the game moves to state 5.
                if (choice == 0) {
                    releaseOkButton();
                    game.popup.clearGameoverImages();
                    game.popup.drawGameOver();
                    int count = game.enemyUnits.getCount();
                    for (i = 0; i < count; i++) {
                        if (game.enemyUnits.getUnit(i).type < 12) {
                            game.playerUnits.addUnit(game.enemyUnits.getUnit(i).type);
                            game.playerUnits.setPosition(game.playerUnits.getCount() - 1, game.enemyUnits.getUnit(i).position);
                            game.enemyUnits.removeEnemy(i);
                        }
                    }
                    game.mapRenderer.loadImages();
                    game.setState(5);
                } else {
                    // No: each player unit's tile is written back through setTile, its slot is set
                    // to -1, the list count becomes 0, and the game returns to state 4 with the
                    // popup marked confirmed.
                    for (i = 0; i < game.playerUnits.getCount(); i++) {
                        game.map.setTile(game.playerUnits.getUnit(i).position, game.map.getTile(game.playerUnits.getUnit(i).position));
                        game.playerUnits.setSlot(i, -1);
                    }
                    game.playerUnits.setCount(0);
                    game.mapRenderer.loadImages();
                    game.setState(4);
                    game.popup.setConfirmed(1);
                }
            }
        }
    }

    /**
     * Loads the briefing sheet, the result sheet used by drawPanelFrame, and the ok button.
     * releaseMissionImages nulls all three.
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
     * Draws a 140 px wide framed box centred on x, with its bottom edge near y-15. The corner
     * pieces are cut from resultImage at source x 410 (rows 2 and 17) and mirrored with -1 on the
     * right, with colored lines and fills between them. resultImage must already be loaded.
     */
    void drawPanelFrame(int x, int y) {
        // dy is 2: the top pieces move up and the bottom pieces move down by it, and the fills add
        // the matching 4 px to their heights (42+4 and 15+4).
        int dy = 4 / 2;
        GraphicsUtil.drawImageAt(x - 70, y - 60 - dy, 12, 15, resultImage, 410, 2, 100, 1, 0);
        GraphicsUtil.drawImageAt(x - 70, y - 30 + dy, 12, 15, resultImage, 410, 17, 100, 1, 0);
        GraphicsUtil.drawImageAt(x + 70, y - 60 - dy, 12, 15, resultImage, 410, 2, 100, -1, 24);
        GraphicsUtil.drawImageAt(x + 70, y - 30 + dy, 12, 15, resultImage, 410, 17, 100, -1, 24);
        GraphicsUtil.setColor(107, 95, 97);
        GraphicsUtil.drawLine(x - 58, y - 60 - dy, x + 57, y - 60 - dy, 100);
        GraphicsUtil.setColor(87, 82, 98);
        GraphicsUtil.drawLine(x - 58, y - 17 + dy, x + 57, y - 17 + dy, 100);
        GraphicsUtil.setColor(35, 42, 59);
        GraphicsUtil.drawLine(x - 58, y - 16 + dy, x + 57, y - 16 + dy, 100);
        GraphicsUtil.fillRectColor(x - 58, y - 59 - dy, 116, 42 + 4, 100, 22, 17, 33);
        GraphicsUtil.fillRectColor(x - 70, y - 45 - dy, 2, 15 + 4, 100, 74, 60, 74);
        GraphicsUtil.fillRectColor(x + 68, y - 45 - dy, 2, 15 + 4, 100, 74, 60, 74);
        GraphicsUtil.fillRectColor(x - 68, y - 45 - dy, 10, 15 + 4, 100, 22, 17, 33);
        GraphicsUtil.fillRectColor(x + 58, y - 45 - dy, 10, 15 + 4, 100, 22, 17, 33);
    }

    /**
     * The whole sheet is drawn 35 px higher through a translate that the last line undoes, so
     * every draw in between must keep that pair balanced. Three framed boxes hold the three text
     * lines for the current map.
     */
    void drawMission() {
        int wrapWidth = 140;
        GraphicsUtil.graphics.translate(0, -35);
        game.actionMenu.drawPanel(1, game.getCenter().x - 88, game.getCenter().y - 90, 214, 0);
        // The displayed mission number is remapped from the map number. Maps 1..3 show as is,
        // 7..13 show one less, and maps above 18 show three less. Maps 4, 14, 16 and 18 show a
        // number, a symbol and 1, while 5, 6, 15 and 17 end in 2. For example map 16 shows 14 then
        // 1, and map 17 shows 14 then 2.
        if (game.map.getNumber() < 4) {
            game.numbers.drawNumber(3, game.getCenter().x - 88 + 38, game.getCenter().y - 90 + 11, game.map.getNumber(), false, 1);
        } else if (7 <= game.map.getNumber() && game.map.getNumber() <= 9) {
            game.numbers.drawNumber(3, game.getCenter().x - 88 + 38, game.getCenter().y - 90 + 11, game.map.getNumber() - 1, false, 1);
        } else if (10 <= game.map.getNumber() && game.map.getNumber() <= 13) {
            game.numbers.drawNumber(3, game.getCenter().x - 88 + 33, game.getCenter().y - 90 + 11, game.map.getNumber() - 1, false, 2);
        } else if (game.map.getNumber() == 4 || game.map.getNumber() == 14 || game.map.getNumber() == 16 || game.map.getNumber() == 18) {
            if (game.map.getNumber() == 4) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 27, game.getCenter().y - 90 + 11, 4, false, 1);
            } else if (game.map.getNumber() == 14) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 20, game.getCenter().y - 90 + 11, 13, false, 2);
            } else if (game.map.getNumber() == 16) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 20, game.getCenter().y - 90 + 11, 14, false, 2);
            } else if (game.map.getNumber() == 18) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 20, game.getCenter().y - 90 + 11, 15, false, 2);
            }
            game.numbers.drawSymbol(2, game.getCenter().x - 88 + 35, game.getCenter().y - 90 + 11);
            game.numbers.drawNumber(3, game.getCenter().x - 88 + 41, game.getCenter().y - 90 + 11, 1, false, 1);
        } else if (game.map.getNumber() == 5 || game.map.getNumber() == 6 || game.map.getNumber() == 15 || game.map.getNumber() == 17) {
            if (game.map.getNumber() == 5) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 27, game.getCenter().y - 90 + 11, 4, false, 1);
            } else if (game.map.getNumber() == 6) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 27, game.getCenter().y - 90 + 11, 5, false, 1);
            } else if (game.map.getNumber() == 15) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 20, game.getCenter().y - 90 + 11, 13, false, 2);
            } else if (game.map.getNumber() == 17) {
                game.numbers.drawNumber(3, game.getCenter().x - 88 + 20, game.getCenter().y - 90 + 11, 14, false, 2);
            }
            game.numbers.drawSymbol(2, game.getCenter().x - 88 + 35, game.getCenter().y - 90 + 11);
            game.numbers.drawNumber(3, game.getCenter().x - 88 + 41, game.getCenter().y - 90 + 11, 2, false, 1);
        } else if (game.map.getNumber() > 18) {
            game.numbers.drawNumber(0, game.getCenter().x - 88 + 33, game.getCenter().y - 90 + 11, game.map.getNumber() - 3, false, 2);
        }
        // Both the heading and the three labels below are cut from missionImage by source x (98
        // for the heading; 0, 25 and 50 for the labels) with a fixed height of 13.
        GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - 90 + 10, 49, 13, missionImage, 98, 0, 100, 1, 17);
        drawPanelFrame(game.getCenter().x, game.getCenter().y + 8);
        drawPanelFrame(game.getCenter().x, game.getCenter().y + 66 + 5);
        drawPanelFrame(game.getCenter().x, game.getCenter().y + 132 + 3);
        GraphicsUtil.drawImageAt(game.getCenter().x - 60, game.getCenter().y - 67, 25, 13, missionImage, 0, 0, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x - 60, game.getCenter().y - 3, 25, 13, missionImage, 25, 0, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x - 60, game.getCenter().y + 61, 48, 13, missionImage, 50, 0, 100, 1, 0);
        // Each map owns three entries of unitTexts starting at (number-1)*3, drawn top to bottom
        // in the order +0, +2, +1. The map number must be at least 1 for the index to be valid.
        game.text.drawLines(game.getCenter().x - 65, game.getCenter().y - 40 + 9, TextData.unitTexts[(game.map.getNumber() - 1) * 3], 20, wrapWidth, 0, 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
        game.text.drawLines(game.getCenter().x - 65, game.getCenter().y + 20 + 11, TextData.unitTexts[(game.map.getNumber() - 1) * 3 + 2], 20, wrapWidth, 0, 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
        game.text.drawLines(game.getCenter().x - 65, game.getCenter().y + 80 + 14, TextData.unitTexts[(game.map.getNumber() - 1) * 3 + 1], 20, wrapWidth, 0, 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
        GraphicsUtil.graphics.translate(0, 35);
    }

    /**
     * Slot 0 is the top bar, slots 1 to 5 load "menu/fieldmenu/00" to "04", and slot 6 holds the
     * label strip for stage 3 or stage 4. The seven slots match releaseFieldMenuImages, which also
     * releases the actionMenu images loaded here. Resetting menuSlide restarts the slide-in.
     */
    void loadFieldMenuImages() {
        fieldMenuImages[0] = GraphicsUtil.loadImage("menu/fieldmenu/top");
        // Builds "menu/fieldmenu/00" to "04" for slots 1..5; only slots 1 and 2 are drawn by
        // drawFieldMenu.
        for (int i = 0; i < 5; i++) {
            if (i > 10) {
                game.imagePath = new StringBuffer().append("menu/fieldmenu/").append(i).toString();
            } else {
                game.imagePath = new StringBuffer().append("menu/fieldmenu/0").append(i).toString();
            }
            fieldMenuImages[i + 1] = GraphicsUtil.loadImage(game.imagePath);
        }
        // The label strip depends on the stage being entered, which is why changeStage assigns
        // stage before calling onStageEnter.
        if (stage == 3) {
            fieldMenuImages[6] = GraphicsUtil.loadImage("menu/fieldmenu/text_00");
        } else {
            fieldMenuImages[6] = GraphicsUtil.loadImage("menu/fieldmenu/text_01");
        }
        game.actionMenu.loadImages();
        menuSlide = 0;
    }

    void releaseFieldMenuImages() {
        int k;
        for (k = 0; k < 7; k++) {
            fieldMenuImages[k] = null;
        }
        game.actionMenu.releaseImages();
    }

    /**
     * Rows sit 16 px apart. The selected row is pushed right by menuSlide * 4, and menuSlide
     * climbs to 4 and stops, giving a 16 px slide over four frames that the up and down keys
     * restart. choice indexes the width and offset arrays, so it must stay within the active
     * layout: 0..3, 0..5 or 0..7, as the key handler keeps it.
     */
    void drawFieldMenu() {
        // Everything here is drawn from the screen's top-left corner, and each row is 16 px lower
        // than the one above it.
        GraphicsUtil.drawImageAnchored(0, 0, fieldMenuImages[0], 40, 1, 0);
        if (stage == 3) {
            // Stage 3 labels are 31 px wide at source x i*31. Row 0 of the strip holds the plain
            // labels and row 12 the highlighted ones.
            for (int i = 0; i < 4; i++) {
                if (i == choice) {
                    GraphicsUtil.drawImageAnchored(-16 + menuSlide * 4, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
                    GraphicsUtil.drawImageAnchored(52 + menuSlide * 4, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
                    GraphicsUtil.drawImageAt(6 + menuSlide * 4, 8 + i * 16, 31, 12, fieldMenuImages[6], i * 31, 0, 100, 1, 0);
                } else {
                    GraphicsUtil.drawImageAnchored(-16, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
                    GraphicsUtil.drawImageAnchored(52, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
                    GraphicsUtil.drawImageAt(6, 8 + i * 16, 31, 12, fieldMenuImages[6], i * 31, 0, 100, 1, 0);
                }
            }
            // The selected label is drawn again from strip row 12 over the plain one, moving with
            // the same slide offset.
            GraphicsUtil.drawImageAt(6 + menuSlide * 4, 8 + choice * 16, 31, 12, fieldMenuImages[6], choice * 31, 12, 100, 1, 0);
        } else if (game.getBattleType() == 12) {
            int[] menuWidths = new int[]{30, 30, 30, 30, 42, 30};
            int[] menuOffsets = new int[]{35, 65, 125, 155, 185, 227};
            for (int i = 0; i < 6; i++) {
                if (i == choice) {
                    GraphicsUtil.drawImageAnchored(-16 + menuSlide * 4, i * 16 + 6, fieldMenuImages[1], 50, 1, 0);
                    GraphicsUtil.drawImageAnchored(52 + menuSlide * 4, i * 16 + 6, fieldMenuImages[2], 50, 1, 0);
                    GraphicsUtil.drawImageAt(4 + menuSlide * 4, i * 16 + 8, menuWidths[i], 12, fieldMenuImages[6], menuOffsets[i], 0, 100, 1, 0);
                } else {
                    GraphicsUtil.drawImageAnchored(-16, i * 16 + 6, fieldMenuImages[1], 50, 1, 0);
                    GraphicsUtil.drawImageAnchored(52, i * 16 + 6, fieldMenuImages[2], 50, 1, 0);
                    GraphicsUtil.drawImageAt(4, i * 16 + 8, menuWidths[i], 12, fieldMenuImages[6], menuOffsets[i], 0, 100, 1, 0);
                }
            }
            GraphicsUtil.drawImageAt(4 + menuSlide * 4, choice * 16 + 8, menuWidths[choice], 12, fieldMenuImages[6], menuOffsets[choice], 12, 100, 1, 0);
        } else {
            int[] menuWidths = new int[]{30, 30, 30, 30, 30, 30, 42, 30};
            int[] menuOffsets = new int[]{5, 35, 65, 95, 125, 155, 185, 227};
            for (int i = 0; i < 8; i++) {
                if (i == choice) {
                    GraphicsUtil.drawImageAnchored(-16 + menuSlide * 4, i * 16 + 6, fieldMenuImages[1], 50, 1, 0);
                    GraphicsUtil.drawImageAnchored(52 + menuSlide * 4, i * 16 + 6, fieldMenuImages[2], 50, 1, 0);
                    GraphicsUtil.drawImageAt(4 + menuSlide * 4, i * 16 + 8, menuWidths[i], 12, fieldMenuImages[6], menuOffsets[i], 0, 100, 1, 0);
                } else {
                    GraphicsUtil.drawImageAnchored(-16, i * 16 + 6, fieldMenuImages[1], 50, 1, 0);
                    GraphicsUtil.drawImageAnchored(52, i * 16 + 6, fieldMenuImages[2], 50, 1, 0);
                    GraphicsUtil.drawImageAt(4, i * 16 + 8, menuWidths[i], 12, fieldMenuImages[6], menuOffsets[i], 0, 100, 1, 0);
                }
            }
            GraphicsUtil.drawImageAt(4 + menuSlide * 4, choice * 16 + 8, menuWidths[choice], 12, fieldMenuImages[6], menuOffsets[choice], 12, 100, 1, 0);
        }
        // Stops at 4, so after four frames the selection sits a full 16 px to the right and stays
        // there until the next up or down key.
        if (menuSlide < 4) {
            menuSlide++;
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
        int attackableCount = 0;
        // Any mode not listed in these two conditions leaves unitIndex as it was, and falls into
        // the final branch that sets both chances to 100.
        if (game.getMode() == 7 || game.getBattleType() == 7 && game.getMode() == 10) {
            unitIndex[0] = game.enemyUnits.getCurrentIndex();
            unitIndex[1] = game.enemyUnits.getSelectedIndex();
        } else if (game.getMode() == 6 || game.getBattleType() == 6 && game.getMode() == 10) {
            unitIndex[0] = game.playerUnits.getCurrentIndex();
            unitIndex[1] = game.playerUnits.getTargetIndex();
        }
        // Player attack: the enemy picks its reply and stance, then both chances are computed and
        // the player's hit and critical rolls are made.
        if (game.getMode() == 6 || game.getBattleType() == 6 && game.getMode() == 10) {
            moveIndex[1] = -1;
            // The reply is the first of the enemy's two moves whose reach in column 1 is at least
            // the Manhattan distance and whose cost in column 2 its stat 1 covers. For example, at
            // distance 3, move 0 with reach 2 fails; move 1 with reach 4 and cost 10 is taken if
            // stat 1 is 12.
            for (int j = 0; j < 2; j++) {
                if (game.mapRenderer.moveStats[game.enemyUnits.getUnit(unitIndex[1]).type][j][1] >= Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y) && game.enemyUnits.getStat(unitIndex[1], 1) >= game.mapRenderer.moveStats[game.enemyUnits.getUnit(unitIndex[1]).type][j][2]) {
                    moveIndex[1] = j;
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
            if (moveIndex[1] == -1 || game.enemyUnits.getStat(unitIndex[1], 0) <= game.enemyUnits.getMaxStat(unitIndex[1], 0) / 4) {
                if (game.enemyUnits.getStat(unitIndex[1], 0) > game.enemyUnits.getMaxStat(unitIndex[1], 0) / 4) {
                    defending = true;
                } else {
                    evading = true;
                }
            }
            // Chance is move column 3 plus the attacker's stat 8 minus the defender's stat 9. For
            // example 70 + 10 - 5 = 75. If the attacker stands on terrain of kind 3, that tile's
            // percentage is added: with 20 it becomes 75 + 15 = 90. If the defender stands on kind
            // 4, its tile's percentage is subtracted instead.
            if (moveIndex[0] != -1) {
                hitChance[0] = game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][moveIndex[0]][3] + game.playerUnits.getStat(unitIndex[0], 8) - game.enemyUnits.getStat(unitIndex[1], 9);
                if (game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 3) == 3) {
                    hitChance[0] += hitChance[0] * game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 4) / 100;
                }
                if (game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 3) == 4) {
                    hitChance[0] -= hitChance[0] * game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 4) / 100;
                }
            } else {
                hitChance[0] = 0;
            }
            // An evading enemy takes 15 percent of the chance off, truncated: 90 becomes 90 - 13 =
            // 77.
            if (evading) {
                hitChance[0] -= hitChance[0] * 15 / 100;
            }
            if (hitChance[0] < 0) {
                hitChance[0] = 0;
            }
            // The enemy's chance uses the same formula with the roles swapped; with no reply move
            // it is 0.
            if (moveIndex[1] != -1) {
                hitChance[1] = game.mapRenderer.moveStats[game.enemyUnits.getUnit(unitIndex[1]).type][moveIndex[1]][3] + game.enemyUnits.getStat(unitIndex[1], 8) - game.playerUnits.getStat(unitIndex[0], 9);
                if (game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 3) == 3) {
                    hitChance[1] += hitChance[1] * game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 4) / 100;
                }
                if (game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 3) == 4) {
                    hitChance[1] -= hitChance[1] * game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 4) / 100;
                }
            } else {
                hitChance[1] = 0;
            }
            if (hitChance[1] < 0) {
                hitChance[1] = 0;
            }
            // The roll counts as a miss when the draw is not below hitChance[0]. At this point a
            // chance above 100 has not yet been capped.
            missed = false;
            if (GraphicsUtil.randomInt(100) >= hitChance[0]) {
                missed = true;
            }
            critical = false;
            // The critical roll needs a kept move, and compares the draw with the player's stat 6
            // plus the move's column 7.
            if (moveIndex[0] >= 0 && GraphicsUtil.randomInt(100) < game.playerUnits.getStat(unitIndex[0], 6) + game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][moveIndex[0]][7]) {
                critical = true;
            }
        } else if (game.getMode() == 7 || game.getBattleType() == 7 && game.getMode() == 10) {
            // Picks the first of four moves that is in reach, is affordable and has a column 4
            // value other than 36. Reach here adds actionMenu stat 0 for the unit type to column
            // 1, the same test drawBattleMenu and the stage 6 key handler use.
            if (moveIndex[0] == -1 && !defending && !evading) {
                for (int j = 0; j < 4; j++) {
                    if (game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][j][1] + game.actionMenu.getStat(game.playerUnits.getUnit(unitIndex[0]).type, 0) >= Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y) && game.playerUnits.getStat(unitIndex[0], 1) >= game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][j][2] && game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][j][4] != 36) {
                        attackableIndices[j] = j;
                        attackableCount++;
                        moveIndex[0] = j;
                        break;
                    }
                }
            }
            // With no usable move, the same quarter rule as the enemy applies: above a quarter of
            // max stat 0 the unit defends, otherwise it evades.
            if (moveIndex[0] == -1 && !defending && !evading) {
                if (game.playerUnits.getStat(unitIndex[0], 0) > game.playerUnits.getMaxStat(unitIndex[0], 0) / 4) {
                    defending = true;
                } else {
                    evading = true;
                }
            }
            // A counter needs a kept move and no stance, and succeeds when the draw is below
            // actionMenu stat 5 for the unit type.
            counterAttack = false;
            if (moveIndex[0] != -1 && !defending && !evading && GraphicsUtil.randomInt(100) < game.actionMenu.getStat(game.playerUnits.getUnit(unitIndex[0]).type, 5)) {
                counterAttack = true;
            }
            if (moveIndex[0] != -1) {
                hitChance[0] = game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][moveIndex[0]][3] + game.playerUnits.getStat(unitIndex[0], 8) - game.enemyUnits.getStat(unitIndex[1], 9);
                if (game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 3) == 3) {
                    hitChance[0] += hitChance[0] * game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 4) / 100;
                }
                if (game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 3) == 4) {
                    hitChance[0] -= hitChance[0] * game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 4) / 100;
                }
            } else {
                hitChance[0] = 0;
            }
            if (hitChance[0] < 0) {
                hitChance[0] = 0;
            }
            if (moveIndex[1] != -1) {
                hitChance[1] = game.mapRenderer.moveStats[game.enemyUnits.getUnit(unitIndex[1]).type][moveIndex[1]][3] + game.enemyUnits.getStat(unitIndex[1], 8) - game.playerUnits.getStat(unitIndex[0], 9);
                if (game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 3) == 3) {
                    hitChance[1] += hitChance[1] * game.map.getTerrainBonus(game.enemyUnits.getUnit(unitIndex[1]).position, 4) / 100;
                }
                if (game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 3) == 4) {
                    hitChance[1] -= hitChance[1] * game.map.getTerrainBonus(game.playerUnits.getUnit(unitIndex[0]).position, 4) / 100;
                }
            } else {
                hitChance[1] = 0;
            }
            // An evading player takes 15 percent off the enemy's chance, mirroring the
            // player-attack branch.
            if (evading) {
                hitChance[1] -= hitChance[1] * 15 / 100;
            }
            if (hitChance[1] < 0) {
                hitChance[1] = 0;
            }
            // Each branch draws its own number. Without a counter, the miss test uses the enemy's
            // chance; with a counter, it uses the player's.
            missed = false;
            if (!counterAttack && GraphicsUtil.randomInt(100) >= hitChance[1]) {
                missed = true;
            } else if (counterAttack && GraphicsUtil.randomInt(100) >= hitChance[0]) {
                missed = true;
            }
            critical = false;
            // Critical in this branch belongs to the enemy's move: its stat 6 plus the move's
            // column 7.
            if (moveIndex[1] >= 0 && GraphicsUtil.randomInt(100) < game.enemyUnits.getStat(unitIndex[1], 6) + game.mapRenderer.moveStats[game.enemyUnits.getUnit(unitIndex[1]).type][moveIndex[1]][7]) {
                critical = true;
            }
        } else {
            // For any other mode both chances are simply 100, and no roll flags are touched.
            hitChance[0] = 100;
            hitChance[1] = 100;
        }
        // Caps both chances to 0..100 so the two-digit preview boxes stay in range.
        for (int j = 0; j < 2; j++) {
            if (hitChance[j] < 0) {
                hitChance[j] = 0;
            }
            if (hitChance[j] > 100) {
                hitChance[j] = 100;
            }
        }
    }

    /**
     * In drawing order, slot 0 is the window top, 1 the repeated 6 px strip, 2 the bottom, 3 and 7
     * the two headers, 4 and 5 the option bars, 6 the arrow, 8 the move table header, 9 and 10 the
     * side images, and 11 the percent mark.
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
        for (k = 0; k < 12; k++) {
            battleImages[k] = null;
        }
    }

    /**
     * The left half of the preview shows the enemy (unitIndex[1]) and the right half the player
     * (unitIndex[0]). The option list below has four rows: confirm, counter, defend and evade,
     * matching the stage 5 choice values 0..3.
     */
    void drawBattleScreen() {
        // The frame is drawn 20 px higher, the inner boxes 2 px lower than that, and combat info
        // 13 px lower again. Each translate is undone later in the method, so the net shift is
        // zero.
        GraphicsUtil.graphics.translate(0, -20);
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - 65, battleImages[0], 50, 1, 17);
        int i;
        // Twenty-four 6 px strips build the window body, and one more is drawn 5 px back up to
        // close the gap above the bottom piece.
        for (i = 0; i < 24; i++) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - 65 + 17 + i * 6, battleImages[1], 100, 1, 17);
        }
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - 65 + 17 + i * 6 - 5, battleImages[1], 100, 1, 17);
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y + 65 + 41, battleImages[2], 100, 1, 33);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - 88 + 10, game.getCenter().y - 67 + 1, battleImages[3], 100, 1, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - 88 + 4 - 16, game.getCenter().y - 65 + 17, 200, 36, 100, 189, 242, 36);
        GraphicsUtil.fillRectColor(game.getCenter().x - 88 + 5 - 16, game.getCenter().y - 65 + 18, 94, 20, 100, 109, 0, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x + 5, game.getCenter().y - 65 + 18, 94, 20, 100, 36, 36, 85);
        game.text.drawText(game.getCenter().x - 88 + 45 - 8, game.getCenter().y - 65 + 36 + 2, game.mapRenderer.getName(game.enemyUnits.getUnit(unitIndex[1]).type), 17, 255, 255, 255, false, 0, 0, 0);
        game.text.drawText(game.getCenter().x + 45 + 8, game.getCenter().y - 65 + 36 + 2, game.mapRenderer.getName(game.playerUnits.getUnit(unitIndex[0]).type), 17, 255, 255, 255, false, 0, 0, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - 88 - 2, game.getCenter().y - 65 + 46, 77, 5, 100, 146, 0, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - 88 - 1, game.getCenter().y - 65 + 47, 75, 3, 100, 73, 0, 0);
        if (game.enemyUnits.getMaxStat(unitIndex[1], 0) > 0) {
            // The bar is 75 px at full stat 0 and scales down with integer division: 30 of 120
            // gives 18 px. The max > 0 guard avoids dividing by zero.
            GraphicsUtil.fillRectColor(game.getCenter().x - 88 - 1, game.getCenter().y - 65 + 47, game.enemyUnits.getStat(unitIndex[1], 0) * 75 / game.enemyUnits.getMaxStat(unitIndex[1], 0), 3, 100, 255, 0, 0);
        }
        game.numbers.drawLabel(game.getCenter().x - 88 - 2, game.getCenter().y - 65 + 40, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x + 13, game.getCenter().y - 65 + 46, 77, 5, 100, 146, 0, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x + 14, game.getCenter().y - 65 + 47, 75, 3, 100, 73, 0, 0);
        if (game.playerUnits.getMaxStat(unitIndex[0], 0) > 0) {
            GraphicsUtil.fillRectColor(game.getCenter().x + 14, game.getCenter().y - 65 + 47, game.playerUnits.getStat(unitIndex[0], 0) * 75 / game.playerUnits.getMaxStat(unitIndex[0], 0), 3, 100, 255, 0, 0);
        }
        game.numbers.drawLabel(game.getCenter().x + 13, game.getCenter().y - 65 + 40, 0);
        game.numbers.drawNumber(2, game.getCenter().x - 88 + 6 + 4, game.getCenter().y - 65 + 39, game.enemyUnits.getStat(unitIndex[1], 0), false, 6);
        game.numbers.drawSymbol(3, game.getCenter().x - 88 + 6 + 4 + 30, game.getCenter().y - 65 + 39);
        game.numbers.drawNumber(2, game.getCenter().x - 88 + 6 + 4 + 30 + 4, game.getCenter().y - 65 + 39, game.enemyUnits.getMaxStat(unitIndex[1], 0), false, 6);
        game.numbers.drawNumber(2, game.getCenter().x + 5 + 20, game.getCenter().y - 65 + 39, game.playerUnits.getStat(unitIndex[0], 0), false, 6);
        game.numbers.drawSymbol(3, game.getCenter().x + 5 + 20 + 30, game.getCenter().y - 65 + 39);
        game.numbers.drawNumber(2, game.getCenter().x + 5 + 20 + 30 + 4, game.getCenter().y - 65 + 39, game.playerUnits.getMaxStat(unitIndex[0], 0), false, 6);
        // The arrow points one way for battle type 6 and is mirrored for type 7. Its tip piece
        // moves 6 px left per blink step, so it pulses toward the defender.
        if (game.getBattleType() == 6) {
            GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - 65 + 20, 21, 15, battleImages[6], 0, 0, 50, 1, 17);
            GraphicsUtil.drawImageAt(game.getCenter().x + 2 - blinkPhase * 6, game.getCenter().y - 65 + 20, 9, 15, battleImages[6], 21, 0, 100, 1, 0);
        } else if (game.getBattleType() == 7) {
            GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - 65 + 20, 21, 15, battleImages[6], 0, 0, 50, -1, 17);
            GraphicsUtil.drawImageAt(game.getCenter().x + 2 - blinkPhase * 6, game.getCenter().y - 65 + 20, 9, 15, battleImages[6], 21, 0, 100, -1, 0);
        }
        GraphicsUtil.graphics.translate(0, 2);
        GraphicsUtil.drawRectColor(game.getCenter().x - 88 + 4 - 16, game.getCenter().y - 65 + 17 + 34, 60, 20, 100, 189, 242, 36);
        // hitChance[1], the enemy side, goes in the left box and hitChance[0] in the right box,
        // each followed by the percent image.
        game.numbers.drawNumber(3, game.getCenter().x - 88 + 4 + 8, game.getCenter().y - 65 + 58, hitChance[1], false, 2);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - 88 + 4 + 24 + 5, game.getCenter().y - 65 + 59, battleImages[11], 100, 1, 0);
        GraphicsUtil.drawRectColor(game.getCenter().x - 88 + 4 + 102 + 20, game.getCenter().y - 65 + 17 + 34, 61, 20, 100, 189, 242, 36);
        game.numbers.drawNumber(3, game.getCenter().x - 88 + 4 + 102 + 40, game.getCenter().y - 65 + 58, hitChance[0], false, 2);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - 88 + 4 + 102 + 40 + 21, game.getCenter().y - 65 + 59, battleImages[11], 100, 1, 0);
        GraphicsUtil.drawRectColor(game.getCenter().x - 88 + 57 - 8, game.getCenter().y - 65 + 17 + 34, 78, 20, 100, 189, 242, 36);
        GraphicsUtil.fillRectColor(game.getCenter().x - 88 + 57 - 8, game.getCenter().y - 65 + 17 + 35, 78, 19, 100, 0, 36, 0);
        GraphicsUtil.fillRectColor(game.getCenter().x - 88 + 59 - 8, game.getCenter().y - 65 + 17 + 37, 74, 15, 100, 36, 73, 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 17 + 43 + 2, "\u547d\u4e2d\u7387", 3, 73, 219, 0, false, 0, 0, 0);
        GraphicsUtil.drawImageAnchored(game.getCenter().x + 53 + 16, game.getCenter().y - 3 + 16, battleImages[9], 100, 1, 17);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - 53 - 16, game.getCenter().y - 3 + 16, battleImages[10], 100, 1, 17);
        GraphicsUtil.graphics.translate(0, 13);
        game.combat.drawInfo();
        GraphicsUtil.graphics.translate(0, -13);
        // The attacking side gets a fixed label. The defending side's label follows its stance:
        // one label with no stance, another when defending, another when evading.
        if (game.getBattleType() == 6) {
            game.text.drawText(game.getCenter().x + 53 + 16, game.getCenter().y + 50 + 32 + 2, "\u653b\u51fb", 3, 0, 0, 0, true, 255, 255, 255);
        } else if (!defending && !evading) {
            game.text.drawText(game.getCenter().x + 53 + 16, game.getCenter().y + 50 + 32 + 2, "\u53cd\u51fb", 3, 0, 0, 0, true, 255, 255, 255);
        } else if (defending) {
            game.text.drawText(game.getCenter().x + 53 + 16, game.getCenter().y + 50 + 32 + 2, "\u9632\u5fa1", 3, 0, 0, 0, true, 255, 255, 255);
        } else if (evading) {
            game.text.drawText(game.getCenter().x + 53 + 16, game.getCenter().y + 50 + 32 + 2, "\u8eb2\u907f", 3, 0, 0, 0, true, 255, 255, 255);
        }
        if (game.getBattleType() == 7) {
            game.text.drawText(game.getCenter().x - 53 - 16, game.getCenter().y + 50 + 32 + 2, "\u653b\u51fb", 3, 255, 255, 255, true, 0, 0, 0);
        } else if (!defending && !evading) {
            game.text.drawText(game.getCenter().x - 53 - 16, game.getCenter().y + 50 + 32 + 2, "\u53cd\u51fb", 3, 0, 0, 0, true, 255, 255, 255);
        } else if (defending) {
            game.text.drawText(game.getCenter().x - 53 - 16, game.getCenter().y + 50 + 32 + 2, "\u9632\u5fa1", 3, 0, 0, 0, true, 255, 255, 255);
        } else if (evading) {
            game.text.drawText(game.getCenter().x - 53 - 16, game.getCenter().y + 50 + 32 + 2, "\u8eb2\u907f", 3, 0, 0, 0, true, 255, 255, 255);
        }
        // The confirm row uses bar slot 4 and the three stance rows use slot 5, 22 px apart. The
        // selected row is tinted white with strength blinkPhase*35 and gets an arrow, but only
        // when blinkPhase is above 0.
        if (choice == 0 && blinkPhase > 0) {
            GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - 65 + 59 + 14, battleImages[4], 100, 1, 17, true, blinkPhase * 35, 255, 255, 255);
            GraphicsUtil.drawImageAt(game.getCenter().x - 50, game.getCenter().y - 65 + 59 + 14, 21, 15, battleImages[6], 0, 0, 50, -1, 17);
            GraphicsUtil.drawImageAt(game.getCenter().x + 2 - blinkPhase * 6 - 50, game.getCenter().y - 65 + 59 + 14, 9, 15, battleImages[6], 21, 0, 100, -1, 0);
        } else {
            GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - 65 + 59 + 14, battleImages[4], 100, 1, 17, false, 0, 0, 0, 0);
        }
        for (int k = 0; k < 3; k++) {
            if (choice == k + 1 && blinkPhase > 0) {
                GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - 65 + 96 + k * 22, battleImages[5], 100, 1, 17, true, blinkPhase * 35, 255, 255, 255);
                GraphicsUtil.drawImageAt(game.getCenter().x - 40, game.getCenter().y - 65 + 96 + k * 22, 21, 15, battleImages[6], 0, 0, 50, -1, 17);
                GraphicsUtil.drawImageAt(game.getCenter().x + 2 - blinkPhase * 6 - 40, game.getCenter().y - 65 + 96 + k * 22, 9, 15, battleImages[6], 21, 0, 100, -1, 0);
            } else {
                GraphicsUtil.drawImageOrBlended(game.getCenter().x, game.getCenter().y - 65 + 96 + k * 22, battleImages[5], 100, 1, 17, false, 0, 0, 0, 0);
            }
        }
        game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 69 + 14 + 2, "\u6218\u6597\u5f00\u59cb", 3, 255, 255, 255, false, 0, 0, 0);
        // Each stance row's label turns red when it is the current one: counter when neither flag
        // is set, then defend, then evade. This shows the stance the preview was computed with.
        if (!defending && !evading) {
            game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 90 + 16 + 2, "\u53cd \u51fb", 3, 255, 0, 0, false, 0, 0, 0);
        } else {
            game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 90 + 16 + 2, "\u53cd \u51fb", 3, 255, 255, 255, false, 0, 0, 0);
        }
        if (defending) {
            game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 112 + 16 + 2, "\u9632 \u5fa1", 3, 255, 0, 0, false, 0, 0, 0);
        } else {
            game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 112 + 16 + 2, "\u9632 \u5fa1", 3, 255, 255, 255, false, 0, 0, 0);
        }
        if (evading) {
            game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 134 + 16 + 2, "\u8eb2 \u907f", 3, 255, 0, 0, false, 0, 0, 0);
        } else {
            game.text.drawText(game.getCenter().x, game.getCenter().y - 65 + 134 + 16 + 2, "\u8eb2 \u907f", 3, 255, 255, 255, false, 0, 0, 0);
        }
        GraphicsUtil.graphics.translate(0, -2);
        GraphicsUtil.graphics.translate(0, 20);
        // Wraps after 2, giving a three-frame cycle that the highlight and arrow share.
        blinkPhase++;
        if (blinkPhase > 2) {
            blinkPhase = 0;
        }
    }

    /**
     * Draws the move table: a title row then four move rows 20 px apart, with columns for attack,
     * reach, accuracy, critical and cost. The highlighted row is drawn at choice*20, so choice 0
     * highlights the title row.
     */
    void drawBattleMenu() {
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - 55, battleImages[0], 70, 1, 17);
        int i;
        // The body uses 19 strips here instead of 24, and the overlap strip sits 4 px back, so
        // this window is shorter than the preview.
        for (i = 0; i < 19; i++) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - 55 + 17 + i * 6, battleImages[1], 100, 1, 17);
        }
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y - 55 + 17 + i * 6 - 4, battleImages[1], 100, 1, 17);
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y + 55 + 32, battleImages[2], 100, 1, 33);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - 88 + 10, game.getCenter().y - 55 + 1, battleImages[7], 100, 1, 0);
        GraphicsUtil.drawImageAnchored(game.getCenter().x - 88 - 11, game.getCenter().y - 55 + 17, battleImages[8], 100, 1, 0);
        GraphicsUtil.graphics.translate(0, 6);
        // The highlight alternates between two greens every two frames as animFrame runs 0..3.
        animFrame = (animFrame + 1) % 4;
        if (animFrame < 2) {
            GraphicsUtil.fillRectColor(game.getCenter().x - 88 + 5 - 16, game.getCenter().y - 55 + 26 + choice * 20, 198, 20, 100, 100, 149, 0);
        } else {
            GraphicsUtil.fillRectColor(game.getCenter().x - 88 + 5 - 16, game.getCenter().y - 55 + 26 + choice * 20, 198, 20, 100, 60, 109, 0);
        }
        GraphicsUtil.drawRectColor(game.getCenter().x - 88 + 4 - 16, game.getCenter().y - 55 + 25, 199, 101, 100, 189, 242, 36);
        GraphicsUtil.setColor(189, 242, 36);
        // Five vertical lines divide the table into its columns. Their x positions are sums of
        // column widths measured from the left edge of the window.
        GraphicsUtil.drawLine(game.getCenter().x - 88 + 4 + 53 + 8, game.getCenter().y - 55 + 46, game.getCenter().x - 88 + 4 + 53 + 8, game.getCenter().y - 55 + 51 + 75, 100);
        GraphicsUtil.drawLine(game.getCenter().x - 88 + 4 + 53 + 34 + 12, game.getCenter().y - 55 + 46, game.getCenter().x - 88 + 4 + 53 + 34 + 12, game.getCenter().y - 55 + 51 + 75, 100);
        GraphicsUtil.drawLine(game.getCenter().x - 88 + 4 + 53 + 34 + 25 + 4, game.getCenter().y - 55 + 46, game.getCenter().x - 88 + 4 + 53 + 34 + 25 + 4, game.getCenter().y - 55 + 51 + 75, 100);
        GraphicsUtil.drawLine(game.getCenter().x - 88 + 4 + 53 + 34 + 25 + 22 + 8, game.getCenter().y - 55 + 46, game.getCenter().x - 88 + 4 + 53 + 34 + 25 + 22 + 8, game.getCenter().y - 55 + 51 + 75, 100);
        GraphicsUtil.drawLine(game.getCenter().x - 88 + 4 + 53 + 34 + 25 + 22 + 18 + 11, game.getCenter().y - 55 + 46, game.getCenter().x - 88 + 4 + 53 + 34 + 25 + 22 + 18 + 11, game.getCenter().y - 55 + 51 + 75, 100);
        for (int k = 0; k < 4; k++) {
            GraphicsUtil.drawLine(game.getCenter().x - 88 + 4 - 16, game.getCenter().y - 55 + 31 + 15 + k * 20, game.getCenter().x - 88 + 4 + 167 + 16, game.getCenter().y - 55 + 31 + 15 + k * 20, 100);
        }
        // Enemy attack, the counter case, uses the first branch, which reds out any move that is
        // out of reach, unaffordable or has effect 36. Battle types 6 and 16 and mode 16 use the
        // second branch, which only checks cost against the current unit's stat 1.
        if (game.getBattleType() != 6 && game.getBattleType() != 16 && game.getMode() != 16) {
            int typeId = game.playerUnits.getUnit(game.enemyUnits.getCurrentIndex()).type;
            int dist = Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y);
            game.text.drawText(game.getCenter().x, game.getCenter().y - 55 + 25 + 19 + 2, "\u673a\u7532\u683c\u6597", 17, 255, 0, 0, false, 0, 0, 0);
            for (int j = 0; j < 4; j++) {
                if (game.mapRenderer.moveStats[typeId][j][1] + game.actionMenu.getStat(game.playerUnits.getUnit(unitIndex[0]).type, 0) >= dist && game.playerUnits.getStat(unitIndex[0], 1) >= game.mapRenderer.moveStats[typeId][j][2] && game.mapRenderer.moveEffects[typeId][j] != 36) {
                    game.text.drawLines(game.getCenter().x - 88 - 9, game.getCenter().y - 55 + 25 + 19 + (j + 1) * 20 + 2, moveNames, 0, game.getScreenSize().x, j, 0, 0, 255, 255, 255, false, 0, 0, 0, 0);
                } else {
                    game.text.drawLines(game.getCenter().x - 88 - 9, game.getCenter().y - 55 + 25 + 19 + (j + 1) * 20 + 2, moveNames, 0, game.getScreenSize().x, j, 0, 0, 255, 0, 0, false, 0, 0, 0, 0);
                }
                // Attack is the base in column 0 raised by stat 2 percent: base 40 with stat 2 at
                // 25 shows 40 + 10 = 50.
                int attack = game.mapRenderer.moveStats[typeId][j][0] + game.mapRenderer.moveStats[typeId][j][0] * game.playerUnits.getStat(unitIndex[0], 2) / 100;
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 56 + 2, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 3, attack, false, 5);
                // Reach is column 1 plus actionMenu stat 0 for the unit type, the same sum the
                // reach test above uses.
                int reach = game.mapRenderer.moveStats[typeId][j][1] + game.actionMenu.getStat(game.playerUnits.getUnit(unitIndex[0]).type, 0);
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 3, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, reach, false, 2);
                int accuracy = game.mapRenderer.moveStats[typeId][j][3] + game.playerUnits.getStat(unitIndex[0], 8);
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 22, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, accuracy, false, 3);
                // The displayed critical chance is capped at 99 so it fits the two-digit field;
                // computeCombatResult does not apply this cap.
                int crit = game.mapRenderer.moveStats[typeId][j][7] + game.playerUnits.getStat(unitIndex[0], 6);
                if (crit > 99) {
                    crit = 99;
                }
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 25 + 22 + 3, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, crit, false, 2);
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 25 + 22 + 23, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, game.mapRenderer.moveStats[typeId][j][2], false, 2);
            }
        } else {
            int typeId = game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).type;
            game.text.drawText(game.getCenter().x, game.getCenter().y - 55 + 25 + 19 + 2, "\u673a\u7532\u683c\u6597", 17, 255, 255, 255, false, 0, 0, 0);
            for (int j = 0; j < 4; j++) {
                // An unaffordable move is drawn red, and 2 px lower than an affordable one.
                if (game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), 1) < game.mapRenderer.moveStats[game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).type][j][2]) {
                    game.text.drawLines(game.getCenter().x - 88 - 9, game.getCenter().y - 55 + 25 + 19 + (j + 1) * 20 + 4, moveNames, 0, game.getScreenSize().x, j, 0, 0, 255, 0, 0, false, 0, 0, 0, 0);
                } else {
                    game.text.drawLines(game.getCenter().x - 88 - 9, game.getCenter().y - 55 + 25 + 19 + (j + 1) * 20 + 2, moveNames, 0, game.getScreenSize().x, j, 0, 0, 255, 255, 255, false, 0, 0, 0, 0);
                }
                int attack = game.mapRenderer.moveStats[typeId][j][0] + game.mapRenderer.moveStats[typeId][j][0] * game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), 2) / 100;
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 56 + 2, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, attack, false, 5);
                int reach = game.mapRenderer.moveStats[typeId][j][1] + game.actionMenu.getStat(game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).type, 0);
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 3, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, reach, false, 2);
                int accuracy = game.mapRenderer.moveStats[typeId][j][3] + game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), 8);
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 22, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, accuracy, false, 3);
                int crit = game.mapRenderer.moveStats[typeId][j][7] + game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), 6);
                if (crit > 99) {
                    crit = 99;
                }
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 25 + 22 + 3, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, crit, false, 2);
                game.numbers.drawNumber(4, game.getCenter().x - 89 + 4 + 61 + 34 + 25 + 22 + 24, game.getCenter().y - 55 + 25 + 18 + (j + 1) * 20 + 4, game.mapRenderer.moveStats[typeId][j][2], false, 2);
            }
        }
        // Removes the 6 px shift from the table, then anchors the cursor icon to the bottom-right
        // corner of the screen.
        GraphicsUtil.graphics.translate(0, -6);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, game.actionMenu.cursorIcon, 100, 1, 40);
    }

    /**
     * The timer starts at 0 so each visit plays the slide from the right edge.
     */
    void loadPhaseImages() {
        phaseImages[0] = GraphicsUtil.loadImage("popup/phase0");
        phaseImages[1] = GraphicsUtil.loadImage("popup/phase1");
        phaseTimer = 0;
    }

    void releasePhaseImages() {
        phaseImages[0] = null;
        phaseImages[1] = null;
    }

    /**
     * The banner slides in from the right over three frames, then holds at the centre. Once the
     * timer passes 9 it hands control back to the map for one side's phase.
     */
    void drawPhaseTransition() {
        int baseX;
        // For frames 0..2, x = cx + (3 - t) * (cx + 70) / 3. With cx = 120 this gives 310, 246 and
        // 183, and from frame 3 the banner sits at 120.
        if (phaseTimer < 3) {
            baseX = game.getCenter().x + (3 - phaseTimer) * (game.getCenter().x + 70) / 3;
        } else if (3 <= phaseTimer && phaseTimer < 13) {
            baseX = game.getCenter().x;
        } else {
            baseX = game.getCenter().x - (phaseTimer - 13) * (game.getCenter().x + 70) / 3;
        }
        if (!(game.getBattleType() == 5 || game.getBattleType() == 7 || game.getBattleType() == 16)) {
            GraphicsUtil.drawImageAnchored(baseX, game.getCenter().y, phaseImages[1], 100, 1, 3);
        } else {
            GraphicsUtil.drawImageAnchored(baseX, game.getCenter().y, phaseImages[0], 100, 1, 3);
        }
        GraphicsUtil.setColor(255, 255, 255);
        GraphicsUtil.drawLine(0, game.getCenter().y - 10, game.getScreenSize().x, game.getCenter().y - 10, 100);
        GraphicsUtil.drawLine(0, game.getCenter().y - 8, game.getScreenSize().x, game.getCenter().y - 8, 100);
        GraphicsUtil.drawLine(0, game.getCenter().y + 7, game.getScreenSize().x, game.getCenter().y + 7, 100);
        GraphicsUtil.drawLine(0, game.getCenter().y + 9, game.getScreenSize().x, game.getCenter().y + 9, 100);
        // The middle pair of lines is blue for battle types 5 and 7 and red otherwise. Type 16
        // gets the red lines even though it uses banner slot 0.
        if (game.getBattleType() == 5 || game.getBattleType() == 7) {
            GraphicsUtil.setColor(36, 73, 170);
        } else {
            GraphicsUtil.setColor(146, 0, 0);
        }
        GraphicsUtil.drawLine(0, game.getCenter().y - 9, game.getScreenSize().x, game.getCenter().y - 9, 100);
        GraphicsUtil.drawLine(0, game.getCenter().y + 8, game.getScreenSize().x, game.getCenter().y + 8, 100);
        // The timer is checked after the increment: the frame drawn at 9 raises it to 10, which
        // starts the hand-off.
        phaseTimer++;
        if (phaseTimer > 9) {
            // For types 5, 7 and 16, the first player unit whose type is not -1 is selected on the
            // map and passed to removeUnit. The map then scrolls to centre the cursor, and the
            // game moves to state 6 with action 0.
            if (game.getBattleType() == 5 || game.getBattleType() == 7 || game.getBattleType() == 16) {
                for (int i = 0; i < game.playerUnits.getCount(); i++) {
                    if (game.playerUnits.getUnit(i).type != -1) {
                        game.map.selectUnit(game.playerUnits.getUnit(i).position);
                        game.playerUnits.removeUnit(i);
                        break;
                    }
                }
                // Tiles are 20 px, so the offset is half the screen minus cursor*20. On a 240x320
                // screen with the cursor at (6,4) this gives (0, 80).
                game.map.scrollTo(-game.map.getCursor().x * 20 + (game.getScreenSize().x >> 1), -game.map.getCursor().y * 20 + (game.getScreenSize().y >> 1));
                game.playerUnits.setAction(0);
                game.setState(6);
            } else if (game.getBattleType() == 6) {
                game.playerUnits.clearActive();
                game.enemyUnits.setAction(0);
                game.setState(7);
            }
        }
    }

    /**
     * Frames 0..3 widen the band (fill heights 3, 9, 21 and 33 px, edge lines at ±3, ±6, ±12 and
     * ±18). From frame 4 on, the banner image sits centred. The select key only sets confirming
     * once the counter has reached 10.
     */
    void drawMissionClear() {
        switch (fadeFrame) {
        case 0:
            GraphicsUtil.drawLine(0, game.getCenter().y - 3, game.getScreenSize().x, game.getCenter().y - 3, 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - 1, game.getScreenSize().x, 3, 50, 100, 100, 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + 3, game.getScreenSize().x, game.getCenter().y + 3, 50);
            break;
        case 1:
            GraphicsUtil.drawLine(0, game.getCenter().y - 6, game.getScreenSize().x, game.getCenter().y - 6, 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - 4, game.getScreenSize().x, 9, 50, 100, 100, 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + 6, game.getScreenSize().x, game.getCenter().y + 6, 50);
            break;
        case 2:
            GraphicsUtil.drawLine(0, game.getCenter().y - 12, game.getScreenSize().x, game.getCenter().y - 12, 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - 10, game.getScreenSize().x, 21, 50, 100, 100, 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + 12, game.getScreenSize().x, game.getCenter().y + 12, 50);
            break;
        default:
            GraphicsUtil.drawLine(0, game.getCenter().y - 18, game.getScreenSize().x, game.getCenter().y - 18, 50);
            GraphicsUtil.fillRectColor(0, game.getCenter().y - 16, game.getScreenSize().x, 33, 50, 100, 100, 255);
            GraphicsUtil.drawLine(0, game.getCenter().y + 18, game.getScreenSize().x, game.getCenter().y + 18, 50);
            break;
        }
        // At frame 3 the image is drawn half of cx to the left while opening and half of cx to the
        // right while closing, so it sweeps in from one side and out the other.
        if (fadeFrame == 3) {
            if (!confirming) {
                GraphicsUtil.drawImageAnchored(game.getCenter().x - game.getCenter().x / 2, game.getCenter().y, missionImage, 100, 1, 3);
            } else {
                GraphicsUtil.drawImageAnchored(game.getCenter().x + game.getCenter().x / 2, game.getCenter().y, missionImage, 100, 1, 3);
            }
        } else if (fadeFrame >= 4) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getCenter().y, missionImage, 100, 1, 3);
        }
        // Opening stops at 10 and closing stops at 0; the same frame sequence plays in reverse on
        // the way out.
        if (!confirming) {
            fadeFrame = (fadeFrame < 10) ? fadeFrame + 1 : 10;
        } else {
            fadeFrame = (fadeFrame > 0) ? fadeFrame - 1 : 0;
        }
        // Once fully closed, the popup's side-quest result is copied before changeStage(16), whose
        // entry computes the score from it. The state is set to 10 first.
        if (confirming && fadeFrame == 0) {
            sideQuestDone = false;
            if (game.popup.isSideQuestDone()) {
                sideQuestDone = true;
            }
            game.setState(10);
            changeStage(16);
        }
    }

    void loadOkButton() {
        okButton = GraphicsUtil.loadImage("opening/ok");
    }

    void releaseOkButton() {
        okButton = null;
    }

    void drawOkButton(int x, int y) {
        GraphicsUtil.drawImageAnchored(x, y, okButton, 100, 1, 3);
    }

    /**
     * reloadOkButton and unloadOkButton are the entry and exit hooks for stages 12..15; they only
     * forward to the load and release methods.
     */
    void reloadOkButton() {
        loadOkButton();
    }

    void unloadOkButton() {
        releaseOkButton();
    }

    /**
     * The ok button is drawn 20 px below the centre. It is null unless the stage was entered
     * through changeStage, which runs reloadOkButton.
     */
    void drawSaveDoneDialog() {
        game.menu.drawDialog(game.getCenter().x - 70, game.getCenter().y - 10, 140, 20);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 2, "\u4fdd\u5b58\u5b8c\u6bd5.", 3, 255, 255, 255, true, 0, 0, 0);
        drawOkButton(game.getCenter().x, game.getCenter().y + 20);
    }

    /**
     * Stage 21's renderStage branch passes game.message here, and a fixed second line is drawn 25
     * px below it.
     */
    void drawMessageDialog(String message) {
        game.menu.drawDialog(game.getCenter().x - 80, game.getCenter().y - 10, 160, 30);
        game.text.drawText(game.getCenter().x, game.getCenter().y + 2, message, 3, 255, 255, 255, true, 0, 0, 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y + 27, "\u786e\u8ba4", 3, 255, 255, 255, true, 0, 0, 0);
    }

    void drawReturnToMenuDialog() {
        game.menu.drawDialog(game.getCenter().x - 70, game.getCenter().y - 15, 140, 30);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 5, "\u79fb\u52a8\u5230\u4e3b\u83dc\u5355?", 3, 255, 255, 255, true, 0, 0, 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y + 20, "1.\u786e\u8ba4 2.\u53d6\u6d88", 3, 255, 255, 255, true, 0, 0, 0);
    }

    /**
     * Two layouts: a short dialog when no units await action, and a taller one that adds a line
     * ending in the number of waiting units. In both, choice 0 brightens the left option and greys
     * the right one at 128, and choice 1 does the reverse.
     */
    void drawEndTurnDialog() {
        if (game.playerUnits.getAwaiting() == 0) {
            game.menu.drawDialog(game.getCenter().x - 70 - 9, game.getCenter().y - 15, 158, 30);
            game.text.drawText(game.getCenter().x + 3, game.getCenter().y - 3, "\u7ed3\u675f\u672c\u56de\u5408\u64cd\u4f5c\u5417\uff1f", 3, 255, 255, 255, true, 0, 0, 0);
            if (choice == 0) {
                game.text.drawText(game.getCenter().x - 20, game.getCenter().y + 20, "\u786e\u8ba4", 3, 255, 255, 255, true, 0, 0, 0);
                game.text.drawText(game.getCenter().x + 20, game.getCenter().y + 20, "\u53d6\u6d88", 3, 128, 128, 128, true, 0, 0, 0);
            } else {
                game.text.drawText(game.getCenter().x - 20, game.getCenter().y + 20, "\u786e\u8ba4", 3, 128, 128, 128, true, 0, 0, 0);
                game.text.drawText(game.getCenter().x + 20, game.getCenter().y + 20, "\u53d6\u6d88", 3, 255, 255, 255, true, 0, 0, 0);
            }
        } else {
            game.menu.drawDialog(game.getCenter().x - 70 - 15, game.getCenter().y - 25, 170, 50);
            String text = new StringBuffer().append("\u672a\u884c\u52a8\u673a\u5668\u6570: ").append(game.playerUnits.getAwaiting()).toString();
            game.text.drawText(game.getCenter().x, game.getCenter().y - 15, text, 3, 255, 255, 255, true, 0, 0, 0);
            game.text.drawText(game.getCenter().x, game.getCenter().y + 5, "\u7ed3\u675f\u672c\u56de\u5408\u64cd\u4f5c\u5417\uff1f", 3, 255, 255, 255, true, 0, 0, 0);
            if (choice == 0) {
                game.text.drawText(game.getCenter().x - 20, game.getCenter().y + 25, "\u786e\u8ba4", 3, 255, 255, 255, true, 0, 0, 0);
                game.text.drawText(game.getCenter().x + 20, game.getCenter().y + 25, "\u53d6\u6d88", 3, 128, 128, 128, true, 0, 0, 0);
            } else {
                game.text.drawText(game.getCenter().x - 20, game.getCenter().y + 25, "\u786e\u8ba4", 3, 128, 128, 128, true, 0, 0, 0);
                game.text.drawText(game.getCenter().x + 20, game.getCenter().y + 25, "\u53d6\u6d88", 3, 255, 255, 255, true, 0, 0, 0);
            }
        }
    }

    /**
     * Run once on entering stage 16. Example: map 7, turn 8, side quest done, two units at stat 0
     * or below. The grade is 0 + 1 = 1. lossPenalty is 2 × (800 + 1400) = 4400. bonusScore is 4000
     * + 3000 - 1000 + 2000 = 8000. supportBonus is 5000 + 3000 = 8000.
     */
    void computeResultScore() {
        resultImage = GraphicsUtil.loadImage("popup/result");
        // Base grade by turn: up to turn 10 gives 0, then 11, 12 and 13 give 1, 2 and 3, and 14 or
        // later gives 4.
        if (game.map.getTurn() <= 10) {
            resultLevel = 0;
        } else if (game.map.getTurn() == 11) {
            resultLevel = 1;
        } else if (game.map.getTurn() == 12) {
            resultLevel = 2;
        } else if (game.map.getTurn() == 13) {
            resultLevel = 3;
        } else if (game.map.getTurn() >= 14) {
            resultLevel = 4;
        }
        // A failed side quest and any lost unit each add one grade. The break means several losses
        // still add only one.
        if (!sideQuestDone) {
            resultLevel++;
        }
        for (int i = 0; i < game.playerUnits.getCount(); i++) {
            if (game.playerUnits.getStat(i, 0) <= 0) {
                resultLevel++;
                break;
            }
        }
        // Caps the grade at the last of the five result frames.
        if (resultLevel > 4) {
            resultLevel = 4;
        }
        lostCount = 0;
        for (int i = 0; i < game.playerUnits.getCount(); i++) {
            if (game.playerUnits.getStat(i, 0) <= 0) {
                lostCount++;
            }
        }
        // Each unit at stat 0 or below costs 800 plus 200 per map number: on map 7 that is 2200
        // per unit.
        lossPenalty = lostCount * (800 + game.map.getNumber() * 200);
        // map/5 uses integer division, so maps 5..9 add 3000, maps 10..14 add 6000, and so on.
        // Each turn under 10 adds 1000. With grade 4 on a map below 5 and no turn bonus, the value
        // falls to 0.
        bonusScore = 4000 + game.map.getNumber() / 5 * 3000 - resultLevel * 1000;
        if (game.map.getTurn() < 10) {
            bonusScore += (10 - game.map.getTurn()) * 1000;
        }
        // The support bonus follows the same map steps as bonusScore from a 5000 base, and is 0
        // when the side quest failed.
        if (sideQuestDone) {
            supportBonus = 5000 + game.map.getNumber() / 5 * 3000;
        } else {
            supportBonus = 0;
        }
        // score grows by totalReward minus getTotalValue(), that is by bonusScore + supportBonus -
        // lossPenalty, with both totals read before the update. With the figures above that is
        // 8000 + 8000 - 4400 = 11600.
        totalReward = game.playerUnits.getTotalValue() - lossPenalty + bonusScore + supportBonus;
        game.playerUnits.setScore(game.playerUnits.getScore() + totalReward - game.playerUnits.getTotalValue());
    }

    /**
     * Two panels: the upper one shows the grade frame, and the lower one shows four rows plus a
     * total line. The upper panel is widened by width (10 px each side) and the lower one by span,
     * which is gap + half = 22 px each side.
     */
    void drawResultScreen() {
        int gap = 12;
        int width = 20;
        int half = width / 2;
        int span = gap + half;
        // The drawing is moved 20 px up and the last line moves it back; keep the pair balanced.
        GraphicsUtil.graphics.translate(0, -20);
        game.actionMenu.drawPanel(1, game.getCenter().x - 88, game.getCenter().y - 90, 186, width);
        GraphicsUtil.drawImageAt(game.getCenter().x, game.getCenter().y - 80, 78, 17, resultImage, 422, 22, 100, 1, 17);
        GraphicsUtil.drawImageAt(game.getCenter().x - 70 - half, game.getCenter().y - 50, 12, 30, resultImage, 410, 2, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x + 70 + half, game.getCenter().y - 50, 12, 30, resultImage, 410, 2, 100, -1, 24);
        GraphicsUtil.setColor(107, 95, 97);
        GraphicsUtil.drawLine(game.getCenter().x - 58 - half, game.getCenter().y - 50, game.getCenter().x + 57 + half, game.getCenter().y - 50, 100);
        GraphicsUtil.setColor(87, 82, 98);
        GraphicsUtil.drawLine(game.getCenter().x - 58 - half, game.getCenter().y - 22, game.getCenter().x + 57 + half, game.getCenter().y - 22, 100);
        GraphicsUtil.setColor(35, 42, 59);
        GraphicsUtil.drawLine(game.getCenter().x - 58 - half, game.getCenter().y - 21, game.getCenter().x + 57 + half, game.getCenter().y - 21, 100);
        GraphicsUtil.fillRectColor(game.getCenter().x - 58 - half, game.getCenter().y - 49, 116 + width, 27, 100, 22, 17, 33);
        GraphicsUtil.drawImageAt(game.getCenter().x - 67 - half, game.getCenter().y - 35, 60, 20, resultImage, 438, 2, 100, 1, 6);
        // Grade 0..4 picks the frame at source x resultLevel*81 in the result sheet; a value
        // outside that range would draw no frame.
        switch (resultLevel) {
        case 0:
            GraphicsUtil.drawImageAt(game.getCenter().x - 5, game.getCenter().y - 37, 81, 39, resultImage, 0, 0, 100, 1, 6);
            break;
        case 1:
            GraphicsUtil.drawImageAt(game.getCenter().x - 5, game.getCenter().y - 37, 81, 39, resultImage, 81, 0, 100, 1, 6);
            break;
        case 2:
            GraphicsUtil.drawImageAt(game.getCenter().x - 5, game.getCenter().y - 37, 81, 39, resultImage, 162, 0, 100, 1, 6);
            break;
        case 3:
            GraphicsUtil.drawImageAt(game.getCenter().x - 5, game.getCenter().y - 37, 81, 39, resultImage, 243, 0, 100, 1, 6);
            break;
        case 4:
            GraphicsUtil.drawImageAt(game.getCenter().x - 5, game.getCenter().y - 37, 81, 39, resultImage, 324, 0, 100, 1, 6);
            break;
        }
        GraphicsUtil.drawImageAt(game.getCenter().x - (70 + span), game.getCenter().y - 10, 12, 15, resultImage, 410, 2, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x + (70 + span), game.getCenter().y - 10, 12, 15, resultImage, 410, 2, 100, -1, 24);
        GraphicsUtil.drawImageAt(game.getCenter().x - (70 + span), game.getCenter().y + 75 + 6, 12, 15, resultImage, 410, 17, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x + (70 + span), game.getCenter().y + 75 + 6, 12, 15, resultImage, 410, 17, 100, -1, 24);
        GraphicsUtil.setColor(107, 95, 97);
        GraphicsUtil.drawLine(game.getCenter().x - (58 + span), game.getCenter().y - 10, game.getCenter().x + (57 + span), game.getCenter().y - 10, 100);
        GraphicsUtil.setColor(87, 82, 98);
        GraphicsUtil.drawLine(game.getCenter().x - (58 + span), game.getCenter().y + 88 + 6, game.getCenter().x + (57 + span), game.getCenter().y + 88 + 6, 100);
        GraphicsUtil.setColor(35, 42, 59);
        GraphicsUtil.drawLine(game.getCenter().x - (58 + span), game.getCenter().y + 89 + 6, game.getCenter().x + (57 + span), game.getCenter().y + 89 + 6, 100);
        GraphicsUtil.setColor(74, 60, 74);
        GraphicsUtil.drawLine(game.getCenter().x - (70 + span), game.getCenter().y + 5, game.getCenter().x - (70 + span), game.getCenter().y + 74, 100);
        GraphicsUtil.drawLine(game.getCenter().x - (69 + span), game.getCenter().y + 5, game.getCenter().x - (69 + span), game.getCenter().y + 74 + 6, 100);
        GraphicsUtil.drawLine(game.getCenter().x + (68 + span), game.getCenter().y + 5, game.getCenter().x + (68 + span), game.getCenter().y + 74 + 6, 100);
        GraphicsUtil.drawLine(game.getCenter().x + (69 + span), game.getCenter().y + 5, game.getCenter().x + (69 + span), game.getCenter().y + 74 + 6, 100);
        GraphicsUtil.fillRectColor(game.getCenter().x - (68 + span), game.getCenter().y - 9, 136 + span * 2, 103, 100, 22, 17, 33);
        game.text.drawText(game.getCenter().x - ((66 + span) - 2), game.getCenter().y + 6 + 4, "\u6d88\u706d\u654c\u4eba", 0, 255, 255, 255, true, 80, 150, 216);
        // Row one shows defeated enemies, computed as the list count minus getRemaining(), next to
        // the player list's total value.
        game.numbers.drawNumber(3, game.getCenter().x - 5, game.getCenter().y - 3, game.enemyUnits.getCount() - game.enemyUnits.getRemaining(), false, 2);
        GraphicsUtil.drawImageAt(game.getCenter().x + 7 + (span - 2), game.getCenter().y + 2, 61, 16, game.numbers.images[0], 15, 0, 100, -1, 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + 17 + (span - 2), game.getCenter().y - 1, 8, 7, game.actionMenu.icons, 69, 105, 100, 1, 0);
        game.numbers.drawNumber(0, game.getCenter().x + 25 + (span - 2), game.getCenter().y - 2, game.playerUnits.getTotalValue(), false, 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + 61 + (span - 2), game.getCenter().y, 7, 5, game.actionMenu.icons, 30, 116, 100, 1, 0);
        game.text.drawText(game.getCenter().x - ((66 + span) - 2), game.getCenter().y + 24 + 4, "\u6211\u519b\u635f\u5931", 0, 255, 255, 255, true, 80, 150, 216);
        // Row two shows lostCount and lossPenalty. It uses number font 5 and a different icon cut
        // (source x 23 instead of 30), setting the penalty apart from the other rows.
        game.numbers.drawNumber(3, game.getCenter().x - 5, game.getCenter().y + 14, lostCount, false, 2);
        GraphicsUtil.drawImageAt(game.getCenter().x + 7 + (span - 2), game.getCenter().y + 21, 61, 16, game.numbers.images[0], 15, 0, 100, -1, 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + 17 + (span - 2), game.getCenter().y + 18, 8, 7, game.actionMenu.icons, 69, 105, 100, 1, 0);
        game.numbers.drawNumber(5, game.getCenter().x + 25 + (span - 2), game.getCenter().y + 17, lossPenalty, false, 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + 61 + (span - 2), game.getCenter().y + 19, 7, 5, game.actionMenu.icons, 23, 116, 100, 1, 0);
        game.text.drawText(game.getCenter().x - ((66 + span) - 2), game.getCenter().y + 42 + 4, "\u5b8c\u6210\u56de\u5408", 0, 255, 255, 255, true, 80, 150, 216);
        // Row three shows the turn count and bonusScore; row four shows the side-quest outcome and
        // supportBonus.
        game.numbers.drawNumber(3, game.getCenter().x - 5, game.getCenter().y + 34, game.map.getTurn(), false, 2);
        GraphicsUtil.drawImageAt(game.getCenter().x + 7 + (span - 2), game.getCenter().y + 39, 61, 16, game.numbers.images[0], 15, 0, 100, -1, 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + 17 + (span - 2), game.getCenter().y + 36, 8, 7, game.actionMenu.icons, 69, 105, 100, 1, 0);
        game.numbers.drawNumber(0, game.getCenter().x + 25 + (span - 2), game.getCenter().y + 35, bonusScore, false, 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + 61 + (span - 2), game.getCenter().y + 37, 7, 5, game.actionMenu.icons, 30, 116, 100, 1, 0);
        if (sideQuestDone) {
            game.text.drawText(game.getCenter().x - ((66 + span) - 2), game.getCenter().y + 60 + 4, "\u652f\u7ebf\u4efb\u52a1", 0, 255, 255, 255, true, 80, 150, 216);
            game.text.drawText(game.getCenter().x - 12, game.getCenter().y + 60 + 4, "\u6210\u529f", 0, 30, 60, 100, true, 0, 230, 250);
        } else {
            game.text.drawText(game.getCenter().x - ((66 + span) - 2), game.getCenter().y + 60 + 4, "\u652f\u7ebf\u4efb\u52a1", 0, 255, 255, 255, true, 80, 150, 216);
            game.text.drawText(game.getCenter().x - 12, game.getCenter().y + 60 + 4, "\u5931\u8d25", 0, 115, 35, 35, true, 255, 0, 0);
        }
        GraphicsUtil.drawImageAt(game.getCenter().x + 7 + (span - 2), game.getCenter().y + 57, 61, 16, game.numbers.images[0], 15, 0, 100, -1, 6);
        GraphicsUtil.drawImageAt(game.getCenter().x + 17 + (span - 2), game.getCenter().y + 54, 8, 7, game.actionMenu.icons, 69, 105, 100, 1, 0);
        game.numbers.drawNumber(0, game.getCenter().x + 25 + (span - 2), game.getCenter().y + 53, supportBonus, false, 7);
        GraphicsUtil.drawImageAt(game.getCenter().x + 61 + (span - 2), game.getCenter().y + 55, 7, 5, game.actionMenu.icons, 30, 116, 100, 1, 0);
        GraphicsUtil.setColor(104, 99, 115);
        GraphicsUtil.drawLine(game.getCenter().x - (68 + span), game.getCenter().y + 70, game.getCenter().x + (67 + span), game.getCenter().y + 70, 100);
        GraphicsUtil.drawImageAt(game.getCenter().x - 60, game.getCenter().y + 72, 42, 20, resultImage, 502, 2, 100, 1, 0);
        GraphicsUtil.drawImageAt(game.getCenter().x - 10, game.getCenter().y + 78, 11, 9, game.actionMenu.icons, 58, 105, 100, 1, 0);
        // The bottom line shows totalReward as an eight-digit field.
        game.numbers.drawNumber(3, game.getCenter().x, game.getCenter().y + 78, totalReward, false, 8);
        GraphicsUtil.graphics.translate(0, 20);
    }

    /**
     * Only campaign state 0 has a layout. Entering stages 17 and 18 resets the state to 0, and
     * choice swaps which reply images are highlighted.
     */
    void drawTutorialDialog() {
        switch (game.campaign.state) {
        case 0:
            game.menu.drawDialog(game.getScreenSize().x / 2 - 85, game.getScreenSize().y / 2 - 45, 170, 90);
            game.text.drawText(game.getCenter().x, game.getScreenSize().y / 2 - 40, "\uc720\ub2db\uc744 \ubd80\ud65c\uc2dc\ud0a4\uaca0\uc2b5\ub2c8\uae4c?", 1, 240, 240, 120, false, 0, 0, 0);
            game.text.drawText(game.getCenter().x, game.getScreenSize().y / 2 - 15, "\ubd80\ud65c\ucea1\uc290 \uad6c\uc785 \uc2dc 100\uc6d0\uc758", 1, 4, 234, 236, false, 0, 0, 0);
            game.text.drawText(game.getCenter().x, game.getScreenSize().y / 2, " \uc815\ubcf4\uc774\uc6a9\ub8cc\uac00 \ubd80\uacfc\ub429\ub2c8\ub2e4.", 1, 4, 234, 236, false, 0, 0, 0);
            if (choice == 0) {
                GraphicsUtil.drawImageAnchored(game.getCenter().x - 20 - 3, game.getCenter().y + 25 - 4, game.menu.replyImages[4], 100, 1, 3);
                GraphicsUtil.drawImageAnchored(game.getCenter().x - 20 + 36, game.getCenter().y + 25 - 2, game.menu.replyImages[1], 100, 1, 3);
            } else {
                GraphicsUtil.drawImageAnchored(game.getCenter().x - 20 - 3, game.getCenter().y + 25 - 4, game.menu.replyImages[5], 100, 1, 3);
                GraphicsUtil.drawImageAnchored(game.getCenter().x - 20 + 36, game.getCenter().y + 25 - 2, game.menu.replyImages[0], 100, 1, 3);
            }
            break;
        }
    }

    /**
     * Yes/no prompt for stage 19. choice 0 shows reply images 2 and 1, and choice 1 shows 3 and 0.
     */
    void drawStartStageDialog() {
        game.menu.drawFrame(game.getCenter().x - 85, game.getCenter().y - 50, 170, 66);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 30, "\u8981\u5f00\u59cb\u5173\u5361\u5417?", 3, 255, 255, 255, false, 0, 0, 0);
        if (choice == 0) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 36, game.getCenter().y - 14, game.menu.replyImages[2], 100, 1, 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 3, game.getCenter().y - 12, game.menu.replyImages[1], 100, 1, 0);
        } else {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 36, game.getCenter().y - 14, game.menu.replyImages[3], 100, 1, 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 3, game.getCenter().y - 12, game.menu.replyImages[0], 100, 1, 0);
        }
    }

    /**
     * Four text lines, then the same reply-image pair and choice mapping as drawStartStageDialog.
     */
    void drawSaveGameDialog() {
        game.menu.drawFrame(game.getCenter().x - 85, game.getCenter().y - 70, 170, 120);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 52, "\u5982\u679c\u4e0d\u4fdd\u5b58\u6e38\u620f", 3, 255, 255, 255, false, 0, 0, 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 32, "\u7684\u8bdd\u7269\u54c1\u53ef\u80fd\u4f1a", 3, 255, 255, 255, false, 0, 0, 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 12, "\u6d88\u5931.", 3, 255, 255, 255, false, 0, 0, 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y + 8, "\u8981\u4fdd\u5b58\u6e38\u620f\u5417?", 3, 255, 255, 255, false, 0, 0, 0);
        if (choice == 0) {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 36, game.getCenter().y + 21, game.menu.replyImages[2], 100, 1, 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 3, game.getCenter().y + 23, game.menu.replyImages[1], 100, 1, 0);
        } else {
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 36, game.getCenter().y + 21, game.menu.replyImages[3], 100, 1, 0);
            GraphicsUtil.drawImageAnchored(game.getCenter().x - 3, game.getCenter().y + 23, game.menu.replyImages[0], 100, 1, 0);
        }
    }

    /**
     * Each negative key code is paired with the Canvas digit code that does the same thing: 50
     * ('2') with -1, 56 ('8') with -2, 52 ('4') with -3, 54 ('6') with -4, and 53 ('5') with -5.
     * -7 is handled on its own, as are 49 ('1'), 55 ('7') and 57 ('9'). While stage is 21, every
     * key goes to handleExitKey instead.
     */
    void handleKeyAction(int key) {
        // Cleared on every key, in every stage, before dispatch.
        game.refresh = false;
        if (stage == 21) {
            handleExitKey(key);
        } else {
            switch (key) {
            case -7:
                switch (stage) {
                // The back key in stage 2 mirrors the select key. Battle type 5 starts the phase
                // banner, or for map 39 moves to state 16 with sound 1. Any other type returns to
                // field-menu row 3, the row that opened the briefing.
                case 2:
                    if (game.getBattleType() == 5) {
                        if (game.map.getNumber() == 39) {
                            game.setState(16);
                            game.sound.play(1);
                        } else {
                            changeStage(8);
                        }
                    } else {
                        changeStage(4);
                        choice = 3;
                    }
                    break;
                case 3:
                case 4:
                    // Backing out of the stage 3 menu after the unit has acted undoes its move
                    // before returning to the map state that matches the battle type.
                    if (stage == 3 && game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted) {
                        game.playerUnits.undoMove();
                    }
                    game.setState(game.getBattleType());
                    break;
                case 5:
                    // In the preview only an attacking player can back out, to map state 6. In
                    // enemy attacks the back key does nothing here.
                    if (game.getBattleType() == 6) {
                        game.setState(6);
                    }
                    break;
                case 6:
                    // From the move list, a player attack returns to stage 3 on row 2, and an
                    // enemy attack returns to the preview, which recomputes.
                    if (game.getBattleType() == 6) {
                        changeStage(3);
                        choice = 2;
                    } else if (game.getBattleType() == 7) {
                        changeStage(5);
                    }
                    break;
                case 7:
                    // Returns to the stage that opened stage 7 and puts the cursor back on the row
                    // that opened it: row 0 or 1 of stage 4 by layout, or row 3 otherwise.
                    changeStage(prevStage);
                    if (stage == 4) {
                        if (game.getBattleType() == 12) {
                            choice = 0;
                            game.zoneAll = game.text.loadText("zoneall");
                        } else {
                            choice = 1;
                        }
                    } else {
                        choice = 3;
                    }
                    break;
                case 10:
                    // The settings page saves the configuration on the way out. Each return below
                    // sets choice to the field-menu row that opened the page in the current
                    // layout.
                    game.saves.saveConfig();
                    changeStage(4);
                    if (game.getBattleType() == 12) {
                        choice = 2;
                    } else {
                        choice = 4;
                    }
                    break;
                case 11:
                    changeStage(4);
                    if (game.getBattleType() == 12) {
                        choice = 3;
                        game.zoneAll = game.text.loadText("zoneall");
                    } else {
                        choice = 5;
                    }
                    break;
                case 13:
                    changeStage(4);
                    if (game.getBattleType() == 12) {
                        choice = 4;
                    } else {
                        choice = 6;
                    }
                    break;
                case 15:
                    changeStage(4);
                    choice = 0;
                    break;
                case 17:
                case 18:
                    // Stages 17 and 18 call campaign.run and then reset the campaign state to 0.
                    game.campaign.run();
                    game.campaign.state = 0;
                    break;
                }
                break;
            case -5:
            case 53:
                switch (stage) {
                case 1:
                    // Confirming is allowed only after the opening animation, when choice is no
                    // longer -1. step is reset so the closing animation starts from its first
                    // frame.
                    if (!confirming && choice != -1) {
                        step = 0;
                        confirming = true;
                    }
                    break;
                case 2:
                    if (game.getBattleType() == 5) {
                        if (game.map.getNumber() == 39) {
                            game.setState(16);
                            game.sound.play(1);
                        } else {
                            changeStage(8);
                        }
                    } else {
                        changeStage(4);
                        choice = 3;
                    }
                    break;
                case 3:
                    // Stage 3 rows: 0 goes to the map with action 1, 1 opens the move list, 2
                    // restores the unit and ends its action, and 3 opens stage 7.
                    switch (choice) {
                    case 0:
                        game.playerUnits.clearSelection();
                        game.playerUnits.setAction(1);
                        game.setState(6);
                        break;
                    case 1:
                        changeStage(6);
                        break;
                    case 2:
                        int unit = game.playerUnits.getCurrentIndex();
                        // When actionMenu stat 4 is 100 the unit is refilled to max in stats 0 and
                        // 1. Otherwise each stat gains a percentage of its max, stat 0 by stat 3
                        // and stat 1 by stat 4.
                        if (game.actionMenu.getStat(game.playerUnits.getUnit(unit).type, 4) == 100) {
                            game.playerUnits.setStat(unit, 0, game.playerUnits.getMaxStat(unit, 0));
                            game.playerUnits.setStat(unit, 1, game.playerUnits.getMaxStat(unit, 1));
                        } else {
                            // For example, with stat 0 at 50, max 200 and stat 3 at 25, stat 0
                            // becomes 50 + 200*25/100 = 100.
                            game.playerUnits.setStat(unit, 0, game.playerUnits.getStat(unit, 0) + game.playerUnits.getMaxStat(unit, 0) * game.actionMenu.getStat(game.playerUnits.getUnit(unit).type, 3) / 100);
                            game.playerUnits.setStat(unit, 1, game.playerUnits.getStat(unit, 1) + game.playerUnits.getMaxStat(unit, 1) * game.actionMenu.getStat(game.playerUnits.getUnit(unit).type, 4) / 100);
                        }
                        game.playerUnits.setDone(unit, true);
                        // After the restore the unit is marked done, and the next state is chosen
                        // in order: the next campaign stage, end of turn, the end-turn dialog when
                        // no one is waiting, or back to the map.
                        if (game.campaign.hasNextStage()) {
                            game.setState(13);
                        } else if (game.campaign.isTurnOver()) {
                            game.setState(5);
                        } else if (game.playerUnits.getAwaiting() == 0) {
                            game.playerUnits.setAction(0);
                            changeStage(15);
                        } else {
                            game.playerUnits.setPending(0);
                            game.playerUnits.setAction(0);
                            game.setState(6);
                        }
                        break;
                    case 3:
                        changeStage(7);
                        break;
                    }
                    break;
                case 4:
                    // Row meaning depends on the layout. For battle type 12, rows 0..5 open stage
                    // 7, save, settings, the text page, stage 13 and the exit screen. The
                    // eight-row layout adds end turn first and the briefing as row 3.
                    switch (choice) {
                    case 0:
                        if (game.getBattleType() == 12) {
                            changeStage(7);
                        } else {
                            changeStage(15);
                        }
                        break;
                    case 1:
                        if (game.getBattleType() == 12) {
                            // The save-done dialog opens only when saveProgress reports success;
                            // otherwise the menu stays where it is.
                            if (game.saves.saveProgress()) {
                                changeStage(12);
                            }
                        } else {
                            changeStage(7);
                        }
                        break;
                    case 2:
                        if (game.getBattleType() == 12) {
                            changeStage(10);
                        } else if (game.saves.saveProgress()) {
                            changeStage(12);
                        }
                        break;
                    case 3:
                        if (game.getBattleType() == 12) {
                            changeStage(11);
                        } else {
                            changeStage(2);
                            step = 1;
                        }
                        break;
                    case 4:
                        if (game.getBattleType() == 12) {
                            changeStage(13);
                        } else {
                            changeStage(10);
                        }
                        break;
                    case 5:
                        if (game.getBattleType() == 12) {
                            changeStage(21);
                        } else {
                            changeStage(11);
                        }
                        break;
                    case 6:
                        changeStage(13);
                        break;
                    case 7:
                        changeStage(21);
                        break;
                    }
                    break;
                case 5:
                    // Preview rows: 0 commits the fight, 1 opens the move list, and 2 and 3 take
                    // the defend or evade stance and recompute.
                    if (choice == 0) {
                        if (game.getBattleType() == 6) {
                            game.playerUnits.setDone(game.playerUnits.getCurrentIndex(), true);
                        } else if (game.getBattleType() == 7) {
                            game.enemyUnits.setDone(game.enemyUnits.getSelectedIndex(), true);
                        }
                        // Images are released through onStageExit while stage is still 5, because
                        // the following game.setState leaves this overlay without going through
                        // changeStage.
                        onStageExit();
                        // When options.x is 1 the combat scene is set up and the game moves to
                        // state 8; any other value goes straight to state 15.
                        if (game.menu.options.x == 1) {
                            if (game.getBattleType() == 6) {
                                game.combat.setTarget(0);
                            } else if (game.getBattleType() == 7) {
                                // The combat target is 0 for a player attack or a counter, and 2
                                // when the defending player does not counter.
                                if (counterAttack) {
                                    game.combat.setTarget(0);
                                } else {
                                    game.combat.setTarget(2);
                                }
                            }
                            game.combat.loadImages();
                            game.setState(8);
                        } else {
                            game.setState(15);
                        }
                    } else if (choice == 1) {
                        changeStage(6);
                    } else if (choice == 2) {
                        // Choosing a stance clears the move so computeCombatResult keeps the
                        // stance, then redraws the preview from row 0. Recomputing also rolls the
                        // miss and critical flags again.
                        moveIndex[0] = -1;
                        defending = true;
                        evading = false;
                        choice = 0;
                        computeCombatResult();
                    } else if (choice == 3) {
                        moveIndex[0] = -1;
                        defending = false;
                        evading = true;
                        choice = 0;
                        computeCombatResult();
                    }
                    break;
                case 6:
                    if (game.getBattleType() == 6) {
                        if (choice == 0 && moveIndex[0] >= 0) {
                            defending = false;
                            evading = false;
                            // Entry 0 sets busy and leaves moveIndex[0] as it was, so it is taken
                            // only while a move is kept. Entries 1 to 4 require stat 1 to cover
                            // the move's column 2 value, then select move choice - 1.
                            busy = true;
                            game.playerUnits.clearUnits();
                            game.playerUnits.setAction(2);
                            game.setState(6);
                        } else if (choice > 0 && game.playerUnits.getStat(game.playerUnits.getCurrentIndex(), 1) >= game.mapRenderer.moveStats[game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).type][choice - 1][2]) {
                            defending = false;
                            evading = false;
                            busy = false;
                            moveIndex[0] = choice - 1;
                            game.playerUnits.clearUnits();
                            game.playerUnits.setAction(2);
                            game.setState(6);
                        }
                    } else if (game.getBattleType() == 7 && choice > 0 && game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][choice - 1][1] + game.actionMenu.getStat(game.playerUnits.getUnit(unitIndex[0]).type, 0) >= Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.x - game.playerUnits.getUnit(unitIndex[0]).position.x) + Math.abs(game.enemyUnits.getUnit(unitIndex[1]).position.y - game.playerUnits.getUnit(unitIndex[0]).position.y) && game.playerUnits.getStat(unitIndex[0], 1) >= game.mapRenderer.moveStats[game.playerUnits.getUnit(unitIndex[0]).type][choice - 1][2] && game.mapRenderer.moveEffects[game.playerUnits.getUnit(unitIndex[0]).type][choice - 1] != 36) {
                        moveIndex[0] = choice - 1;
                        defending = false;
                        evading = false;
                        changeStage(5);
                    }
                    break;
                case 7:
                    // Same return as the back key, except that a non-field-menu caller gets row 2
                    // here instead of 3.
                    changeStage(prevStage);
                    if (stage == 4) {
                        if (game.getBattleType() == 12) {
                            choice = 0;
                            game.zoneAll = game.text.loadText("zoneall");
                        } else {
                            choice = 1;
                        }
                    } else {
                        choice = 2;
                    }
                    break;
                case 9:
                    // Confirm works only once the banner has fully opened, when fadeFrame is 10.
                    if (!confirming && fadeFrame == 10) {
                        confirming = true;
                    }
                    break;
                case 10:
                    game.menu.handleSettingsKey(key);
                    break;
                case 12:
                    game.setState(game.getBattleType());
                    break;
                case 14:
                    // The application is shut down only when more than 3000 ms have passed since
                    // game.lastTime; earlier presses are ignored.
                    if (System.currentTimeMillis() - game.lastTime > 3000L) {
                        game.midlet.destroyApp(true);
                        game.midlet.notifyDestroyed();
                    }
                    break;
                case 15:
                    // Confirming the end turn advances the turn, then goes to the next campaign
                    // stage or plays the phase banner. Cancelling returns to field-menu row 0.
                    if (choice == 0) {
                        game.map.setTurn(game.map.getTurn() + 1);
                        if (game.campaign.hasNextStage()) {
                            game.setState(13);
                        } else {
                            changeStage(8);
                        }
                    } else {
                        changeStage(4);
                        choice = 0;
                    }
                    break;
                case 16:
                    // Map 53 leads to state 14. Any other map resets progress and story, reloads
                    // images and the zone text, and moves to state 12.
                    if (game.map.getNumber() == 53) {
                        game.setState(14);
                    } else {
                        game.map.resetProgress();
                        game.numbers.resetStage();
                        game.numbers.loadImages();
                        game.story.resetStory();
                        game.story.loadState();
                        game.zoneAll = game.text.loadText("zoneall");
                        game.setState(12);
                    }
                    break;
                case 17:
                    // Choice 0 does nothing. Modes 2 and 11 return to the main menu or the action
                    // menu, and any other mode resets progress and moves to state 2.
                    if (choice == 0) {
                        break;
                    }
                    if (game.getMode() == 2) {
                        changeStage(0);
                        game.menu.changeState(0);
                        game.menu.selection = 4;
                        break;
                    } else if (game.getMode() == 11) {
                        changeStage(0);
                        game.actionMenu.state = 4;
                        game.actionMenu.index = 0;
                        break;
                    }
                    game.map.resetProgress();
                    game.numbers.resetStage();
                    game.numbers.loadImages();
                    game.setState(2);
                    break;
                case 18:
                    // Choice 0 resets actionMenu; any other choice calls playerUnits.reloadImages.
                    if (choice == 0) {
                        game.actionMenu.reset();
                    } else {
                        game.playerUnits.reloadImages();
                    }
                    break;
                case 19:
                    if (choice == 0) {
                        game.story.showStory();
                    } else {
                        game.setState(game.getBattleType());
                    }
                    break;
                case 20:
                    // Saving is attempted for choice 0 and the ok button is reloaded. Both choices
                    // then return to the battle-type state.
                    if (choice == 0) {
                        game.saves.saveProgress();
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
                    // Left and right toggle the two buttons, but not while the popup is closing.
                    // Stages 17..20 toggle the same way without that guard.
                    if (!confirming) {
                        choice = (choice + 1) % 2;
                    }
                    break;
                case 10:
                    game.menu.handleSettingsKey(key);
                    break;
                case 11:
                    game.menu.handleTextPageKey(key);
                    break;
                case 15:
                    choice = (choice + 1) % 2;
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                    if (choice == 0) {
                        choice = 1;
                    } else {
                        choice = 0;
                    }
                    break;
                }
                break;
            case -3:
            case 52:
                switch (stage) {
                case 1:
                    if (!confirming) {
                        choice = (choice + 1) % 2;
                    }
                    break;
                case 10:
                    game.menu.handleSettingsKey(key);
                    break;
                case 11:
                    game.menu.handleTextPageKey(key);
                    break;
                case 15:
                    choice = (choice + 1) % 2;
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                    if (choice == 0) {
                        choice = 1;
                    } else {
                        choice = 0;
                    }
                    break;
                }
                break;
            case -2:
            case 56:
                switch (stage) {
                // Down wraps past row 3 to row 0, or to row 1 for a unit that has acted, so row 0
                // stays out of reach for such a unit.
                case 3:
                    menuSlide = 0;
                    choice++;
                    if (choice > 3) {
                        if (!game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted) {
                            choice = 0;
                        } else {
                            choice = 1;
                        }
                    }
                    break;
                case 4:
                    menuSlide = 0;
                    choice++;
                    // Wraps at the last row of the active layout: 5 for battle type 12 and 7
                    // otherwise, matching drawFieldMenu's tables.
                    if (game.getBattleType() == 12) {
                        if (choice > 5) {
                            choice = 0;
                        }
                    } else if (choice > 7) {
                        choice = 0;
                    }
                    break;
                case 5:
                    // Only an enemy attack lets the cursor move through the four preview rows; in
                    // a player attack it stays on row 0.
                    if (game.getBattleType() == 7) {
                        choice++;
                        if (choice > 3) {
                            choice = 0;
                        }
                    }
                    break;
                case 6:
                    choice++;
                    if (choice > 4) {
                        choice = 0;
                    }
                    break;
                case 10:
                    game.menu.handleSettingsKey(key);
                    break;
                case 11:
                    game.menu.handleInformKey(key);
                    break;
                }
                break;
            case -1:
            case 50:
                switch (stage) {
                case 3:
                    menuSlide = 0;
                    choice--;
                    // Up wraps from the first reachable row (0, or 1 after acting) to row 3.
                    if (!game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted && choice < 0 || game.playerUnits.getUnit(game.playerUnits.getCurrentIndex()).acted && choice < 1) {
                        choice = 3;
                    }
                    break;
                case 4:
                    menuSlide = 0;
                    choice--;
                    if (choice < 0) {
                        if (game.getBattleType() == 12) {
                            choice = 5;
                        } else {
                            choice = 7;
                        }
                    }
                    break;
                case 5:
                    if (game.getBattleType() == 7) {
                        choice--;
                        if (choice < 0) {
                            choice = 3;
                        }
                    }
                    break;
                case 6:
                    choice--;
                    if (choice < 0) {
                        choice = 4;
                    }
                    break;
                case 10:
                    game.menu.handleSettingsKey(key);
                    break;
                case 11:
                    game.menu.handleInformKey(key);
                    break;
                // In the return-to-menu and end-turn dialogs the up key backs out to the
                // field-menu row that opened them, as the back key does.
                case 13:
                    changeStage(4);
                    if (game.getBattleType() == 12) {
                        choice = 4;
                    } else {
                        choice = 6;
                    }
                    break;
                case 15:
                    changeStage(4);
                    choice = 0;
                    break;
                }
                break;
            case 49:
                // Key 1 confirms stage 13 outright, releasing story images and resetting progress
                // before moving to state 2.
                if (stage == 13) {
                    game.story.releaseImages();
                    game.map.resetProgress();
                    game.numbers.resetStage();
                    game.numbers.loadImages();
                    game.setState(2);
                } else if (stage == 15) {
                    game.map.setTurn(game.map.getTurn() + 1);
                    if (game.campaign.hasNextStage()) {
                        game.setState(13);
                    } else {
                        changeStage(8);
                    }
                }
                break;
            case 55:
            case 57:
                // Keys 7 and 9 are forwarded to actionMenu only while stage 7 is shown.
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
     * Builds "/img/logo/<name>.png". Any exception while loading is printed and turned into a null
     * return, so callers must allow for null images.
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
    /**
     * Four logo frames, "00" to "03". Sub-stage 0 draws frames 0 and 1 in the bottom corners, and
     * sub-stage 1 draws frames 3 and 2.
     */
    Image[] exitFrames;
    /**
     * 0 shows the exit prompt and 1 shows the exit image. The right soft key moves from 0 to 1.
     */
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
        g.fillRect(0, 0, game.screenSize.x, game.screenSize.y);
        // 子阶段
        switch (subStage) {
            case 0:
                g.setColor(0xffffff);
                g.drawString("确认退出", game.screenSize.x / 2, game.screenSize.y / 2 - 10, Graphics.HCENTER | Graphics.TOP);
                // Each frame is checked for null because loadLogoImage returns null when a file
                // fails to load.
                if (exitFrames != null && exitFrames[0] != null) {
                    g.drawImage(exitFrames[0], 0, game.screenSize.y, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (exitFrames != null && exitFrames[1] != null) {
                    g.drawImage(exitFrames[1], game.screenSize.x, game.screenSize.y, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            case 1:
                g.drawImage(exitImage, game.screenSize.x / 2, game.screenSize.y / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(exitFrames[3], 0, game.screenSize.y, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(exitFrames[2], game.screenSize.x, game.screenSize.y, Graphics.RIGHT | Graphics.BOTTOM);
                break;
        }
    }


    /**
     * 按键处理
     */
    public void handleExitKey(int keyCode) {
        if (keyCode == -6) {       // 左软键
            switch (subStage) {
                case 0:            // 取消退出, 返回上一阶段
                    // Cancelling puts the cursor back on the field-menu row that opens the exit
                    // screen: 5 for battle type 12 and 7 otherwise. changeStage runs
                    // releaseExitImages again through onStageExit.
                    releaseExitImages();
                    changeStage(prevStage);
                    if (game.getBattleType() == 12) {
                        choice = 5;
                    } else {
                        choice = 7;
                    }
                    break;
                case 1:
                    // In sub-stage 1 the left soft key only clears game.loading and leaves the
                    // sub-stage unchanged.
                    game.loading = false;
                    break;
            }
        } else if (keyCode == -7) {  // 右软键
            switch (subStage) {
                case 0:
                    subStage = 1;
                    break;
                case 1:            // 终止应用
                    // In sub-stage 1 the right soft key destroys the MIDlet and then notifies the
                    // platform.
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
        // A fresh four-slot array is made on each entry to stage 21; releaseExitImages drops the
        // array along with the image.
        exitImage = loadLogoImage("exit");
        exitFrames = new Image[4];

        for (int i = 0; i < 4; i++) {
            // Names are "0" followed by the index, giving "00" to "03" under the logo folder.
            exitFrames[i] = loadLogoImage(new StringBuffer().append("0").append(i).toString());
        }

    }

    public void releaseExitImages() {
        exitImage = null;
        exitFrames = null;
    }

    int lastPressTime = 0;

    // The effect id of the player's chosen move.
    int getMoveEffect() {
        // Returns -1 without touching the table when no move is kept, so moveEffects is never
        // indexed with a negative row.
        return moveIndex[0] < 0 ? -1 : game.mapRenderer.moveEffects[game.playerUnits.getUnit(unitIndex[0]).type][moveIndex[0]];
    }
}
