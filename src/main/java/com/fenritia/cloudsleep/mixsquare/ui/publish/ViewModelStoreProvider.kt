/*
 * Exposes the activity's own ViewModelStore as a no-argument function, so ViewModels retrieved
 * through it are tied to that store.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
  private val activity: ComponentActivity,
) : () -> ViewModelStore {

  override fun invoke(): ViewModelStore {
    return activity.viewModelStore
  }
}
