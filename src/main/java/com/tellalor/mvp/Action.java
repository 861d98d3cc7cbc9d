/*
 * A single callback contract: execute takes no arguments and returns nothing.
 */
package com.tellalor.mvp;

public interface Action {
    void execute();
}
