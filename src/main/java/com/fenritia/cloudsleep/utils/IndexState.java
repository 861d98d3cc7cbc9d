/*
 * Mutable index and enabled flag; the index starts at -1, outside any list position.
 */
package com.fenritia.cloudsleep.utils;

public final class IndexState {

    public int index = -1;

    public boolean enabled = true;
}
