package com.tellalor.mvp;

/**
 * A presenter's view: a {@link Marker} that a BasePresenter can attach.
 */
public interface IView extends Marker { }
