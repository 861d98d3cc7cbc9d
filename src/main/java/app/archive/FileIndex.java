/*
 * Walks a directory tree recursively and maps each file name to a FileStamp holding its size and
 * modification time. The int constructor instead yields an empty map for every mode.
 */
package app.archive;

import android.os.Build;

import java.io.File;
import java.util.HashMap;

public final class FileIndex {
    /**
     * Keys are bare file names, so files with the same name in different subdirectories share one
     * entry.
     */
    public final HashMap entries;

    public FileIndex(Object owner, File dir) {
        entries = new HashMap();
        entries.clear();
        indexFile(dir);
    }

    public void indexFile(File file) {
        if (file.isDirectory()) {
            File[] childs = file.listFiles();
            boolean indexResult = childs != null && childs.length > 0;
            // A directory is descended whenever listFiles returns an array; a null listing is
            // skipped, and an empty one adds nothing.
            if (childs != null && (indexResult || Build.VERSION.SDK_INT < 26)) {
                for (int i = 0; i < childs.length; ++i) {
                    indexFile(childs[i]);
                }
            }
        } else if (file.isFile()) {
            String name = file.getName();
            long size = file.length();
            long lastModified = file.lastModified();
            // Empty files, nameless entries and files whose modification time reads as 0 are left
            // out of the index.
            if (name != null && name.length() > 0 && size > 0 && lastModified > 0) {
                FileStamp entry = new FileStamp();
                {

                    entry.size = size;
                    entry.lastModified = lastModified;

                }
                HashMap map = entries;
                // first file seen with a given name wins
                if (!map.containsKey(name)) {
                    map.put(name, entry);
                }
            }
        }
    }

    public FileIndex(int mode) {
        switch (mode) {
            case 2:
                entries = new HashMap();
                new HashMap();
                return;
            case 3:
                entries = new HashMap();
                return;
            default:
                entries = new HashMap();
                return;
        }
    }
}
