/*
 * Thread-safe queue of TransferListener instances. Its Object-typed contains and remove return
 * false at once for any argument that is not a TransferListener, null included, and otherwise
 * defer to the queue.
 */
package com.tellalor.net.tag;

import java.util.concurrent.ConcurrentLinkedQueue;

import transfer.TransferListener;

public final class DownloadListeners extends ConcurrentLinkedQueue<TransferListener> {
    public boolean contains(TransferListener element) {
        return super.contains(element);
    }
    @Override
    public final boolean contains(Object o) {
        // The cast makes the call bind to the TransferListener overload above, which reaches
        // super.contains, rather than recursing into this method.
        return o instanceof TransferListener ? contains((TransferListener) o) : false;
    }
    @Override
    public final int size() {
        // Counts by walking the queue, so the cost grows with its length.
        return this.getSize();
    }
    public int getSize() {
        return super.size();
    }
    public boolean remove(TransferListener element) {
        return super.remove(element);
    }
    @Override
    public final boolean remove(Object o) {
        return o instanceof TransferListener ? this.remove((TransferListener) o) : false;
    }
}
