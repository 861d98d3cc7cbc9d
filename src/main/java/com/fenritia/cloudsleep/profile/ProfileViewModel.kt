package com.fenritia.cloudsleep.profile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The profile screen's picks that dialogs hand back: the birthday, as "yyyy-MM-dd". */
class ProfileViewModel : ViewModel() {
    val birthday = MutableLiveData<String>()

    fun setBirthday(value: String) {
        birthday.value = value
    }
}
