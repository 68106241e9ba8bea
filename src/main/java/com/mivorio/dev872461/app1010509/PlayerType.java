/*
 * The player's single way of getting tracks, streaming.
 */
package com.mivorio.dev872461.app1010509;

/** How the player gets its tracks: this app streams them from their source. */
public enum PlayerType {
    STREAM
}
