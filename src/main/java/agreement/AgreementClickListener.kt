package agreement

import android.view.View
import com.fenritia.cloudsleep.dialog.AgreementDialog

/**
 * The privacy agreement's buttons: [kind] 0 agrees, 1 refuses. Either closes the dialog and hands
 * the choice to the dialog's agreementCallback.
 */
class AgreementClickListener(private val dialog: AgreementDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismissAllowingStateLoss()
        dialog.agreementCallback?.invoke(kind)
    }
}
