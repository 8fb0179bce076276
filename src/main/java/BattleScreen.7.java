import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    public byte phase;
    public byte mode;
    public final byte boss;
    public final byte maxExp;
    int targetX;
    int targetY;
    static final short[] iconFrames = new short[]{25, 37, 85, 85, 85, 13, 49, 61, 73};
    static final short[] expTable = new short[]{0, 16, 25, 32, 40, 8, 48, 56, 64};
    final byte[] attackThresholds;
    final byte[] defendThresholds;
    final byte[] layout;
    static final byte[] armorModifiers = new byte[]{0, -15, -50, -50, -50, -20, 15, 15, 15};

    public boolean imagesLoaded;
    public boolean ready;
    public byte cycle;

    public int index;
    public DataInputStream dataStream;
    public byte[][] imageData;
    public Image[] images;

    private String labels[] = null;
    public String message;

    private Soldier[] soldiers;
    short[] chosen = new short[2];
    short[][] savedMoneyArr = new short[1][2];
    byte[][] bonuses = new byte[2][8];
    boolean[] done = new boolean[2];
    boolean attackerIsFirst;
    private Town[] towns;
    private int curGeneral;
    private byte[][][] formationData;
    private byte[][][] mapOverlay;

    private byte[] dataBuffer = new byte[16];

    private int viewX;
    private int viewY;
    private short moveCount;
    private int currentSide;
    private int actionStep;
    private short comboCount;
    private String[] chapterTitles;
    private int attackKind;
    private int eventIndex;
    private int attackCount;
    private int cursorIndex;
    private int activeCount;
    private int selection;
    static int sharedCounter = 0;
    int animFrame = 0;
    int animDelay = 0;
    public int cursor;
    public SoundManager menu;
    public BattleBackground board;

    public void mainLoading(Graphics g) {
        if (index == -1) {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 160);
            try {
                // Anchor 20 is TOP|LEFT. Anchor 3, used below, is HCENTER|VCENTER and centres the
                // second logo on (64, 90).
                Image logo = Image.createImage("/100logo.png");
                g.drawImage(logo, 0, 0, 20);
                logo = null;

                logo = Image.createImage("/g-modeRogo.png");
                g.drawImage(logo, 64, 90, 3);
                logo = null;

                g.setColor(32896);
                g.fillRect(10, 128, 109, 7);
                g.setColor(0);
                g.fillRect(11, 129, 107, 5);
            } catch (IOException ioe) {
            }
            GameScreen.collectGarbage();
            index++;
            return;

        } else if (index == 0) {
            menu.loadSoundData();
        }
        if (index == 1) {
            // The stream is opened in the same call that reads the first image below, so it has to
            // exist before that read. The 50 slots match the 50 reading steps.
            dataStream = new DataInputStream(getClass().getResourceAsStream("/image.pac"));
            imageData = new byte[50][];
            images = new Image[50];
        }
        // steps 1..50 each read one packed image
        if (index >= 1 && index < 50 + 1) {
            try {
                int len0 = dataStream.readInt();
                imageData[index - 1] = new byte[len0];
                dataStream.read(imageData[index - 1], 0, len0);
            } catch (IOException ioe) {
            }
        }
        g.setColor(32896);
        // The bar grows over the 107-pixel interior drawn during step -1, and reaches its full
        // width at step 51. At step 25 it is 107*25/51 = 52 pixels wide.
        g.fillRect(11, 129, 107 * index / 51, 5);
        if (index == 51) {
            try {
                dataStream.close();
                dataStream = null;
            } catch (IOException ioe) {
            }
            imagesLoaded = true;
            // setBattle runs only once every image has been read and the stream has been closed.
            setBattle();
        }
        index++;
    }

    private void setBattle() {
        phase = 2;
        curGeneral = -1;
        cycle = 0;
        cursor = 0;
        setState((byte) 7, (byte) 1);
        ready = true;
        actionStep = 0;
        attackKind = 0;
        cursor = 0;
        viewX = 0;
        viewY = 0;
        eventIndex = 0;
        attackCount = 0;
        cursorIndex = 0;
        activeCount = 0;
        curGeneral = -1;
        formationData = null;
        mapOverlay = null;
        if (message != null)
            message = null;
    }

    private void loadHeroes(int level) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/hero.dat"));
        // Each of the first 100 Soldier constructors reads the next record of hero.dat, so the
        // order of the slots follows the file.
        soldiers = new Soldier[100 + 128];
        // the first 100 come from the data file, the rest are blank slots
        for (int i0 = 0; i0 < soldiers.length; i0++)
            if (i0 < 100)
                soldiers[i0] = new Soldier(dis, level, currentSide);
            else
                soldiers[i0] = new Soldier((short) i0);
        try {
            dis.close();
        } catch (IOException ioe) {
        }
        dis = null;
    }

    private void loadTowns(int level) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/town.dat"));
        towns = new Town[14 * 3];
        // The 42 towns are read back to back from one stream, so their order follows the file.
        for (int i0 = 0; i0 < towns.length; i0++)
            towns[i0] = new Town(dis, level);
        try {
            dis.close();
        } catch (IOException ioe) {
        }
        dis = null;
        if (phase == 4) {
            // Snapshot buffers exist only in phase 4. The sizes must stay in step with saveState2:
            // 20 bytes per soldier slot and 14 per town.
            formationData = new byte[1][][];
            formationData[0] = new byte[100 + 128][];
            for (int i0 = 0; i0 < formationData[0].length; i0++)
                formationData[0][i0] = new byte[20];
            mapOverlay = new byte[1][][];
            mapOverlay[0] = new byte[14 * 3][];
            for (int i0 = 0; i0 < mapOverlay[0].length; i0++)
                mapOverlay[0][i0] = new byte[14];
        }
    }

    private void loadMap(int level) {
        // The pack holds three maps, so any higher level uses the last one.
        if (level > 2)
            level = 2;
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/map.pac"));
        try {
            int param = 0;
            for (int i0 = 0; i0 < 3; i0++) {
                // Every map is prefixed by its byte length, which lets the loop below skip whole
                // maps it does not want.
                int len = dis.readInt();
                if (i0 == level) {
                    board.columns = dis.readByte();
                    board.rows = dis.readByte();
                    board.tiles = new short[board.rows][board.columns];
                    param = (level > 1) ? 1 : 0;
                    for (int y0 = 0; y0 < board.rows; y0++)
                        for (int x0 = 0; x0 < board.columns; x0++)
                            board.tiles[y0][x0] = (short) (byte) (dis.readByte() - param);
                    dis.close();
                    dis = null;
                    break;
                }
                // skip the maps before the wanted one
                for (int j0 = 0; j0 < len; j0++)
                    dis.readByte();
            }
        } catch (Exception fnfe) {
        }
        loadImage((byte) 8);
        board.tileImage = images[8];
        board.sheetWidth = 8 * 2;
        board.tileSize = 8;
        // The map is measured in 8-pixel tiles, so 20 columns give a width of 160 pixels.
        board.pixelWidth = board.columns * 8;
        board.pixelHeight = board.rows * 8;
    }

    private void assignHeroesToTowns() {
        int index = 0;
        for (int i0 = 0; i0 < towns.length; i0++)
            if (towns[i0].occupied)
                for (int j0 = 0; j0 < towns[i0].garrisonSize; j0++) {
                    // Garrison soldiers fill the blank slots from 100 upward, so the combined
                    // garrisons of the occupied towns must not exceed 128.
                    soldiers[100 + index].townIndex = (byte) soldiers[i0].baseIndex;
                    soldiers[100 + index].owner = towns[i0].owner;
                    if (towns[i0].owner == currentSide)
                        soldiers[100 + index].isPlayer = true;
                    index++;
                }
        // Every soldier with an owner other than -1 becomes active. Those with a town are also
        // added to that town's list.
        for (int i0 = 0; i0 < soldiers.length; i0++)
            if (soldiers[i0].owner != -1) {
                soldiers[i0].active = true;
                if (soldiers[i0].townIndex != -1)
                    towns[soldiers[i0].townIndex].addSoldier(soldiers[i0]);
            }
    }

    public void paintScene(int i) {
        switch (i) {
            case 0:
                board.tileImage = null;
                images = null;
                GameScreen.collectGarbage();
                images = new Image[50];
                Graphics g = board.graphics;
                g.setColor(0);
                g.fillRect(0, 0, board.bufferWidth, board.bufferHeight);
                drawImage(g, (byte) 0, 0, 0, 0, 24, 60, 24);
                drawImage(g, (byte) 0, 60, 0, 0, 24, 60, 24);
                int index = 0;
                // A town with terrain 0 always uses background set 3, whatever attackKind is.
                int kind = (towns[cursor].terrain != 0) ? attackKind : 3;
                for (int i0 = 0; i0 < 3; i0++) {
                    drawImage(g, (byte) (1 + kind), 60 * i0, 24, 0, 0, 60, 36);
                    drawImage(g, (byte) 5, 60 * i0, 64, 0, 0, 60, 44);
                }
                // Each image reference is dropped after its last draw here, so only what is still
                // needed stays reachable.
                images[1 + kind] = null;
                images[5] = null;
                drawImage(g, (byte) 0, 0, 96, 0, 0, 120, 24);
                drawImage(g, (byte) 0, 0, 88, 60, 24, 13, 8);
                drawImage(g, (byte) 0, 107, 88, 60, 24, 13, 8);
                images[0] = null;
                drawUnitPortrait(g, soldiers[chosen[0]].portrait, 24, 97);
                drawHeroSprite(g, 0, soldiers[chosen[0]].baseIndex, 30 - 0, 88);
                drawUnitPortrait(g, soldiers[chosen[0 + 1]].portrait, 96, 97);
                drawHeroSprite(g, 0 + 1, soldiers[chosen[0 + 1]].baseIndex, 90, 88);
                break;
            case 1:

                board.tileImage = null;
                images = null;
                GameScreen.collectGarbage();
                images = new Image[50];
                g = board.graphics;
                // Each point of strength plus bonus is a bar 2 pixels wide. The first side's bar
                // grows rightward from x 5 and the second side's grows leftward from x 115.
                int result = soldiers[chosen[0]].strength + soldiers[chosen[0]].bonus;
                for (int i0 = 0; i0 < result; i0++)
                    drawImage(g, (byte) 0, 5 + i0 * 2, 112, 76, 25, 2, 4);
                result = soldiers[chosen[0 + 1]].strength + soldiers[chosen[0 + 1]].bonus;
                for (int i0 = 0; i0 < result; i0++)
                    drawImage(g, (byte) 0, 115 - i0 * 2, 112, 76, 25, 2, 4);
                for (int i0 = 0; i0 < 8; i0++) {
                    if (bonuses[0][i0] != 0)
                        drawImage(g, (byte) 0, 16 + i0 * 8, 90, 1 + (bonuses[0][i0] - 1) % 15 * 8, 49 + (bonuses[0][i0] - 1) / 15 * 8, 6, 6);
                    if (bonuses[0 + 1][i0] != 0)
                        drawImage(g, (byte) 0, 96 - i0 * 8, 90, 1 + (bonuses[0 + 1][i0] - 1) % 15 * 8, 49 + (bonuses[0 + 1][i0] - 1) / 15 * 8, 6, 6);
                }
                break;
            case 3:
                board.tileImage = null;
                images = null;
                GameScreen.collectGarbage();
                images = new Image[50];
                g = board.graphics;
                g.setColor(0);
                g.fillRect(0, 0, board.bufferWidth, board.bufferHeight);
                loadImage((byte) 7);
                index = 0;
                kind = (towns[cursor].terrain != 0) ? attackKind : 3;
                for (int i0 = 0; i0 < 3; i0++) {
                    drawImage(g, (byte) (1 + kind), 60 * i0, 0, 0, 0, 60, 36);
                    drawImage(g, (byte) 5, 60 * i0, 36, 0, 0, 60, 44);
                }
                for (int y0 = 72; y0 < 120; y0 += 12)
                    for (int x0 = 0; x0 < 120; x0 += 12)
                        drawImage(g, (byte) 7, x0, y0, 88, 12, 12, 12);
                loadImage((byte) 0);
                drawImage(g, (byte) 0, 0, 92, 0, 24, 60, 24);
                drawImage(g, (byte) 7, 5, 76, 0, 0, 12, 12);
                drawButton(g, "", 19, 74, 40, 16, 3);
                int[] levels = new int[2];
                int[] data = new int[4];
                // attackerIsFirst decides whose soldier is shown and whether the attack or defend
                // thresholds apply. Each unit class owns two entries, at kind*2 and kind*2+1.
                if (attackerIsFirst) {
                    drawButton(g, "\u6355\u83b7\u4fd8\u864f", 30, 0, 60, 16, 0);
                    drawUnitPortrait(g, soldiers[chosen[0]].portrait, 39, 76);
                    drawHeroSprite(g, 0, soldiers[chosen[0]].baseIndex, 60, 70);
                    // iconFrames is indexed by unit type and gives the x position of a 10-pixel
                    // icon in image 7.
                    drawImage(g, (byte) 7, 6, 77, iconFrames[soldiers[chosen[0]].unitType], 0, 10, 10);
                    kind = soldiers[chosen[0]].unitClass;
                    levels[0] = attackThresholds[kind * 2];
                    levels[1] = attackThresholds[kind * 2 + 1];
                    data[0] = soldiers[chosen[0]].strength;
                    data[1] = soldiers[chosen[0]].defense;
                    data[2] = soldiers[chosen[0]].unitClass;
                    data[3] = soldiers[chosen[0]].speed;
                } else {
                    drawButton(g, "\u6355\u83b7\u4fd8\u864f", 30, 0, 60, 16, 0);
                    drawUnitPortrait(g, soldiers[chosen[0 + 1]].portrait, 39, 76);
                    drawHeroSprite(g, 0 + 1, soldiers[chosen[0 + 1]].baseIndex, 60, 70);
                    drawImage(g, (byte) 7, 6, 77, iconFrames[soldiers[chosen[0 + 1]].unitType], 0, 10, 10);
                    kind = soldiers[chosen[0 + 1]].unitClass;
                    levels[0] = defendThresholds[kind * 2];
                    levels[1] = defendThresholds[kind * 2 + 1];
                    data[0] = soldiers[chosen[0 + 1]].strength;
                    data[1] = soldiers[chosen[0 + 1]].defense;
                    data[2] = soldiers[chosen[0 + 1]].unitClass;
                    data[3] = soldiers[chosen[0 + 1]].speed;
                }
                drawImage(g, (byte) 7, 61, 74, 0, 0, 12, 12);
                drawImage(g, (byte) 0, 61, 74, 72, 36, 12, 12);
                drawButton(g, "", 76, 72, 44, 16, 3);
                // The three rows show the ranges 1..levels[0], levels[0]+1..levels[1] and
                // levels[1]+1..10. A range of one value is printed as a single number.
                if (1 < levels[0]) {
                    paintNumber(g, 1, 88, 84, 1);
                    drawImage(g, (byte) 7, 96, 76, 60, 88, 6, 8);
                    paintNumber(g, levels[0], 112, 84, 1);
                } else
                    paintNumber(g, 1, 88 + 12, 84, 1);
                drawImage(g, (byte) 7, 61, 90, 0, 0, 12, 12);
                if (attackerIsFirst)
                    drawImage(g, (byte) 0, 61, 90, 84, 36, 12, 12);
                else
                    drawImage(g, (byte) 0, 61, 90, 96, 36, 12, 12);
                drawButton(g, "", 76, 88, 44, 16, 3);
                // A second threshold of -1 means there is no middle range, and the last row then
                // starts at levels[0]+1.
                if (levels[1] == -1)
                    drawButton(g, "", 76, 88, 44, 16, 4);
                else {
                    drawButton(g, "", 76, 88, 44, 16, 3);
                    if (levels[0] + 1 < levels[1]) {
                        paintNumber(g, levels[0] + 1, 88, 100, 1);
                        drawImage(g, (byte) 7, 96, 92, 60, 88, 6, 8);
                        paintNumber(g, levels[1], 112, 100, 1);
                    } else
                        paintNumber(g, 1 + 1, 88 + 12, 100, 1);
                }
                drawImage(g, (byte) 7, 61, 106, 0, 0, 12, 12);
                if (attackerIsFirst)
                    drawImage(g, (byte) 0, 61, 106, 96, 36, 12, 12);
                else
                    drawImage(g, (byte) 0, 61, 106, 84, 36, 12, 12);
                drawButton(g, "", 76, 104, 44, 16, 3);
                if (levels[1] + 1 == 10)
                    paintNumber(g, 10, 88 + 12, 116, 1);
                else {
                    if (levels[1] == -1)
                        paintNumber(g, levels[0] + 1, 88, 116, 1);
                    else
                        paintNumber(g, levels[1] + 1, 88, 116, 1);
                    drawImage(g, (byte) 7, 96, 108, 60, 88, 6, 8);
                    paintNumber(g, 10, 88 + 12 * 2, 116, 0);
                }
                break;
            default:
                break;
        }
    }

    private void drawHeroSprite(Graphics g, int side, int army, int tx, int ty) {
        // the first side is drawn mirrored
        int dir = (side == 0) ? -1 : 1;

        // Only unit types 0, 1 and 3 have a promoted sprite, and type 3 uses image 12 whether
        // promoted or not. Any other type draws nothing.
        if (soldiers[army].promoted) {
            if (soldiers[army].unitType == 0) {
                loadImage((byte) (9 + 5));
                drawImageClipped(g, images[9 + 5], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[9 + 5] = null;
            } else if (soldiers[army].unitType == 1) {
                loadImage((byte) (10 + 5));
                drawImageClipped(g, images[10 + 5], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[10 + 5] = null;
            } else if (soldiers[army].unitType == 3) {
                loadImage((byte) 12);
                drawImageClipped(g, images[12], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[12] = null;
            }
        } else {
            if (soldiers[army].unitType == 0) {
                loadImage((byte) 9);
                drawImageClipped(g, images[9], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[9] = null;
            } else if (soldiers[army].unitType == 1) {
                loadImage((byte) 10);
                drawImageClipped(g, images[10], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[10] = null;
            } else if (soldiers[army].unitType == 2) {
                loadImage((byte) 11);
                drawImageClipped(g, images[11], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[11] = null;
            } else if (soldiers[army].unitType == 3) {
                loadImage((byte) 12);
                drawImageClipped(g, images[12], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[12] = null;
            } else if (soldiers[army].unitType == 4) {
                loadImage((byte) 13);
                drawImageClipped(g, images[13], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[13] = null;
            } else if (soldiers[army].unitType == 6) {
                // Types 6 to 8 use sprites 59 pixels wide, centred 30 pixels left of tx and lifted
                // by half their height.
                loadImage((byte) (16));
                drawImageClipped(g, images[16], tx - 60 / 2, ty - 64 / 2, 0, 0, 59 * dir, 32);
                images[16] = null;
            } else if (soldiers[army].unitType == 7) {
                loadImage((byte) (17));
                drawImageClipped(g, images[17], tx - 60 / 2, ty - 80 / 2, 0, 0, 59 * dir, 40);
                images[17] = null;
            } else if (soldiers[army].unitType == 8) {
                loadImage((byte) (18));
                drawImageClipped(g, images[18], tx - 60 / 2, ty - 72 / 2, 0, 0, 59 * dir, 36);
                images[18] = null;
            }
        }
    }

    // random value in [0, range)
    private int randomScaled(int range) {
        // The low 20 random bits scaled by range then shifted down by 20 give 0..range-1, e.g.
        // range 6 tops out at (1048575*6)>>20 = 5. The product overflows int from range 2048 up,
        // so range must stay below that.
        return ((GameScreen.random.nextInt() & 0xfffff) * range) >> 20;
    }

    private void setPosition(int tx, int ty) {
        targetX = tx;
        targetY = ty;
        // The view position is read back from the board after scrolling rather than taken from the
        // target, since the board may settle on a different scroll position.
        board.scrollTo(targetX, targetY);
        viewX = board.scrollX;
        viewY = board.scrollY;
    }

    private void updateTownOwners() {
        for (int i0 = 0; i0 < towns.length; i0++)
            if (towns[i0].occupied) {
                // A town takes the owner of its first soldier. A town that is unoccupied or has no
                // soldiers gets owner 0.
                if (towns[i0].soldierIdAt(0) != -1)
                    towns[i0].owner = towns[i0].soldierAt(0).owner;
                else
                    towns[i0].owner = 0;
            } else
                towns[i0].owner = 0;
    }

    private void saveState2() {
        boolean[] temp = new boolean[5];
        byte[] data = new byte[2];
        int nbr = soldiers.length;
        for (int i0 = 0; i0 < nbr; i0++) {
            temp[0] = soldiers[i0].active;
            temp[0 + 1] = soldiers[i0].isPlayer;
            temp[2] = soldiers[i0].moved;
            temp[3] = soldiers[i0].acted;
            temp[4] = soldiers[i0].promoted;
            // Each soldier takes 20 bytes, matching the buffer size set in loadTowns: byte 0 holds
            // the flags active, isPlayer, moved, acted and promoted, with active in the highest of
            // the five bits; troops sits in bytes 6-7 and salary in bytes 17-18, low byte first.
            formationData[eventIndex][i0][0] = packBits(temp, 5);
            formationData[eventIndex][i0][0 + 1] = soldiers[i0].unitType;
            formationData[eventIndex][i0][0 + 2] = soldiers[i0].rank;
            formationData[eventIndex][i0][0 + 3] = soldiers[i0].owner;
            formationData[eventIndex][i0][0 + 4] = soldiers[i0].townIndex;
            formationData[eventIndex][i0][0 + 5] = soldiers[i0].state;
            data = toBytes(soldiers[i0].troops);
            formationData[eventIndex][i0][0 + 6] = data[0];
            formationData[eventIndex][i0][0 + 7] = data[0 + 1];
            formationData[eventIndex][i0][0 + 8] = soldiers[i0].strength;
            formationData[eventIndex][i0][0 + 9] = soldiers[i0].defense;
            formationData[eventIndex][i0][0 + 10] = soldiers[i0].unitClass;
            formationData[eventIndex][i0][0 + 11] = soldiers[i0].experience;
            formationData[eventIndex][i0][0 + 12] = soldiers[i0].speed;
            formationData[eventIndex][i0][0 + 13] = soldiers[i0].loyalty;
            formationData[eventIndex][i0][0 + 14] = soldiers[i0].items[0];
            formationData[eventIndex][i0][0 + 15] = soldiers[i0].items[1];
            formationData[eventIndex][i0][0 + 16] = soldiers[i0].items[2];
            data = toBytes(soldiers[i0].salary);
            formationData[eventIndex][i0][0 + 17] = data[0];
            formationData[eventIndex][i0][0 + 18] = data[0 + 1];
            formationData[eventIndex][i0][0 + 19] = soldiers[i0].spirit;
        }
        nbr = towns.length;
        for (int i0 = 0; i0 < nbr; i0++) {
            temp[0] = towns[i0].occupied;
            temp[0 + 1] = towns[i0].captured;
            // Each town takes 14 bytes, matching loadTowns: byte 0 holds occupied and captured,
            // the four resources fill bytes 2-9 as low-byte-first pairs, and population fills
            // bytes 12-13. Only temp[0] and temp[1] are packed here, so the soldier flags left in
            // temp do not leak in.
            mapOverlay[eventIndex][i0][0] = packBits(temp, 2);
            mapOverlay[eventIndex][i0][0 + 1] = towns[i0].terrain;
            for (int i1 = 0; i1 < 4; i1++) {
                data = toBytes(towns[i0].resources[i1]);
                mapOverlay[eventIndex][i0][0 + 2 + i1 * 2] = data[0];
                mapOverlay[eventIndex][i0][0 + 2 + i1 * 2 + 1] = data[0 + 1];
            }
            mapOverlay[eventIndex][i0][0 + 10] = towns[i0].owner;
            mapOverlay[eventIndex][i0][0 + 11] = towns[i0].defense;
            data = toBytes(towns[i0].population);
            mapOverlay[eventIndex][i0][0 + 12] = data[0];
            mapOverlay[eventIndex][i0][0 + 13] = data[0 + 1];
        }
        savedMoneyArr[eventIndex][0] = moveCount;
        savedMoneyArr[eventIndex][0 + 1] = comboCount;
        // The modulus of 1 makes a single slot, so eventIndex always returns to 0 and the lines
        // below always leave attackCount at 1.
        eventIndex = (eventIndex + 1) % 1;
        if (attackCount != 0)
            attackCount = (attackCount + 1) % 1;
        if (eventIndex == 0 && attackCount == 0)
            attackCount++;
    }

    // packs the first nbr flags into one byte, the first flag in the highest used bit
    private byte packBits(boolean[] data, int nbr) {
        byte val = 0;
        for (int i0 = 0; i0 < nbr; i0++) {
            if (i0 != 0)
                val <<= 1;
            if (data[i0])
                val++;
        }
        return val;
    }

    /**
     * Reverses packBits: the last flag comes from the lowest bit, so nbr must match the count used
     * when packing.
     */
    private boolean[] unpackBits(byte val, int nbr) {
        boolean[] data = new boolean[nbr];
        for (int i0 = nbr - 1; i0 >= 0; i0--) {
            if (i0 != nbr - 1)
                val >>= 1;
            if ((val & 1) > 0)
                data[i0] = true;
        }
        return data;
    }

    /**
     * Little-endian, a is the low byte. It reverses toBytes: 300 becomes {44, 1} and 44 + 1*256
     * gives 300 back, and -1 round-trips through {-1, -1}.
     */
    private short toShort(byte a, byte b) {
        return (short) ((a & 0xff) + ((b & 0xff) << 8));
    }

    private byte[] toBytes(short a) {
        byte[] o = new byte[2];
        o[0] = (byte) (a & 0xff);
        o[0 + 1] = (byte) ((a >> 8) & 0xff);
        return o;
    }

    /**
     * Little-endian as well, a is the lowest byte. Masking each byte with 0xff keeps negative
     * bytes from sign-extending into the higher ones.
     */
    private int toInt(byte a, byte b, byte c, byte d) {
        return (a & 0xff) + ((b & 0xff) << 8) + ((c & 0xff) << 16) + ((d & 0xff) << 24);
    }
}
