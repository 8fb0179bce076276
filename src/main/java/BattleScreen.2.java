import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    //演出界面的绘图状态
    public byte mode;
    
    public byte flagX;

    //演出界面用到的图片
    public BattleBackground board;
    
    //当前交战的城池编号
    public int cursor;

    private byte lastKey = -1;

    private int attackKind;
    
    private int actionStep;
    
    /** 台词编号 (-1表示无) */
    private int curGeneral;
    
    private int fieldW;
    
    private short comboCount;
    
    /** 士兵 */
    private Soldier[] soldiers;
    private Town[] towns;
    
    // ==================== 对话框系统 ====================
    
    /** 对话框类型 */
    private int dialogKind = 0;
    
    /** Dialog text content */
    private String message;
    
    // ==================== 行动队列 ====================
    
    private int actionTimer = 0;
    
    /** 动画帧计数 */
    private int animFrame;
    
    /** 进攻部队的士兵编号 (-1表示空) */
    short[] actionTargets = new short[4];
    
    /** 进攻部队数量 */
    int actionCount;
    
    /** 对话框已完成 */
    private boolean dialogDone = true;
    
    /** 行动计划 [阵营][行动索引] = 士兵索引 */
    short[][] actionPlan = new short[2][4];
    
    /** 选中的士兵 [阵营] */
    short[] chosen = new short[2];
    
    /** 奖励图标 [阵营][序号] */
    byte[][] bonuses = new byte[2][8];
    
    /** 完成标志 [阵营] */
    boolean[] done = new boolean[2];
    
    /** 滚动数字 [阵营] */
    byte[][] slots = new byte[2][10];
    
    /** 每格滚动的步数 */
    byte bonusLevel;
    
    /** 当前滚动步数 [阵营] */
    byte[] byteLevel = new byte[2];
    
    /** 滚动起始索引 [阵营] */
    byte[] byteAux = new byte[2];
    
    // ==================== 战斗状态 ====================
    
    /** 为真时处理进攻方(0号)的士兵，否则处理防守方(1号) */
    boolean attackerIsFirst;
    
    // ==================== 战场图片 ====================
    
    private Image buffer;
    Graphics bufferGraphics;
    
    /** 行动结果 */
    private int choice;
    
    int cursorIndex2 = 0;
    
    public final byte baseRank;
    
    static final short[] iconFrames = {0x0019, 0x0025, 0x0055, 0x0055, 0x0055, 0x000D, 0x0031, 0x003D, 0x0049};
    
    final byte[] attackThresholds;

    final byte[] defendThresholds;

    static final byte[] armorModifiers = {
            0,
            -15,
            -50,
            -50,
            -50,
            -20,
            15,
            15,
            15
    };
    final byte[] layout;
    
    final String[] messages;


    // ==================== 核心方法 ====================

    /**
     * Assign units to a side - 分配兵力
     * 分配兵力
     */
    private void assignUnitsToTeam(int belong) {
        // Maxpre sums capacity-1 over this side's towns and skips capacity 0: capacities 3 and 4
        // give 5. Nowpre counts units of kind 6 and up already in towns above level 0. Recruitment
        // below stops when the two meet.
        int Maxpre = 0;
        //先确定当前阵营防御值上限
        int Nowpre = 0;
        int x = -1;
        for (int i = 0; i < towns.length; i++) {
            if (towns[i].side ==belong) {
                if (towns[i].capacity != 0) {
                    Maxpre += towns[i].capacity - 1;
                }
                if (towns[i].level > 0) {
                    for (int j = 0; j < 4; j++) {
                        if (towns[i].slotAt(j) != -1) {
                            if (towns[i].soldierAt(j).kind >= 6) {
                                Nowpre++;
                            }
                        }
                    }
                }
                if (towns[i].capital) {
                    x =i;
                }
            }
        }
        //都重置为-1
        for (int i = 0; i < 42; i++) {
            for (int j = 0; j < 3; j++) {
                assignedNear[i][j] = -1;
                assignedFar[i][j] = -1;
            }
        }
        for (int i = 0; i < soldiers.length; i++) {
            //把该阵营中没有归属城池且等待结束的武将重新分配到城池
            if (soldiers[i].active && soldiers[i].kind < 6) {
                if (soldiers[i].location == belong) {
                    // The wait is counted down before the check below, so a soldier with one turn
                    // left is placed in this same call.
                    if (soldiers[i].waitTurns > 0) {
                        soldiers[i].waitTurns--;
                    }
                    if (soldiers[i].townId == -1 && soldiers[i].waitTurns == 0) {
                        // Nonzero capacity and level up to 3 mark a town that can still take a
                        // soldier. The fallback towns use the same test.
                        if (towns[x].capacity != 0 && towns[x].level <= 3) {
                            //首都还有空位（且未升满），归属到首都
                            soldiers[i].townId = (byte) towns[x].id;
                            towns[x].addSoldier(soldiers[i]);
                            for (int j = 0; j < 3; j++) {
                                // Only the first three soldiers per town are recorded each call.
                                // Any more are still added to the town but not listed. Town ids
                                // must be below 42, the row count of assignedNear.
                                if (assignedNear[soldiers[i].townId][j] == -1) {
                                    assignedNear[soldiers[i].townId][j] = (short) i;
                                    break;
                                }
                            }
                        } else {
                            //首都已满，选择离首都最近且有空位的同阵营城池（距离相同时取左侧）
                            int toLeft = -1, toRight = -1, value = -1;
                            // Scans outward from the capital and keeps only the first eligible
                            // town on each side.
                            for (int j = x + 1; j < towns.length; j++) {
                                if (towns[j].side == belong) {
                                    if (towns[j].capacity != 0) {
                                        if (towns[j].level <= 3) {
                                            toRight = j;
                                            break;
                                        }
                                    }
                                }
                            }
                            for (int j = x - 1; j >= 0; j--) {
                                if (towns[j].side == belong) {
                                    if (towns[j].capacity != 0) {
                                        if (towns[j].level <= 3) {
                                            toLeft = j;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (toRight == -1 && toLeft != -1) {
                                value = toLeft;
                            } else if (toRight != -1 && toLeft == -1) {
                                value = toRight;
                            } else if (toRight - x >= x - toLeft) {
                                value = toLeft;
                            } else if (toRight - x < x - toLeft) {
                                value = toRight;
                            }
                            if (value != -1) {
                                soldiers[i].townId = (byte) towns[value].id;
                                towns[value].addSoldier(soldiers[i]);
                                for (int j = 0; j < 3; j++) {
                                    if (assignedNear[soldiers[i].townId][j] == -1) {
                                        assignedNear[soldiers[i].townId][j] = (short) i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < soldiers.length; i++) {
            //完成移动指令的武将进入守备
            if (soldiers[i].orders[0] != -1 && soldiers[i].active) {
                //有移动指令且目标城池属于该阵营
                if (soldiers[i].orders[2] != -1 && towns[soldiers[i].orders[2]].side == belong) {
                    //指令合法行动可以移动
                    if (soldiers[i].orders[0] <= fieldW + 1 && soldiers[i].orders[1] <= towns[soldiers[i].orders[2]].population) {
                        if (towns[soldiers[i].orders[2]].level <= 3) {
                            soldiers[i].townId = soldiers[i].orders[2];
                            soldiers[i].location = (byte) belong;
                            towns[soldiers[i].townId].addSoldier(soldiers[i]);
                            soldiers[i].orders[0] = -1;
                            soldiers[i].orders[2] = -1;
                            for (int j = 0; j < 3; j++) {
                                if (assignedFar[soldiers[i].townId][j] == -1) {
                                    assignedFar[soldiers[i].townId][j] = (short) i;
                                    break;
                                }
                            }
                        }
                    } else if(soldiers[i].orders[0] == 99) {
                        //如果指令是撤退的概率是30%
                        if (towns[soldiers[i].orders[2]].level <= 3) {
                            // 30 of the 100 values from randomScaled(100) move the retreating
                            // soldier. The rest leave the order in place for the next call.
                            if (randomScaled(100) < 30) {
                                soldiers[i].townId = soldiers[i].orders[2];
                                soldiers[i].location = (byte) belong;
                                towns[soldiers[i].townId].addSoldier(soldiers[i]);
                                soldiers[i].orders[0] = -1;
                                soldiers[i].orders[2] = -1;
                                for (int j = 0; j < 3; j++) {
                                    if (assignedFar[soldiers[i].townId][j] == -1) {
                                        assignedFar[soldiers[i].townId][j] = (short) i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
            // Recruitment runs only while the side is below its cap.
            if(Maxpre>Nowpre) {
                    for (int i = 0; i < towns.length; i++) {
                        //先判断属于那一方
                        if (towns[i].side ==belong) {
                            //再判断是否已经升级
                            //如果没有升级
                            if (towns[i].level < 4) {
                                //先看看城池里面有多少士兵
                                int num = 0;
                                for (int j = 0; j < 4; j++) {
                                    //看看哪个槽位有士兵
                                    if (towns[i].slotAt(j) != -1) {
                                        //看看士兵种类，空兵都是6号
                                        if (towns[i].soldierAt(j).kind >= 6) {
                                            //有一个就加一个
                                            num++;
                                        }
                                    }
                                }
                                //看看城池容量是否大于已有空兵数放得下更多
                                if (towns[i].capacity - 1 > num) {
                                    //还能放得下更多
                                    if(Maxpre>Nowpre){
                                        //搜索军队池，如果没有空位该方法失效
                                        for (int j = 100; j < soldiers.length; j++) {
                                            //没被徵用的将领
                                            if (soldiers[j].active == false) {
                                                //正式徵用
                                                soldiers[j].active = true;
                                                soldiers[j].location = (byte) belong;;
                                                soldiers[j].rank = 1;
                                                soldiers[j].experience = 0;
                                                soldiers[j].baseStrength = 6;
                                                soldiers[j].grade = 1;
                                                soldiers[j].tier = 1;
                                                soldiers[j].typeId = 0;
                                                soldiers[j].kind = 6;
                                                // 名字
                                                soldiers[j].name = "部队";
                                                //归属城池
                                                soldiers[j].townId = (byte) i;
                                                //添加到城内
                                                towns[i].addSoldier(soldiers[j]);
                                                //空兵存在增加
                                                num++;
                                                //战力提升
                                                Nowpre++;
                                            }
                                            //判断是否可停止添加
                                            if (towns[i].capacity - 1 == num || towns[i].level == 4 || Maxpre == Nowpre) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

            }
    }

    /** 各城池本回合就近分配到的士兵 */
    short[][] assignedNear = new short[42][3];
    /** 各城池本回合按移动指令到达的士兵 */
    short[][] assignedFar = new short[42][3];
    /**
     * Resolve combat - 压制优势战斗结果
     */
    private void resolveCombat() {
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                short num = towns[cursor].slotAt(i);
                if (actionTargets[j] != -1 && num != -1) {
                    //对打阶段
                    scoreMove(actionTargets[j], num);
                    int aa = soldiers[actionTargets[j]].baseStrength + soldiers[actionTargets[j]].strengthBonus;
                    int mc = soldiers[num].baseStrength + soldiers[num].strengthBonus;
                    if (aa < 6) {
                        // Below 6 a unit rolls from 1 up to its strength; from 6 up it loses up to
                        // 5. Taking randomScaled(n) as 0..n-1, strength 3 rolls 1..3 and strength
                        // 9 rolls 4..9.
                        aa = randomScaled(aa) + 1;
                    } else {
                        aa -= randomScaled(6);
                    }
                    if (mc < 6) {
                        mc = randomScaled(mc) + 1;
                    } else {
                        mc -= randomScaled(6);
                    }
                    // Ties go to the attacker.
                    if (aa >= mc) {
                        //进攻方胜利
                        soldiers[actionTargets[j]].wins++;
                        if (soldiers[actionTargets[j]].kind >= 6) {
                            soldiers[actionTargets[j]].refresh();
                        }
                        // The takeover chance falls 10 points per tier: tier 1 gives 100, tier 3
                        // gives 80. flag3 marks the loser as passing to the winner's side.
                        int num4 = 100 - soldiers[num].tier * 10 + 10;
                        if (soldiers[num].boosted) {
                            // Called before the takeover roll and before tier is reset to
                            // baseTier.
                            assignSoldier(soldiers[num].location, soldiers[actionTargets[j]].location);
                        }
                        boolean flag3 = false;
                        if (randomScaled(100) < num4) {
                            flag3 = true;
                        }
                        if (soldiers[num].kind < 6) {
                            soldiers[num].waitTurns = 3;
                            // Any one of the first 100 soldiers with typeId 17 shortens the wait
                            // from 3 to 2. The break keeps it to a single reduction.
                            for (int k = 0; k < 100; k++) {
                                if (soldiers[k].typeId == 17) {
                                    soldiers[num].waitTurns--;
                                    break;
                                }
                            }
                            // A loser at location 14 is instead put on side 0 with retreat order
                            // 99 aimed at its own town and no wait. assignUnitsToTeam can then
                            // move it there on a 30 in 100 roll.
                            if (soldiers[num].location == 14) {
                                soldiers[num].location = 0;
                                soldiers[num].orders[0] = 99;
                                soldiers[num].orders[2] = soldiers[num].townId;
                                soldiers[num].waitTurns = 0;
                            }
                            soldiers[num].townId = -1;
                        } else {
                            // Clearing active lets assignUnitsToTeam reuse this entry as a new
                            // unit, if its index is 100 or more.
                            soldiers[num].active = false;
                            soldiers[num].marching = false;
                            soldiers[num].townId = -1;
                            soldiers[num].location = -1;
                            flag3 = false;
                        }
                        for (int k = 0; k < 4; k++) {
                            if (towns[cursor].slotAt(k) == num) {
                                towns[cursor].removeSlot(k);
                                // Stepping i back makes the next pass read the same slot index
                                // again after the removal.
                                i--;
                                break;
                            }
                        }
                        if (flag3) {
                            soldiers[num].location = soldiers[actionTargets[j]].location;
                            soldiers[num].orders[0] = -1;
                            soldiers[num].orders[2] = -1;
                            soldiers[num].waitTurns = 3;
                            for (int k = 0; k < 100; k++) {
                                if (soldiers[k].typeId == 17) {
                                    soldiers[num].waitTurns--;
                                    break;
                                }
                            }
                        }
                        // A boosted loser drops back to baseTier and, unless taken over, is
                        // deactivated.
                        if (soldiers[num].boosted) {
                            soldiers[num].boosted = false;
                            soldiers[num].tier = soldiers[num].baseTier;
                            if (!flag3) {
                                soldiers[num].active = false;
                            }
                        }
                    } else {
                        //防守方胜利
                        soldiers[num].wins++;
                        if (soldiers[num].kind >= 6) {
                            soldiers[num].refresh();
                        }
                        int num4 = 100 - soldiers[actionTargets[j]].tier * 10 + 10;
                        if (soldiers[actionTargets[j]].boosted) {
                            assignSoldier(soldiers[actionTargets[j]].location, soldiers[num].location);
                        }
                        boolean flag3 = false;
                        if (randomScaled(100) < num4) {
                            flag3 = true;
                        }
                        if (soldiers[actionTargets[j]].kind < 6) {
                            soldiers[actionTargets[j]].waitTurns = 3;
                            for (int k = 0; k < 100; k++) {
                                if (soldiers[k].typeId == 17) {
                                    soldiers[actionTargets[j]].waitTurns--;
                                    break;
                                }
                            }
                            if (soldiers[num].location == 14) {
                                soldiers[actionTargets[j]].location = 0;
                                soldiers[actionTargets[j]].orders[0] = 99;
                                soldiers[actionTargets[j]].orders[2] = soldiers[num].townId;
                                soldiers[actionTargets[j]].waitTurns = 0;
                                flag3 = false;
                            }
                            //进攻失败的武将脱离城池
                            soldiers[actionTargets[j]].townId = -1;
                        } else {
                            //特例阵亡
                            soldiers[actionTargets[j]].active = false;
                            soldiers[actionTargets[j]].marching = false;
                            soldiers[actionTargets[j]].townId = -1;
                            flag3 = false;
                        }
                        if (flag3) {
                            soldiers[actionTargets[j]].location = soldiers[num].location;
                            soldiers[actionTargets[j]].orders[0] = -1;
                            soldiers[actionTargets[j]].orders[2] = -1;
                            soldiers[actionTargets[j]].waitTurns = 3;
                        }
                        if (soldiers[actionTargets[j]].boosted) {
                            soldiers[actionTargets[j]].boosted = false;
                            soldiers[actionTargets[j]].tier = soldiers[actionTargets[j]].baseTier;
                            if (!flag3) {
                                soldiers[actionTargets[j]].active = false;
                            }
                            // A defeated boosted attacker ends the whole attack. Every target is
                            // cleared, and actionCount is set to 1 so the decrement below leaves
                            // it at 0.
                            for (int k = 0; k < 4; k++) {
                                actionTargets[k] = -1;
                                actionCount = 1;
                            }
                        }
                        //战斗行动完成
                        actionTargets[j] = -1;
                        actionCount--;
                        // Resetting j and i sends the pairing back to attacker slot 0. The inner
                        // i++ runs before its test, so pairing resumes at defender slot 1.
                        j = 0;
                        i = 0;
                    }
                }
            }
        }
        
        boolean flag = false;

        for(int i = 0; i < 4; ++i) {
            if (actionTargets[i] != -1) {
                flag = true;
            }
        }
        //进攻方全灭宣告无效行动

        if (flag) {
            for(int i = 0; i < 4; ++i) {

                // Attackers still standing move into the contested town, marked ready and no
                // longer engaged.
                if (actionTargets[i] != -1) {
                    towns[cursor].addSoldier(soldiers[actionTargets[i]]);
                    soldiers[actionTargets[i]].townId = (byte)cursor;
                    soldiers[actionTargets[i]].engaged = false;
                    soldiers[actionTargets[i]].ready = true;
                }
            }

            towns[cursor].supply /= 2;
            // Integer halving of a negative supply rounds toward zero and stays negative, so it is
            // clamped to 0.
            if (towns[cursor].supply < 0) {
                towns[cursor].supply = 0;
            }

            towns[cursor].population = 1;

            // Population is one more than the number of 100-steps the supply exceeds, capped at
            // 10: supply 0 gives 1, 250 gives 3, 1000 gives 10.
            for(int i = 0; i < 10; ++i) {
                if (towns[cursor].supply > i * 100) {
                    towns[cursor].population = (byte)(i + 1);
                }
            }
        }




        // curGeneral indexes messages; -1 shows no line.
        if (curGeneral != -1) {
            message = messages[curGeneral];
            dialogKind = 2;
            actionTimer = 0;
            dialogDone = false;
        }

        // Back to mode 0 with animFrame reset, so the next effect starts at frame 0.
        mode = 0;
        animFrame = 0;
    }



    /**
     * Paint state - 状态分发
     */
    protected void paintState(Graphics g) {
        // Set on every paint, whatever the mode.
        SoundManager.pendingIndex = 1;
        switch (mode) {
            case 0:
                paintBattle3(g);
                break;
                
            case 1:
                int sfxBase = 0;
                if (towns[cursor].capacity != 0) {
                    sfxBase = attackKind;
                } else {
                    sfxBase = 3;
                }
                paintBattle3(g);
                drawFrame(g);
                
                // Frames 0 to 5 slide the strike image, 6 to 9 draw the hero sprite and 10 to 26
                // hold the final image. animFrame stops at 26, so that image stays until the mode
                // changes.
                if (animFrame < 6) {
                    if (attackerIsFirst) {
                        drawImage(g, (byte)6, 35 - animFrame * (animFrame / 2 == 2 ? 6 : 11) + 4, 58 + animFrame * 11, 64 + animFrame * 19, 20, animFrame == 2 ? 11 : 19, 20);
                    } else {
                        drawImage(g, (byte)6, 75 + animFrame * 11 + 4, 58 + animFrame * 11, 64 + animFrame * 19, 0, animFrame / 2 == 2 ? 11 : 19, 20);
                    }
                    ++animFrame;
                } else if (animFrame < 10) {
                    if (attackerIsFirst) {
                        // layout holds x,y pairs. Frames 6-7 use pair 0 and 8-9 use pair 1, so
                        // layout needs at least 4 entries.
                        drawHeroSprite(g, 0, soldiers[chosen[0]].portrait, 30 - layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                    } else {
                        drawHeroSprite(g, 1, soldiers[chosen[1]].portrait, 90 + layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                    }
                    ++animFrame;
                } else if (animFrame <= 26) {
                    if (attackerIsFirst) {
                        drawImage(g, (byte)6, 47, 48, 0, 0, 34, 34);
                    } else {
                        drawImage(g, (byte)6, 52, 46, 39, 0, 24, 36);
                    }
                    if (animFrame < 26) {
                        ++animFrame;
                    }
                }
                break;
                
            case 2:
                MainCanvas.drawImageClipped(4, 4, board.width, board.height, 0, 0, board.image, g);
                break;
                
            case 3:
            case 4:
                paintBattle(g);
                break;
                
            case 6:
                MainCanvas.drawImageClipped(4, 4, board.width, board.height, 0, 0, board.image, g);
                boolean finished = true;
                int maxA = soldiers[chosen[0]].baseStrength + soldiers[chosen[0]].strengthBonus;

                int i;
                // Each frame reveals one more 2-pixel pip up to strength plus bonus. Side 0 grows
                // right from x 9, side 1 grows left from x 119.
                for(i = 0; i < maxA; ++i) {
                    if (animFrame > i) {
                        drawImage(g, (byte)0, 5 + i * 2 + 4, 116, 76, 25, 2, 4);
                    }

                    // Bonus icons begin once animFrame passes baseStrength, one of the 8 bonus
                    // entries per frame; 0 means none. Value v is read from a sheet 15 cells wide
                    // with 8-pixel cells: v = 17 reads from x 9, y 57.
                    if (animFrame >= soldiers[chosen[0]].baseStrength && animFrame - soldiers[chosen[0]].baseStrength < 8 && bonuses[0][animFrame - soldiers[chosen[0]].baseStrength] != 0) {
                        drawImage(g, (byte)0, 16 + (animFrame - soldiers[chosen[0]].baseStrength) * 8, 94, 1 + (bonuses[0][animFrame - soldiers[chosen[0]].baseStrength] - 1) % 15 * 8, 49 + (bonuses[0][animFrame - soldiers[chosen[0]].baseStrength] - 1) / 15 * 8, 6, 6);
                    }
                }

                if (animFrame < maxA) {
                    finished = false;
                }

                int maxB = soldiers[chosen[1]].baseStrength + soldiers[chosen[1]].strengthBonus;

                for(i = 0; i < maxB; ++i) {
                    if (animFrame > i) {
                        drawImage(g, (byte)0, 115 - i * 2 + 4, 116, 76, 25, 2, 4);
                    }

                    if (animFrame >= soldiers[chosen[1]].baseStrength && animFrame - soldiers[chosen[1]].baseStrength < 8 && bonuses[1][animFrame - soldiers[chosen[1]].baseStrength] != 0) {
                        drawImage(g, (byte)0, 96 - (animFrame - soldiers[chosen[1]].baseStrength) * 8, 94, 1 + (bonuses[1][animFrame - soldiers[chosen[1]].baseStrength] - 1) % 15 * 8, 49 + (bonuses[1][animFrame - soldiers[chosen[1]].baseStrength] - 1) / 15 * 8, 6, 6);
                    }
                }

                if (animFrame < maxB) {
                    finished = false;
                }

                ++animFrame;
                // finished is judged on animFrame before the increment. Once both bars are full,
                // mode returns to 0 and paintScene(1) is called.
                if (finished) {
                    mode = 0;
                    paintScene(1);
                }

                drawFrame(g);
                break;
        }
        // Runs after drawing in every mode, including modes with no case.
        updateMode(g);
    }
    
    private void paintBattle(Graphics g) {
        MainCanvas.drawImageClipped(4, 4, board.width, board.height, 0, 0, board.image, g);
        paintRoll(g);
    }
    
    private void paintRoll(Graphics g) {
        // Only side 0's reel is drawn.
        byte col = 0;
        // Created on first use and reused, so the 46x12 strip is not reallocated each frame.
        if (buffer == null) {
            buffer = Image.createImage(46, 12);
            bufferGraphics = buffer.getGraphics();
        }
        // Redrawing the strip background first wipes the previous frame's digits.
        drawImage(bufferGraphics, (byte)0, 0, 0, 7, 31, 46, 12);
        for (int i = 0; i < 4; i++) {
            // Slot values are shown one higher; values above 9 use the other number style.
            int num = slots[col][(i + byteAux[col]) % 10] + 1;
            boolean flag = num > 9;
            // Each step shifts the digits by 20/bonusLevel pixels in integer division: bonusLevel
            // 4 gives offsets 0, 5, 10, 15 before the reel advances one cell. bonusLevel must not
            // be 0.
            paintNumber(bufferGraphics, num, 3 + i * 20 - byteLevel[col] * ((int)20 / (int)bonusLevel), 10, flag ? 0 : 1);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(buffer, 11, 103, 20);
        
        byteLevel[col]++;
        
        // Until done, each full cell advances byteAux around the 10 slots. After done, byteLevel
        // is pinned at bonusLevel, the value handlePlayerChoice waits for.
        if (byteLevel[col] > bonusLevel - 1) {
            if (!done[col]) {
                byteLevel[col] = 0;
                byteAux[col]++;
                
                if (byteAux[col] > 9) {
                    byteAux[col] = 0;
                }
            } else {
                byteLevel[col] = bonusLevel;
            }
        }
    }
    
    private void handlePlayerChoice() {
        // The first fire press stops the reel and settles the outcome. A later press, once
        // byteLevel[0] has reached bonusLevel, switches to mode 4.
        if (MainCanvas.isFirePressed()) {
            if (!done[0]) {
                done[0] = true;
                
                if (attackerIsFirst) {
                    int val = currentCard();
                    byte b = soldiers[chosen[0]].tier;
                    
                    // For a boosted attacker, assignSoldier runs first; then the tier drops back
                    // and side 0's plan is cleared.
                    if (soldiers[chosen[0]].boosted) {
                        assignSoldier(soldiers[chosen[0]].location, soldiers[chosen[1]].location);
                        soldiers[chosen[0]].boosted = false;
                        soldiers[chosen[0]].tier = soldiers[chosen[0]].baseTier;
                        
                        for (int i = 0; i < 4; i++) {
                            actionPlan[0][i] = -1;
                        }
                    }

                    // The wait is set before the outcome is known. Choice 1 and the location-14
                    // escape reset it to 0.
                    soldiers[chosen[0]].townId = -1;
                    soldiers[chosen[0]].waitTurns = 3;
                    for (int i = 0; i < 100; i++) {
                        if (soldiers[i].typeId==17) {
                            soldiers[chosen[0]].waitTurns--;
                            break;
                        }
                    }
                    // A pending retreat order is dropped here. Choice 2 at location 14 sets a new
                    // one aimed at this town.
                    if (soldiers[chosen[0]].orders[0] == 99) {
                        soldiers[chosen[0]].orders[0] = -1;
                        soldiers[chosen[0]].orders[2] = -1;
                    }
                    
                    // The tier is read before the boosted reset above, so the thresholds come from
                    // the boosted tier. Each tier owns two bytes. Below attackThresholds[tier*2]
                    // the attacker is deactivated (choice 1). Below attackThresholds[tier*2+1]
                    // choice 2 applies. Otherwise the attacker switches to the defender's side
                    // (choice 3). The array needs 2*(highest tier+1) entries.
                    if (val < attackThresholds[b * 2]) {
                        soldiers[chosen[0]].active = false;
                        soldiers[chosen[0]].waitTurns = 0;
                        choice = 1;
                    } else if (val < attackThresholds[b * 2 + 1]) {
                        choice = 2;
                        if (soldiers[chosen[0]].location == 14) {
                            soldiers[chosen[0]].orders[0] = 99;
                            soldiers[chosen[0]].orders[2] = (byte)cursor;
                            soldiers[chosen[0]].location = 0;
                            soldiers[chosen[0]].waitTurns = 0;
                        }
                    } else {
                        soldiers[chosen[0]].location = soldiers[chosen[1]].location;
                        choice = 3;
                    }
                    
                    // Only in step 1 is the attacker taken off the town's slots; the defender is
                    // taken off only in step 2.
                    if (actionStep == 1) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[cursor].slotAt(i) == chosen[0]) {
                                towns[cursor].removeSlot(i);
                                break;
                            }
                        }
                    }
                } else {
                    soldiers[chosen[1]].townId = -1;
                    soldiers[chosen[1]].waitTurns = 3;
                    for (int i = 0; i < 100; i++) {
                        if (soldiers[i].typeId == 17) {
                            soldiers[chosen[1]].waitTurns--;
                            break;
                        }
                    }
                    int val = currentCard();
                    byte b = soldiers[chosen[1]].tier;
                    
                    // Same scheme for the defender with defendThresholds. Below the first byte,
                    // choice 4 deactivates it. Below the second, choice 5 moves it to the
                    // attacker's side, or into a retreat order when the attacker's location is 14.
                    // Otherwise choice 6 leaves it.
                    if (val < defendThresholds[b * 2]) {
                        soldiers[chosen[1]].active = false;
                        soldiers[chosen[1]].waitTurns = 0;
                        choice = 4;
                    } else if (val < defendThresholds[b * 2 + 1]) {
                        soldiers[chosen[1]].location = soldiers[chosen[0]].location;
                        choice = 5;
                        if (soldiers[chosen[0]].location == 14) {
                            soldiers[chosen[1]].orders[0] = 99;
                            soldiers[chosen[1]].orders[2] = (byte)cursor;
                            soldiers[chosen[1]].location = 0;
                            soldiers[chosen[1]].waitTurns = 0;
                        }
                    } else {
                        choice = 6;
                    }
                    
                    if (actionStep == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[cursor].slotAt(i) == chosen[1]) {
                                towns[cursor].removeSlot(i);
                                break;
                            }
                        }
                    }
                }
            } else if (done[0] && byteLevel[0] == bonusLevel) {
                mode = 4;
                actionTimer = 0;
            }
            // Keys are cleared after every handled fire press, on either path.
            MainCanvas.clearKeys();
        }
    }

}
