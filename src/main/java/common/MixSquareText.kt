package common

import android.content.Context
import android.content.Intent
import com.fenritia.cloudsleep.login.LoginActivity

/** Where a screen sends a signed-out user who wants their own content. */
object MixSquareText {
    fun loginIntent(context: Context): Intent = LoginActivity.newIntent(context)
}
