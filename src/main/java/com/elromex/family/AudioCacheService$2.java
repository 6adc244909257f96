package com.elromex.family;

/**
 * Delete callback given to FileDeleteTask, holding the service and the file path.
 */
final class AudioCacheService$2 implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService self;
    final String absPath;

    AudioCacheService$2(final AudioCacheService self, final String absPath) {
        this.self = self;
        this.absPath = absPath;
    }

    @Override
    public final void onResult(boolean deleted) {
    }
}
