package com.fenritia.cloudsleep.profile

/** The app's key that signed form requests carry. A placeholder: the real one belongs to the backend, not this tree. */
object Config {
    const val KEY = "YOUR_API_APP_KEY"
}
