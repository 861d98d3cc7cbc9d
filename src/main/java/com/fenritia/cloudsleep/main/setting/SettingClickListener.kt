/*
 * Handles taps on settings rows: each instance keeps a fragment and a fixed action code, and
 * onClick dispatches on that code to open a web page, start an activity, compose a feedback mail
 * or open the app's store listing. The context is fetched from the fragment at click time; the
 * first two branches quietly return when the fragment is detached, while the others use
 * requireContext, which throws then. The mail and store branches walk a chain of fallbacks that
 * ends in a clipboard copy or a toast.
 */
package com.fenritia.cloudsleep.main.setting

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.archive.LinkOpener
import com.fenritia.cloudsleep.utils.ToastUtils as ToastHelper
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.requentquestion.FrequentQuestionsActivity
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity
import com.fenritia.cloudsleep.utils.MarketLauncher
import java.util.Locale

// action: 0 privacy page, 1 sleep reminder, 2 feedback mail, 3 rate in market, else FAQ
class SettingClickListener(
    val fragment: SettingFragment,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val context = fragment.context ?: return
                LinkOpener.open(context, "https://cdn.privacy.example/CloudSounds/NetPricacy/CloudSleepPrivacy.html")
            }

            1 -> {
                val context = fragment.context ?: return
                val intent = Intent(context, SolmeZoActivity::class.java)
                context.startActivity(intent)
            }

            2 -> {
                val context = fragment.requireContext()
                try {
                    // SENDTO with a mailto URI asks only for apps that handle mail addresses.
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:feedback@mail.example")
                        putExtra(Intent.EXTRA_SUBJECT, "云朵睡眠App反馈")
                        putExtra(Intent.EXTRA_TEXT, "请在这里描述你的反馈...")
                    }
                    // Checking for a handler first avoids ActivityNotFoundException from
                    // startActivity.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    } else {
                        // Fallback to ACTION_SEND if ACTION_SENDTO resolution fails
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            // The rfc822 MIME type targets mail clients; EXTRA_EMAIL takes an
                            // array of recipients.
                            type = "message/rfc822"
                            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                            putExtra(Intent.EXTRA_SUBJECT, "云朵睡眠App反馈")
                            putExtra(Intent.EXTRA_TEXT, "请在这里描述你的反馈...")
                        }
                        if (sendIntent.resolveActivity(context.packageManager) != null) {
                            context.startActivity(Intent.createChooser(sendIntent, "请选择邮箱应用"))
                        } else {
                            // Last resort when nothing handles either intent: copy the address and
                            // tell the user.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Feedback Email", "feedback@mail.example"))
                            ToastHelper.show("未检测到邮件应用，邮箱已复制，请手动发送至 feedback@mail.example")
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from building or starting the intents lands on the same
                    // clipboard fallback.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Feedback Email", "feedback@mail.example"))
                    ToastHelper.show("未检测到邮件应用，邮箱已复制，请手动发送至 feedback@mail.example")
                }
            }

            3 -> {
                val context = fragment.requireContext()
                val packageName = context.packageName
                val packageManager = context.packageManager
                // Specs are tried in list order; getPackageInfo throws when that store app is
                // absent, so the spec is skipped.
                for (spec in MarketLauncher.marketSpecs) {
                    try {
                        packageManager.getPackageInfo(spec.packageName, 0)
                    } catch (ignored: Exception) {
                        // Market app not installed; try next spec.
                        continue
                    }
                    for (tpl in spec.uriTemplates) {
                        // Locale.US keeps the formatted URI free of locale-specific digits; the
                        // app's own package name fills the template.
                        val uri = String.format(Locale.US, tpl as String, packageName)
                        // The first template that opens stops the whole search.
                        if (MarketLauncher.openMarketPage(context, uri, spec.packageName)) {
                            return
                        }
                    }
                }
                // Generic market URI with no target package, so any installed handler may take it.
                if (!MarketLauncher.openMarketPage(context, "market://details?id=$packageName", null)) {
                    ToastHelper.show(context.getString(R.string.no_market_found))
                }
            }

            else -> {
                // Any other code, including negatives, opens the FAQ.
                val context = fragment.requireContext()
                val intent = Intent(context, FrequentQuestionsActivity::class.java)
                context.startActivity(intent)
            }
        }
    }
}
