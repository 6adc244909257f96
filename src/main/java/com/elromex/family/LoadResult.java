package com.elromex.family;

/**
 * A loaded track: its stream and the cached file that holds it.
 */
final class LoadResult {

    final String stream;
    final String path;

    LoadResult(String stream, String path) {
        this.stream = stream;
        this.path = path;
    }
}
