import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Plays one MIDI sound and keeps the on/off setting in the "sgSound" record store.
 */
public class SoundManager {
    
     /**
      * Checked on every start attempt. When set, playSound() returns at once.
      */
     public static boolean cancelled = false;
    /** Whether sound is enabled. */
    public static boolean soundOn = true;
    
    /**
     * Has room for 9 sounds; loadSoundData() fills as many as /sound.pac holds.
     */
    public static byte[][] soundData;
    
    /** MIDI players, one per sound. */
    public static Player[] players;
    
    /** Index of the sound currently playing, -1 if none. */
    public static int currentIndex = -1;
     /** Index of the sound to play, -1 if none. */
    public static int pendingIndex = -1;
    
     /** Set while a player is being started. */
    public static boolean loading = false;
    
    /**
     * Forces a restart of the sound even when soundOn is false. Cleared after one attempt.
     */
    public static boolean switchRequested = false;
    
    public SoundManager() {
        loadSetting();
    }
    /**
     * Loads the sound data from the sound package.
     */
    public void loadSoundData() {
        players = new Player[9];
        soundData = null;
        soundData = new byte[9][];
        
        DataInputStream input = null;

        try {

            // Open up the sound package.
            InputStream in = getClass().getResourceAsStream("/sound.pac");
            input = new DataInputStream(in);
            // Each entry in the package is a 4-byte big-endian length followed by that many bytes
            // of MIDI data.
            for (int i = 0; i < soundData.length; i++) {
                // Read the sound file size and create the sound data.
                int soundDataBytes = input.readInt();
                soundData[i] = new byte[soundDataBytes];
                // Read the actual sound data.
                input.readFully(soundData[i]);
            }
            input.close();
            input = null;
            System.gc();
        } catch (IOException ex) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Called on every game frame, so the early returns keep the usual case cheap.
     */
    public static void playSound(boolean allowLoop) {
        if ( switchRequested ) {
            stopCurrent();
            createPlayer(pendingIndex);
            if (pendingIndex >= 0 && players[pendingIndex] != null) {
                loading = true;
                while (players[pendingIndex].getState() != Player.STARTED) {
                    try {
                        if (cancelled ) {
                            return;
                        }
                            // The loop count is set before start(), because the player must not be
                            // started when it is set. -1 repeats forever.
                            if (allowLoop) {
                                players[pendingIndex].setLoopCount(-1);
                            } else {
                                players[pendingIndex].setLoopCount(1);
                            }
                            players[pendingIndex].prefetch();
                            players[pendingIndex].start();
                            break;
                    } catch (Exception ere) {
                        break;
                    }
                }
                loading = false;
            
                currentIndex = pendingIndex;
            }
            switchRequested = false;
            return;
        }else if(!soundOn) {
            stopCurrent();

            return;
        } else if (cancelled ) {
            return;
        }
        
        // No sound requested.
        if ( pendingIndex < 0 ) {
            return;
        }
        
        //Do not change the already playing sound, if it is asked to play itself.
        if ( pendingIndex == currentIndex && players[currentIndex].getState() == Player.STARTED ) {
            return;
        } else if ( loading ) { //Not load another sound, if currently loading/playing.
            return;
        }
        
        // The old player is closed before the new one is created, so only one player exists at a
        // time.
        stopCurrent();
        createPlayer(pendingIndex);
        if (players[pendingIndex] != null) {
            loading = true;
            while (players[pendingIndex].getState() != Player.STARTED) {
                try {
                    if (cancelled ) {
                        return;
                    }
                        if (allowLoop) {
                            players[pendingIndex].setLoopCount(-1);
                        } else {
                            players[pendingIndex].setLoopCount(1);
                        }
                        players[pendingIndex].prefetch();
                        players[pendingIndex].start();
                        break;
                } catch (Exception ere) {
                    break;
                }
            }
            loading = false;

            currentIndex = pendingIndex;
            return;
        }
    }

    /** Creates and realizes the MIDI player for the given sound. */
    public static void createPlayer(int index) {
        if (index < 0 || soundData[index] == null) {
            return;
        }
        InputStream in = new ByteArrayInputStream(soundData[index]);
        try {
            players[index] = Manager.createPlayer(in, "audio/midi");
            in.close();
            in = null;
            // Realizing now leaves less work for prefetch() and start() later.
            players[index].realize();
        } catch (MediaException ex) {
        } catch (IOException ex) {
        }
    }

    /** Stops all currently playing sounds and dereferences them, also clearing current.
     */
    public static void stopCurrent() {
        if ( currentIndex != -1 && players[currentIndex] != null ) {
            // Repeats until the player reports CLOSED.
            while ( players[currentIndex].getState() != Player.CLOSED ) {
                try {
                    players[currentIndex].stop();
                    players[currentIndex].deallocate();
                    players[currentIndex].close();
                    
                } catch ( Exception es ) {
                    players[currentIndex].close();
                }
            }
            players[currentIndex] = null;
            currentIndex = -1;
        }
    }
    
    public static void saveSetting() {
        byte[] soundsetting = new byte[1];
        if (soundOn) {
            soundsetting[0] = 1;
        } else {
            // Only 1 means on. loadSetting() reads any other value as off.
            soundsetting[0] = -1;
        }
        try {
            GameScreen.saveRecord("sgSound", soundsetting);
        } catch (Exception e) {
        }
        soundsetting = null;
    }
    
    public static void loadSetting() {
        byte soundsetting[] = new byte[1];
        RecordStore recordStore = null;
        try {
            // With no saved store or no record in it, sound defaults to on; other store errors turn
            // it off.
            recordStore = RecordStore.openRecordStore("sgSound", false);
            if (recordStore.getNumRecords() == 0) {
                soundsetting[0] = 1;
            } else {
                soundsetting = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        
        } catch (RecordStoreFullException rsfex) {
            soundsetting[0] = 0;
        } catch (RecordStoreNotFoundException rsnnex) {
            soundsetting[0] = 1;
        } catch (RecordStoreException rsex) {
            soundsetting[0] = 0;
        } finally {
            // A failed read leaves the store open.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException rsex) {
            }
        }
        if (soundsetting[0] == 1) {
            soundOn = true;
        } else {
            soundOn = false;
        }
    }
    
    public static void toggleSound() {        
        soundOn = !soundOn;
    }
    
    /** Displays the sound menu */
    public static void drawSoundMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0,0, 128, 160);
            g.setColor(0xFFFF00);
            g.drawString("音效", 20, 40, Graphics.LEFT | Graphics.TOP);
            if(soundOn) {
                g.drawString("开", 90, 40, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString("关", 90, 40, Graphics.LEFT | Graphics.TOP);
            }
            // A toggle sets the cooldown to 2. paint() lowers it to 1 and then 0, so the next
            // toggle comes two paints later at the earliest. clearKeys() also makes the same press
            // act only once.
            if ( GameScreen.drawCooldown <= 0 && GameScreen.isLeftSoftPressed() ) {
                toggleSound();
                GameScreen.drawCooldown = 2;
                GameScreen.clearKeys();
            }
    }
    
}
