/*
 * An empty interface with no methods; implementing it only tags a type.
 */
package com.tellalor.mvp;

public interface Marker { }
