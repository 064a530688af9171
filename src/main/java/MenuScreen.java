/*
 * Runs the game's front-end menus as a small state machine keyed on currentState: updateScreen
 * draws the screen for the current state once per call, and dispatchKey sends each key code to
 * that state's handler. Handlers move the single shared selection field, which is the cursor on
 * the main menu, the page index on the paged screens and the yes/no choice in dialogs. Handlers
 * switch screens through changeState, which records previousState and then loads or clears the
 * image arrays the next screen draws from. The main menu and the settings screen both use
 * optionImages, so each entry into them reloads the slots it needs. Key handlers accept each
 * action twice, as a negative game-action code and as its keypad digit code (52 '4', 53 '5', 54
 * '6', 50 '2', 56 '8').
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单界面：主菜单、设置、文本页、确认对话框与退出画面的绘制及按键处理。
 *
 * 状态 (currentState):
 *   0 = 主菜单
 *   1 = 覆盖存档确认
 *   2 = 读取存档
 *   3 = 分页文本 (每页 7 行)
 *   4 = 结束运行
 *   5 = 设置
 *   6 = 分页文本 (每页 6 行)
 *   7 = 退出画面
 *   9 = 两页图片页
 *   11 = 无存档提示
 */
public class MenuScreen {

    /**
     * Value of currentState for the main menu; dispatchKey, updateScreen and changeState all
     * switch on it, and every "back to menu" path passes it to changeState.
     */
    static final int STATE_START      = 0;

    // ── 全局引用 ──

    GameContext game;

    // ── 常量 ──

    final int zeroValue;
    final int oneValue;
    final int twoValue;
    final int threeValue;

    // ── 滚动/摇摆状态 ──

    /** 左右箭头摇摆动画: [0]=偏移, [1]=计时, [2]=方向 */
    int[] swayState;

    /** 光标冷却 */
    int cooldown;

    /** 主菜单文字图片 */
    Image[] mainMenuImages;

    /** 是否已决定主菜单初始选中项 */
    boolean initialized;

    boolean busy;

    boolean paused;

    boolean unusedNull;

    /**
     * Sprite sheet that drawDialog reads through game.menu for its corner pieces; it must be
     * loaded before any dialog is drawn.
     */
    Image logo;

    /** 菜单边框图片 */
    Image[] boxImages;

    /** 是/否按钮图片 */
    Image[] replyImages;

    /** 帮助及翻页图片 */
    Image[] helpImages;

    /** 设置选项图片 */
    Image[] optionImages;

    // ── 计数器 ──

    int tick;
    /**
     * frameCount, holdCount and active are cleared together by resetInput whenever the settings
     * screen or a page screen is entered.
     */
    int frameCount;
    int holdCount;
    /**
     * Raised by one per drawMainMenu call and held in the band 14..15 once it reaches 14: 15
     * becomes 16, which is above 15 and drops to 14, then the next call gives 15 again.
     */
    int idleTicks;

    /** 当前选中项 */
    int selection;

    /**
     * The state that was current just before the latest changeState call; setState does not update
     * it.
     */
    int previousState;

    boolean active;

    boolean ready;

    /**
     * Each row holds 0, 1 and 2 in a different cyclic order, so any row maps the three indices one
     * to one.
     */
    int[][] rotationTable;

    // ── 动画状态 ──

    int animFrame;
    int animStep;
    /**
     * Screen id from the class comment; set by changeState, setState and handleMainKey, and read
     * by dispatchKey and updateScreen.
     */
    int currentState;

    /** 菜单设置数据 */
    MenuState menuState;

    /**
     * lastValue and prevValue are only written by setValue, which shifts the old lastValue into
     * prevValue.
     */
    int lastValue;
    int prevValue;

    String title;

    String subtitle;

    String hint;

    String message;

    String label;

    String footer;

    int startIndex;

    int endIndex;

    int counter;

    int delay;

    static final int STATE_END = 1;

    /** 退出画面步骤: 0=确认, 1=退出图 */
    int exitStep;

    // ── 退出画面图片 ──

    /** 退出画面中央图 */
    Image exitImage;

    /** 退出画面软键图 */
    Image[] exitImages;

    int pendingState;


    // ── MenuState 内部类 ──

    /**
     * 菜单设置数据。
     */
    public class MenuState {
        /**
         * Step 0..5; handleSettingsKey passes volume * 20 to sound.setLevel (0..100), and
         * drawSettings moves the slider knob 7 px per step.
         */
        int volume;

        int pendingCount;

        /**
         * Step 0..2; the value handed to game.setSpeed is (2 - speed) * 30 + 30, giving 90, 60 and
         * 30 for steps 0, 1 and 2.
         */
        int speed;

        /**
         * 0 or 1, flipped with (x + 1) % 2; drawSettings shows it on the third row as 开 for 1 and
         * 关 for 0.
         */
        int soundOn;

        /**
         * Same 0/1 toggle as soundOn, shown on the fourth settings row.
         */
        int vibrateOn;

        int flag;

        MenuState() {
            // Defaults: volume step 0, speed 0 (frame delay 90), both flags on.
            this.volume = 0;
            this.pendingCount = 0;
            this.speed = 0;
            this.soundOn = 1;
            this.vibrateOn = 1;
            this.flag = 0;
        }
    }

    // ── 构造方法 ──

    public MenuScreen(GameContext game) {
        this.zeroValue      = 0;
        this.oneValue       = 1;
        this.twoValue       = 2;
        this.threeValue     = 3;

        // These array sizes (3, 7, 4, 6, 7, 21) are the fixed bounds the load and clear loops
        // below run to; exitImages is not allocated here but created by loadExitImages.
        this.swayState = new int[3];
        this.mainMenuImages = new Image[7];
        this.boxImages   = new Image[4];
        this.replyImages   = new Image[6];
        this.helpImages    = new Image[7];
        this.optionImages  = new Image[21];

        // Three cyclic permutations of 0..2: row 0 sends 0→1, 1→2, 2→0, row 1 is the identity, row
        // 2 sends 0→2, 1→0, 2→1.
        final int[][] rotationTable = {{1,2,0},{0,1,2},{2,0,1}};
        this.rotationTable = rotationTable;

        this.startIndex = 0;
        this.endIndex   = 0;
        this.pendingState = 0;
        this.cooldown   = 0;

        // Every draw and state method goes through this reference for screen size, text, sound,
        // saves and the other subsystems.
        this.game = game;
        this.menuState  = new MenuState();
    }

    /**
     * 绘制菜单边框。
     * 绘制半透明背景 + 边框图片。
     */
    void drawFrame(int x, int y, int w, int h) {
        // 半透明背景
        GraphicsUtil.fillRectColor(x, y, w, h, 80, 50, 50, 50);

        // 左右边框
        for (int i = 0; i < h - 50; i += 2) {
            // The side edges are built from boxImages[1] stamped every 2 px from y+25 down. For
            // the 176x202 frame the pages use, h - 50 is 152, so i runs 0..150 and each side gets
            // 76 stamps; the right side passes -1 where the left passes 1.
            GraphicsUtil.drawImageAnchored(x +  4, y + 25 + i, this.boxImages[1], 100, 1, 17);
            GraphicsUtil.drawImageAnchored(x + w - 4, y + 25 + i, this.boxImages[1], 100, -1, 17);
        }
        // 上下边框
        for (int i = 0; i < w - 26; i += 2) {
            // Top and bottom edges use boxImages[2] every 2 px from x+13. For width 176, w - 26 is
            // 150, so i runs 0..148 and each edge gets 75 stamps, leaving room for the corner
            // images at both ends.
            GraphicsUtil.drawImageAnchored(x + 13 + i, y, this.boxImages[2], 100, 1, 0);
            GraphicsUtil.drawImageSimple(x + 13 + i, y + h, this.boxImages[2], 100, 1, 36);
        }
        // 四角
        GraphicsUtil.drawImageAnchored(x,   y,   this.boxImages[0], 100,   1, 0);
        // The four corners reuse boxImages[0], with the right-hand pair passing -1 as the side
        // edges do.
        GraphicsUtil.drawImageAnchored(x + w, y,   this.boxImages[0], 100, -1, 24);
        GraphicsUtil.drawImageSimple(x,   y + h, this.boxImages[0], 100,   1, 36);
        GraphicsUtil.drawImageSimple(x + w, y + h, this.boxImages[0], 100,  -1, 40);
    }

    /**
     * 绘制对话框：半透明背景 + 上下亮暗条 + 左右竖条 + 四角图。
     */
    void drawDialog(int x, int y, int w, int h) {
        // 半透明背景
        GraphicsUtil.fillRectColor(x - 2, y -  12, w + 4, h +  12 + 25, 80, 50, 50, 50);
        // 顶部灰
        GraphicsUtil.fillRectColor(x - 2, y -  12, w + 4, 3, 100, 120, 120, 120);
        // 顶部亮
        GraphicsUtil.fillRectColor(x - 2, y -  9, w + 4, 2, 100, 200, 200, 200);
        // 底部亮
        GraphicsUtil.fillRectColor(x - 2, y + h + 20, w + 4, 2, 100, 200, 200, 200);
        // 底部灰
        GraphicsUtil.fillRectColor(x - 4, y + h + 22, w + 8, 3, 100, 120, 120, 120);
        // 左侧亮
        GraphicsUtil.fillRectColor(x - 3,   y, 2,  h, 100, 200, 200, 200);
        // 右侧亮
        GraphicsUtil.fillRectColor(x + w +  1,  y, 2,  h, 100, 200, 200, 200);

        // 四角
        GraphicsUtil.drawImageAt(x,       y,       20, 26, this.game.menu.logo, 176,  0, 100, 1,  3);
        // Corners are 20x26 regions of menu.logo at x 176. The top corners use y 0 and the
        // bottom corners use y 26; -1 mirrors the right side.
        GraphicsUtil.drawImageAt(x + w,    y,       20, 26, this.game.menu.logo, 176,  0, 100, -1, 3);
        GraphicsUtil.drawImageAt(x,       y + h + 13, 20, 26, this.game.menu.logo, 176, 26, 100, 1,  3);
        GraphicsUtil.drawImageAt(x + w,    y + h + 13, 20, 26, this.game.menu.logo, 176, 26, 100, -1, 3);
    }

    // ── 输入状态重置 ──

    void resetInput() {
        // Clears the held-key counters and the active flag so that a newly entered screen starts
        // with no input carried over.
        this.frameCount = 0;
        this.holdCount = 0;
        this.active    = false;
    }

    // ── 是/否按钮 ──

    /**
     * 绘制是/否按钮，kind 为当前选中项 (0 或其他)。
     */
    void drawYesNo(int x, int y, int kind) {
        // Any kind other than 0 draws the second image pair. The second button sits 36 px right of
        // and 2 px lower than the first.
        if (kind == 0) {
            GraphicsUtil.drawImageAnchored(x,     y - 4, this.replyImages[2], 100,  1, 3);
            GraphicsUtil.drawImageAnchored(x + 36, y - 2, this.replyImages[1], 100,    1, 3);
        } else {
            GraphicsUtil.drawImageAnchored(x,     y - 4, this.replyImages[3], 100,  1, 3);
            GraphicsUtil.drawImageAnchored(x + 36, y - 2, this.replyImages[0], 100,  1, 3);
        }
    }

    // ── 动画帧重置 ──

    void resetAnim() {
        this.animFrame = 0;
    }

    // ── 状态设置 ──

    void setState(int state) {
        // Only assigns the state; unlike changeState it loads no images and leaves previousState
        // and selection as they are.
        this.currentState = state;
    }

    // ── 资源加载方法 ──

    /**
     * 加载主菜单图片资源。
     * 加载 7 个菜单项图片 + 2 个箭头图片。
     */
    void loadMenuImages() {
        // Clearing first means a failed load leaves a slot null rather than keeping an image from
        // an earlier load.
        this.clearMenuImages();

        // 主菜单项图片 (menu/main/menu_0 ~ menu/main/menu_6)
        for (int i = 0; i < 7; i++) {
            final String path = "menu/main/menu_" + i;
            this.mainMenuImages[i] = GraphicsUtil.loadImage(path);
        }

        // 箭头图片 (menu/main/opt_8, menu/main/opt_9)
        this.optionImages[0] = GraphicsUtil.loadImage("menu/main/opt_8");
        // optionImages slots 0 and 1 hold the main-menu arrows here, but loadOptionImages puts
        // opt_0 and opt_1 in the same slots, so whichever loader ran last decides what those slots
        // show.
        this.optionImages[1] = GraphicsUtil.loadImage("menu/main/opt_9");
    }

    /**
     * 加载边框/按钮图片。
     * 加载 4 个边框图 + 6 个是/否按钮图。
     */
    void loadBoxImages() {
        // 边框图 (menu/main/m_box_0 ~ menu/main/m_box_2)
        // 加上 menu/main/opt_14
        for (int i = 0; i < 3; i++) {
            final String path = "menu/main/m_box_" + i;
            this.boxImages[i] = GraphicsUtil.loadImage(path);
        }
        // Slot 3 is the small image that the page screens draw at the frame's lower right, or
        // lower centre on the image page.
        this.boxImages[3] = GraphicsUtil.loadImage("menu/main/opt_14");

        // 按钮图 (menu/main/reply_0 ~ menu/main/reply_5)
        for (int i = 0; i < 6; i++) {
            final String path = "menu/main/reply_" + i;
            this.replyImages[i] = GraphicsUtil.loadImage(path);
        }
    }

    /**
     * 加载帮助图片。
     * 加载 4 个帮助图片 + 3 个标题/翻页图片。
     */
    void loadHelpImages() {
        // Slot use: 0 is the text page title, 1 the title of the inform and image pages, 3 the
        // help cursor, 4 the help title, and 5 and 6 the page arrows.
        this.clearHelpImages();

        // 帮助图片 (menu/main/help_0 ~ menu/main/help_3)
        for (int i = 0; i < 4; i++) {
            final String path = "menu/main/help_" + i;
            this.helpImages[i] = GraphicsUtil.loadImage(path);
        }

        // 额外: menu/main/menu_2, menu/main/opt_8, menu/main/opt_9
        this.helpImages[4] = GraphicsUtil.loadImage("menu/main/menu_2");
        this.helpImages[5] = GraphicsUtil.loadImage("menu/main/opt_8");
        this.helpImages[6] = GraphicsUtil.loadImage("menu/main/opt_9");
    }

    /**
     * 加载设置界面图片。
     * 加载 opt_0 ~ opt_13 (跳过 3 和 7)、menu_4、opt_19 和 opt_20。
     */
    void loadOptionImages() {
        // After the clear, slots 3, 7 and 15..18 stay null. drawSettings reads 0..2 (rows), 4..6
        // (selected rows, j + 4), 8 and 9 (arrows), 10 and 11 (slider), 13 (knob), 14 (title) and
        // 19 and 20 (fourth row).
        this.clearOptionImages();

        // 选项图片 (menu/main/opt_0 ~ menu/main/opt_13，跳过 3和7)
        for (int i = 0; i < 14; i++) {
            if (i == 3 || i == 7) {
                continue;      // 跳过
            }
            final String path = "menu/main/opt_" + i;
            this.optionImages[i] = GraphicsUtil.loadImage(path);
        }

        // menu/main/menu_4
        this.optionImages[14] = GraphicsUtil.loadImage("menu/main/menu_4");

        // menu/main/opt_19, menu/main/opt_20
        for (int i = 19; i < 21; i++) {
            final String path = "menu/main/opt_" + i;
            this.optionImages[i] = GraphicsUtil.loadImage(path);
        }
    }

    // ── 初始化方法 ──

    void initResources() {
        this.onLoad();
    }

    void onLoad() {
    }

    // ── 清理方法 ──

    void clearHelpImages() {
        for (int i = 0; i < 7; i++) {
            this.helpImages[i] = null;
        }
    }

    void clearOptionImages() {
        for (int i = 0; i < 21; i++) {
            this.optionImages[i] = null;
        }
    }

    void clearMenuImages() {
        for (int i = 0; i < 7; i++) {
            this.mainMenuImages[i] = null;
        }
    }

    void clearBoxImages() {
        for (int i = 0; i < 4; i++) {
            this.boxImages[i] = null;
        }
        for (int i = 0; i < 6; i++) {
            this.replyImages[i] = null;
        }
    }

    // ── 帧更新 + 绘制 ──

    /**
     * 绘制主菜单底栏并更新动画:
     *   - 底部背景条
     *   - 当前选中图片 (居中)
     *   - 左右箭头 (摇摆)
     */
    void drawMainMenu() {
        // Copied once so that the centre image comes from the selection in effect at the start of
        // this frame.
        final int index = this.selection;

        // ── 底部背景条 ──
        GraphicsUtil.fillRectColor(0, this.game.getScreenSize().y - 30, this.game.getScreenSize().x, 20, 80, 55, 55, 55);

        // ── 绘制当前选中菜单项图片 (居中) ──
        GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2, this.game.getScreenSize().y - 20, this.mainMenuImages[index], 100, 1, 3);

        // ── 绘制左右箭头 (摇摆偏移) ──
        GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 - 30 - this.swayState[0], this.game.getScreenSize().y - 20, this.optionImages[0], 100, 1, 3);
        GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 + 30 + this.swayState[0], this.game.getScreenSize().y - 20, this.optionImages[1], 100, 1, 3);

        // ── 摇摆动画更新 ──
        if (++this.swayState[1] > 2) {
            // Every third call moves the arrows. Direction 0 post-increments the offset and flips
            // once the old value exceeds 1, and direction 1 subtracts 2 until the offset goes
            // below 0. Trace from 0: 1, 2, 3 (flip), 1, -1 (flip), 0, 1, ... so the offset swings
            // between -1 and 3.
            if (this.swayState[2] == 0) {
                if (this.swayState[0]++ > 1) {
                    this.swayState[2] = 1;
                }
            } else {
                this.swayState[0] -= 2;
                if (this.swayState[0] < 0) {
                    this.swayState[2] = 0;
                }
            }
            this.swayState[1] = 0;
        }

        // ── 冷却递减 ──
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Keeps cooldown at zero or above, even if it was set negative elsewhere.
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }

        // ── 计数递进 ──
        this.idleTicks++;
        if (this.idleTicks > 15) {
            this.idleTicks = 14;
        }
        // animFrame cycles 0..5 and returns to 0 on the sixth call.
        if (++this.animFrame > 5) {
            this.animFrame = 0;
        }
    }

    // ── 设置界面绘制 ──

    /**
     * 绘制 "覆盖确认" 消息框。
     */
    void drawOverwritePrompt() {
        // The box is 200 wide starting 100 left of mid-screen, so it is centred; the exit prompt
        // uses 170 wide from 85 left for the same result.
        drawDialog(this.game.getScreenSize().x / 2 - 85 - 15, this.game.getScreenSize().y / 2 - 20, 200, 40);

        // 消息文字
        this.game.text.drawText(this.game.getCenter().x, this.game.getScreenSize().y / 2 -  5, "覆盖原来游戏。继续吗？", 3, 255, 255, 255, false, 0, 0, 0);

        // 是/否按钮
        drawYesNo(this.game.getCenter().x - 20, this.game.getScreenSize().y / 2 + 25, this.selection);
    }

    /**
     * 绘制设置界面。
     */
    void drawSettings() {
        // Horizontal shift applied to every arrow, slider and value text on the settings screen.
        int gap = 20;

        // 边框
        drawFrame(this.game.getCenter().x - 88, this.game.getCenter().y - 101, 176, 202);

        // 标题
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x - 20, this.game.getCenter().y - 70, this.optionImages[14], 100, 1, 6);

        // 右下角图
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x + 79, this.game.getCenter().y + 96, this.boxImages[3], 100, 1, 40);

        // 4 个选项
        for (int j = 0; j < 4; j++) {
            // 选中项使用另一张图片
            if (j < 3) {
                // Row j sits at centre y - 20 + (j - 1) * 20, giving -40, -20, 0 and +20 for rows
                // 0..3. The selected version of row j is at slot j + 4.
                if (this.selection == j) {
                    GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 - 30, this.game.getCenter().y - 20 + (j - 1) * 20, this.optionImages[j + 4], 100, 1, 3);
                } else {
                    GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 - 30, this.game.getCenter().y - 20 + (j - 1) * 20, this.optionImages[j], 100, 1, 3);
                }
            } else {
                // The fourth row uses a separate pair of images, 20 when selected and 19
                // otherwise.
                if (this.selection == j) {
                    GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 - 30, this.game.getCenter().y - 20 + (j - 1) * 20, this.optionImages[20], 100, 1, 3);
                } else {
                    GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 - 30, this.game.getCenter().y - 20 + (j - 1) * 20, this.optionImages[19], 100, 1, 3);
                }
            }

            // 左右箭头
            GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 + 46 + gap, this.game.getCenter().y - 19 + (j - 1) * 20, this.optionImages[9], 100, 1, 40);
            // With gap 20 the left arrow (slot 8) sits at mid-screen + 19 and the right arrow
            // (slot 9) at + 66, on every row.
            GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 + gap - 1, this.game.getCenter().y - 19 + (j - 1) * 20, this.optionImages[8], 100, 1, 40);
        }

        // 第一项的滑条，选中时使用另一张图片
        if (this.selection == 0) {
            // The volume slider is drawn on row 0 at centre y - 40, the same height as that row's
            // label.
            GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 +  40 + gap, this.game.getCenter().y - 10 - 30, this.optionImages[11], 100, 1, 40);
        } else {
            GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 +  40 + gap, this.game.getCenter().y - 10 - 30, this.optionImages[10], 100, 1, 40);
        }

        // 滑块位置随等级移动 (每级 7px)
        GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 + this.menuState.volume * 7 + 6 + gap, this.game.getCenter().y - 8 - 30, this.optionImages[13], 100, 1, 40);

        // 速度文字
        switch (this.menuState.speed) {
            // Value texts sit 1 px above their rows: speed on row 1 at centre y - 21, then the two
            // on/off values at - 1 and + 19. A speed outside 0..2 draws no text.
            case 0:
                this.game.text.drawText(this.game.getCenter().x + 20 + gap, this.game.getCenter().y + 0 - 21, "慢", 3, 255, 255, 255, false, 0, 0, 0);
                break;
            case 1:
                this.game.text.drawText(this.game.getCenter().x + 20 + gap, this.game.getCenter().y + 0 - 21, "中", 3, 255, 255, 255, false, 0, 0, 0);
                break;
            case 2:
                this.game.text.drawText(this.game.getCenter().x + 20 + gap, this.game.getCenter().y + 0 - 21, "快", 3, 255, 255, 255, false, 0, 0, 0);
                break;
        }

        // 第 3 项开/关
        if (this.menuState.soundOn == 1) {
            // The third row shows soundOn, so it must be kept in step with the row order that
            // handleSettingsKey uses.
            this.game.text.drawText(this.game.getCenter().x + 20 + gap, this.game.getCenter().y + 20 - 21, "开", 3, 255, 255, 255, false, 0, 0, 0);
        } else {
            this.game.text.drawText(this.game.getCenter().x + 20 + gap, this.game.getCenter().y + 20 - 21, "关", 3, 255, 255, 255, false, 0, 0, 0);
        }

        // 第 4 项开/关
        if (this.menuState.vibrateOn == 1) {
            this.game.text.drawText(this.game.getCenter().x + 20 + gap, this.game.getCenter().y + 20 - 1, "开", 3, 255, 255, 255, false, 0, 0, 0);
        } else {
            this.game.text.drawText(this.game.getCenter().x + 20 + gap, this.game.getCenter().y + 20 - 1, "关", 3, 255, 255, 255, false, 0, 0, 0);
        }
    }

    /**
     * 绘制帮助界面。
     */
    void drawHelpScreen() {
        // 边框
        drawFrame(this.game.getCenter().x - 88, this.game.getCenter().y - 101, 176, 202);

        // 标题
        GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2 - 15, this.game.getScreenSize().y / 2 - 70, this.helpImages[4], 100, 1, 6);

        // 选中项光标
        GraphicsUtil.drawImageOrBlended(this.game.getScreenSize().x / 2, this.game.getScreenSize().y / 2 - 10 + this.selection * 20, this.helpImages[3], 100, 1, 3, false, 0, 0, 0, 0);
        // Only one help entry, helpImages[0], is drawn; the cursor image above moves 20 px per
        // selection step.
        for (int i = 0; i < 1; i++) {
            GraphicsUtil.drawImageAnchored(this.game.getScreenSize().x / 2, this.game.getScreenSize().y / 2 - 10 + i * 20, this.helpImages[i], 100, 1, 3);
        }

        // 右下角图
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x + 79, this.game.getCenter().y + 96, this.boxImages[3], 100, 1, 40);
    }

    void onHide() { }

    /**
     * 绘制退出确认。
     */
    void drawExitPrompt() {
        // drawDialog widens this box by 2 px on each side and extends it from 12 px above y to 25
        // px below y + h, so the 170x40 box covers 174x77 on screen.
        drawDialog(this.game.getScreenSize().x / 2 - 85, this.game.getScreenSize().y / 2 - 20, 170, 40);

        // 消息文字
        this.game.text.drawText(this.game.getCenter().x, this.game.getScreenSize().y / 2 -  7, "结束游戏吗？", 3, 255, 255, 255, false, 0, 0, 0);

        // 是/否按钮
        drawYesNo(this.game.getCenter().x - 20, this.game.getScreenSize().y / 2 + 26, this.selection);
    }

    /**
     * 分页绘制已载入的文本，每页 6 行，共 4 页。
     */
    void drawInformPage() {
        // 边框
        drawFrame(this.game.getCenter().x - 88, this.game.getCenter().y - 101, 176, 202);

        // 标题
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x, this.game.getCenter().y - 70, this.helpImages[1], 100, 1, 3);

        // 当前页的 6 行
        for (int i = this.selection * 6; i < 6 + this.selection * 6; i++) {
            // Row index is selection * 6 plus the row, so pages 0..3 cover rows 0..23. The fixed
            // total of 4 matches handleInformKey's range.
            this.game.text.drawLines(this.game.getCenter().x - 75, this.game.getCenter().y - 40 + (i - this.selection * 6) * 20, this.game.zone, 20, 200, i, 1, 0, 4, 234, 236, false, 0, 0, 0, 1);
        }

        // 翻页箭头
        GraphicsUtil.drawImageOrBlended(this.game.getScreenSize().x / 2 + 25, this.game.getScreenSize().y / 2 + 96, this.helpImages[6], 100, 1, 40, false, 0, 0, 0, 0);
        GraphicsUtil.drawImageOrBlended(this.game.getScreenSize().x / 2 - 20, this.game.getScreenSize().y / 2 + 96, this.helpImages[5], 100, 1, 40, false, 0, 0, 0, 0);

        // 页码 "当前页/4"
        this.game.numbers.drawNumber(3, this.game.getCenter().x - 13, this.game.getScreenSize().y / 2 + 88, this.selection + 1, false, 1);
        // The "/" is centred and the two numbers sit beside it, so a two-digit page number would
        // run into it; four pages stay single digit.
        this.game.text.drawText(this.game.getCenter().x, this.game.getScreenSize().y / 2 + 90, "/", 3, 255, 255, 255, false, 0, 0, 0);
        this.game.numbers.drawNumber(3, this.game.getCenter().x + 6, this.game.getScreenSize().y / 2 + 88, 4, false, 1);

        // 右下角图
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x + 79, this.game.getCenter().y + 96, this.boxImages[3], 100, 1, 40);
    }

    /**
     * 绘制两页的图片页: 边框 + 标题 + 翻页控件。
     */
    void drawImagePage() {
        // 边框
        drawFrame(this.game.getCenter().x - 88, this.game.getCenter().y - 101, 176, 202);

        // 标题
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x, this.game.getCenter().y - 70, this.helpImages[1], 100, 1, 3);

        // 翻页箭头
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x + 25, this.game.getCenter().y + 83, this.helpImages[6], 100, 1, 40);
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x - 20, this.game.getCenter().y + 83, this.helpImages[5], 100, 1, 40);

        // 页码 "当前页/2"
        this.game.numbers.drawNumber(3, this.game.getCenter().x - 13, this.game.getCenter().y + 75, this.selection + 1, false, 1);
        // The total is fixed at 2 to match handleImagePageKey, which keeps selection at 0 or 1.
        this.game.text.drawText(this.game.getCenter().x, this.game.getCenter().y + 80, "/", 3, 255, 255, 255, false, 0, 0, 0);
        this.game.numbers.drawNumber(3, this.game.getCenter().x + 3, this.game.getCenter().y + 75, 2, false, 1);

        // 底部图
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x, this.game.getCenter().y + 90, this.boxImages[3], 100, 1, 17);
    }

    /**
     * 绘制文本页: 每页 7 行，共 10 页，带翻页控件。
     */
    void drawTextPage() {
        // 边框
        drawFrame(this.game.getCenter().x - 88, this.game.getCenter().y - 101, 176, 202);

        // 标题
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x, this.game.getCenter().y - 76, this.helpImages[0], 100, 1, 3);

        // 文字列表 (白色文字)
        this.game.graphics.setColor(16777215);
        // Stops at the end of TextData.lines as well, so a last page with fewer than 7 lines just
        // draws fewer rows; row restarts at 0 for each page.
        for (int i = this.selection * 7, row = 0; i < (this.selection + 1) * 7 && i < TextData.lines.length; i++, row++) {
            this.game.graphics.drawString(TextData.lines[i], this.game.getCenter().x - 88 +  15, this.game.getCenter().y - 40 + row * 20, 36);
        }

        // 翻页箭头
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x + 25, this.game.getCenter().y + 97, this.helpImages[6], 100, 1, 40);
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x - 20, this.game.getCenter().y + 97, this.helpImages[5], 100, 1, 40);

        // 页码 "当前页/10"，两位数时左移
        int offset = (this.selection > 8) ? 5 : 0;
        // Only page 10 (selection 9) has two digits, so its number starts 5 px further left, at
        // centre x - 18.
        this.game.numbers.drawNumber(3, this.game.getCenter().x - 13 - offset, this.game.getCenter().y + 87, this.selection + 1, false, 1);
        this.game.text.drawText(this.game.getCenter().x, this.game.getCenter().y + 92, "/", 3, 255, 255, 255, false, 0, 0, 0);
        this.game.numbers.drawNumber(3, this.game.getCenter().x + 6, this.game.getCenter().y + 87, 10, false, 1);

        // 右下角图
        GraphicsUtil.drawImageAnchored(this.game.getCenter().x + 79, this.game.getCenter().y + 96, this.boxImages[3], 100, 1, 40);
    }

    // ── 主菜单按键处理 ──

    /**
     * 主菜单按键处理。
     * 确认: 进入选中项对应的状态 (selection + 1)
     * 左右: 在 7 个项目间切换
     */
    void handleMainKey(int keyCode) {
        // Keys only move the cursor or enter a screen; the animation and the cooldown countdown
        // are run by drawMainMenu.
        switch (keyCode) {
            // 确认键 / 5 键 → 进入选中项
            case -5:
            case 53: {
                // Item i opens state i + 1: 0 new game, 1 load, 2 text pages, 3 end, 4 settings, 5
                // inform, 6 exit screen. Because currentState is set first, changeState stores the
                // new state as previousState as well.
                this.currentState = this.selection + 1;
                changeState(this.currentState);
                break;
            }
            // -4 / 6 键 → 下一项
            case -4:
            case 54: {
                // Raises the counter to the 14..15 band that drawMainMenu keeps it in, if it is
                // still below it.
                if (this.idleTicks < 14) {
                    this.idleTicks = 14;
                }
                // Wraps over the seven items, 6 → 0; the left key below wraps 0 → 6.
                this.selection++;
                if (this.selection > 6) {
                    this.selection = 0;
                }
                // drawMainMenu counts this down by one per call.
                this.cooldown = 3;
                break;
            }
            // -3 / 4 键 → 上一项
            case -3:
            case 52: {
                if (this.idleTicks < 14) {
                    this.idleTicks = 14;
                }
                this.selection--;
                if (this.selection < 0) {
                    this.selection = 6;
                }
                this.cooldown = 3;
                break;
            }
            default:
                break;
        }
    }

    /**
     * 绘制无存档提示框。
     */
    void drawNoSaveDialog() {
        drawDialog(this.game.getScreenSize().x / 2 - 85, this.game.getScreenSize().y / 2 - 20, 170, 40);

        // 消息文字
        this.game.text.drawText(this.game.getCenter().x, this.game.getScreenSize().y / 2 -  2, "没有保存的游戏.", 3, 255, 255, 255, false, 0, 0, 0);

        // "确认" 文字
        this.game.text.drawText(this.game.getCenter().x, this.game.getScreenSize().y / 2 + 28, "[确认]", 3, 254, 230, 80, true, 0, 0, 0);
    }

    // ── 无存档提示按键处理 ──

    /**
     * 确认 → 回到主菜单。
     */
    void handleNoSaveKey(int keyCode) {
        switch (keyCode) {
            case -5:
            case 53: {
                // selection is set after changeState, so the cursor returns to item 1 (load) even
                // when changeState picks its own initial item.
                changeState(STATE_START);
                this.selection = 1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * 覆盖确认界面按键处理。
     * 选项: 0=是 (重置存档并开始新游戏), 1=否 (返回主菜单)。
     */
    void handleOverwriteKey(int keyCode) {
        switch (keyCode) {
            // 确认键
            case -5:
            case 53: {
                // Option 0 is drawn first by drawYesNo and means yes; any other value means no.
                if (this.selection == 0) {
                    // ── 重置存档并进入游戏 ──
                    this.game.saves.resetSave();
                    this.selection = 0;
                    // Same start-up steps as changeState's no-save branch of state 1, apart from
                    // the animator reset done there.
                    this.game.splash.startNewGame(39);
                    // The volume is reset to 0 first and raised to 100000 only when settings.dirty
                    // is set, which is then cleared so the raise happens once.
                    this.game.sound.setVolume(0);
                    if (this.game.settings.dirty) {
                        this.game.sound.setVolume(100000);
                        this.game.settings.dirty = false;
                    }
                    // The box and reply images are loaded here, not by changeState, so the play
                    // screens have them after the menu is left.
                    this.game.menu.loadBoxImages();
                    this.game.map.setMode(0);
                    // This is the game's own state, not this menu's currentState.
                    this.game.setState(3);
                } else {
                    // 返回主菜单
                    changeState(STATE_START);
                    // Set after changeState, so the menu reopens on item 0 whatever changeState
                    // chose.
                    this.selection = 0;
                }
                break;
            }
            // -4 / 6 键 → 下一项
            case -4:
            case 54: {
                // Two choices that wrap, 1 → 0 and 0 → 1.
                this.selection++;
                if (this.selection > 1) {
                    this.selection = 0;
                }
                break;
            }
            // -3 / 4 键 → 上一项
            case -3:
            case 52: {
                this.selection--;
                if (this.selection < 0) {
                    this.selection = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    void onEmptyKey(int keyCode) { }

    /**
     * 设置界面按键处理。
     *
     * 选项: 0=音量, 1=速度, 2/3=开关
     * 上下: 移动选中项; 确认/左右: 调整当前项。
     */
    void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            // ════════════════════════════════════
            //  -7 → 保存设置并返回主菜单
            // ════════════════════════════════════
            case -7: {
                // Set before changeState: when changeState re-picks the initial item (game mode
                // other than 2) it replaces this value with 0 or 1.
                this.selection = 4;
                changeState(STATE_START);
                // Settings reach storage only on this key; the other keys only change them in
                // memory.
                this.game.saves.saveConfig();
                break;
            }

            // ════════════════════════════════════
            //  确认键 → 调整当前项 (+)
            // ════════════════════════════════════
            case -5:
            case 53: {
                switch (this.selection) {
                    // -- 音量 --
                    case 0: {
                        // Confirm and the right key run the same code: step up with wrap 5 → 0.
                        // Wrapping to 0 calls sound.reset before the level is set to 0.
                        this.menuState.volume++;
                        if (this.menuState.volume > 5) {
                            this.menuState.volume = 0;
                            this.game.sound.reset();
                        }
                        // Level is volume * 20; for example step 3 gives 60.
                        this.game.sound.setLevel(this.menuState.volume * 20);
                        // Channel 0 is switched on for every nonzero step, so moving away from 0
                        // brings the sound back.
                        if (this.menuState.volume > 0) {
                            this.game.sound.setChannel(0, true);
                        }
                        break;
                    }
                    // -- 速度 --
                    case 1: {
                        this.menuState.speed++;
                        if (this.menuState.speed > 2) {
                            this.menuState.speed = 0;
                        }
                        // Example: speed 1 gives (2 - 1) * 30 + 30 = 60.
                        this.game.setSpeed((2 - this.menuState.speed) * 30 + 30);
                        break;
                    }
                    // -- 开关 --
                    case 2: {
                        // Two values only, so the +1 mod 2 toggle gives the same result for
                        // confirm, left and right.
                        this.menuState.soundOn = (this.menuState.soundOn + 1) % 2;
                        break;
                    }
                    // -- 开关 --
                    case 3: {
                        this.menuState.vibrateOn = (this.menuState.vibrateOn + 1) % 2;
                        break;
                    }
                }
                break;
            }
            // ════════════════════════════════════
            //  -4 / 6 键 → 调整当前项 (+)
            // ════════════════════════════════════
            case -4:
            case 54: {
                switch (this.selection) {
                    case 0: {
                        this.menuState.volume++;
                        if (this.menuState.volume > 5) {
                            this.menuState.volume = 0;
                            this.game.sound.reset();
                        }
                        this.game.sound.setLevel(this.menuState.volume * 20);
                        if (this.menuState.volume > 0) {
                            this.game.sound.setChannel(0, true);
                        }
                        break;
                    }
                    case 1: {
                        this.menuState.speed++;
                        if (this.menuState.speed > 2) {
                            this.menuState.speed = 0;
                        }
                        this.game.setSpeed((2 - this.menuState.speed) * 30 + 30);
                        break;
                    }
                    case 2: {
                        this.menuState.soundOn = (this.menuState.soundOn + 1) % 2;
                        break;
                    }
                    case 3: {
                        this.menuState.vibrateOn = (this.menuState.vibrateOn + 1) % 2;
                        break;
                    }
                }
                break;
            }
            // ════════════════════════════════════
            //  -3 / 4 键 → 调整当前项 (-)
            // ════════════════════════════════════
            case -3:
            case 52: {
                switch (this.selection) {
                    case 0: {
                        // Stepping down from 1 to 0 calls sound.reset; stepping down from 0 wraps
                        // to 5 instead, with no reset.
                        this.menuState.volume--;
                        if (this.menuState.volume == 0) {
                            this.game.sound.reset();
                        }
                        if (this.menuState.volume < 0) {
                            this.menuState.volume = 5;
                        }
                        this.game.sound.setLevel(this.menuState.volume * 20);
                        if (this.menuState.volume > 0) {
                            this.game.sound.setChannel(0, true);
                        }
                        break;
                    }
                    case 1: {
                        // Wraps 0 → 2, then applies the same speed formula as the other keys.
                        this.menuState.speed--;
                        if (this.menuState.speed < 0) {
                            this.menuState.speed = 2;
                        }
                        this.game.setSpeed((2 - this.menuState.speed) * 30 + 30);
                        break;
                    }
                    case 2: {
                        this.menuState.soundOn = (this.menuState.soundOn + 1) % 2;
                        break;
                    }
                    case 3: {
                        this.menuState.vibrateOn = (this.menuState.vibrateOn + 1) % 2;
                        break;
                    }
                }
                break;
            }
            // ════════════════════════════════════
            //  -1 / 2 键 → 上一项
            // ════════════════════════════════════
            case -1:
            case 50: {
                // Up and down move over the four rows with wrap; the left and right keys change
                // values instead.
                if (--this.selection < 0) {
                    this.selection = 3;
                }
                break;
            }
            // ════════════════════════════════════
            //  -2 / 8 键 → 下一项
            // ════════════════════════════════════
            case -2:
            case 56: {
                if (++this.selection > 3) {
                    this.selection = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 文本页 (状态 3) 翻页按键处理，共 10 页。
     */
    void handleTextPageKey(int keyCode) {
        switch (keyCode) {
            // -7 → 回到主菜单
            case -7: {
                // Set before changeState, so it only survives when changeState keeps the existing
                // initial choice.
                this.selection = 2;
                changeState(STATE_START);
                break;
            }
            // 确认键 → 下一页
            case -5:
            case 53: {
                // Ten pages, 0..9, matching the "/10" total in drawTextPage. This runs before
                // handleListKey, which then sees the new page.
                if (++this.selection > 9) {
                    this.selection = 0;
                }
                break;
            }
            // -4 / 6 键 → 下一页
            case -4:
            case 54: {
                if (++this.selection > 9) {
                    this.selection = 0;
                }
                break;
            }
            // -3 / 4 键 → 上一页
            case -3:
            case 52: {
                // Wraps 0 → 9 so the first page leads back to the last.
                if (--this.selection < 0) {
                    this.selection = 9;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 两页图片页 (状态 9) 翻页按键处理。
     */
    void handleImagePageKey(int keyCode) {
        switch (keyCode) {
            // -7 → 回到状态 3
            case -7: {
                // changeState(3) reloads the help images and sets selection to 0; the line after
                // overrides that, so the text screen reopens on its second page.
                changeState(3);
                this.selection = 1;
                break;
            }
            // 确认键 → 下一页
            case -5:
            case 53: {
                // Two pages, 0 and 1, with wrap both ways.
                if (++this.selection > 1) {
                    this.selection = 0;
                }
                break;
            }
            // -4 / 6 键 → 下一页
            case -4:
            case 54: {
                if (++this.selection > 1) {
                    this.selection = 0;
                }
                break;
            }
            // -3 / 4 键 → 上一页
            case -3:
            case 52: {
                if (--this.selection < 0) {
                    this.selection = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 文本页 (状态 6) 翻页按键处理，共 4 页。
     */
    void handleInformKey(int keyCode) {
        switch (keyCode) {
            case -7: {
                changeState(STATE_START);
                // Set after changeState, so the menu returns on item 5, which opens this screen.
                this.selection = 5;
                break;
            }
            // 确认键 → 下一页
            case -5:
            case 53: {
                // Four pages, selection 0..3, matching drawInformPage's rows.
                if (++this.selection > 3) {
                    this.selection = 0;
                }
                break;
            }
            // -4 / 6 键 → 下一页
            case -4:
            case 54: {
                if (++this.selection > 3) {
                    this.selection = 0;
                }
                break;
            }
            // -3 / 4 键 → 上一页
            case -3:
            case 52: {
                // Wraps 0 → 3; with the forward cases this keeps selection in the 0..3 range that
                // drawInformPage reads.
                if (--this.selection < 0) {
                    this.selection = 3;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 状态 3 的附加按键处理。
     * -7 返回主菜单；确认时按选中项回到第一页或跳转到状态 9。
     */
    void handleListKey(int keyCode) {
        switch (keyCode) {
            // -7 → 回到主菜单
            case -7: {
                // Both this handler and handleTextPageKey handle -7 in state 3, so
                // changeState(STATE_START) runs twice for one key.
                this.selection = 2;
                changeState(STATE_START);
                break;
            }
            // 确认键 → 进入
            case -5:
            case 53: {
                switch (this.selection) {
                    case 0: {
                        // Fire on the last page has wrapped to the first: the help opens again
                        // there.
                        changeState(3);
                        break;
                    }
                    // Reached when fire is pressed on the first page: handleTextPageKey has
                    // already moved selection from 0 to 1, so the two-page image screen opens.
                    case 1: {
                        changeState(9);
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    void onKeyEvent(int keyCode) { }

    /**
     * 退出确认按键处理。
     *
     * 选项: 0=退出, 1=取消
     */
    void handleExitKey(int keyCode) {
        switch (keyCode) {
            // 确认键
            case -5:
            case 53: {
                // Option 0 is the first button drawn by drawYesNo.
                if (this.selection == 0) {
                    // 确认退出
                    this.game.midlet.destroyApp(true);
                    this.game.midlet.notifyDestroyed();
                } else {
                    // 取消退出
                    changeState(STATE_START);
                    // Set after changeState, returning the cursor to item 5.
                    this.selection = 5;
                }
                break;
            }
            // -4 / 6 键 → 下一项
            case -4:
            case 54: {
                // Two choices, wrapping 1 → 0 and 0 → 1.
                if (++this.selection > 1) {
                    this.selection = 0;
                }
                break;
            }
            // -3 / 4 键 → 上一项
            case -3:
            case 52: {
                if (--this.selection < 0) {
                    this.selection = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    // ── 记录值 ──

    /**
     * 设置记录值，并保留上一个值。
     */
    int setValue(int v) {
        // Keeps a history of one: after setValue(3) then setValue(7), lastValue is 7 and prevValue
        // 3. The argument is returned unchanged.
        prevValue = lastValue;
        lastValue = v;
        return v;
    }

    /**
     * 两项选择界面按键处理。
     * 确认: 选项 0 → 状态 13, 选项 1 → 状态 12。
     */
    void handleAboutKey(int keyCode) {
        switch (keyCode) {
            case -7: {
                // Assigned before changeState, so it can be replaced when changeState re-picks the
                // main menu's initial item.
                this.selection = 5;
                changeState(STATE_START);
                break;
            }
            // 确认键 → 进入
            case -5:
            case 53: {
                switch (this.selection) {
                    case 0: {
                        // changeState has no case for 12 or 13, so this only updates currentState
                        // and previousState and loads nothing.
                        changeState(13);
                        this.selection = 0;
                        break;
                    }
                    case 1: {
                        changeState(12);
                        this.selection = 0;
                        break;
                    }
                }
                break;
            }
            // -2 / 8 键 → 下一项
            case -2:
            case 56: {
                if (++this.selection > 1) {
                    this.selection = 0;
                }
                break;
            }
            // -1 / 2 键 → 上一项
            case -1:
            case 50: {
                if (--this.selection < 0) {
                    this.selection = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    // ── 按键分发 ──

    /**
     * 按当前状态把按键转给对应的处理方法。
     */
    void dispatchKey(int keyCode) {
        // States without a case, and state 2, which goes to the empty onEmptyKey, ignore keys.
        switch (this.currentState) {
            // 主菜单
            case STATE_START: {
                handleMainKey(keyCode);
                break;
            }
            // 覆盖确认
            case 1: {
                handleOverwriteKey(keyCode);
                break;
            }
            case 2: {
                onEmptyKey(keyCode);
                break;
            }
            // 文本页
            case 3: {
                handleTextPageKey(keyCode);
                // handleTextPageKey runs before handleListKey, so handleListKey reads selection after
                // the page has already changed. Both handlers also react to -7.
                handleListKey(keyCode);
                break;
            }
            case 4: {
                // Any key in state 4 stops the game loop; updateScreen does the same without
                // waiting for a key.
                this.game.running = false;
                break;
            }
            case 5: {
                handleSettingsKey(keyCode);
                break;
            }
            case 6: {
                handleInformKey(keyCode);
                break;
            }
            case 7: {
                handleExitScreenKey(keyCode);
                break;
            }
            case 9: {
                handleImagePageKey(keyCode);
                break;
            }
            case 11: {
                handleNoSaveKey(keyCode);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按当前状态绘制对应画面。
     */
    void updateScreen() {
        // Draws one frame for the current state. States 2, 12 and 13 draw nothing here, and state
        // 4 stops the game instead of drawing.
        switch (this.currentState) {
            case STATE_START: {
                drawMainMenu();
                break;
            }
            case 1: {
                drawOverwritePrompt();
                break;
            }
            case 3: {
                drawTextPage();
                break;
            }
            case 4: {
                this.game.running = false;
                break;
            }
            case 5: {
                drawSettings();
                break;
            }
            case 6: {
                drawInformPage();
                break;
            }
            case 7: {
                // The exit screen is drawn with the game's Graphics directly instead of through
                // GraphicsUtil.
                drawExitScreen(this.game.graphics);
                break;
            }
            case 9: {
                drawImagePage();
                break;
            }
            case 11: {
                drawNoSaveDialog();
                break;
            }
            default:
                break;
        }
    }

    // ── 状态切换 ──

    /**
     * 切换菜单状态，并加载对应的图片/资源。
     */
    void changeState(int newState) {
        // Stored before the switch, so a nested changeState call, as in state 2's failure path,
        // records the state set just above it.
        this.previousState = this.currentState;
        this.currentState = newState;

        switch (newState) {
            // ════════════════════════════
            //  0 = 主菜单
            // ════════════════════════════
            case STATE_START: {
                // 清理 + 重新加载
                clearHelpImages();
                // Clear the option images before loadMenuImages. loadMenuImages refills
                // optionImages slots 0 and 1 with the arrows that drawMainMenu draws, and clearing
                // afterwards would drop them.
                clearOptionImages();
                loadMenuImages();
                onLoad();

                // 重置摇摆动画
                this.swayState[0] = 0;
                this.swayState[1] = 0;
                this.swayState[2] = 0;

                // Outside game mode 2 the initial item is always chosen again; in mode 2 it is
                // chosen only the first time.
                if (this.game.getMode() != 2) {
                    this.initialized = false;
                }
                // Item 1 opens loading and item 0 a new game, so the cursor starts on loading
                // whenever a "game.ns" record exists.
                if (!this.initialized) {
                    // 根据是否有存档决定初始选中项
                    if (this.game.saves.hasRecord("game.ns")) {
                        this.selection = 1;
                    } else {
                        this.selection = 0;
                    }
                    this.initialized = true;
                }
                break;
            }
            // ════════════════════════════
            //  1 = 新游戏 (有存档时先确认覆盖)
            // ════════════════════════════
            case 1: {
                // With a save present the state stays 1 and the overwrite prompt is drawn.
                // resetAll sets selection to 0, so the prompt opens on yes.
                if (this.game.saves.hasRecord("game.ns")) {
                    // 有存档 → 显示覆盖确认
                    resetAll();
                    this.game.animator.reset();
                } else {
                    // 无存档 → 直接开始新游戏
                    this.selection = 0;
                    // Same steps as the yes branch of handleOverwriteKey. Keep both in step.
                    this.game.animator.reset();
                    this.game.splash.startNewGame(39);
                    this.game.sound.setVolume(0);
                    if (this.game.settings.dirty) {
                        this.game.sound.setVolume(100000);
                        this.game.settings.dirty = false;
                    }
                    this.game.menu.loadBoxImages();
                    this.game.map.setMode(0);
                    this.game.setState(3);
                }
                break;
            }
            // ════════════════════════════
            //  2 = 读取存档
            // ════════════════════════════
            case 2: {
                // On success the save is restored through the campaign calls and the game switches
                // to the saved mode. On failure changeState(11) runs, which has no case of its
                // own, so the no-save dialog is drawn and previousState becomes 2.
                if (this.game.saves.loadGame()) {
                    // clearMenuImages follows begin, so the main-menu images are dropped before
                    // campaign.prepare runs.
                    this.game.campaign.begin(2);
                    clearMenuImages();
                    this.game.campaign.prepare();

                    // Modes 6 and 12 need extra setup between campaign.begin and campaign.end. The
                    // zone for mode 12 is loaded after end.
                    if (this.game.getMode() == 6) {
                        this.game.splash.prepare();
                        this.game.splash.loadMapImages();
                        this.game.splash.stopSound();
                        this.game.numbers.reset();
                    } else if (this.game.getMode() == 12) {
                        this.game.story.init();
                        this.game.story.loadState();
                    }
                    this.game.campaign.end();

                    if (this.game.getMode() == 12) {
                        this.game.zone = this.game.text.loadText("zoneall");
                    }
                    // The mode restored from the save becomes the game state, and the speed comes
                    // from the menu's current speed step rather than from the save.
                    this.game.setState(this.game.getMode());
                    this.game.setSpeed((2 - this.game.menu.menuState.speed) * 30 + 30);
                } else {
                    // 无存档 → 无存档提示
                    changeState(11);
                }
                break;
            }
            // ════════════════════════════
            //  3 = 文本页
            // ════════════════════════════
            case 3: {
                // Help images supply the title and page arrows that drawTextPage uses; the page
                // starts at 0.
                loadHelpImages();
                this.selection = 0;
                // loadPageText(8) loads nothing, so game.zone keeps its current value.
                loadPageText(8);
                break;
            }
            // ════════════════════════════
            //  5 = 设置界面
            // ════════════════════════════
            case 5: {
                // resetAll already runs resetInput, so the call two lines below repeats it with no
                // further effect.
                resetAll();
                loadOptionImages();
                resetInput();
                break;
            }
            // ════════════════════════════
            //  6 = 文本页 (inform)
            // ════════════════════════════
            case 6: {
                // The text drawn by drawInformPage comes from game.zone, which loadPageText(6)
                // fills with "inform".
                loadHelpImages();
                resetAll();
                loadPageText(6);
                break;
            }
            // ════════════════════════════
            //  7 = 退出画面
            // ════════════════════════════
            case 7: {
                // exitStep is not reset here, so the exit screen opens at whatever step it was
                // last left on.
                loadExitImages();
                break;
            }
            // ════════════════════════════
            //  9 = 两页图片页
            // ════════════════════════════
            case 9: {
                // The image page uses the help images loaded on entering state 3, which this case
                // does not reload.
                resetAll();
                initResources();
                loadPageText(9);
                break;
            }
            default:
                break;
        }
    }

    void resetSelection() {
        this.selection = 0;
    }

    /**
     * 清理主菜单图片 + selection=0 + 重置输入。
     */
    void resetAll() {
        // Drops the main-menu images, puts the cursor or page back at 0 and clears the held-key
        // state; changeState(0) reloads the images later.
        clearMenuImages();
        this.selection = 0;
        this.resetInput();
    }

    /**
     * 根据 id 载入文本: 6 和 9 载入 "inform"。
     */
    void loadPageText(int id) {
        // Any other id leaves game.zone unchanged.
        switch (id) {
            case 6:
            case 9: {
                this.game.zone = this.game.text.loadText("inform");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 从 /img/logo/ 加载 png 图片，失败时返回 null。
     */
    public Image loadImage(String name) {
        try {
            // Builds "/img/logo/<name>.png" as a resource path; for example "exit" gives
            // "/img/logo/exit.png".
            return Image.createImage(new StringBuffer().append("/img/logo/").append(name).append(".png").toString());
        } catch (Exception e) {
            // Any exception, such as a missing resource, is logged and turned into a null return,
            // so callers must handle null images.
            System.out.println(new StringBuffer().append("load_Image:").append(name).append(" don't exist!").toString());
            return null;
        }
    }

    /**
     * 绘制退出画面: 黑色背景 + 当前步骤的文字/图片。
     */
    public void drawExitScreen(Graphics g) {
        // Black background over the whole screen.
        g.setColor(0);
        g.fillRect(0, 0, this.game.screenSize.x, this.game.screenSize.y);

        // A step other than 0 or 1 draws only the black background.
        switch (exitStep) {
            case 0: {
                // 退出确认
                g.setColor(16777215);
                // 16777215 is 0xFFFFFF, white. Anchor 17 is MIDP HCENTER | TOP, so the text is
                // centred horizontally just above mid-screen.
                g.drawString("确认退出", this.game.screenSize.x / 2, this.game.screenSize.y / 2 - 10, 17);

                // Draw left button image
                if (this.exitImages != null && this.exitImages[0] != null) {
                    // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the two
                    // soft-key images to the bottom corners.
                    g.drawImage(this.exitImages[0], 0, this.game.screenSize.y, 36);
                }

                // Draw right button image
                if (this.exitImages != null && this.exitImages[1] != null) {
                    g.drawImage(this.exitImages[1], this.game.screenSize.x, this.game.screenSize.y, 40);
                }
                break;
            }
            case 1: {
                // 退出图
                g.drawImage(this.exitImage, this.game.screenSize.x / 2, this.game.screenSize.y / 2, 3);

                // Draw left button image
                g.drawImage(this.exitImages[3], 0, this.game.screenSize.y, 36);

                // Draw right button image
                g.drawImage(this.exitImages[2], this.game.screenSize.x, this.game.screenSize.y, 40);
                break;
            }
        }
    }

    /**
     * 退出画面的软键处理 (-6 / -7)。
     */
    public void handleExitScreenKey(int keyCode) {
        // Only -6 and -7 are acted on; each one's effect depends on exitStep.
        if (keyCode == -6) {
            switch (this.exitStep) {
                case 0: {
                    // 返回主菜单
                    this.clearExitImages();
                    // Exit images are released before returning; selection is then set after
                    // changeState so the menu cursor sits on item 6, the exit item.
                    changeState(STATE_START);
                    this.selection = 6;
                    break;
                }
                case 1: {
                    // On the second step -6 only stops the game loop, while -7 below destroys the
                    // MIDlet.
                    this.game.running = false;
                    break;
                }
            }
        } else if (keyCode == -7) {
            // -7 first advances from step 0 to step 1, so reaching destroyApp takes two presses.
            switch (this.exitStep) {
                case 0: {
                    // 进入第 2 步
                    this.exitStep = 1;
                    break;
                }
                case 1: {
                    // 退出程序
                    this.game.midlet.destroyApp(true);
                    this.game.midlet.notifyDestroyed();
                    break;
                }
            }
        }
    }

    /**
     * 加载退出画面图片资源。
     */
    public void loadExitImages() {
        // Slots 0 and 1 are the step-0 soft-key images and slots 3 and 2 the left and right ones
        // for step 1; they load from the names "00" to "03".
        this.exitImage = loadImage("exit");
        this.exitImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            // Each slot is null when its file fails to load, since loadImage returns null.
            this.exitImages[i] = loadImage(new StringBuffer().append("0").append(i).toString());
        }
    }

    /**
     * 释放退出画面图片。
     */
    public void clearExitImages() {
        // Releasing both makes drawExitScreen skip the step-0 soft-key images until loadExitImages
        // runs again.
        this.exitImage = null;
        this.exitImages = null;
    }

    // The play screens' use of the menu: the level it was opened at, and the battle animation
    // option (options.x 1 plays each exchange as an animation).
    int level;
    boolean enabled;
    /**
     * Starts at (1, 0), so with the rule above battle exchanges play as animations by default;
     * reset() does not change it.
     */
    Point options = new Point(1, 0);

    void reset() {
        // Closes the play-screen menu without touching options or selection.
        level = 0;
        enabled = false;
    }

    void select(int index) {
        // Writes the same selection field that the menu screens use as cursor and page index.
        selection = index;
    }

    void open(int menuLevel) {
        // Records the level the menu was opened at and marks it enabled until reset is called.
        level = menuLevel;
        enabled = true;
    }
}
