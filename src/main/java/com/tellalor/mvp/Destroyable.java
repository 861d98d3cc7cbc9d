/*
 * A single-method contract whose destroy takes no arguments and returns nothing.
 */
package com.tellalor.mvp;

public interface Destroyable {
    void destroy();
}
