package com.fenritia.cloudsleep.referral

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/** The owner's part in the campaign that a poster shares: the invitation code and the name shown. */
data class ReferralEnrollment(val code: String, val displayName: String)

typealias ReferralEnroll = ReferralEnrollment

/** A share link of an invitation code, made by the server for its owner and live until [expiresAt]. */
data class ReferralLink(val id: String = "", val url: String = "", val expiresAt: Long = 0L, val ownerId: String = "")

/** What the share sheet fetches first: the owner's invitation code and the name the poster shows. */
data class ReferralPage(val invitationId: String, val displayName: String)

typealias DetailUiState = ReferralPage

/** Why a poster may not be made or shared now. */
enum class ReferralShareBlock(@StringRes val message: Int) {
    NOT_ENROLLED(R.string.referral_block_first),
    EXPIRED(R.string.referral_block_already),
}

/** What a poster carries: its [kind], the [payload] (the link), the name it shows and the link's expiry. */
data class PosterShare(val kind: String, val payload: String, val title: String, val expiresAt: Long)

typealias PosterClock = ReferralClock

/** The poster cache's shared state: the leases on each poster, its limits and the pins of shared posters. */
object ReferralPosterCache {
    val counts = HashMap<String, Int>()
    val clock: () -> Long = ReferralPosterCacheClock
    const val maxAge = 24 * 3600_000L
    const val maxCount = 8

    /** The file whose presence marks [poster] as handed to another app. */
    fun lockFileFor(poster: File): File = File(poster.parentFile, poster.name + ".lock")

    /** A poster shared within [maxAge] stays, whatever its leases. */
    fun isPinned(poster: File): Boolean = lockFileFor(poster).let { it.exists() && clock() - it.lastModified() < maxAge }
}

/** The invitation poster: checked and drawn here, cached by [create]. */
object ReferralPoster {
    val cache = ReferralPosterCache

    /** Refuses a poster without a code, or of a link that has expired on [clock]. */
    fun requireValid(enrollmentCode: String, share: PosterShare, clock: PosterClock) {
        if (enrollmentCode.isBlank()) throw ReferralShareBlocked(ReferralShareBlock.NOT_ENROLLED)
        if (share.expiresAt <= clock.now()) throw ReferralShareBlocked(ReferralShareBlock.EXPIRED)
    }

    /** Draws the poster of [share] for [code] into [target] as a PNG (3:4). */
    fun render(target: File, context: Context, share: PosterShare, code: String, clock: PosterClock, caller: CoroutineContext) {
        val bitmap = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(0x1B, 0x22, 0x3C))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
        fun line(text: String, size: Float, y: Float) = canvas.drawText(text, 450f, y, paint.apply { textSize = size })
        line(context.getString(R.string.referral_title), 64f, 260f)
        line(context.getString(R.string.referral_poster_invite, share.title), 44f, 420f)
        line(context.getString(R.string.referral_my_code, code), 56f, 620f)
        line(share.payload, 28f, 820f)
        line(context.getString(R.string.referral_poster_until,
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(share.expiresAt))), 32f, 1000f)
        caller.ensureActive()
        target.outputStream().use { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("Cannot encode poster") }
        bitmap.recycle()
    }
}

/** The poster files a share sheet holds. */
object ShareUtils {
    /** The poster of [link] for [code], showing [displayName]; leased to the caller until [deleteFile]. */
    suspend fun buildShareFile(context: Context, displayName: String, link: ReferralLink, clock: PosterClock, code: String): File =
        ReferralPoster.create(context, link.ownerId, code, PosterShare("link", link.url, displayName, link.expiresAt), clock)

    /** Lets go of [file]: a cached poster goes back to the cache (which reclaims it later), any other file is deleted. */
    fun deleteFile(file: File) {
        val cache = ReferralPoster.cache
        synchronized(cache) {
            val count = cache.counts[file.absolutePath] ?: return@synchronized file.delete()
            cache.counts[file.absolutePath] = (count - 1).coerceAtLeast(0)
        }
    }
}

object ReferralShareImages {
    /** Checks that [poster] is there to hand on, and pins it while the app it goes to may read it. */
    fun prepareForShareImage(poster: File) {
        if (!poster.isFile || poster.length() == 0L) throw IOException("Poster is missing")
        val lock = ReferralPosterCache.lockFileFor(poster)
        if (!lock.exists()) lock.createNewFile()
        lock.setLastModified(ReferralPosterCache.clock())
    }
}

object ReferralPosterStorage {
    /** Copies [poster] to the gallery (Pictures/CloudSleep), then runs [onSaved]. */
    suspend fun save(context: Context, poster: File, onSaved: () -> Unit) {
        withContext(Dispatchers.IO) {
            val name = "cloudsleep_referral_${System.currentTimeMillis()}.png"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CloudSleep")
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("MediaStore insert failed")
            try {
                resolver.openOutputStream(uri, "w")?.use { output -> poster.inputStream().use { it.copyTo(output) } }
                    ?: throw IOException("MediaStore output failed")
            } catch (error: Exception) {
                resolver.delete(uri, null, null)
                throw error
            }
        }
        onSaved()
    }
}

/** Stops a poster step when its sheet has closed, its owner has no code, or the link [linkId] has expired. */
internal fun requestPoster(sheet: ReferralSheet, host: ReferralSheets, enrollment: ReferralEnroll, linkId: String?) {
    if (!sheet.valid()) throw CancellationException("The share sheet closed")
    if (enrollment.code.isBlank()) throw ReferralShareBlocked(ReferralShareBlock.NOT_ENROLLED)
    if (linkId != null) {
        val link = host.repository.links[linkId]
        if (link == null || link.expiresAt <= host.repository.clock.now()) throw ReferralShareBlocked(ReferralShareBlock.EXPIRED)
    }
}

/** Shows why sharing is blocked; the poster of [file] is no longer pinned. */
internal fun showBlocked(
    status: TextView,
    host: ReferralSheets,
    retry: Ref.ObjectRef<TextView>,
    file: Ref.ObjectRef<out File?>,
    blocked: ReferralShareBlocked,
) {
    status.text = host.string(blocked.reason.message)
    file.element?.let { ReferralPosterCache.lockFileFor(it).delete() }
    retry.element.text = host.string(R.string.referral_share_retry)
}

/** Tells the user how a referral write that ran outside any screen came out (the bind after login). */
internal object MixSquarePublishResult {
    fun show(context: Context, owner: ShareTarget, message: String) {
        if (owner.isCurrent()) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

/** A page of the friends invited. */
typealias InviteeList = ReferralRewardsResult

/** Loads the page of invitees of [target] at [cursor] (blank for the first). */
internal class ReferralInviteesBlock(
    private val repository: ReferralRepository,
    private val target: ShareTarget,
    private val cursor: String,
) : suspend () -> InviteeList {
    override suspend fun invoke(): InviteeList = repository.invitees(target, cursor.ifBlank { null })
}
