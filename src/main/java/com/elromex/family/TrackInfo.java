package com.elromex.family;

/**
 * What a track's file tells of it.
 */
final class TrackInfo {

    String album = "";
    String artist = "";
    String duration = "";
}
