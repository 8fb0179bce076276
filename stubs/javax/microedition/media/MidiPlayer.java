/*
 * Part of the stand-in for the phone's MMAPI (JSR-135) javax.microedition.media, for running the
 * game under MicroEmulator, which does not have this API. The Player that Manager.createPlayer
 * returns for "audio/midi": it plays an opened javax.sound.midi Sequencer.
 */
package javax.microedition.media;

import javax.sound.midi.Sequencer;

/**
 * A Player over an open Sequencer that already holds its sequence.
 */
final class MidiPlayer implements Player {

    private static final int UNREALIZED = 100;
    private static final int REALIZED = 200;
    private static final int PREFETCHED = 300;

    private final Sequencer sequencer;
    private int state = UNREALIZED;

    MidiPlayer(Sequencer sequencer) {
        this.sequencer = sequencer;
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            realize();
        }
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        checkNotClosed();
        if (getState() == STARTED) {
            return;
        }
        prefetch();
        // After the last loop the sequencer stays at the end; play again from the start.
        if (sequencer.getTickPosition() >= sequencer.getTickLength()) {
            sequencer.setTickPosition(0);
        }
        try {
            sequencer.start();
        } catch (RuntimeException ex) {
            throw new MediaException("cannot start: " + ex);
        }
        state = STARTED;
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            sequencer.stop();
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            sequencer.stop();
            state = PREFETCHED;
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            state = CLOSED;
            try {
                sequencer.close();
            } catch (RuntimeException ex) {
            }
        }
    }

    /** A started Player whose sequencer has played its last loop is prefetched again. */
    public synchronized int getState() {
        if (state == STARTED && !sequencer.isRunning()) {
            state = PREFETCHED;
        }
        return state;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (getState() == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        // The sequencer counts the repeats after the first play.
        sequencer.setLoopCount(count < 0 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }
}
