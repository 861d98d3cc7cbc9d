/*
 * Selects files by a kind code fixed at construction; accept switches on that code, so one
 * instance applies one rule to every file it is given.
 */
package app.archive;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

// kind 0: dex files; kind 1: everything but dex, the first-load flag file and (from API 26) prof/oat; otherwise: jar files
public final class ArchiveFileFilter implements FileFilter {
    public final int kind;

    public ArchiveFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        switch (kind) {
            case 0: {
                String fileName = file.getName();
                return !TextUtils.isEmpty(fileName) && fileName.endsWith(".dex");
            }
            case 1: {
                String fileName = file.getName();
                // A null name is refused here, while kind 0 refuses null or empty names through
                // TextUtils.isEmpty.
                if (fileName == null || fileName.endsWith(".jar_is_first_load_dex_flag_file")) {
                    return false;
                }
                int apiLevel = Build.VERSION.SDK_INT;
                // Example: on API 25 a file named base.prof passes, but on API 26 it is refused.
                return !fileName.endsWith(".dex")
                        && (apiLevel < 26 || !fileName.endsWith(".prof"))
                        && (apiLevel < 26 || !fileName.equals("oat"));
            }
            default:
                return file.getName().endsWith(".jar");
        }
    }
}
