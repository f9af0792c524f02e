// Stand-in for ExoPlayer 2 (not served by any registry this build uses): the members this app calls.
package com.google.android.exoplayer2;

/**
 * A player's states and the listener told about them. In Java, as the library is, so that the
 * app's Kotlin listeners may declare the parameters nullable or not.
 */
public interface Player {
    /** Nothing to play: not prepared yet, stopped, or failed. */
    int STATE_IDLE = 1;
    /** Preparing the current item; it cannot play yet. */
    int STATE_BUFFERING = 2;
    /** Able to play at once; plays while playWhenReady is true. */
    int STATE_READY = 3;
    /** The last item has played to its end. */
    int STATE_ENDED = 4;

    /** Told, on the thread that made the player, about its state and errors. */
    interface EventListener {
        /** The state or playWhenReady changed. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        /** Playback failed; the player is idle afterwards. */
        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
