import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    public byte[][] imageData;
    public Image[] images;
    public byte phase;
    public byte viewMode;
    public BattleBackground background;
    public int cursor;
    public String message;
    public int lastInput;
    public byte leftSoftKey;
    public byte rightSoftKey;
    public byte mode;
    public boolean ready;
    private byte[][] dataTable = null;
    private int attackKind;
    private int actionStep;
    private int viewX;
    private int viewY;
    private int activeCount;
    private int turnCount;
    private short moveCount;
    private short comboCount;
    private Soldier[] soldiers;
    private Town[] towns;
    short[][] teamSlots = new short[2][4];
    short[] chosen = new short[2];
    byte[][] bonuses = new byte[2][8];
    byte[] bonusCounts = new byte[2];
    boolean[] done = new boolean[2];
    byte[][] slots = new byte[2][10];
    byte cycleMax;
    byte[] byteLevel = new byte[2];
    byte[] byteAux = new byte[2];
    private int hintIndex;
    private int subPhase;
    int defaultSpeed = 8;
    int cursorX;
    int cursorY;
    int scrollDx;
    int scrollDy;
    int listIndex = 0;
    int listOffset = 0;
    public final byte baseRank;
    public final String[] softKeyLabels;
    final int[] colorTable;
    static final byte[] levelThresholds = {60, 65, 70, 75, 80, 85, 90, 95, 98, 100};
    static final byte[] armorModifiers = {0, -15, -50, -50, -50, -20, 15, 15, 15};

    private void drawText(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.setFont(GameScreen.smallFont);
        // Anchor 17 is TOP|HCENTER, so x is the text's centre.
        g.drawString(s, x, y, 17);
    }

    // Moves the view towards the cursor by at most defaultSpeed pixels per axis and frame.
    private void scrollView(Graphics g) {
        boolean moved = false;
        // The cursor moves against the sign of the remaining scroll. With scrollDx -20 and speed
        // 8, cursorX gains 8, 8, then 4 over three frames.
        if (scrollDx != 0) {
            if (scrollDx < 0) {
                if (scrollDx <= -defaultSpeed) {
                    scrollDx += defaultSpeed;
                    cursorX += defaultSpeed;
                } else {
                    cursorX += -scrollDx;
                    scrollDx = 0;
                }

                moved = true;
            }

            // The first branch never leaves scrollDx positive, so both branches cannot run in one
            // frame.
            if (scrollDx > 0) {
                if (scrollDx >= defaultSpeed) {
                    scrollDx -= defaultSpeed;
                    cursorX -= defaultSpeed;
                } else {
                    cursorX -= scrollDx;
                    scrollDx = 0;
                }

                moved = true;
            }
        }

        if (scrollDy != 0) {
            if (scrollDy < 0) {
                if (scrollDy <= -defaultSpeed) {
                    scrollDy += defaultSpeed;
                    cursorY += defaultSpeed;
                } else {
                    cursorY += -scrollDy;
                    scrollDy = 0;
                }

                moved = true;
            } else {
                if (scrollDy > 0) {
                    if (scrollDy >= defaultSpeed) {
                        scrollDy -= defaultSpeed;
                        cursorY -= defaultSpeed;
                    } else {
                        cursorY -= scrollDy;
                        scrollDy = 0;
                    }

                    moved = true;
                }

            }
        }

        if (moved) {
            int centerX = cursorX;
            int centerY = cursorY;
            // The view takes the background's clamped offset rather than the cursor position.
            background.setOffset(centerX, centerY);
            viewX = background.clampedX;
            viewY = background.clampedY;
        }

        background.draw(g, 0, 0);
    }

    private void drawTowns(Graphics g) {
        for (int t = 0; t < 42; ++t) {
            int x = -viewX + towns[t].posX + 4;
            int y = -viewY + towns[t].posY + 4;
            // Only the 16 px town sprites overlapping the 120 px playfield inside the 4 px border
            // are drawn.
            if (towns[t].visible && x >= -16 && x <= 124 && y >= -16 && y <= 124) {
                drawImage(g, (byte) 7, x, y, 32 + towns[t].spriteIndex * 16, 36, 16, 16);
                if (towns[t].owner != -1) {
                    g.setColor(colorTable[towns[t].owner]);
                    g.fillRect(x + 4, y + 4, 7, 6);
                }
            }
        }

    }

    private void drawFrame(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 4);
        g.fillRect(0, 0, 4, 160);
        g.fillRect(124, 0, 4, 160);
        // The bottom band starts at y 124, matching the playfield's 120 px height plus the 4 px
        // top border.
        g.fillRect(0, 124, 128, 20);
    }

    private void drawMarkers(Graphics g, int frame) {
        for (int t = 0; t < 42; ++t) {
            for (int s = 0; s < towns[t].soldierCount; ++s) {
                // Markers are 4 px wide and centred on the town sprite's middle. With three
                // soldiers they start at posX + 2, + 6 and + 10.
                int x = -viewX + (towns[t].posX + 8) - towns[t].soldierCount * 2 + s * 4;
                int y = -viewY + towns[t].posY - 5;
                if (x >= -4 && x < 120 && y >= -8 && y < 120) {
                    x += 4;
                    y += 4;
                    if (towns[t].getSoldier(s).general) {
                        // frame / 3 advances the animation every three frames. Generals use the
                        // frames starting at source x 16.
                        drawImage(g, (byte) 7, x, y, 16 + frame / 3 * 4, 41, 4, 8);
                    } else {
                        drawImage(g, (byte) 7, x, y, frame / 3 * 4 + 1, 41, 4, 8);
                    }
                }
            }
        }
    }

    private void drawCursor(Graphics g, int frame, int mapEditMode) {
        // In view mode 1 the cursor is in screen coordinates. Otherwise it is in map coordinates
        // and shifted by the view.
        if (viewMode == 1) {
            drawImage(g, (byte) 7, cursorX + 4, cursorY + 12 - 3, 96, 0, 9, 8);
        } else {
            drawImage(g, (byte) 7, -viewX + cursorX + 4, -viewY + cursorY + 12 - 3, 96, 0, 9, 8);
        }
    }

    private void setMessage(String string, int duration) {
        message = string;
        lastInput = duration;
    }

    private void drawMessage(Graphics g) {
        g.setColor(16777215);
        // Anchor 65 is BASELINE|HCENTER, centring the text horizontally at x 64.
        g.drawString(message, 128 / 2, 54, 65);
        // lastInput / 4 % 2 switches the indicator between source x 0 and 56 every four frames.
        drawImage(g, (byte) 7, 103, 134, lastInput / 4 % 2 * 56, 66, 25, 22);
        // Fire closes the message only once lastInput is below 16. In that case the countdown is
        // not decremented, because of short-circuit evaluation. Otherwise the message closes when
        // the countdown reaches zero.
        if (GameScreen.isFirePressed() && lastInput < 16 || --lastInput == 0) {
            message = null;
            // Dropping the cached sheets frees memory. loadImage decodes them again on next use.
            images = null;
            images = new Image[50];
            ready = true;
            GameScreen.cooldown = 4;
            GameScreen.clearKeys();
            GameScreen.collectGarbage();
        }

    }

    private void selectPair(int idx0, int idx1) {
        chosen[0] = (short) idx0;
        chosen[1] = (short) idx1;
        // This must run before the slots are built, because the slot base reads the bonus it sets.
        scoreMove(idx0, idx1);
        setupSlots(0, soldiers[idx0].base + soldiers[idx0].bonus);
        setupSlots(1, soldiers[idx1].base + soldiers[idx1].bonus);
        // moveCount counts every pairing made here.
        moveCount = (short) (moveCount + 1);
    }

    // Fills the ten slots of one side with values counting down from base, in random order.
    private void setupSlots(int pairIdx, int base) {
        int[] arr = new int[10];
        int tmp = base;

        for (int i = 0; i < 10; ++i) {
            arr[i] = tmp;
            --tmp;
            // The countdown restarts at base once it would pass base-5 or fall below 1, so at most
            // six distinct values repeat across the ten entries.
            if (tmp < 1 || tmp < base - 5) {
                tmp = base;
            }
        }

        for (int i = 0; i < 10; ++i) {
            slots[pairIdx][i] = (byte) randomScaled(10);

            for (int j = 0; j < i; ++j) {
                if (i != j && slots[pairIdx][i] == slots[pairIdx][j]) {
                    // A repeated draw makes the outer loop retry position i. Earlier entries are
                    // already distinct, so at most one match is possible, and the ten indices end
                    // up pairwise distinct.
                    --i;
                }
            }
        }

        for (int i = 0; i < 10; ++i) {
            // Each slot now holds a countdown value instead of its index. For base 7 the countdown
            // list is 7,6,5,4,3,2,7,6,5,4, so the ten slots get those values in shuffled order.
            // For base 1 every slot is 1.
            slots[pairIdx][i] = (byte) arr[slots[pairIdx][i]];
        }

        cycleMax = 4;
        done[pairIdx] = false;
        byteLevel[pairIdx] = 0;
        byteAux[pairIdx] = 0;
        GameScreen.clearKeys();
    }

    // Works out the bonuses of the attacking and the defending soldier and records which bonuses applied.
    private void scoreMove(int aIdx, int bIdx) {
        // Each side can record at most eight bonus codes. bonusCounts holds how many of them are
        // filled.
        for (int n = 0; n < 8; ++n) {
            bonuses[0][n] = 0;
            bonuses[1][n] = 0;
        }

        bonusCounts[0] = 0;
        bonusCounts[1] = 0;
        int activeIdx;
        int idle;
        int pairIdx;
        // With actionStep 1 the roles swap. The second soldier acts and its side is index 1.
        // pairIdx ^ 1 always names the opposite side.
        if (actionStep == 1) {
            activeIdx = bIdx;
            idle = aIdx;
            pairIdx = 1;
        } else {
            activeIdx = aIdx;
            idle = bIdx;
            pairIdx = 0;
        }

        // Bonus and extra are reset first, so repeated calls for the same soldiers never
        // accumulate.
        soldiers[activeIdx].bonus = 0;
        soldiers[activeIdx].extra = 0;
        soldiers[idle].bonus = 0;
        soldiers[idle].extra = 0;
        if (attackKind == 0) {
            if (soldiers[activeIdx].kind == 1) {
                soldiers[activeIdx].bonus = 1;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 1;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].kind == 2) {
                soldiers[activeIdx].bonus = 2;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 2;
                bonusCounts[pairIdx]++;
            }
        } else if (attackKind == 1) {
            if (soldiers[activeIdx].kind == 3) {
                soldiers[activeIdx].bonus = 1;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 3;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].kind == 4) {
                soldiers[activeIdx].bonus = 2;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 4;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].kind == 7) {
                soldiers[activeIdx].bonus = 1;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 7;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].kind == 8) {
                soldiers[activeIdx].bonus = 2;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 8;
                bonusCounts[pairIdx]++;
            }

            boolean supported = false;

            for (int n = 0; n < 4; ++n) {
                if (teamSlots[pairIdx][n] != -1 && teamSlots[pairIdx][n] != activeIdx && (soldiers[teamSlots[pairIdx][n]].kind == 4 || soldiers[teamSlots[pairIdx][n]].kind == 8)) {
                    ++soldiers[activeIdx].bonus;
                    supported = true;
                }
            }

            if (supported) {
                bonuses[pairIdx][bonusCounts[pairIdx]] = 27;
                bonusCounts[pairIdx]++;
            }

            ++soldiers[idle].bonus;
            bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 22;
            ++bonusCounts[pairIdx ^ 1];
        } else if (attackKind == 2) {
            if (soldiers[activeIdx].kind == 5) {
                soldiers[activeIdx].bonus = 1;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 5;
                ++bonusCounts[pairIdx];
            } else if (soldiers[activeIdx].kind == 6) {
                soldiers[activeIdx].bonus = 2;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 6;
                ++bonusCounts[pairIdx];
            } else if (soldiers[activeIdx].kind == 7) {
                soldiers[activeIdx].bonus = 1;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 7;
                ++bonusCounts[pairIdx];
            } else if (soldiers[activeIdx].kind == 8) {
                soldiers[activeIdx].bonus = 2;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 8;
                ++bonusCounts[pairIdx];
            }

            boolean supported = false;

            for (int n = 0; n < 4; ++n) {
                if (teamSlots[pairIdx][n] != -1 && teamSlots[pairIdx][n] != activeIdx && (soldiers[teamSlots[pairIdx][n]].kind == 6 || soldiers[teamSlots[pairIdx][n]].kind == 8)) {
                    ++soldiers[activeIdx].bonus;
                    supported = true;
                }
            }

            if (supported) {
                bonuses[pairIdx][bonusCounts[pairIdx]] = 27;
                ++bonusCounts[pairIdx];
            }

            ++soldiers[idle].bonus;
            bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 23;
            ++bonusCounts[pairIdx ^ 1];
        }

        // If cursor equals the soldier's id, it gets +2. Otherwise it gets +1 only when listed
        // among that town's four members.
        if (soldiers[activeIdx].kind == 9) {
            if (cursor != soldiers[activeIdx].id) {
                for (int n = 0; n < 4; ++n) {
                    if (towns[cursor].members[n] == soldiers[activeIdx].id) {
                        ++soldiers[activeIdx].bonus;
                        bonuses[pairIdx][bonusCounts[pairIdx]] = 9;
                        ++bonusCounts[pairIdx];
                        break;
                    }
                }
            } else {
                soldiers[activeIdx].bonus += 2;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 9;
                ++bonusCounts[pairIdx];
            }
        }

        if (soldiers[idle].kind == 9) {
            if (soldiers[idle].townIndex != soldiers[idle].id) {
                for (int n = 0; n < 4; ++n) {
                    if (towns[soldiers[idle].townIndex].members[n] == soldiers[idle].id) {
                        ++soldiers[idle].bonus;
                        bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 9;
                        ++bonusCounts[pairIdx ^ 1];
                        break;
                    }
                }
            } else {
                soldiers[idle].bonus += 2;
                bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 9;
                ++bonusCounts[pairIdx ^ 1];
            }
        }

        // turnCount % 4 picks which of kinds 10–13 gets +1 this turn.
        if (soldiers[activeIdx].kind == 10 + turnCount % 4) {
            ++soldiers[activeIdx].bonus;
            bonuses[pairIdx][bonusCounts[pairIdx]] = (byte) (10 + turnCount % 4);
            ++bonusCounts[pairIdx];
        }

        if (soldiers[idle].kind == 10 + turnCount % 4) {
            ++soldiers[idle].bonus;
            bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = (byte) (10 + turnCount % 4);
            ++bonusCounts[pairIdx ^ 1];
        }

        if (soldiers[activeIdx].kind == 14 && towns[cursor].spriteIndex == 0) {
            soldiers[activeIdx].bonus += 2;
            bonuses[pairIdx][bonusCounts[pairIdx]] = 14;
            ++bonusCounts[pairIdx];
        }

        // Only the first active kind 15 teammate counts, and only for a soldier of level 6 or
        // more.
        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].team == soldiers[activeIdx].team && soldiers[n].kind == 15 && soldiers[n].active && soldiers[activeIdx].level >= 6) {
                ++soldiers[activeIdx].bonus;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 30;
                ++bonusCounts[pairIdx];
                break;
            }
        }

        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].team == soldiers[idle].team && soldiers[n].kind == 15 && soldiers[n].active && soldiers[idle].level >= 6) {
                ++soldiers[idle].bonus;
                bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 30;
                ++bonusCounts[pairIdx ^ 1];
                break;
            }
        }

        if (soldiers[activeIdx].kind == 16 && soldiers[activeIdx].target == soldiers[idle].team) {
            soldiers[activeIdx].bonus += 3;
            bonuses[pairIdx][bonusCounts[pairIdx]] = 16;
            ++bonusCounts[pairIdx];
        }

        if (soldiers[idle].kind == 16 && soldiers[idle].target == soldiers[activeIdx].team) {
            soldiers[idle].bonus += 3;
            bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 16;
            ++bonusCounts[pairIdx ^ 1];
        }

        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].team == soldiers[activeIdx].team && soldiers[n].kind == 18 && soldiers[n].active) {
                ++soldiers[activeIdx].bonus;
                bonuses[pairIdx][bonusCounts[pairIdx]] = 29;
                ++bonusCounts[pairIdx];
                break;
            }
        }

        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].team == soldiers[idle].team && soldiers[n].kind == 18 && soldiers[n].active) {
                ++soldiers[idle].bonus;
                bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 29;
                ++bonusCounts[pairIdx ^ 1];
                break;
            }
        }

        // Extra only feeds the rank check further down and is cleared at the end of this method.
        // The kind 19 and kind 20 loops must therefore stay before that check.
        for (int n = 0; n < 4; ++n) {
            if (teamSlots[pairIdx][n] != -1 && soldiers[teamSlots[pairIdx][n]].kind == 19) {
                ++soldiers[activeIdx].bonus;

                for (int m = 0; m < 4; ++m) {
                    if (teamSlots[pairIdx][m] != -1 && activeIdx != teamSlots[pairIdx][m]) {
                        ++soldiers[teamSlots[pairIdx][m]].extra;
                    }
                }

                bonuses[pairIdx][bonusCounts[pairIdx]] = 19;
                ++bonusCounts[pairIdx];
                break;
            }
        }

        // Kind 20 adds no direct bonus and records no code. It only raises the extra of the other
        // slotted teammates by 2.
        for (int n = 0; n < 4; ++n) {
            if (teamSlots[pairIdx][n] != -1 && soldiers[teamSlots[pairIdx][n]].kind == 20) {
                for (int m = 0; m < 4; ++m) {
                    if (teamSlots[pairIdx][m] != -1 && activeIdx != teamSlots[pairIdx][m]) {
                        soldiers[teamSlots[pairIdx][m]].extra += 2;
                    }
                }
                break;
            }
        }

        int ownCount = 0;
        int enemyCount = 0;
        for (int n = 0; n < 4; ++n) {
            if (teamSlots[pairIdx][n] != -1) {
                ++ownCount;
            }

            if (teamSlots[pairIdx ^ 1][n] != -1) {
                ++enemyCount;
            }
        }

        // Side sizes count the filled slots. 4 against 2 gives +1, 4 against 1 gives +2, and 3
        // against 1 gives +1.
        if (ownCount == 4 && enemyCount == 2) {
            ++soldiers[activeIdx].bonus;
            bonuses[pairIdx][bonusCounts[pairIdx]] = 24;
            ++bonusCounts[pairIdx];
        } else if (ownCount == 4 && enemyCount == 1) {
            soldiers[activeIdx].bonus += 2;
            bonuses[pairIdx][bonusCounts[pairIdx]] = 25;
            ++bonusCounts[pairIdx];
        } else if (ownCount == 3 && enemyCount == 1) {
            ++soldiers[activeIdx].bonus;
            bonuses[pairIdx][bonusCounts[pairIdx]] = 24;
            ++bonusCounts[pairIdx];
        }

        int totalBoosts = 0;

        // Slot 0 is skipped. A teammate with rank + extra of 6–7 adds 1, 8–9 adds 2, and 10 or
        // more adds 3. Each qualifying teammate adds separately.
        for (int n = 1; n < 4; ++n) {
            short idx = teamSlots[pairIdx][n];
            if (idx != -1 && soldiers[idx].rank + soldiers[idx].extra >= 6) {
                int challengerRank = soldiers[idx].rank + soldiers[idx].extra;
                if (challengerRank > 10) {
                    challengerRank = 10;
                }

                totalBoosts = 0;
                switch (challengerRank) {
                    case 6:
                    case 7:
                        totalBoosts = 1;
                        break;
                    case 8:
                    case 9:
                        totalBoosts = 2;
                        break;
                    case 10:
                        totalBoosts = 3;
                        break;
                    default:
                        break;
                }

                soldiers[activeIdx].bonus += totalBoosts;
            }
        }

        // totalBoosts is non-zero only if some teammate qualified. Code 26 is recorded once
        // however many teammates did.
        if (totalBoosts > 0) {
            bonuses[pairIdx][bonusCounts[pairIdx]] = 26;
            ++bonusCounts[pairIdx];
        }

        // The switch is on the defender's index in soldiers, not on its kind.
        if (soldiers[idle].general) {
            switch (idle) {
                case 8:
                    soldiers[idle].bonus += 2;
                    bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 22:
                case 23:
                case 92:
                    soldiers[idle].bonus += 5;
                    bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                case 35:
                case 39:
                case 85:
                    soldiers[idle].bonus += 6;
                    bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 28:
                    soldiers[idle].bonus += 3;
                    bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 43:
                    soldiers[idle].bonus += 4;
                    bonuses[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                default:
                    break;
            }
        }

        // Base value plus bonus is capped at 20.
        if (soldiers[activeIdx].base + soldiers[activeIdx].bonus > 20) {
            // For example, base 17 with bonus 6 gives an excess of 3, so bonus becomes 3.
            int excess = soldiers[activeIdx].base + soldiers[activeIdx].bonus - 20;
            soldiers[activeIdx].bonus -= excess;
        }

        if (soldiers[idle].base + soldiers[idle].bonus > 20) {
            int excess = soldiers[idle].base + soldiers[idle].bonus - 20;
            soldiers[idle].bonus -= excess;
        }

        // Only the active side's slotted soldiers had extra raised above, so only they are
        // cleared.
        for (int n = 0; n < 4; ++n) {
            if (teamSlots[pairIdx][n] != -1) {
                soldiers[teamSlots[pairIdx][n]].extra = 0;
            }
        }

    }

    protected void drawView(Graphics g) {
        Renderer.pending = 0;
        switch (viewMode) {
            case 0:
                drawMapMode(g);
                break;
            case 1:
                drawTownMode(g);
                break;
            case 2:
                drawBattleMode(g);
                break;
            default:
                break;
        }
    }

    public void setSoftKeys(byte left, byte right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    public void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // Nothing is drawn until ready is set, for example by closing a message.
        if (!ready) {
            return;
        }
        // The bottom area is cleared only when neither phase is 9 nor subPhase is 4.
        if (phase != 9 && subPhase != 4) {
            g.setColor(0);
            g.fillRect(0, 128, 128, 60);
        }
        g.setColor(11184810);
        g.fillRect(0, 144, 128, 20);
        g.setColor(4473924);
        g.fillRect(0, 144, 128, 2);
        g.setColor(16777215);
        g.fillRect(0, 145, 128, 1);
        g.setColor(0);
        // A soft key value of -1 means no label on that side.
        if (leftSoftKey != -1) {
            g.drawString(softKeyLabels[leftSoftKey], 2, 146, 20);
        }
        if (rightSoftKey != -1) {
            // Anchor 24 is TOP|RIGHT, so the right label ends at x 126.
            g.drawString(softKeyLabels[rightSoftKey], 126, 146, 24);
        }
    }

    // Draws a framed panel in the given palette style with rounded corners and a centred caption.
    private void drawPanel(Graphics g, String s, int x, int y, int width, int height, int style) {
        int textColor = 4465921;
        // Each style uses five palette entries: outer border, inner border, and fill at offset 4.
        g.setColor(palette[style * 5]);
        g.drawRect(x, y, width, height);
        g.setColor(palette[style * 5 + 1]);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        // Style 5 is drawn hollow, with no fill.
        if (style != 5) {
            g.setColor(palette[style * 5 + 4]);
            g.fillRect(x + 2, y + 2, width - 3, height - 3);
        }
        int cornerX = 16;
        int cornerY = 12;
        // Corner pieces are 3×3 px cut from a 12 px tile per style, starting at sheet position
        // 16,12.
        drawImage(g, (byte) 7, x, y, cornerX + style * 12, cornerY, 3, 3);
        drawImage(g, (byte) 7, x + width - 3, y, cornerX + style * 12 + 12 - 3, cornerY, 3, 3);
        drawImage(g, (byte) 7, x, y + height - 3, cornerX + style * 12, cornerY + 12 - 3, 3, 3);
        drawImage(g, (byte) 7, x + width - 3, y + height - 3, cornerX + style * 12 + 12 - 3, cornerY + 12 - 3, 3, 3);
        g.setColor(textColor);
        g.setFont(GameScreen.smallFont);
        g.drawString(s, width / 2 + x + 1, y + 2, 17);
    }

    // Draws a region of a sprite sheet by clipping to the target rectangle.
    private void drawImage(Graphics g, byte sheet, int x, int y, int srcX, int srcY, int width, int height) {
        loadImage(sheet);
        // The clip limits drawing to the target rectangle. The whole sheet is drawn shifted so
        // that srcX,srcY lands at x,y. Anchor 20 is TOP|LEFT.
        g.setClip(x, y, width, height);
        g.drawImage(images[sheet], x - srcX, y - srcY, 20);
        // The full-screen clip is restored after every call, so a caller's own clip never survives
        // a drawImage.
        g.setClip(0, 0, 128, 160);
    }

    private void loadImage(byte sheet) {
        // The array may have been dropped when a message closed.
        if (images == null) {
            images = new Image[50];
        }
        // Sheets are decoded lazily, once per index, until the cache is cleared.
        if (images[sheet] == null) {
            images[sheet] = Image.createImage(imageData[sheet], 0, imageData[sheet].length);
        }
    }
}
