package in.bravebex.common.utils;

import android.content.Context;

import java.io.File;

/** The folder that downloaded files are kept in. */
public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();
    }
}
