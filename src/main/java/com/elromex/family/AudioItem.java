package com.elromex.family;

/**
 * A track as the player shows it: its name and the stream it is fetched from.
 */
final class AudioItem {

    final String name;
    final String stream;

    AudioItem(String name, String stream) {
        this.name = name;
        this.stream = stream;
    }
}
