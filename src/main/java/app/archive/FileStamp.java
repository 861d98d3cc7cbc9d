/*
 * Holds a file's byte length and last-modified time, as filled in by FileIndex.
 */
package app.archive;

public final class FileStamp {
    public long size;
    public long lastModified;
}
