/*
 * An interface with no members; implementers gain no required methods.
 */
package com.fenritia.cloudsleep.main;

public interface MainEventHandler {
}
