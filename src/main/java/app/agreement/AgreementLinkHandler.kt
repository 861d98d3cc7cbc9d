/*
 * Opens one of two fixed agreement web pages, chosen by the Kind given at construction. It uses
 * the dialog's context, and does nothing if that context is null.
 */
package app.agreement

import android.content.Context
import app.archive.LinkOpener
import functions.BindingInflater
import com.fenritia.cloudsleep.dialog.AgreementDialog

class AgreementLinkHandler(private val dialog: AgreementDialog, private val kind: Kind) : BindingInflater {
    override fun invoke(value: Any?) {
        // The cast throws ClassCastException unless the value is a Context, although the value is
        // not used after this.
        value as Context
        when (kind) {
            Kind.USER -> dialog.context?.let { LinkOpener.open(it, "https://cdn.example/CloudSounds/NetPricacy/CloudSleepUserAgreement.html") }
            Kind.PRIVACY -> dialog.context?.let { LinkOpener.open(it, "https://cdn.example/CloudSounds/NetPricacy/CloudSleepPrivacy.html") }
        }
    }

    enum class Kind {
        USER,
        PRIVACY
    }
}
