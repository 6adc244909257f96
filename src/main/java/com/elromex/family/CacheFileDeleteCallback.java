package com.elromex.family;

/**
 * Delete callback given to FileDeleteTask for a merged cache's old file, holding the service and
 * the file path.
 */
final class CacheFileDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService self;
    final String absPath;

    CacheFileDeleteCallback(final AudioCacheService self, final String absPath) {
        this.self = self;
        this.absPath = absPath;
    }

    @Override
    public final void onResult(boolean deleted) {
    }
}
