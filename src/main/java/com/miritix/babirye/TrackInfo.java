/*
 * A plain mutable holder whose public fields are filled by the tag readers.
 */
package com.miritix.babirye;

/**
 * The tags read from a sound file; a field the file does not tell stays null.
 */
public class TrackInfo {
    public String title,
                  artist,
                  album,
                  year,
                  description;
}
