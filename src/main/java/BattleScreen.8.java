import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleScreen
{

    private String chapterTitles[] = null;
    private boolean chapterUnlocked[] = new boolean[5];
    private int viewY;
    private int cursorIndex;
    private int activeCount;
    private int curGeneral;
    private int attackTotal;
    private int currentSide;
    private int fieldW;
    private int fieldH;
    private short moveCount;
    private short comboCount;
    private Soldier soldiers[];
    private Town towns[];
    boolean done[] = new boolean[2];
    byte slots[][] = new byte[2][10];
    private byte dataBuffer[] = new byte[16];
    private String labels[];
    static int count = 0;
    private int flagO;
    int cursorIndex2 = 0;
    int indexH = 0;
    public final byte dataA;
    public final byte dataB;
    public final byte baseRank;
    static final short expTable[] = {
        0, 16, 25, 32, 40, 8, 48, 56, 64
    };
    final byte layout[];
    static final byte armorModifiers[] = {
        0, -15, -50, -50, -50, -20, 15, 15, 15
    };

    // Little-endian encoding of an int.
    private byte[] toBytes(int i)
    {
        // Lowest byte first, e.g. 258 gives {2, 1, 0, 0}.
        byte abyte0[] = new byte[4];
        abyte0[0] = (byte)(i & 0xff);
        abyte0[1] = (byte)(i >> 8 & 0xff);
        abyte0[2] = (byte)(i >> 16 & 0xff);
        abyte0[3] = (byte)(i >> 24 & 0xff);
        return abyte0;
    }

    private void saveState()
    {
        // dirFlag and flagX hold the snapshot, so anything else writing them breaks restoreState.
        dirFlag = commandFlag;
        flagX = cycle;
    }

    private void restoreState()
    {
        commandFlag = dirFlag;
        cycle = flagX;
    }

    // Record 1: header short, packed unlock flags, then the 16-byte data buffer.
    private void saveConfig()
    {
        // 19 bytes: 2-byte header, 1 byte of unlock flags, then the 16 bytes of dataBuffer from
        // offset 3.
        byte buf[] = new byte[19];
        byte adata[] = new byte[2];
        adata = shortToBytes((short)1);
        buf[0] = adata[0];
        buf[1] = adata[1];
        // All five chapter flags share one byte.
        buf[2] = packBits(chapterUnlocked, 5);
        for(int i = 0; i < dataBuffer.length; i++)
            buf[i + 3] = dataBuffer[i];

        writeRecord(1, buf, 0);
    }

    // Writes a record, creating the store with three empty records when it cannot be opened.
    public boolean writeRecord(int i, byte abyte0[], int j)
    {
        RecordStore recordstore = null;
        boolean flag = false;
        try
        {
            recordstore = RecordStore.openRecordStore("SangokuDx", false);
            if(recordstore == null)
            {
                // Record IDs in a fresh store start at 1, so three one-byte placeholders make IDs
                // 1 to 3 exist for setRecord below.
                byte abyte1[] = new byte[1];
                recordstore = RecordStore.openRecordStore("SangokuDx", true);
                recordstore.addRecord(abyte1, 0, 1);
                recordstore.addRecord(abyte1, 0, 1);
                recordstore.addRecord(abyte1, 0, 1);
            }
            recordstore.setRecord(i, abyte0, j, abyte0.length);
            recordstore.closeRecordStore();
            flag = true;
        }
        catch(RecordStoreException recordstoreexception)
        {
            try
            {
                recordstore = RecordStore.openRecordStore("SangokuDx", true);
                byte abyte2[] = new byte[1];
                recordstore.addRecord(abyte2, 0, 1);
                recordstore.addRecord(abyte2, 0, 1);
                recordstore.addRecord(abyte2, 0, 1);
                recordstore.setRecord(i, abyte0, j, abyte0.length);
                recordstore.closeRecordStore();
                flag = true;
            }
            catch(RecordStoreException _ex)
            {
                // False only when the retry also fails, and the record is then not written.
                return false;
            }
        }
        return flag;
    }

    private void saveStats()
    {
        // Four little-endian ints in order: attackTotal at 0, fieldW at 4, currentSide at 8,
        // fieldH at 12.
        byte buf[] = new byte[16];
        for(int i = 0; i < 4; i++)
        {
            buf[i] = toBytes(attackTotal)[i];
            buf[i + 4] = toBytes(fieldW)[i];
            buf[i + 8] = toBytes(currentSide)[i];
            buf[i + 12] = toBytes(fieldH)[i];
        }

        writeRecord(2, buf, 0);
    }

    // Record 3: 20 bytes per soldier from offset 0, 14 bytes per town from offset 4560,
    // then the two counters at 5148.
    private void saveOfficers()
    {
        boolean aflag[] = new boolean[5];
        // Record 3 layout: soldiers fill 20 bytes each from offset 0, and towns start at 4560 (228
        // * 20). So soldiers.length must not exceed 228, or soldier bytes run into the town block.
        byte buf[] = new byte[5152];
        byte adata[] = new byte[2];
        for(int i = 0; i < soldiers.length; i++)
        {
            for(int j = 0; j < 5; j++)
                aflag[j] = false;

            aflag[0] = soldiers[i].active;
            aflag[1] = soldiers[i].captured;
            aflag[2] = soldiers[i].moved;
            aflag[3] = soldiers[i].wounded;
            aflag[4] = soldiers[i].isLord;
            buf[0 + i * 20] = packBits(aflag, 5);
            buf[1 + i * 20] = soldiers[i].ownerId;
            buf[2 + i * 20] = soldiers[i].townId;
            buf[3 + i * 20] = soldiers[i].rank;
            buf[4 + i * 20] = soldiers[i].age;
            buf[5 + i * 20] = soldiers[i].level;
            adata = shortToBytes(soldiers[i].experience);
            buf[6 + i * 20] = adata[0];
            buf[7 + i * 20] = adata[1];
            buf[8 + i * 20] = soldiers[i].strength;
            buf[9 + i * 20] = soldiers[i].intelligence;
            buf[10 + i * 20] = soldiers[i].loyalty;
            buf[11 + i * 20] = soldiers[i].lordLoyalty;
            buf[12 + i * 20] = soldiers[i].troopType;
            buf[13 + i * 20] = soldiers[i].morale;
            buf[14 + i * 20] = soldiers[i].skills[0];
            buf[15 + i * 20] = soldiers[i].skills[1];
            buf[16 + i * 20] = soldiers[i].skills[2];
            adata = shortToBytes(soldiers[i].troops);
            buf[17 + i * 20] = adata[0];
            buf[18 + i * 20] = adata[1];
            buf[19 + i * 20] = soldiers[i].status;
        }

        // Towns take 14 bytes each from 4560 up to 5148, which leaves room for at most 42 towns
        // before the counters.
        for(int i = 0; i < towns.length; i++)
        {
            for(int j = 0; j < 5; j++)
                aflag[j] = false;

            aflag[0] = towns[i].occupied;
            aflag[1] = towns[i].besieged;
            // Only the first two flags count here. The loop above clears all five, so no soldier
            // flag carries over.
            buf[4560 + i * 14] = packBits(aflag, 2);
            buf[4561 + i * 14] = towns[i].ownerId;
            adata = shortToBytes(towns[i].resources[0]);
            buf[4562 + i * 14] = adata[0];
            buf[4563 + i * 14] = adata[1];
            adata = shortToBytes(towns[i].resources[1]);
            buf[4564 + i * 14] = adata[0];
            buf[4565 + i * 14] = adata[1];
            adata = shortToBytes(towns[i].resources[2]);
            buf[4566 + i * 14] = adata[0];
            buf[4567 + i * 14] = adata[1];
            adata = shortToBytes(towns[i].resources[3]);
            buf[4568 + i * 14] = adata[0];
            buf[4569 + i * 14] = adata[1];
            buf[4570 + i * 14] = towns[i].defense;
            buf[4571 + i * 14] = towns[i].level;
            adata = shortToBytes(towns[i].population);
            buf[4572 + i * 14] = adata[0];
            buf[4573 + i * 14] = adata[1];
        }

        adata = shortToBytes(moveCount);
        buf[5148] = adata[0];
        buf[5149] = adata[1];
        adata = shortToBytes(comboCount);
        buf[5150] = adata[0];
        buf[5151] = adata[1];
        writeRecord(3, buf, 0);
    }

    public void drawPause(Graphics g)
    {
        // Resets the clip to the full 128x160 screen before clearing it.
        g.setClip(0, 0, 128, 160);
        GameScreen.clearScreen(g);
        g.setColor(65280);
        g.drawString("\u6682\u505C\u4E2D", 64, 65, 17);
        g.drawString("\u8BF7\u63095\u952E\u8FD4\u56DE\u6E38\u620F", 64, 90, 17);
        // Fire ends the pause, clears input and sets cooldown to 2 before switching back.
        if(GameScreen.isFirePressed())
        {
            paused2 = false;
            SoundManager.cancelled = false;
            GameScreen.clearKeys();
            GameScreen.cooldown = 2;
            SoundManager.switchRequested = true;
        }
    }

    public void loadTexts()
    {
        // Loads only once; later calls return at once.
        if(labels != null)
            return;
        // Fixed at 100 entries, so getText and drawOfficerDetail need an index below 100.
        labels = new String[100];
        InputStream inputstream = getClass().getResourceAsStream("/intru.dat");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        int i = 0;
        try
        {
            for(i = 0; i < 100; i++)
            {
                // Cleared first, so a failed read leaves this slot null.
                labels[i] = null;
                labels[i] = datainputstream.readUTF();
            }

            datainputstream.close();
            datainputstream = null;
            inputstream = null;
            GameScreen.collectGarbage();
        }
        catch(IOException _ex)
        {
            // On a failed read nothing is kept. getText then returns null, and the next call tries
            // the whole file again.
            labels = null;
        }
    }

    public void drawOfficerDetail(Graphics g, int i, boolean flag)
    {
        // i indexes both soldiers and labels.
        loadTexts();
        GameScreen.clearScreen(g);
        loadImage((byte)7);
        // Fills the top 128x128 with 12-pixel tiles. The last row and column start at 120 and
        // reach past the edge.
        for(int j = 0; j < 128; j += 12)
        {
            for(int l = 0; l < 128; l += 12)
                drawImage(g, (byte)7, l, j, 88, 12, 12, 12);

        }

        g.setFont(GameScreen.mediumFont);
        g.drawString(Integer.toString(i), 25, 16, 65);
        if(flag)
        {
            drawImage(g, (byte)7, 3, 5, 84, 52, 10, 12);
            drawImage(g, (byte)7, 36, 5, 100, 64, 10, 12);
        }
        g.drawString(soldiers[i].name, 25, 24, 17);
        g.drawString(soldiers[i].title, 25, 40, 17);
        drawTextPanel(g, "", 55, 4, 73, 51, 1, true);
        g.setFont(GameScreen.smallFont);
        // Three stat bars: strength, intelligence, loyalty
        for(int k = 0; k < 3; k++)
        {
            drawImage(g, (byte)7, 91, 4 + 15 * k + 6, 25, 52, 27, 7);
            if(k == 0)
            {
                g.drawString("\u529B\u91CF", 72, 2 + 15 * k + 6, 17);
                for(int i1 = 0; i1 < soldiers[i].strength; i1++)
                    drawImage(g, (byte)7, 91 + i1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 2, 6);

                continue;
            }
            if(k == 1)
            {
                g.drawString("\u667A\u529B", 72, 2 + 15 * k + 6, 17);
                for(int j1 = 0; j1 < soldiers[i].intelligence; j1++)
                    drawImage(g, (byte)7, 91 + j1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 4, 6);

                continue;
            }
            if(k == 2)
            {
                g.drawString("\u5FE0\u8BDA", 72, 2 + 15 * k + 6, 17);
                // Lords show lordLoyalty in place of loyalty.
                if(soldiers[i].isLord)
                {
                    for(int k1 = 0; k1 < soldiers[i].lordLoyalty; k1++)
                        drawImage(g, (byte)7, 91 + k1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 4, 6);

                    continue;
                }
                for(int l1 = 0; l1 < soldiers[i].loyalty; l1++)
                    drawImage(g, (byte)7, 91 + l1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 4, 6);

            }
        }

        drawTextPanel(g, getText(i), 3, 60, 122, 68, 1, true);
    }

    public String getText(int i)
    {
        // Null until loadTexts has read the whole file.
        if(labels == null)
            return null;
        else
            return labels[i];
    }

    public void pause()
    {
        paused2 = true;
        SoundManager.cancelled = true;
    }

    public void hide()
    {
    }

    public void reset()
    {
        GameScreen.cooldown = 2;
        active = false;
        paused = true;
        // Drops the display reference, so this screen has to be given a display again before use.
        display = null;
        SoundManager.saveSetting();
    }

    public boolean active;
    public boolean paused;
    public boolean paused2;
    public GameScreen display;
    public int cursor;
    public byte commandFlag;
    public byte cycle;
    public byte dirFlag;
    public byte flagX;
}
