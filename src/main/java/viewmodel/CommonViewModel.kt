package viewmodel

import androidx.lifecycle.ViewModel

/**
 * The view model of screens that keep no state of their own (3 edit gender, 4 edit name): [kind]
 * tells which screen holds it.
 */
class CommonViewModel(val kind: Int) : ViewModel()
