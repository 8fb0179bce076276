import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen state. mode picks the step that updateMode runs and paintFrame draws, and most
 * fields only have meaning in certain modes.
 */
public class BattleScreen {
    public byte phase;
    public int index;
    public Image[] images;
    public int cursor;
    public int lastInput;
    public byte cycle;
    public byte flagX;
    private byte lastKey = -1;
    public boolean ready;
    public int frame = -1; // animation frame counter
    public HelpPage help;  // help pages object
    public BattleBackground board;
    public byte mode;      // battle UI mode
    private int choice;
    private String[] textLines = null;

    private int actionStep;
    private int viewX;
    private int viewY;
    private int activeCount;
    private int curGeneral;
    private byte[][][] formationData;
    private byte[][][] mapOverlay;

    private int attackTotal;
    private int currentSide;
    private short comboCount;
    private Soldier[] soldiers;
    private Town[] towns;
    private int activeHero;
    private int dialogKind = 0;
    private String message;
    private int actionTimer = 0;
    private int animFrame;
    private boolean dialogDone = true;

    private byte[] dataBuffer = new byte[16];
    private int flagO;
    private String[] hintTable;
    private int recruitCount;
    int tickCount = 0;
    int holdCount = 0;
    public final byte screenKind;
    public final byte layoutKind;
    public final byte colorKind;
    static final byte[] OFFSETS = {0, -15, -50, -50, -50, -20, 15, 15, 15};
    final String[] messages;


    private void updateMode(Graphics g)
    {
        switch (mode)
        {
            case 0:
                settleCards();
                break;
            case 1:
                if (animFrame >= 26)
                {
                    // Input is taken only after animFrame reaches 26 and while cooldown is
                    // negative. Setting cooldown to 2 ignores further presses while it stays
                    // non-negative.
                    if (Game.isFirePressed() && Game.cooldown < 0)
                    {
                        Game.cooldown = 2;
                        Game.clearKeys();
                        // A losing general of rank 6 or more leaves the force: inactive, unhired
                        // and with no town. A side 0 loser is also taken out of the town at
                        // cursor.
                        if (attackerIsFirst && soldiers[chosen[0]].rank >= 6)
                        {
                            soldiers[chosen[0]].active = false;
                            soldiers[chosen[0]].hired = false;
                            soldiers[chosen[0]].townIndex = -1;
                            for (int i = 0; i < 4; i++)
                            {
                                if (towns[cursor].getGeneral(i) == chosen[0])
                                {
                                    towns[cursor].removeGeneral(i);
                                    break;
                                }
                            }
                            arrangeUnits();
                        }
                        else if (!attackerIsFirst && soldiers[chosen[1]].rank >= 6)
                        {
                            soldiers[chosen[1]].active = false;
                            soldiers[chosen[1]].hired = false;
                            soldiers[chosen[1]].townIndex = -1;
                            arrangeUnits();
                        }
                        else if (attackerIsFirst && soldiers[chosen[0]].isLord)
                        {
                            // With exactly one active lord outside currentSide left, the town's
                            // four slots are emptied. The defeated force passes to the winner, and
                            // side 1's remaining generals take the town.
                            if (countReady() == 1)
                            {
                                for (int i = 0; i < 4; i++)
                                {
                                    towns[cursor].removeGeneral(0);
                                }
                                assignSoldier(soldiers[chosen[0]].force, soldiers[chosen[1]].force);
                                for (int i = 0; i < 4; i++)
                                {
                                    if (actionPlan[1][i] != -1)
                                    {
                                        towns[cursor].addGeneral(soldiers[actionPlan[1][i]]);
                                        soldiers[actionPlan[1][i]].townIndex = (byte)cursor;
                                    }
                                }
                                towns[cursor].wealth /= 2;
                                if (towns[cursor].wealth < 0)
                                {
                                    towns[cursor].wealth = 0;
                                }
                                towns[cursor].level = 1;
                                for (int i = 0; i < 10; i++)
                                {
                                    if (towns[cursor].wealth > i * 100)
                                    {
                                        towns[cursor].level = (byte)(i + 1);
                                    }
                                }
                                // Only the later assignments take effect: phase 7 and mode 1.
                                phase = 4;
                                mode = 0;
                                comboCount++;
                                phase = 7;
                                mode = 1;
                                setSoftKeys((byte)-1, (byte)-1);
                                index = -1;
                                // Dropping the old array before collectGarbage lets its images be
                                // reclaimed before fifty new slots are allocated.
                                // loadImage((byte)8) must run before board.overlay reads
                                // images[8].
                                images = null;
                                Game.collectGarbage();
                                images = new Image[50];
                                loadImage((byte)8);
                                board.overlay = images[8];
                                formationData = null;
                                mapOverlay = null;
                            }
                            else
                            {
                                // Lords remain, so a new draw is dealt, and the cooldown of 6
                                // holds off input longer than the usual 2.
                                mode = 3;
                                dealCards();
                                setStep(3);
                                Game.clearKeys();
                                Game.cooldown = 6;
                            }
                        }
                        else if (!attackerIsFirst && soldiers[chosen[1]].isLord)
                        {
                            assignSoldier(soldiers[chosen[1]].force, soldiers[chosen[0]].force);
                            phase = 4;
                            mode = 0;
                            images = null;
                            images = new Image[50];
                            Game.collectGarbage();
                            loadImage((byte)8);
                            board.overlay = images[8];
                            setSoftKeys((byte)4, (byte)3);
                            message = messages[curGeneral];
                            dialogKind = 2;
                            actionTimer = 0;
                            dialogDone = false;
                        }
                        else
                        {
                            mode = 3;
                            dealCards();
                            setStep(3);
                            Game.clearKeys();
                            Game.cooldown = 6;
                        }
                    }
                }
                else
                {
                    return;
                }
                break;
            case 3:
                handlePlayerChoice();
                break;
            case 4:
                // Choice 0 clears done[0] and moves on to mode 5. Choices 1 to 6 each set a fixed
                // message.
                if (choice == 0)
                {
                    done[0] = false;
                    mode = 5;
                }
                switch (choice)
                {
                    case 1:
                        message = "敌人的将军@抓到了！@给我斩！@";
                        break;
                    case 2:
                        message = "给逃掉了啊…@穷寇莫追@";
                        break;
                    case 3:
                        message = "看我们将来@的表现！@";
                        break;
                    case 4:
                        message = "忠臣不事二@主！@";
                        break;
                    case 5:
                        message = "虽然要受辱@但可以活下@来啊…@";
                        break;
                    case 6:
                        message = "这次就寄下@你的头颅！@";
                        break;
                }
                // Any non-null message restarts dialog kind 0 from its first step. choice is reset
                // so the next pass does not repeat it.
                if (message != null)
                {
                    dialogDone = false;
                    actionTimer = 0;
                    dialogKind = 0;
                }
                choice = 0;
                break;
            case 5:
                arrangeUnits();
                break;
        }
    }

    
    private void dealCards()
    {
        for (int i = 0; i < 10; i++) {
            // Each draw is compared with the entries before it. On a match, i-- makes the outer
            // loop redraw the same slot, so the row ends with ten different values. The loop only
            // ends if randomScaled(10) can produce ten distinct values.
            slots[0][i] = (byte)randomScaled(10);
            // draw again when the card is already in the row
            for (int j = 0; j < i; j++) {
                if (i != j && slots[0][i] == slots[0][j]) {
                    i--;
                }
            }
        }
        bonusLevel = 4;
        done[0] = false;
        byteLevel[0] = 0;
        byteAux[0] = 0;
        Game.clearKeys();
    }

    private int currentCard() {
        // The card that counts is two slots past the scroll start byteAux, which is the third of
        // the four shown. With byteAux 9 it is slots[0][1].
        return slots[0][(byteAux[0] + 2) % 10];
    }

    private int topCard(int idx) {
        return slots[idx][(byteAux[idx] + 2) % 10];
    }

    short[][] actionPlan = new short[2][4];
    short[] chosen = new short[2];
    boolean[] done = new boolean[2];
    byte[][] slots = new byte[2][10];
    byte bonusLevel;
    byte[] byteLevel = new byte[2];
    byte[] byteAux = new byte[2];

    // Reassigns the generals of force {@code force} to {@code newForce}; generals below index 100 are sent back to a town.
    private void assignSoldier(int force, int newForce)
    {
        // The defeated force's home is the first town marked isBase with that owner. Without one,
        // the town at cursor is used.
        int homeTown = -1;
        for (int i = 0; i < towns.length; i++) {
            if (towns[i].isBase && towns[i].owner == force) {
                homeTown = i;
                break;
            }
        }
        if (homeTown == -1) {
            homeTown = (byte)cursor;
        }
        // An empty home town falls back to a neighbour with generals, trying the next index first.
        // homeTown must not be the last town, and at index 0 the next town must not be empty.
        if (towns[homeTown].generalCount == 0) {
            if (towns[homeTown + 1].generalCount != 0) {
                homeTown++;
            } else if (towns[homeTown - 1].generalCount != 0) {
                homeTown--;
            }
        }
        for (int i = 0; i < soldiers.length; i++) {
            if (soldiers[i].force == force) {
                if (i >= 100) {
                    for (int j = 0; j < 4; j++) {
                        if (newForce == 14) {
                            if (soldiers[i].townIndex != -1 && towns[soldiers[i].townIndex].getGeneral(j) == soldiers[i].id) {
                                towns[soldiers[i].townIndex].removeGeneral(j);
                                break;
                            }
                            soldiers[i].active = false;
                            soldiers[i].force = -1;
                            soldiers[i].townIndex = -1;
                        } else {
                            if (soldiers[i].townIndex != -1 && soldiers[i].townIndex == cursor
                                    && towns[soldiers[i].townIndex].getGeneral(j) == soldiers[i].id) {
                                towns[soldiers[i].townIndex].removeGeneral(j);
                                break;
                            }
                            soldiers[i].force = (byte)newForce;
                        }
                    }
                    soldiers[i].moved = false;
                    soldiers[i].acted = false;
                    continue;
                }
                // A general freed from a town returns to that town if generals remain there,
                // otherwise to the home town. state[2] holds that index and state[0] is set to 99.
                if (soldiers[i].townIndex != -1) {
                    for (int j = 0; j < 4; j++) {
                        if (towns[soldiers[i].townIndex].getGeneral(j) == soldiers[i].id) {
                            towns[soldiers[i].townIndex].removeGeneral(j);
                            break;
                        }
                    }
                    if (towns[soldiers[i].townIndex].generalCount == 0) {
                        soldiers[i].state[2] = (byte)homeTown;
                    } else {
                        soldiers[i].state[2] = soldiers[i].townIndex;
                    }
                } else {
                    soldiers[i].state[2] = (byte)homeTown;
                }
                soldiers[i].state[0] = 99;
                soldiers[i].townIndex = -1;
                soldiers[i].force = 0;
                soldiers[i].moved = false;
                soldiers[i].acted = false;
            }
        }
        for (int i = 0; i < towns.length; i++) {
            towns[i].compact();
        }
        // The defeated force number becomes curGeneral, which arrangeUnits uses as an index into
        // messages.
        curGeneral = (byte)force;
    }

    private int countReady() 
    {
        int count = 0;
        if (soldiers != null) {
            for (int i = 0; i < soldiers.length; i++) {
                // Counts active lords of every force other than currentSide. Returns 0 when
                // soldiers is not set.
                if (soldiers[i].active && soldiers[i].isLord && soldiers[i].force != currentSide) {
                    count++;
                }
            }

            return count;
        } else {
            return count;
        }
    }
    /**
     * True means side 0's front general lost the last draw. arrangeUnits removes that side's front
     * entry.
     */
    boolean attackerIsFirst;
    private void arrangeUnits() {
        boolean bothSidesLeft = false;

        if (attackerIsFirst) {
            actionPlan[0][0] = -1;
        } else {
            actionPlan[1][0] = -1;
        }
        // One pass moves a single -1 hole from the front to the end, e.g. {-1, 5, 7, -1} becomes
        // {5, 7, -1, -1}. Rows must stay packed, live entries first, so index 0 is always the next
        // fighter.
        for (int i = 0; i < 3; i++) {
            if (actionPlan[0][i] == -1) {
                actionPlan[0][i] = actionPlan[0][i + 1];
                actionPlan[0][i + 1] = -1;
            }
            if (actionPlan[1][i] == -1) {
                actionPlan[1][i] = actionPlan[1][i + 1];
                actionPlan[1][i + 1] = -1;
            }
        }
        // True when each row still holds at least one general. The next duel then pairs the two
        // front entries.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (actionPlan[0][i] != -1 && actionPlan[1][j] != -1) {
                    bothSidesLeft = true;
                }
            }
        }
        if (bothSidesLeft)
        {
            selectPair(actionPlan[0][0], actionPlan[1][0]);
            mode = 6;
            setStep(0);
            return;
        }
        // When actionStep is 1 and side 0 lost, or actionStep is 2 and side 1 lost, the winners'
        // remaining generals are placed in the town at cursor.
        if (attackerIsFirst && actionStep == 1)
        {
            for (int i = 0; i < 4; i++)
            {
                if (actionPlan[1][i] != -1)
                {
                    towns[cursor].addGeneral(soldiers[actionPlan[1][i]]);
                    soldiers[actionPlan[1][i]].townIndex = (byte)cursor;
                }
            }
            // Java division truncates toward zero, so a negative wealth stays negative after
            // halving and is clamped to 0.
            towns[cursor].wealth /= 2;
            if (towns[cursor].wealth < 0) {
                towns[cursor].wealth = 0;
            }
            // Level is one more than the highest i from 0 to 9 with wealth > i * 100. Wealth 0
            // gives 1, 250 gives 3, and anything above 900 gives 10.
            towns[cursor].level = 1;
            for (int i = 0; i < 10; i++) {
                if (towns[cursor].wealth > i * 100) {
                    towns[cursor].level = (byte)(i + 1);
                }
            }
        }
        else if (!attackerIsFirst && actionStep == 2)
        {
            for (int i = 0; i < 4; i++)
            {
                if (actionPlan[0][i] != -1)
                {
                    towns[cursor].addGeneral(soldiers[actionPlan[0][i]]);
                    soldiers[actionPlan[0][i]].townIndex = (byte)cursor;
                }
            }
            towns[cursor].wealth /= 2;
            if (towns[cursor].wealth < 0) {
                towns[cursor].wealth = 0;
            }

            towns[cursor].level = 1;
            for (int i = 0; i < 10; i++) {
                if (towns[cursor].wealth > i * 100) {
                    towns[cursor].level = (byte)(i + 1);
                }
            }
        }
        phase = 4;
        mode = 0;
        endBattle();
        images = null;
        images = new Image[50];
        Game.collectGarbage();
        loadImage((byte)8);
        board.overlay = images[8];
        activeHero = cursor;
        setPosition(towns[activeHero].mapX, towns[activeHero].mapY);

        setSoftKeys((byte)4, (byte)3);

        // curGeneral indexes messages, so assignSoldier must leave it in range. The value -1 skips
        // the dialog.
        if (curGeneral != -1) {
            message = messages[curGeneral];
            dialogKind = 2;
            actionTimer = 0;
            dialogDone = false;
        }
    }

    private void paintCards(Graphics g, int side) {
        // The 46x12 buffer is made once and shared by both rows. Each call first redraws its
        // background.
        if (image == null) {
            image = Image.createImage(46, 12);
            bufferGraphics = image.getGraphics();
        }
        drawImage(bufferGraphics, (byte) 0, 0, 0, 7, 31, 46, 12);
        for (int i = 0; i < 4; i++) {
            byte card = slots[side][(i + byteAux[side]) % 10];
            // Cards 0 to 9 use sprite row 1, and larger cards use row 0.
            int row = card <= 9 ? 1 : 0;
            if (side == 0) {
                // Each frame moves a row by 20 / bonusLevel pixels. With bonusLevel 4 that is 5
                // pixels, so four frames move one 20-pixel card. bonusLevel must be non-zero
                // before the first paint. Row 0 slides right and row 1 slides left.
                paintNumber(bufferGraphics, card, 43 - i * 20 + byteLevel[side] * (20 / bonusLevel), 10, row);
            } else {
                paintNumber(bufferGraphics, card, 3 + i * 20 - byteLevel[side] * (20 / bonusLevel), 10, row);
            }
        }

        int x = side != 0 ? 71 : 11;
        g.drawImage(image, x, 11, 20);
        byteLevel[side]++;
        // After bonusLevel steps a running row advances one card, wrapping byteAux from 9 to 0. A
        // stopped row keeps byteLevel at bonusLevel, which settleCards waits for.
        if (byteLevel[side] > bonusLevel - 1) {
            if (!done[side]) {
                byteLevel[side] = 0;
                byteAux[side]++;
                if (byteAux[side] > 9) {
                    byteAux[side] = 0;
                }
            } else {
                byteLevel[side] = bonusLevel;
            }
        }
    }

    private Image image;
    Graphics bufferGraphics;

    private void paintBattle3(Graphics g) {
        // frame -1 marks the count as idle. The first paint starts it at 1, and settleCards sets
        // it back to -1 after stopping row 0.
        if (frame < 0) {
            frame = 0;
        }
        frame++;
        g.drawImage(board.backdrop, 4, 4, 20);
        paintCards(g, 0);
        paintCards(g, 1);
        drawFrame(g);
    }

    private void settleCards() {
        // The player stops row 1 with fire. Row 0 stops by itself once frame reaches 24.
        if (Game.isFirePressed() && !done[1]) {
            done[1] = true;
        }
        if (frame >= 24) {
            done[0] = true;
            frame = -1;
        }
        // Both rows must be stopped and pinned at bonusLevel by paintCards, so the cards compared
        // are the ones on screen.
        if (done[0] && done[1] && byteLevel[0] == bonusLevel && byteLevel[1] == bonusLevel)
        {
            // Side 1 wins when its top card is higher, which sets attackerIsFirst. A tie goes to
            // side 1 only when actionStep is 1.
            if (topCard(0) > topCard(1)) {
                attackerIsFirst = false;
            } else if (topCard(0) == topCard(1)) {

                if (actionStep == 1)
                    attackerIsFirst = true;
                else
                    attackerIsFirst = false;
            } else {
                attackerIsFirst = true;
            }

            mode = 1;
            animFrame = 0;
            if (attackerIsFirst) {
                // The winner of the draw gets duelCount, and comboCount counts only side 1's wins.
                // A winner of rank 6 or more tries a promotion, and the result is kept in bonus.
                soldiers[actionPlan[1][0]].duelCount++;


                comboCount++;

                if (soldiers[actionPlan[1][0]].rank >= 6) {
                    bonus = soldiers[actionPlan[1][0]].tryPromote();

                }
            } else {

                soldiers[actionPlan[0][0]].duelCount++;

                if (soldiers[actionPlan[0][0]].rank >= 6) {
                    bonus = soldiers[actionPlan[0][0]].tryPromote();
                }
            }
        }
    }

    boolean bonus = false;

    private void paintNumber(Graphics g, int value, int x, int y, int row) {
        if (value < 10) {
            drawImage(g, (byte) 7, x - 3, y - 8, value % 10 * 6, 88 + row * 8, 6, 8);
        } else {
            drawImage(g, (byte) 7, x + 1, y - 8, value % 10 * 6, 88 + row * 8, 6, 8);
            drawImage(g, (byte) 7, x - 6, y - 8, value / 10 % 10 * 6, 88 + row * 8, 6, 8);
        }
    }

    protected void paintFrame(Graphics g) {
        // Set on every paint, so the pending sound follows attackTotal.
        SoundManager.pendingIndex = 3 + attackTotal;
        switch (mode) {
            case 0:
                paintMoveMode(g);
                break;
            case 1:
                paintActionMenu(g);
                break;
            case 2:
                paintTownSelect(g);
                break;
            case 3:
                paintCarried(g, true);
                break;
            case 4:
                paintSystemMenu(g);
                break;
            case 5: {
                dialogDone = true;
                scrollView(g);
                drawPieces(g);
                if (++animFrame > 8) animFrame = 0;
                drawMarkers(g, animFrame);

                drawFrame(g);
                paintScene(currentSide);
                mode = 8;
                counterA = 0;
                counterB = 0;
                count = 0;
                counterD = 0;
                // Counts towns with returning (assignedNear) and joining (assignedFar) generals.
                // Both tables have 42 rows and the pages loop over towns.length, so there can be
                // at most 42 towns.
                for (int i = 0; i < 42; i++) {
                    if (assignedNear[i][0] != -1) counterA++;
                    if (assignedFar[i][0] != -1) count++;
                }
            }
            break;
            case 8: {
                setSoftKeys((byte)6, (byte)-1);
                if (Game.cooldown < 0 && (Game.isFirePressed() || Game.isRightSoftPressed())) {
                    Game.cooldown = 2;
                    // Four towns per page. counterB runs from 0 to (counterA - 1) / 4, so 9 towns
                    // give pages 0 to 2. Fire on the last page moves to mode 9.
                    if ((counterA - 1) / 4 != counterB) {
                        counterB++;
                    } else {
                        mode = 9;
                    }
                }
                scrollView(g);
                drawPieces(g);
                drawMarkers(g, 0);

                drawFrame(g);
                if (counterA != 0) {
                    drawButton(g, "失散的将军归来了！", 10, 10, 108, 16, 1);
                } else {
                    mode = 9;
                }
                int counter = 0;
                for (int i = 0; i < towns.length; i++) {
                    if (assignedNear[i][0] != -1) {
                        // only the four entries of the current page are drawn
                        if (counterB + 1 > counter / 4 && counterB <= counter / 4) {
                            drawButton(g, "", 10, 32 + counter % 4 * 32, 54, 16, 0);
                            drawText(g, towns[i].name, 37, 34 + counter % 4 * 32);
                            // Each entry takes 32 pixels: the town name box, then three name
                            // boxes. j = 1 sits right of the name, and j = 2 and 3 sit on the row
                            // below.
                            for (int j = 1; j < 4; j++) {
                                drawButton(g, "", 10 + j % 2 * 54, 32 + j / 2 * 16 + counter % 4 * 32, 54, 16, 3);
                                if (assignedNear[i][j - 1] != -1) {
                                    drawText(g, soldiers[assignedNear[i][j - 1]].name, 10 + j % 2 * 54 + 27, 34 + j / 2 * 16 + counter % 4 * 32);
                                }

                            }
                        }
                        counter++;
                    }
                }
            }
            break;
            case 9: {
                if (Game.cooldown < 0 && (Game.isFirePressed() || Game.isRightSoftPressed())) {
                    Game.cooldown = 2;
                    if ((count - 1) / 4 != counterD) {
                        counterD++;
                    } else {
                        mode = 0;
                        setSoftKeys((byte)4, (byte)3);
                    }
                }
                scrollView(g);
                drawPieces(g);
                drawMarkers(g, 0);
                drawFrame(g);
                if (count != 0) {
                    drawButton(g, "在野的将军加入我军了！", 10, 10, 108, 16, 1);
                } else {
                    mode = 0;
                    setSoftKeys((byte)4, (byte)3);
                }
                int counter = 0;
                for (int i = 0; i < towns.length; i++) {
                    if (assignedFar[i][0] != -1) {
                        // only the four entries of the current page are drawn
                        if (counterD + 1 > counter / 4 && counterD <= counter / 4) {
                            drawButton(g, "", 10, 32 + counter % 4 * 32, 54, 16, 0);
                            drawText(g, towns[i].name, 37, 34 + counter % 4 * 32);
                            for (int j = 1; j < 4; j++) {
                                drawButton(g, "", 10 + j % 2 * 54, 32 + j / 2 * 16 + counter % 4 * 32, 54, 16, 3);
                                if (assignedFar[i][j - 1] != -1) {
                                    drawText(g, soldiers[assignedFar[i][j - 1]].name, 10 + j % 2 * 54 + 27, 34 + j / 2 * 16 + counter % 4 * 32);
                                }

                            }
                        }
                        counter++;
                    }
                }
            }
            break;
        }
    }

    private void paintSystemMenu(Graphics g) {
        // A negative recruitCount means the menu list is showing. A confirmed row is stored in
        // recruitCount and acted on in the next call.
        if (recruitCount < 0) {
            if (hintTable == null)
                hintTable = new String[]{"返回", "首页", "存档", "设置", "帮助", "退出"};
            scrollView(g);
            drawPieces(g);
            if (++animFrame > 8) animFrame = 0;
            drawMarkers(g, animFrame);
            drawCursor(g, towns[activeHero].mapX, towns[activeHero].mapY);

            drawFrame(g);
            for (int i = 0; i < 6; i++) {
                drawButton(g, hintTable[i], 48, 10 + 16 * i + 4, 32, 16,  3);
            }
            drawButton(g, hintTable[flagO], 48, 10 + 16 * flagO + 4, 32, 16,  2);
            drawButton(g, "", 48, 10 + 16 * flagO + 4, 32, 16, 5);
            if (Game.cooldown < 0) {
                if (Game.isDownPressed()) {
                    flagO++;
                    // The selection wraps between rows 0 and 5.
                    if (flagO > 5) flagO = 0;
                    Game.cooldown = 2;
                } else if (Game.isUpPressed()) {
                    flagO--;
                    if (flagO < 0) flagO = 5;
                    Game.cooldown = 2;
                } else if (Game.isFirePressed() || Game.isRightSoftPressed()) {
                    Game.cooldown = 2;
                    recruitCount = flagO;
                }
            }
        } else {

            if (recruitCount == 1) {
                mode = 0;
                phase = 2;
                curGeneral = -1;
                setSoftKeys((byte)7, (byte)1);
                cursor = 0;
            } else if (recruitCount == 0) {
                restoreState();
                mode = 0;
                setSoftKeys((byte)4, (byte)3);
            } else if (recruitCount == 3) {
                setSoftKeys((byte)7, (byte)2);
                SoundManager.drawSoundMenu(g);

                // The left soft key returns to the list by setting recruitCount back to -1.
                if (Game.isLeftSoftPressed()) {
                    recruitCount = -1;
                    setSoftKeys((byte)7,  (byte)-1);
                }
            } else if (recruitCount == 4) {
                setSoftKeys((byte)-1, (byte)2);
                // HelpPage is built once on first use and then kept.
                if (help == null)
                    help = new HelpPage("help.dat", 128, 160, 4);
                HelpPage.draw(g);
                if (Game.isLeftSoftPressed()) {
                    recruitCount = -1;
                    setSoftKeys((byte)7, (byte)-1);
                }
            } else if (recruitCount == 5) {
                reset();
            } else if (recruitCount == 2) {
                scrollView(g);
                drawPieces(g);
                message = "存档成功！@";
                dialogKind = 0;
                lastInput = 0;
                dialogDone = false;
                dataBuffer[15] = 1;
                saveConfig();
                saveStats();
                saveOfficers();
                // Resetting to -1 makes the save run only once per selection.
                recruitCount = -1;
            }

        }
    }


    short[][] assignedNear = new short[42][3];
    short[][] assignedFar = new short[42][3];
    /**
     * These are static, so the page counters are shared by all instances.
     */
    static int counterA = 0, counterB = 0;
    static int count = 0, counterD = 0;
}
