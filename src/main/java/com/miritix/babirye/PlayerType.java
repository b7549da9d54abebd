/*
 * Holds a single constant, STREAM, whose ordinal is 0.
 */
package com.miritix.babirye;

/**
 * How the player plays a track. Its ordinal is the int sent as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
