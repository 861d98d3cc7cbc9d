/*
 * Asks the user to accept the user agreement and privacy policy during login, in a centred dialog
 * whose notice has two highlighted, tappable phrases. Each phrase opens its document through the
 * login screen's LoginViewModel. Confirm calls confirmAgreementAndContinue and then closes the
 * dialog, and cancel just closes it. onCreateDialog builds the window itself with a transparent
 * background and a sideways animation, while setupViews fills the bound views.
 */
package com.fenritia.cloudsleep.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import com.tellalor.base.BaseDialogFragment
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.DialogLoginAgreementConfirmBinding
import com.fenritia.cloudsleep.login.LoginActivity
import com.fenritia.cloudsleep.login.LoginViewModel
import com.fenritia.cloudsleep.utils.SpannableHelper
import com.fenritia.cloudsleep.utils.ToastUtils

class LoginAgreementConfirmDialog : BaseDialogFragment<DialogLoginAgreementConfirmBinding>() {
    /** The login screen's, so a dialog recreated after a rotation talks to the new screen. */
    val loginViewModel: LoginViewModel get() = (requireActivity() as LoginActivity).loginViewModel

    override fun setupViews() {
        binding!!.tvContent.apply {
            // Falls back to an empty prefix when the fragment has no context.
            val prefix = this@LoginAgreementConfirmDialog.context?.getString(R.string.login_agreement_notice_prefix) ?: ""
            val userAgreementText = getString(R.string.login_agreement_user)

            // Both phrases share one highlight colour. Each tap runs its own LoginViewModel
            // action, looked up through the activity at tap time.
            ToastUtils.setSpannableText(
                this,
                prefix,
                arrayOf(
                    SpannableHelper.HighlightPart(
                        userAgreementText,
                        requireContext().getColor(R.color.color_ff6b4c),
                    ) { loginViewModel.openUserAgreement() },
                    SpannableHelper.HighlightPart(
                        getString(R.string.login_agreement_privacy),
                        requireContext().getColor(R.color.color_ff6b4c),
                    ) { loginViewModel.openPrivacyPolicy() },
                ).asList(),
            )
        }

        binding!!.tvCancel.setOnClickListener {
            dismiss()
        }

        binding!!.tvConfirm.setOnClickListener {
            // The view model is told first, then the dialog closes.
            loginViewModel.confirmAgreementAndContinue()
            dismiss()
        }
    }

    /**
     * Builds the dialog directly with the FullScreenDialog style, so the window can be set to full
     * width and wrapped height below.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        Dialog(requireContext(), R.style.FullScreenDialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
            // Cancelable is set on the fragment because a DialogFragment applies its own flag to
            // the dialog it shows.
            this@LoginAgreementConfirmDialog.setCancelable(true)
            window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(0))
                window.setWindowAnimations(R.style.Dialog_ParamTransXAnimation)
                window.attributes =
                    window.attributes.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        gravity = Gravity.CENTER
                        // The same animation style is set both through setWindowAnimations and in
                        // the attributes.
                        windowAnimations = R.style.Dialog_ParamTransXAnimation
                    }
            }
        }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): DialogLoginAgreementConfirmBinding = DialogLoginAgreementConfirmBinding.inflate(inflater, container, false)
}
