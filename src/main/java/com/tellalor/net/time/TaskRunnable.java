/*
 * Runnable that runs a VoidCallback and discards its result. Kind 1 does nothing when the task is
 * null; kind 0 and every other kind invoke it directly, so a null task there throws
 * NullPointerException.
 */
package com.tellalor.net.time;

import functions.VoidCallback;

public final class TaskRunnable implements Runnable {
    public final int kind;

    public final VoidCallback task;

    public TaskRunnable(int kind, VoidCallback task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.task.invoke();
                return;
            case 1:
                if (this.task == null) {
                    return;
                }
                this.task.invoke();
                return;
            default:
                this.task.invoke();
                return;
        }
    }
}
