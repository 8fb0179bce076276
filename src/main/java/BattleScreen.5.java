import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleScreen {
    private int highlightTimer = 0;
    public int cursorY = 43;
    public Image[] images;
    public byte phase;
    public byte mode;
    public GameScreen display;
    public int cursor;
    public byte subState;
    public boolean ready;
    private String[] menuLabels = null;
    private short[][] menuRects = null;
    private String[] chapterTitles = null;
    private String[][] rulerTitles = null;
    private byte[][] dataTable = null;
    /**
     * Soldier indices of all selectable rulers. A ruler's position here gives its portrait image,
     * 34 + position, and, plus one, the value stored in currentSide.
     */
    private byte[] iconIds = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
    private String[][] rulerNames = null;
    private boolean[] chapterUnlocked = new boolean[5];
    private byte lastKey = -1;
    private int viewX;
    private int viewY;
    private int attackCount;
    private int activeCount;
    private int cursorIndex;
    private int idleTimer;
    private int curGeneral;
    private int attackTotal;
    private int currentSide;
    private int fieldW;
    private int fieldH;
    private short moveCount;
    private short comboCount;
    private Soldier[] soldiers;
    private Town[] towns;
    private int activeHero;
    boolean[] done = new boolean[2];
    byte[][] slots = new byte[2][10];
    boolean confirmed = false;
    public HelpPage help;
    private byte[] dataBuffer = new byte[16];
    short playerLevel = 0;
    private String[] labels;
    private int optionIndex;
    static int frameCounter = 0;
    private int eventIndex;
    int offsetX = 0;
    int offsetY = 0;
    public final byte typeFirst;
    public final byte typeSecond;
    public final byte typeThird;
    static final short[] OFFSETS = {0, 16, 25, 32, 40, 8, 48, 56, 64};
    final byte[] codes;
    static final byte[] CHANCES = {60, 65, 70, 75, 80, 85, 90, 95, 98, 100};
    static final byte[] MODIFIERS = {0, -15, -50, -50, -50, -20, 15, 15, 15};

    // main menu: six entries laid out in two rows of three
    private void updateMainMenu() {
        if (GameScreen.isLeftPressed()) {
            // Six entries in two rows of three. Left and right wrap across the whole list. Up and
            // down move by 3 and wrap, so 1 goes up to 4.
            this.cursor = this.cursor <= 0 ? 5 : this.cursor - 1;
            // Input is only read while keyDelay is below 0, so setting it here skips the next
            // frames and one press moves only once.
            GameScreen.keyDelay = 2;
        } else if (GameScreen.isRightPressed()) {
            this.cursor = this.cursor >= 5 ? 0 : this.cursor + 1;
            GameScreen.keyDelay = 2;
        } else if (GameScreen.isUpPressed()) {
            this.cursor -= 3;
            if (this.cursor < 0) {
                this.cursor += 6;
            }
            GameScreen.keyDelay = 2;
        } else if (GameScreen.isDownPressed()) {
            this.cursor += 3;
            if (this.cursor > 5) {
                this.cursor -= 6;
            }
            GameScreen.keyDelay = 2;
        } else if (!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
            if (GameScreen.isRightSoftPressed()) {
                this.goBack();
            }
        } else {
            GameScreen.keyDelay = 2;
            // The menu label and rect arrays are dropped on every confirm, so they must be rebuilt
            // when the menu is shown again.
            this.menuLabels = null;
            this.menuRects = null;
            if (this.cursor == 0) {
                this.setMessage("请稍候", 24);
                this.mode = 1;
                this.cursor = 0;
                this.setSoftKeys((byte) 7, (byte) 2);
                GameScreen.resetKeys();
            } else if (this.cursor == 5) {
                this.loadProgress();
                this.loadStageParams();
                // Resuming needs a positive saved level and a 1 in dataBuffer[15], which is byte
                // 18 of record 1. Otherwise nothing is loaded and the menu stays open.
                if (this.playerLevel > 0 && this.dataBuffer[15] == 1) {
                    this.phase = 4;
                    this.mode = 0;
                    this.viewX = 0;
                    this.viewY = 0;
                    // A saved chapter value of 4 loads map, heroes and towns with index 3. Other
                    // values are used as they are.
                    int chapterShift = 0;
                    if (this.attackTotal == 4) {
                        chapterShift = 1;
                    }
                    this.loadMap(this.attackTotal - chapterShift);
                    this.loadHeroes(this.attackTotal - chapterShift);
                    this.loadTowns(this.attackTotal - chapterShift);
                    this.assignHeroesToTowns();
                    for (int t = 0; t < this.towns.length; t++) {
                        if (this.towns[t] != null) {
                            for (int slot = 0; slot < 4; slot++) {
                                this.towns[t].clearSlot(0);
                            }
                        }
                    }
                    this.loadUnits();
                    // currentSide is one-based: the search in updateRulerMenu increments it before
                    // breaking. So currentSide - 1 is the iconIds position, iconIds gives the
                    // soldier index, and that soldier's cityIndex picks the starting town. A saved
                    // currentSide of 0 would index iconIds at -1.
                    this.activeHero = this.soldiers[this.iconIds[this.currentSide - 1]].cityIndex;
                    this.setPosition(this.towns[this.activeHero].x, this.towns[this.activeHero].y);
                    for (int t = 0; t < this.towns.length; t++) {
                        for (int slot = 0; slot < 4; slot++) {
                            // -1 marks an empty general slot. Filled slots are appended at
                            // generalCount, so generals ends up packed in slot order. Rank above 6
                            // renames the troop.
                            if (this.towns[t].generalIds[slot] != -1) {
                                this.towns[t].generals[this.towns[t].generalCount] = this.soldiers[this.towns[t].generalIds[slot]];
                                if (this.soldiers[this.towns[t].generalIds[slot]].rank > 6) {
                                    this.soldiers[this.towns[t].generalIds[slot]].troopName = "精锐部队";
                                }
                                this.towns[t].generalCount++;
                            }
                        }
                        this.towns[t].refresh();
                    }
                    this.cursor = 0;
                    this.attackCount = 0;
                    this.activeCount = 0;
                    this.setSoftKeys((byte) 4, (byte) 3);
                    GameScreen.resetKeys();
                    return;
                }
            } else if (this.cursor == 2) {
                this.phase = 10;
                this.openSubScreen();
                this.setSoftKeys((byte) -1, (byte) 2);
            } else if (this.cursor == 3) {
                this.phase = 9;
                this.openSubScreen();
                this.setSoftKeys((byte) -1, (byte) 2);
            } else if (this.cursor == 4) {
                this.phase = 11;
                this.openSubScreen();
                this.setSoftKeys((byte) -1, (byte) 2);
                this.optionIndex = 0;
            } else if (this.cursor == 1) {
                this.help = null;
                GameScreen.screen = 2;
                GameScreen.nextScreen = 2;
                GameScreen.screenChanged = true;
            }
        }
    }

    // record 3: 20 bytes per soldier, then 14 bytes per town from offset 4560
    private void loadUnits() {
        boolean[] tmpBuff = new boolean[5];
        // Record 3 holds soldiers at 20 bytes each from offset 0, and towns at 14 bytes each from
        // 4560. The last four bytes, 5148 to 5151, hold moveCount and comboCount. Reads stay in
        // their own region only for up to 228 soldiers (4560 / 20) and 42 towns (588 / 14).
        byte[] data = new byte[5152];
        readRecord(3, data, 0);
        for (int i = 0; i < this.soldiers.length; i++) {
            // Soldier layout: flag byte, rank, status, originCity, cityIndex, state, troops (2
            // bytes), six stats, three skills, experience (2 bytes), age. That is 20 bytes.
            int p = 0 + i * 20;
            byte b = data[p++];
            this.soldiers[i].rank = data[p++];
            this.soldiers[i].status = data[p++];
            this.soldiers[i].originCity = data[p++];
            this.soldiers[i].cityIndex = data[p++];
            this.soldiers[i].state = data[p++];
            // Java evaluates arguments left to right, so the earlier byte is always the first
            // argument to toShort.
            this.soldiers[i].troops = this.toShort(data[p++], data[p++]);
            this.soldiers[i].leadership = data[p++];
            this.soldiers[i].might = data[p++];
            this.soldiers[i].wisdom = data[p++];
            this.soldiers[i].politics = data[p++];
            this.soldiers[i].charm = data[p++];
            this.soldiers[i].loyalty = data[p++];
            this.soldiers[i].skills[0] = data[p++];
            this.soldiers[i].skills[1] = data[p++];
            this.soldiers[i].skills[2] = data[p++];
            this.soldiers[i].experience = this.toShort(data[p++], data[p++]);
            this.soldiers[i].age = data[p++];
            for (int m = 0; m < 5; ++m) {
                tmpBuff[m] = false;
            }
            // Bits of the leading flag byte, in order: appeared, acted, captive, wounded, hidden.
            tmpBuff = this.unpackBits(b, 5);
            this.soldiers[i].appeared = tmpBuff[0];
            this.soldiers[i].acted = tmpBuff[1];
            this.soldiers[i].captive = tmpBuff[2];
            this.soldiers[i].wounded = tmpBuff[3];
            this.soldiers[i].hidden = tmpBuff[4];
        }
        for (int i = 0; i < this.towns.length; i++) {
            // Town layout: flag byte, owner, four general ids of 2 bytes each, level, defense,
            // gold (2 bytes). That is 14 bytes.
            int p = 4560 + i * 14;
            byte b = data[p++];
            this.towns[i].owner = data[p++];
            this.towns[i].generalIds[0] = this.toShort(data[p++], data[p++]);
            this.towns[i].generalIds[1] = this.toShort(data[p++], data[p++]);
            this.towns[i].generalIds[2] = this.toShort(data[p++], data[p++]);
            this.towns[i].generalIds[3] = this.toShort(data[p++], data[p++]);
            this.towns[i].level = data[p++];
            this.towns[i].defense = data[p++];
            this.towns[i].gold = this.toShort(data[p++], data[p++]);
            for (int m = 0; m < 2; ++m) {
                tmpBuff[m] = false;
            }
            tmpBuff = this.unpackBits(b, 2);
            this.towns[i].captured = tmpBuff[0];
            this.towns[i].besieged = tmpBuff[1];
        }
        this.moveCount = this.toShort(data[5148], data[5149]);
        this.comboCount = this.toShort(data[5150], data[5151]);
    }

    private void loadStageParams() {
        byte[] data = new byte[16];
        this.readRecord(2, data, 0);
        // Record 2 is four 4-byte ints, in order: attackTotal, fieldW, currentSide, fieldH.
        this.attackTotal = this.toInt(data[0], data[1], data[2], data[3]);
        this.fieldW = this.toInt(data[4], data[5], data[6], data[7]);
        this.currentSide = this.toInt(data[8], data[9], data[10], data[11]);
        this.fieldH = this.toInt(data[12], data[13], data[14], data[15]);
    }

    private void loadProgress() {
        byte[] data = new byte[19];
        this.readRecord(1, data, 0);
        this.playerLevel = this.toShort(data[0], data[1]);
        // Record 1 layout: bytes 0-1 are the level, byte 2 packs the five chapter flags, and bytes
        // 3-18 are copied into the 16-byte dataBuffer.
        this.chapterUnlocked = this.unpackBits(data[2], 5);
        for (int i = 0; i < this.dataBuffer.length; ++i) {
            this.dataBuffer[i] = data[i + 3];
        }
    }

    private boolean readRecord(int recordId, byte[] dataBuffer, int offset) {
        RecordStore record = null;
        try {
            // false means the store is not created. A missing store throws
            // RecordStoreNotFoundException, a RecordStoreException, and the catch swallows it. The
            // caller then keeps its newly allocated buffer unfilled.
            record = RecordStore.openRecordStore("SangokuDx", false);
            if (record == null) {
                return false;
            } else {
                record.getRecord(recordId, dataBuffer, offset);
                record.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        return true;
    }

    private void drawScenarioMenu(Graphics g) {
        Animator.frame = 0;
        this.drawImage((byte) 1);
        this.drawImage((byte) 5);
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.drawImage(g, (byte) 1, i * 60, j * 20, 0, 0, 60, 20);
            }
            for (int j = 0; j < 4; ++j) {
                this.drawImage(g, (byte) 1, i * 60, 40 + j * 20, 0, 20, 60, 15);
            }
            // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at y 150.
            g.drawImage(this.images[5], i * 60, 150, 36);
        }
        if (this.chapterTitles == null) {
            this.chapterTitles = new String[]{"第一章【 新手入门 】", "第二章【 群雄割据 】", "第三章【 中原争霸 】", "第四章【 赤壁之战 】", "第五章【 纵横三国 】"};
        }
        this.drawButton(g, "选择剧本", 0, 0, 128, 16, 0);
        for (int i = 0; i < 4; ++i) {
            String tmp = this.chapterTitles[i];
            if (i == 4 && (!this.chapterUnlocked[0] || !this.chapterUnlocked[1] || !this.chapterUnlocked[2] || !this.chapterUnlocked[3])) {
                tmp = "？？？";
            }
            if (this.cursor == i) {
                this.drawButton(g, tmp, 0, 30 + i * 20, 128, 16, 2);
            } else {
                this.drawButton(g, tmp, 0, 30 + i * 20, 128, 16, 3);
            }
        }
        if (this.highlightTimer > 0) {
            this.drawSplash(g);
        }
        if (GameScreen.keyDelay < 0) {
            this.updateScenarioMenu();
        }
    }

    private void updateScenarioMenu() {
        if (GameScreen.isUpPressed()) {
            GameScreen.keyDelay = 2;
            if (--this.cursor < 0) {
                this.cursor = 3;
            }
        } else if (GameScreen.isDownPressed()) {
            GameScreen.keyDelay = 2;
            if (++this.cursor > 3) {
                this.cursor = 0;
            }
        } else if (GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed()) {
            GameScreen.keyDelay = 2;
            if (this.cursor == 0) {
                this.mode = (byte) 2;
                this.attackTotal = 0;
                this.cursor = 0;
                if (this.attackTotal == 4 && (!this.chapterUnlocked[0] || !this.chapterUnlocked[1] || !this.chapterUnlocked[2] || !this.chapterUnlocked[3])) {
                    this.mode = (byte) 1;
                    this.attackTotal = 0;
                    this.cursor = 4;
                }
                if (this.mode == 2) {
                    this.chapterTitles = null;
                    this.setMessage("请稍候", 24);
                }
            } else {
                // Rows are drawn at 30 + i * 20, so this gives the y of the row above the cursor.
                // For example, cursor 2 gives 50. drawSplash runs while highlightTimer is
                // positive.
                this.cursorY = 30 + (this.cursor - 1) * 20;
                this.highlightTimer = 20;
            }
        } else if (GameScreen.isRightSoftPressed()) {
            GameScreen.keyDelay = 2;
            this.setMessage("请稍候", 24);
            this.mode = 1;
            this.cursor = 0;
            this.chapterTitles = null;
            this.setSoftKeys((byte) 7, (byte) 1);
        }
    }

    private void drawRulerMenu(Graphics g) {
        if (this.dataTable == null) {
            // Each row lists the rulers of one chapter as iconIds values. The rulerTitles and
            // rulerNames rows are indexed with the same modulo, so they must have the same lengths
            // as these rows. Titles end in '@' so drawTextPanel draws them as one line.
            this.dataTable = new byte[][]{{23, 24, 25}, {23, 24, 25, 26, 22, 27, 8}, {23, 24, 28, 26, 22, 27, 8, 35, 39, 43}, {23, 24, 25, 22, 27}, {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85}};
            this.rulerTitles = new String[][]{{"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@", "【河北名门】@", "【西凉豪雄】@", "【后汉名族】@", "【天下无双】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东小霸王】@", "【河北名门】@", "【西凉豪雄】@", "【后汉名族】@", "【天下无双】@", "【八俊之首】@", "【伪皇帝】@", "【白马将军】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@", "【西凉豪雄】@", "【后汉名族】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@", "【江东小霸王】@", "【河北名门】@", "【西凉豪雄】@", "【后汉名族】@", "【天下无双】@", "【八俊之首】@", "【伪皇帝】@", "【白马将军】@", "【后汉暴君】@", "【天下无双】@5"}};
            this.iconIds = new byte[]{23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
            this.rulerNames = new String[][]{{"刘备", "曹操", "孙权"}, {"刘备", "曹操", "孙权", "袁绍", "马腾", "刘璋", "吕布"}, {"刘备", "曹操", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒"}, {"刘备", "曹操", "孙权", "马腾", "刘璋"}, {"刘备", "曹操", "孙权", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒", "董卓", "张角"}};
        }
        // 背景：每隔12个像素平铺一块12像素的图
        for (int i = 0; i < 128; i += 12) {
            for (int j = 0; j < 160; j += 12) {
                this.drawImage(g, (byte) 7, i, j, 88, 12, 12, 12);
            }
        }

        // 绘制“君主选择”按钮
        this.drawButton(g, "君主选择", 24, 0, 80, 20, 0);

        // 三个君主头像
        this.drawUnitPortrait(g, this.dataTable[this.attackTotal][this.cursor % this.dataTable[this.attackTotal].length], 2, 26);
        this.drawUnitPortrait(g, this.dataTable[this.attackTotal][(this.cursor + 1) % this.dataTable[this.attackTotal].length], 44, 26);
        this.drawUnitPortrait(g, this.dataTable[this.attackTotal][(this.cursor + 2) % this.dataTable[this.attackTotal].length], 86, 26);

        // 三个名字框
        this.drawButton(g, "", 5, 70, 36, 20, 3);
        this.drawText(g, this.rulerNames[this.attackTotal][this.cursor % this.dataTable[this.attackTotal].length], 23, 74);
        // 中间名字框用选中底色（2号色），两侧用普通底色（3号色）
        this.drawButton(g, "", 47, 70, 36, 20, 2);
        this.drawText(g, this.rulerNames[this.attackTotal][(this.cursor + 1) % this.dataTable[this.attackTotal].length], 65, 74);
        this.drawButton(g, "", 91, 70, 36, 20, 3);
        this.drawText(g, this.rulerNames[this.attackTotal][(this.cursor + 2) % this.dataTable[this.attackTotal].length], 109, 74);
        // 文本面板
        this.drawTextPanel(g, this.rulerTitles[this.attackTotal][(this.cursor + 1) % this.dataTable[this.attackTotal].length], 0, 94, 128, 34, 1, true);

        if (GameScreen.keyDelay < 0) {
            this.updateRulerMenu();
        }
    }

    private void updateRulerMenu() {
        if (GameScreen.isLeftPressed()) {
            GameScreen.keyDelay = 2;
            if (--this.cursor < 0) {
                this.cursor = this.dataTable[this.attackTotal].length - 1;
            }
        } else if (GameScreen.isRightPressed()) {
            GameScreen.keyDelay = 2;
            if (++this.cursor > this.dataTable[this.attackTotal].length - 1) {
                this.cursor = 0;
            }
        } else if (GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed()) {
            GameScreen.keyDelay = 2;
            this.rulerTitles = null;
            this.rulerNames = null;
            // Only chapters 0 to 3 start a game here. For any other value the tables are released
            // and nothing else happens.
            if (this.attackTotal < 4) {
                this.ready = false;
                this.phase = 4;
                this.mode = 0;
                this.fieldW = 0;
                this.fieldH = 0;
                this.viewX = 0;
                this.viewY = 0;
                this.moveCount = 0;
                this.comboCount = 0;
                this.currentSide = 0;
                // Finds the chosen ruler's position in iconIds, then adds one before breaking. For
                // example, if the chosen id is 24 (position 1), currentSide becomes 2. With no
                // match the loop leaves currentSide equal to iconIds.length.
                for (this.currentSide = 0; this.currentSide < this.iconIds.length; ++this.currentSide) {
                    // The chosen ruler is the middle portrait, at (cursor + 1) mod the row length.
                    // With a three-entry row and cursor 2, that is entry 0.
                    if (this.iconIds[this.currentSide] == this.dataTable[this.attackTotal][(this.cursor + 1) % this.dataTable[this.attackTotal].length]) {
                        ++this.currentSide;
                        break;
                    }
                }
                // References are dropped before freeMemory so the old units, towns and images can
                // be collected before the new chapter loads. The image table restarts with 50
                // slots.
                this.soldiers = null;
                this.towns = null;
                this.images = null;
                this.images = new Image[50];
                GameScreen.freeMemory();
                this.setMessage("请等待", 36);
                // A repaint after each loading step keeps the wait message on screen.
                this.display.repaintNow();
                this.loadMap(this.attackTotal);
                this.display.repaintNow();
                this.soldiers = null;
                this.loadHeroes(this.attackTotal);
                this.display.repaintNow();
                this.loadTowns(this.attackTotal);
                this.display.repaintNow();
                this.assignHeroesToTowns();
                this.activeHero = this.soldiers[this.iconIds[this.currentSide - 1]].cityIndex;
                this.setPosition(this.towns[this.activeHero].x, this.towns[this.activeHero].y);
                this.display.repaintNow();
                this.setSoftKeys((byte) 4, (byte) 3);
                GameScreen.freeMemory();
            }
            this.dataTable = null;
        } else if (GameScreen.isRightSoftPressed()) {
            GameScreen.keyDelay = 2;
            this.setMessage("请稍候", 24);
            this.mode = 1;
            this.cursor = 0;
            this.rulerTitles = null;
            this.dataTable = null;
            this.rulerNames = null;
        }

    }

    private void drawTextPanel(Graphics g, String text, int x, int y, int width, int height, int style, boolean center) {
        int color_a = 4465921;
        int lineHeight = 18;
        int offsetY = 0;
        int lineCount = 0;
        // The number of lines is the number of '@' characters. Text with no '@' draws nothing.
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '@') {
                ++lineCount;
            }
        }

        // every '@' ends a line; text after the last '@' is not drawn
        String[] linas = new String[lineCount];
        int line = 0;
        int lineStart = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '@') {
                linas[line] = text.substring(lineStart, i);
                lineStart = i + 1;
                ++line;
            }
        }

        // Style 8 reuses the colors of style 1, with 21 px lines starting 10 px lower.
        if (style == 8) {
            style = 1;
            lineHeight += 3;
            offsetY = 10;
        }
        // Each style uses five palette colors, style * 5 to style * 5 + 4. Each one fills a
        // rectangle 1 px smaller on every side, which leaves nested borders. Width and height must
        // be at least 8 for all fills to have positive size.
        g.setColor(palette[style * 5]);
        g.fillRect(x, y, width, height);

        g.setColor(palette[style * 5 + 1]);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(palette[style * 5 + 2]);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);

        g.setColor(palette[style * 5 + 3]);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);

        // Style 5 skips the innermost fill, so its fourth color fills the interior.
        if (style != 5) {
            g.setColor(palette[style * 5 + 4]);
            g.fillRect(x + 4, y + 4, width - 8, height - 8);
        }

        g.setColor(color_a);
        for (int c2 = 0; c2 < lineCount; ++c2) {
            if (center) {
                // Anchor 17 is HCENTER|TOP. Anchor 20 below is LEFT|TOP.
                g.drawString(linas[c2], x + width / 2, y + 8 + c2 * lineHeight + offsetY, 17);
            } else if (this.lastKey < 0) {
                g.drawString(linas[c2], x + 4, y + 8 + c2 * lineHeight + offsetY, 20);
            } else {
                g.drawString(linas[c2], x + 8, y + 8 + c2 * lineHeight + offsetY, 20);
            }
        }

    }

    private void drawUnitPortrait(Graphics g, int id, int x, int y) {
        this.drawButton(g, "", x, y, 42, 42, 3);
        int unitId;

        // Linear search for the id's position. An id that is not found gives position 13, so image
        // 47 is drawn, which still fits the 50-slot table. For example, id 25 is at position 2, so
        // image 36.
        for (unitId = 0; unitId < this.iconIds.length && this.iconIds[unitId] != id; ++unitId) {
        }

        this.drawImage((byte) (34 + unitId));
        this.drawImage(g, (byte) (34 + unitId), x + 3, y + 3, 0, 0, 36, 36);
    }
}
