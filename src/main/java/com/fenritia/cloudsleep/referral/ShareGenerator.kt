/*
 * Builds a referral share poster inside a coroutine and shows its preview, sharing state with the
 * caller through Ref holders. generate() creates a link into linkRef, writes and decodes the
 * poster file, then swaps it into fileRef, which owns the current poster. On failure the status
 * and retry views change only while the sheet is showing, a file not yet handed to fileRef is
 * deleted, and busy is cleared on every exit.
 */
package com.fenritia.cloudsleep.referral

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class ShareGenerator(
    private val host: ReferralSheets,
    private val sheet: ReferralSheet,
    private val linkRef: Ref.ObjectRef<ReferralLink?>,
    private val enrollment: ReferralEnroll,
    private val fileRef: Ref.ObjectRef<File?>,
    private val image: ImageView,
    private val status: TextView,
    private val send: Ref.ObjectRef<TextView>,
    private val save: Ref.ObjectRef<TextView>,
    private val retry: Ref.ObjectRef<TextView>,
    private val busy: Ref.BooleanRef,
) {
    suspend fun generate() {
        // Poster file not yet handed over to fileRef; it is deleted when generation fails.
        var pendingShareFile: File? = null
        try {
            requestPoster(sheet, host, enrollment, null)
            val link = host.repository.createLink(sheet.campaign)
            linkRef.element = link
            // A blank campaign code falls back to "preview" when naming the poster file.
            val codeForName = sheet.campaign.code.ifBlank { "preview" }
            val file = ShareUtils.buildShareFile(host.activity, enrollment.displayName, link, host.repository.config, codeForName)
            pendingShareFile = file
            requestPoster(sheet, host, enrollment, link.id)
            // decodeFile yields null for an unreadable file, which becomes an IOException handled
            // by the generic failure branch.
            val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath) }
                ?: throw IOException("Cannot decode poster preview")
            try {
                requestPoster(sheet, host, enrollment, link.id)
            } catch (error: Exception) {
                // The bitmap is not displayed yet, so it is recycled here before the error
                // propagates.
                bitmap.recycle()
                throw error
            }
            // The previous poster is deleted and replaced only after every step succeeded, so a
            // failed run keeps the earlier file.
            fileRef.element?.let { ShareUtils.deleteFile(it) }
            fileRef.element = file
            // Clearing the pending marker stops finally from deleting the file that fileRef now
            // owns.
            pendingShareFile = null
            image.setImageBitmap(bitmap)
            image.visibility = View.VISIBLE
            status.text = host.string(R.string.referral_share_preview_ready, enrollment.displayName)
            (send.element ?: throw UninitializedPropertyAccessException("lateinit property send has not been initialized")).isEnabled = true
            (save.element ?: throw UninitializedPropertyAccessException("lateinit property save has not been initialized")).isEnabled = true
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation is not shown as a failure, while finally still cleans
            // up.
            throw cancellation
        } catch (blocked: ReferralShareBlocked) {
            if (sheet.isShowing()) {
                showBlocked(status, host, retry, fileRef, blocked)
                (retry.element ?: throw UninitializedPropertyAccessException("lateinit property retry has not been initialized")).visibility = View.VISIBLE
            }
        } catch (error: Exception) {
            if (sheet.isShowing()) {
                status.text = if (error is ReferralFailure) {
                    ErrorMessages.messageFor(host.activity, error, false)
                } else {
                    host.string(R.string.referral_share_prepare_failed)
                }
                (retry.element ?: throw UninitializedPropertyAccessException("lateinit property retry has not been initialized")).text = host.string(R.string.referral_share_retry)
                (retry.element ?: throw UninitializedPropertyAccessException("lateinit property retry has not been initialized")).visibility = View.VISIBLE
            }
        } finally {
            pendingShareFile?.let { ShareUtils.deleteFile(it) }
            busy.element = false
        }
    }
}
