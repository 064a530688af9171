/*
 * Runs the text cutscenes between stages as a three-state machine that drawState draws once per
 * frame. State 0 scrolls the opening text, state 1 shows a chapter title, and state 2 pages
 * through the stage's story before handing the game to state 4. Changes between these states
 * inside this class call releaseImages for the old state and then loadState for the new one, which
 * reloads the frame images and sets the script and counters the draw methods read. onKey and
 * onFire change the scroll speed or start a fade. chooseEnding and drawScroll form a separate path
 * that scrolls one of four endings and then hands the game to state 2.
 */
import javax.microedition.lcdui.Image;

public class StoryScene {
    GameContext game;
    /**
     * Number of fade-in steps on a story page; onKey starts a fade-out only once frame has reached
     * it.
     */
    int maxFrames;
    /**
     * 0 opening, 1 chapter title, 2 story; it starts at 0 because the constructor leaves it unset.
     */
    int state;
    /**
     * Slots 0..3 hold the four corner frame images, slot 13 holds "opening/ok" and slot 14 holds
     * "opening/skip"; no code in this class assigns slots 4..12.
     */
    Image images[];
    /**
     * Counts frames within a fade, or since the opening began; every state reuses it.
     */
    int frame;
    /**
     * Pixels that scrollY rises per frame while text scrolls.
     */
    int scrollStep;
    /**
     * Screen y at which the first drawn line of text appears.
     */
    int scrollY;
    /**
     * Index of the first line drawn; scrolling and paging move it toward scrollEnd.
     */
    int scrollPos;
    int scrollEnd;
    /**
     * True while the overlay is darkening toward a change of state or page.
     */
    boolean fadeOut;
    /**
     * Set by '#' on a story page, so that the fade-out ends the story instead of moving on five
     * lines.
     */
    boolean skipped;
    int unused;
    int fadeCount;
    boolean finished;

    public StoryScene(GameContext game) {
        maxFrames = 3;
        images = new Image[15];
        unused = 0;
        fadeCount = 0;
        finished = false;
        this.game = game;
    }

    int getState() {
        return state;
    }

    /**
     * Only records the state; the images and script are loaded when loadState runs.
     */
    void setState(int newState) {
        state = newState;
    }

    /**
     * All three states load the same four frame images and two button images; they differ in
     * script and scrolling setup.
     */
    void loadState() {
        switch (state) {
            case 0: // Opening
                for (int i = 0; i < 4; i++) {
                    game.imagePath = (new StringBuffer()).append("opening/chapter_").append(i).toString();
                    images[i] = GraphicsUtil.loadImage(game.imagePath);
                }

                images[13] = GraphicsUtil.loadImage("opening/ok");
                images[14] = GraphicsUtil.loadImage("opening/skip");
                game.script = game.text.loadText("opening");

                scrollPos = 0;
                // wrapLines over the screen width less 24 gives the line index at which scrollPos
                // stops. The text starts 60 px above the bottom and rises 6 px per frame.
                scrollEnd = game.text.wrapLines(game.script, game.getScreenSize().x - 24);
                frame = 0;
                scrollStep = 6;
                scrollY = game.getScreenSize().y - 60;
                break;
            case 1: // Chapter Title
                for (int i = 0; i < 4; i++) {
                    game.imagePath = (new StringBuffer()).append("opening/chapter_").append(i).toString();
                    images[i] = GraphicsUtil.loadImage(game.imagePath);
                }

                images[13] = GraphicsUtil.loadImage("opening/ok");
                images[14] = GraphicsUtil.loadImage("opening/skip");
                // "zoneall" holds one line per map, and drawChapterTitle draws line map number -
                // 1.
                game.script = game.text.loadText("zoneall");
                frame = 0;
                fadeOut = false;
                break;
            case 2: // Story
                for (int i = 0; i < 4; i++) {
                    game.imagePath = (new StringBuffer()).append("opening/chapter_").append(i).toString();
                    images[i] = GraphicsUtil.loadImage(game.imagePath);
                }

                images[13] = GraphicsUtil.loadImage("opening/ok");
                images[14] = GraphicsUtil.loadImage("opening/skip");

                // imagePath doubles as the script name: "story" plus the map number minus 1, so
                // map 3 loads "story2".
                game.imagePath = (new StringBuffer()).append("story").append(game.map.getNumber() - 1).toString();
                game.script = game.text.loadText(game.imagePath);
                scrollPos = 0;
                // Wraps to a narrower width than the opening, the screen width less 54.
                scrollEnd = game.text.wrapLines(game.script, game.getScreenSize().x - 54);
                frame = 0;
                fadeOut = false;
                skipped = false;
                break;
        }
    }

    /**
     * Drops the image references of the current state so that loadState can allocate the next
     * ones. It clears by the current state, so it must run before state changes.
     */
    void releaseImages() {
        switch (state) {
            case 0:
                for(int i = 0; i < 8; i++) {
                    images[i] = null;
                }

                images[13] = null;
                images[14] = null;
                break;
            case 1:
                for(int j = 0; j < 4; j++) {
                    images[j] = null;
                }

                images[13] = null;
                images[14] = null;
                break;
            case 2:
                for(int k = 0; k < 4; k++) {
                    images[k] = null;
                }

                images[13] = null;
                images[14] = null;
                break;
        }
    }

    void drawState() {
        switch (state) {
            case 0:
                drawOpening();
                break;
            case 1:
                drawChapterTitle();
                break;
            case 2:
                drawStory();
                break;
        }
    }

    void drawOpening() {
        if (frame == 0) {
            // Set once, on the first frame: difficulty 0 gives 90, 1 gives 60 and 2 gives 30.
            game.setFrameDelay((2 - game.settings.profile.difficulty) * 30 + 30);
        }

        GraphicsUtil.fillScreen(0, 0, 0);
        game.text.drawLines(game.getCenter().x, scrollY, game.script, 30, game.getScreenSize().x - 24, scrollPos, 9, 3, 255, 255, 255, false, 0, 0, 0, 0);
        // The bands are drawn after the text, so only the text between center y - 83 and center y
        // + 77 stays visible.
        GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getCenter().y - 83, 100, 0, 0, 0);
        GraphicsUtil.fillRectColor(0, game.getCenter().y - 3 + 80, game.getScreenSize().x, game.getScreenSize().x, 100, 0, 0, 0);
        GraphicsUtil.drawImageAnchored(0, 0, images[0], 100, 1, 0);
        GraphicsUtil.drawImageAnchored(0, 34, images[1], 100, 1, 0);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, images[2], 100, 1, 40);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y - 34, images[3], 100, 1, 40);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, images[14], 100, 1, 40);
        frame++;
        // The text rises scrollStep px per frame. On reaching center y - 113 it drops back 30 px
        // while scrollPos moves one line on, so the lines seem to scroll continuously. At step 6
        // that is one line every 5 frames. Once scrollPos reaches scrollEnd, the chapter title
        // starts.
        scrollY -= scrollStep;
        if (scrollY <= game.getCenter().y - 113) {
            if (scrollPos < scrollEnd) {
                scrollY += 30;
                scrollPos++;
            } else {
                releaseImages();
                state = 1;
                loadState();
                game.setFrameDelay((2 - game.settings.profile.difficulty) * 30 + 30);
            }
        }
    }

    /**
     * Draws a fixed heading, a label for the map number and that map's line from "zoneall". It
     * then runs the fade-in or, after a key, the fade-out into the story.
     */
    void drawChapterTitle() {
        GraphicsUtil.fillScreen(0, 0, 0);
        String s = null;

        // Every map number picks a label. Below 4 it shows the number itself, for 7..13 the number
        // less 1 (map 9 shows 8), and above 18 the number less 38 (map 40 shows 2). The other maps
        // get fixed labels, so s is never null.
        if (game.map.getNumber() < 4) {
            s = (new StringBuffer()).append("\u7b2c ").append(game.map.getNumber()).append(" \u7ae0").toString();
        } else if (game.map.getNumber() == 4) {
            s = "\u7b2c 4-1 \u7ae0";
        } else if (game.map.getNumber() == 5) {
            s = "\u7b2c 4-2 \u7ae0";
        } else if (game.map.getNumber() == 6) {
            s = "\u7b2c 5-2 \u7ae0";
        } else if (7 <= game.map.getNumber() && game.map.getNumber() <= 13) {
            s = (new StringBuffer()).append("\u7b2c ").append(game.map.getNumber() - 1).append(" \u7ae0").toString();
        } else if (game.map.getNumber() == 14) {
            s = "\u7b2c 13-1 \u7ae0";
        } else if (game.map.getNumber() == 15) {
            s = "\u7b2c 13-2 \u7ae0";
        } else if (game.map.getNumber() == 16) {
            s = "\u7b2c 14-1 \u7ae0";
        } else if (game.map.getNumber() == 17) {
            s = "\u7b2c 14-2 \u7ae0";
        } else if (game.map.getNumber() == 18) {
            s = "\u7b2c 15-1 \u7ae0";
        }else if (game.map.getNumber() > 18) {
            s = (new StringBuffer()).append("\u7b2c ").append(game.map.getNumber() - 3 - 35).append(" \u7ae0").toString();
        }

        game.text.drawText(game.getCenter().x, game.getCenter().y - 40, "\u7b2c\u4e09\u90e8", 3, 255, 255, 255, false, 0, 0, 0);
        game.text.drawText(game.getCenter().x, game.getCenter().y - 15, s, 3, 255, 255, 255, false, 0, 0, 0);
        game.text.drawLines(game.getCenter().x + 6, game.getCenter().y + 15, game.script, 0, game.getScreenSize().x, game.map.getNumber() - 1, 1, 3, 255, 255, 255, false, 0, 0, 0, 1);
        // The fade-in draws a full-screen black overlay at levels 100, 80, 60, 40 and 20 over
        // frames 0..4, then stops at frame 5, the value onKey waits for.
        if (!fadeOut) {
            if (frame < 5) {
                GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getScreenSize().y, 100 - frame * 20, 0, 0, 0);
                frame++;
            }
        } else {
            // The fade-out draws levels 0, 20 .. 100 as frame runs 0..5, and the story state is
            // loaded once frame passes 5. That load runs before the images below are drawn, so
            // they are the story state's fresh copies, not the nulls left by releaseImages.
            GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getScreenSize().y, frame * 20, 0, 0, 0);
            frame++;
            if (frame > 5) {
                releaseImages();
                state = 2;
                loadState();
            }
        }
        GraphicsUtil.drawImageAnchored(0, 0, images[0], 100, 1, 0);
        GraphicsUtil.drawImageAnchored(0, 34, images[1], 100, 1, 0);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, images[2], 100, 1, 40);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y - 34, images[3], 100, 1, 40);
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getScreenSize().y, images[13], 100, 1, 33);
    }

    /**
     * Draws a page of story text from scrollPos and runs its fade-in over maxFrames frames. After
     * a key it runs a fade-out that moves to the next page or ends the story.
     */
    void drawStory() {
        // i stays 0, so the frame images depend only on the screen being at least 240 wide.
        int i = 0;
        GraphicsUtil.fillScreen(0, 0, 0);
        game.text.drawLines(game.getCenter().x, game.getCenter().y - 60, game.script, 30, game.getScreenSize().x - 54, scrollPos, 4, 3, 255, 255, 255, false, 0, 0, 0, 0);
        if (!fadeOut) {
            if (frame < maxFrames) {
                GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getScreenSize().y, 100 - frame * 20, 0, 0, 0);
                frame++;
            }
        } else {
            GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getScreenSize().y, frame * 20, 0, 0, 0);
            frame++;
            // After the fade-out, a skip jumps straight to the end; otherwise the page moves on 5
            // lines. With scrollEnd 12, pages start at 0, 5 and 10, and the next advance ends the
            // story.
            if (frame > 5) {
                if (skipped)
                    scrollPos = scrollEnd;
                else
                    scrollPos += 5;
                // The story ends by passing the game to state 4 with phase 0 and a frame delay of
                // 70, 40 or 10 for difficulty 0, 1 or 2. The method returns before anything else
                // is drawn.
                if (scrollPos >= scrollEnd) {
                    game.setState(4);
                    game.campaign.setPhase(0);
                    game.setFrameDelay((2 - game.settings.profile.difficulty) * 30 + 10);
                    return;
                }
                // Otherwise the next page starts its fade-in from frame 0.
                frame = 0;
                fadeOut = false;
                fadeCount = 0;
            }
        }
        if (game.getScreenSize().x >= 240 && i == 0) {
            GraphicsUtil.drawImageAnchored(0, 0, images[0], 100, 1, 0);
            GraphicsUtil.drawImageAnchored(0, 34, images[1], 100, 1, 0);
            GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, images[2], 100, 1, 40);
            GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y - 34, images[3], 100, 1, 40);
        }
        GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getScreenSize().y, images[13], 100, 1, 33);
        GraphicsUtil.drawImageAnchored(game.getScreenSize().x, game.getScreenSize().y, images[14], 100, 1, 40);
    }

    /**
     * Key codes are MIDP's: 35 is '#' and 53 is '5', and -5 is handled the same as 53. In state 0,
     * '#' skips to the chapter title and any other key raises scrollStep to 12, so each 30 px line
     * takes 2 or 3 frames.
     */
    void onKey(int keyCode) {
        switch (state) {
            case 0: // Opening Screen
                if (keyCode == 35) {
                    releaseImages();
                    state = 1;
                    loadState();
                    game.setFrameDelay((2 - game.settings.profile.difficulty) * 30 + 30);
                } else {
                    scrollStep = 12;
                }
                break;
            case 1: // Chapter Title
                // A fade-out starts only when the fade-in has finished and none is running, so
                // repeated presses don't restart it.
                if ((keyCode == -5 || keyCode == 53) && !fadeOut && frame == 5) {
                    frame = 0;
                    fadeOut = true;
                }
                break;
            case 2: // Story
                if ((keyCode == -5 || keyCode == 53)) {
                    if (!fadeOut && frame == maxFrames) {
                        frame = 0;
                        fadeOut = true;
                    }
                } else if (keyCode == 35) {
                    // '#' starts the same fade-out but also marks the story as skipped.
                    if (!fadeOut && frame == maxFrames) {
                        frame = 0;
                        fadeOut = true;
                        skipped = true;
                    }
                }
                break;
        }
    }

    /**
     * Slows the opening scroll to 1 px per frame, 30 frames per line; the other states ignore this
     * call.
     */
    void onFire(int keyCode) {
        switch (state) {
            case 0: // Opening Screen
                if (scrollStep != 1) {
                    scrollStep = 1;
                }
                break;
        }
        return;
    }

    /**
     * Picks the ending script by score: above 700000 gives end1, 450001..700000 gives end2,
     * 200001..450000 gives end3, and anything else, including 200000 itself, gives end4. A score
     * of 450000 gets end3.
     */
    void chooseEnding() {
        if (game.playerUnits.getScore() > 700000)
            game.script = game.text.loadText("end1");
        else
        if (450000 < game.playerUnits.getScore() && game.playerUnits.getScore() <= 700000)
            game.script = game.text.loadText("end2");
        else
        if (200000 < game.playerUnits.getScore() && game.playerUnits.getScore() <= 450000)
            game.script = game.text.loadText("end3");
        else
            game.script = game.text.loadText("end4");
        scrollPos = 0;
        scrollEnd = game.text.wrapLines(game.script, game.getScreenSize().x - 24);
        frame = 0;
        // Ending text rises 3 px per frame, 10 frames per line, starting 30 px above the bottom.
        scrollStep = 3;
        scrollY = game.getScreenSize().y - 30;
    }

    void releaseFirstImage() {
        images[0] = null;
    }

    /**
     * Draws the ending text in a window between two black bands whose inner edges shade off over
     * 20 rows. Lines advance as in drawOpening.
     */
    void drawScroll() {
        GraphicsUtil.fillScreen(0, 0, 0);
        game.text.drawLines(game.getCenter().x, scrollY, game.script, 30, game.getScreenSize().x - 24, scrollPos, 4, 3, 255, 255, 255, false, 0, 0, 0, 0);
        GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getCenter().y - 3, 100, 0, 0, 0);
        // Row i above the window is drawn at level 100 - 4i (100 down to 24) and row i below at 20
        // + 4i (20 up to 96), shading the window's edges.
        for (int i = 0; i < 20; i++) {
            GraphicsUtil.fillRectColor(0, game.getCenter().y - 3 + i, game.getScreenSize().x, 1, 100 - i * 4, 0, 0, 0);
            GraphicsUtil.fillRectColor(0, (game.getCenter().y - 3) + 100 + i, game.getScreenSize().x, 1, 20 + i * 4, 0, 0, 0);
        }

        GraphicsUtil.fillRectColor(0, (game.getCenter().y - 3) + 120, game.getScreenSize().x, game.getScreenSize().x, 100, 0, 0, 0);
        scrollY -= scrollStep;
        // A line moves on each time scrollY falls to center y - 30. After the last line, images[0]
        // is dropped and the game moves to state 2.
        if (scrollY <= game.getCenter().y - 30) {
            if (scrollPos < scrollEnd) {
                scrollY += 30;
                scrollPos++;
            } else {
                releaseFirstImage();
                game.setState(2);
            }
        }
    }

    /** The chapter title of this stage. */
    void init() {
        setState(1);
    }

    /** After a stage's results: the next stage's chapter title. */
    void resetStory() {
        // The next map is loaded before the state is set, so the title and story read the new map
        // number.
        game.map.load(game.map.getNumber() + 1);
        setState(1);
    }

    /** "Start the level?" answered yes: the chapter title and story of this stage. */
    void showStory() {
        setState(1);
        game.setState(12);
    }
}
