/*
 * Stand-in for the phone's MMAPI (JSR-135) interface javax.microedition.media.Player, for running
 * the game under MicroEmulator, which does not have this API. Only the members SoundManager calls
 * and the two states it reads.
 */
package javax.microedition.media;

/**
 * Plays one piece of media. A Player goes from unrealized to realized, prefetched and started, and
 * back; close() ends it for good.
 */
public interface Player {

    /** getState() while the media is playing. */
    int STARTED = 400;

    /** getState() after close(). */
    int CLOSED = 0;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    int getState();

    /**
     * How many times the media is played by start(): -1 is forever, 0 is not allowed. Must not be
     * called while started.
     */
    void setLoopCount(int count);
}
