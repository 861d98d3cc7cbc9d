/*
 * Runs one poster action for the referral sheet. It first makes sure a referral link exists, then
 * either saves the source image through ReferralPosterStorage or shares it as a PNG through a
 * system chooser. Failures are shown as status text, while cancellation is passed on. The finally
 * block always clears busy and, if the sheet is still open, re-enables the send and save buttons.
 */
package com.fenritia.cloudsleep.referral

import android.content.ClipData
import android.content.Intent
import android.widget.TextView
import androidx.core.content.FileProvider
import com.fenritia.cloudsleep.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun shareUseFile(
    link: Ref.ObjectRef<ReferralLink?>,
    saving: Boolean,
    status: TextView,
    host: ReferralSheets,
    source: File,
    sheet: ReferralSheetState,
    enrollment: ReferralEnrollment,
    busy: Ref.BooleanRef,
    send: Ref.ObjectRef<TextView>,
    save: Ref.ObjectRef<TextView>,
    retry: Ref.ObjectRef<TextView>,
    file: Ref.ObjectRef<File>,
) {
    try {
        // This runs before either branch, so if it throws, neither save nor share happens and the
        // catch blocks below handle the error.
        ReferralSheets.ensureLink(sheet, host, enrollment, link.element?.id)
        if (saving) {
            status.text = host.text(R.string.referral_print_saving)
            ReferralPosterStorage.save(host.activity, source) {
                host.onPosterSaved(sheet, link.element, enrollment)
            }
            // The sheet may have closed while the save was suspended, so the status is only
            // updated if the sheet is still open.
            if (sheet.isOpen()) {
                status.text = host.text(R.string.referral_print_saved)
            }
        } else {
            ReferralShareImages.prepareForShareImage(source)
            val uri = FileProvider.getUriForFile(
                host.activity,
                host.activity.packageName + ".fileprovider",
                source,
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The ClipData carries the same URI, so the read grant from
                // FLAG_GRANT_READ_URI_PERMISSION reaches whichever app is picked in the chooser.
                clipData = ClipData.newRawUri(host.text(R.string.referral_route_a_share), uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            status.text = host.text(R.string.referral_print_route, enrollment.code)
            host.activity.startActivity(Intent.createChooser(intent, host.text(R.string.referral_route_share)))
        }
    } catch (error: CancellationException) {
        // This is rethrown so that coroutine cancellation is never turned into a failure message.
        throw error
    } catch (error: ReferralShareBlocked) {
        if (sheet.isOpen()) {
            ReferralSheets.markFailure(status, host, retry, file, error)
        }
    } catch (_: Exception) {
        if (sheet.isOpen()) {
            status.text = host.text(
                if (saving) R.string.referral_print_save_fail else R.string.referral_print_share_fail,
            )
        }
    } finally {
        // This flag is cleared even when the sheet has closed, but the buttons are only touched
        // while the sheet is open.
        busy.element = false
        if (sheet.isOpen()) {
            send.element.isEnabled = true
            save.element.isEnabled = true
        }
    }
}
