/*
 * Stand-in for the phone's MMAPI (JSR-135) class javax.microedition.media.Manager, for running the
 * game under MicroEmulator, which does not have this API. Only createPlayer(InputStream, String),
 * for "audio/midi", played through Java SE's javax.sound.midi.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

/**
 * Creates Players.
 */
public final class Manager {

    /**
     * Why the MIDI device could not be opened, null until that happens. The game asks for a new
     * Player on every frame while none plays, so a machine without one is not tried again.
     */
    private static String noDevice = null;

    private Manager() {
    }

    /**
     * Reads the whole stream as a Standard MIDI File and returns an unrealized Player for it. The
     * MIDI device is opened here, so a machine that cannot play MIDI (no sound card, headless)
     * throws MediaException now instead of leaving a Player that can never start. Once the device
     * has failed to open, every later call throws at once.
     */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        if (!"audio/midi".equalsIgnoreCase(type)) {
            throw new MediaException("unsupported content type: " + type);
        }
        if (noDevice != null) {
            throw new MediaException(noDevice);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        Sequence sequence;
        try {
            sequence = MidiSystem.getSequence(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (InvalidMidiDataException ex) {
            throw new MediaException("not a MIDI file: " + ex.getMessage());
        } catch (IOException ex) {
            // The bytes are all in memory: a read error here means they end too early.
            throw new MediaException("not a MIDI file: " + ex);
        }
        Sequencer sequencer = null;
        try {
            // The default sequencer comes connected to the default synthesizer, which open()
            // opens too.
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.setSequence(sequence);
        } catch (MidiUnavailableException ex) {
            closeQuietly(sequencer);
            noDevice = "no MIDI device: " + ex.getMessage();
            throw new MediaException(noDevice);
        } catch (InvalidMidiDataException ex) {
            closeQuietly(sequencer);
            throw new MediaException("not a MIDI file: " + ex.getMessage());
        } catch (RuntimeException ex) {
            // Some sound systems report a missing audio line this way.
            closeQuietly(sequencer);
            noDevice = "no MIDI device: " + ex;
            throw new MediaException(noDevice);
        }
        return new MidiPlayer(sequencer);
    }

    private static void closeQuietly(Sequencer sequencer) {
        if (sequencer != null) {
            try {
                sequencer.close();
            } catch (RuntimeException ex) {
            }
        }
    }
}
