/*
 * Stand-in for the phone's MMAPI (JSR-135) class javax.microedition.media.MediaException, for
 * running the game under MicroEmulator, which does not have this API. Only what the game and the
 * other stand-ins in this folder use.
 */
package javax.microedition.media;

/**
 * Thrown when a Player cannot be created or cannot do what it was asked.
 */
public class MediaException extends Exception {

    public MediaException() {
        super();
    }

    public MediaException(String reason) {
        super(reason);
    }
}
