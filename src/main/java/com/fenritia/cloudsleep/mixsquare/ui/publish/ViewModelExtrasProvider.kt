/*
 * Supplies CreationExtras for a ViewModel lookup: the caller's producer when it is given and
 * returns non-null, otherwise the activity's defaults.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasProvider(
  private val extrasProducer: (() -> CreationExtras?)?,
  private val activity: ComponentActivity,
) : () -> CreationExtras {

  override fun invoke(): CreationExtras {
    return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
  }
}
