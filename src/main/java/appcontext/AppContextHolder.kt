package appcontext

import android.app.Application
import android.content.Context

/**
 * The application base: keeps the process's Application where code without a Context reaches it.
 * The tree names it under several packages (appbase, app, core, appglobal.AppContext,
 * core.ContextHolder); they all point here.
 */
open class AppContextHolder : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = this
        appContext = this
    }

    companion object {
        @JvmField
        var instance: AppContextHolder? = null

        @JvmField
        var context: Context? = null

        @JvmField
        var appContext: Context? = null

        @JvmField
        var application: Application? = null
    }
}
