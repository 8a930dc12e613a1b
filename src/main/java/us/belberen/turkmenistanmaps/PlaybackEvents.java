/*
 * Holds only the PlaybackEvent enum; the tests send Paused by its name().
 */
package us.belberen.turkmenistanmaps;

/**
 * Events that the audio service broadcasts.
 */
final class PlaybackEvents {

    enum PlaybackEvent {
        Paused
    }

    private PlaybackEvents() {
    }

}
