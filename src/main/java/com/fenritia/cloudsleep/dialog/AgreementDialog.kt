/*
 * Shows a consent dialog whose body text turns two bracketed titles into colored, clickable spans,
 * with agree and disagree buttons below. setupViews force-unwraps the binding that inflateBinding
 * builds by checking each required child view in turn. onCreateDialog turns off both outside-tap
 * and back-press dismissal, and onStart fixes the window size once the dialog window exists.
 */
package com.fenritia.cloudsleep.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.viewbinding.ViewBinding
import androidx.viewbinding.ViewBindings

import agreement.AgreementClickListener
import app.agreement.AgreementLinkHandler
import app.media.DimenUtils

import com.tellalor.base.BaseDialogFragment
import com.tellalor.net.time.ActionLambda
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.DialogAgreementBinding
import com.fenritia.cloudsleep.utils.HighlightClickableSpan
import com.fenritia.cloudsleep.utils.SpannableHelper.HighlightPart

class AgreementDialog() : BaseDialogFragment<DialogAgreementBinding>() {
    var agreementCallback: ActionLambda? = null

    override fun setupViews() {
        // binding!! throws if the view has not been inflated yet.
        with(binding!!) {
            // 设置描述文本（带可点击协议）
            val text = context?.getString(R.string.agreementText) ?: ""
            // Each part pairs a title to search for with one shared color and a link handler
            // holding this dialog and a Kind telling which link it is.
            val highlightParts = listOf(
                HighlightPart("《用户协议》", Color.parseColor("#004A80"),
                    AgreementLinkHandler(this@AgreementDialog, AgreementLinkHandler.Kind.USER)
                ),
                HighlightPart("《隐私政策》", Color.parseColor("#004A80"),
                    AgreementLinkHandler(this@AgreementDialog, AgreementLinkHandler.Kind.PRIVACY)
                )
            )

            val spannableString: SpannableStringBuilder =
                SpannableStringBuilder(text)
            for (part in highlightParts) {
                // indexOf finds only the first occurrence, and a title missing from the string
                // resource is skipped silently, so editing that text can drop a link; e.g. a
                // six-character title found at index 10 is spanned from 10 to 16.
                val start: Int = text.indexOf(part.text)
                if (start >= 0) {
                    val end: Int = start + part.text.length
                    // The color span and the clickable span cover the same range;
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside both.
                    spannableString.setSpan(
                        ForegroundColorSpan(part.color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(
                        HighlightClickableSpan(part, part.color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            tvContent.text = spannableString
            // Without LinkMovementMethod, touches on the TextView are not routed to clickable
            // spans, so the titles would not respond.
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            // A transparent highlight hides the tint drawn while a span is pressed.
            tvContent.highlightColor = Color.TRANSPARENT
            tvContent.setLinkTextColor(Color.TRANSPARENT) // 避免系统蓝色链接干扰

            // Both buttons use the same listener class, told apart only by the 0 or 1 passed with
            // the dialog.
            tvAgree.setOnClickListener(AgreementClickListener(this@AgreementDialog, 0))
            tvDisagree.setOnClickListener(AgreementClickListener(this@AgreementDialog, 1))
        }
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogAgreementBinding {
        val view: View = inflater.inflate(R.layout.dialog_agreement, container, false)
        // 记录当前查找的控件 ID，缺失时用于报错
        var missingId = 2131361865
        val tvContent = ViewBindings.findChildViewById<TextView>(view, 2131361865)
        if (tvContent != null) {
            missingId = 2131361866
            // The ScrollView and the next TextView are only checked for presence; neither is
            // stored in the binding.
            if (ViewBindings.findChildViewById<ScrollView>(view, 2131361866) != null) {
                missingId = 2131361867
                if (ViewBindings.findChildViewById<TextView>(view, 2131361867) != null) {
                    missingId = 2131361995
                    val tvAgree = ViewBindings.findChildViewById<TextView>(view, 2131361995)
                    if (tvAgree != null) {
                        missingId = 2131362042
                        val tvDisagree = ViewBindings.findChildViewById<TextView>(view, 2131362042)
                        if (tvDisagree != null) {
                            // The root is cast to LinearLayout, so a layout with another root type
                            // throws ClassCastException here instead.
                            return DialogAgreementBinding(view as LinearLayout, tvContent, tvAgree, tvDisagree)
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into a readable resource name for the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Blocking outside taps alone would still allow back-press dismissal; isCancelable = false
        // on the fragment stops that as well.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        return dialog
    }

    override fun onStart() {
        super.onStart()

        // The size is set after super.onStart and skipped when the dialog or its window is null;
        // only width and height of the existing attributes change.
        dialog?.window?.let { dialogWindow ->
            val layoutParams = dialogWindow.attributes
            layoutParams.width = DimenUtils.dp(300)
            layoutParams.height = DimenUtils.dp(323)
            dialogWindow.attributes = layoutParams
        }
    }
}
