/*
 * Holds only the two mode values; no behavior is attached to either.
 */
package com.Selbetix.Music.Lamastudio;

/**
 * How the player gets a track: streamed as it plays, or downloaded first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
