/*
 * Binds the access-changed signal to MixSquarePreviewRepositoryHolder.onAccessChanged, so
 * membership code can notify it through this function value.
 */
package com.fenritia.cloudsleep.membership

import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewRepositoryHolder

internal typealias OnAccessChangedCallback = () -> Unit

internal val onAccessChangedCallback: OnAccessChangedCallback = MixSquarePreviewRepositoryHolder::onAccessChanged
