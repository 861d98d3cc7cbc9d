/*
 * Wraps an activity as a no-argument function that returns its default ViewModel factory, for use
 * wherever a factory producer lambda is expected.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * 提供 activity 的默认 ViewModel 工厂。
 */
class DefaultViewModelFactoryProvider(
  private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {

  override fun invoke(): ViewModelProvider.Factory {
    return activity.defaultViewModelProviderFactory
  }
}
