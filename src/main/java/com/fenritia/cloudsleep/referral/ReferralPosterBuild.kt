/*
 * Renders or reuses a referral poster PNG under cacheDir/shared_reports/referral, named by a
 * SHA-256 of owner id, share kind and payload. All directory work runs while holding the lock on
 * the shared cache object. Under that lock it clears pending files, deletes expired posters that
 * are neither leased nor pinned, and evicts the oldest free ones to stay under maxCount. It then
 * renders into a .pending file and renames it into place. Each call that returns raises the
 * poster's in-memory lease count, which shields the file from eviction by other calls. After the
 * lock, caller cancellation and input validity are checked again.
 */
package com.fenritia.cloudsleep.referral

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/* Builds one content-addressed referral poster in the shared poster cache and leases it to the caller. */
internal suspend fun ReferralPoster.create(
    context: Context,
    ownerId: String,
    enrollmentCode: String,
    share: PosterShare,
    clock: PosterClock,
): File {
    var acquired: File? = null
    return withContext(Dispatchers.IO) {
        // Validated before any disk work, so invalid inputs leave the cache untouched.
        ReferralPoster.requireValid(enrollmentCode, share, clock)
        val directory = File(context.cacheDir, "shared_reports/referral")
        // Deletes referral_-prefixed files directly in shared_reports, one level above the cache
        // directory.
        directory.parentFile?.listFiles { file -> file.name.startsWith("referral_") }?.forEach(File::delete)
        // Each of the 32 digest bytes becomes two hex digits, giving a 64-character name; equal
        // owner, kind and payload always map to the same file.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("v2|$ownerId|${share.kind}|${share.payload}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The context of this IO block, including its job, is what the renderer receives.
        val callerContext = coroutineContext
        val cache = ReferralPoster.cache
        val renderer: (File) -> Unit = { target ->
            ReferralPoster.render(target, context, share, enrollmentCode, clock, callerContext)
        }
        // Serializes every caller sharing this cache object, rendering included, so counts and
        // directory listings do not race.
        val poster = synchronized(cache) {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create poster cache")
            // Leftovers of an interrupted publish.
            directory.listFiles { file -> file.name.endsWith(".pending") }?.forEach(File::delete)
            val target = File(directory, "referral_$key.png")
            val entries = directory
                .listFiles { file -> file.name.startsWith("referral_") && file.name.endsWith(".png") }
                .orEmpty()
            // Drop expired posters that nobody holds or pins.
            entries.filter { entry ->
                entry != target &&
                    (cache.counts[entry.absolutePath] ?: 0) <= 0 &&
                    !cache.isPinned(entry) &&
                    cache.clock() - entry.lastModified() >= cache.maxAge
            }.forEach { entry ->
                if (entry.exists() && !entry.delete()) throw IOException("Cannot reclaim poster cache")
                ReferralPosterCache.lockFileFor(entry).delete()
            }
            // A zero-length target counts as missing and is rendered again.
            if (!target.exists() || target.length() == 0L) {
                // entries was listed before the expiry pass, so exists() drops files just deleted.
                val remaining = entries.filter(File::exists).filter { it != target }.toMutableList()
                // Evict the oldest free posters until there is room for the new one.
                while (remaining.size >= cache.maxCount) {
                    val evictable = remaining.filter { entry ->
                        (cache.counts[entry.absolutePath] ?: 0) <= 0 &&
                            !cache.isPinned(entry)
                    }
                    val oldest = evictable
                        .minByOrNull(File::lastModified)
                        ?: throw IOException("Poster cache is busy; retry later")
                    if (oldest.exists() && !oldest.delete()) throw IOException("Cannot reclaim poster cache")
                    ReferralPosterCache.lockFileFor(oldest).delete()
                    remaining.remove(oldest)
                }
                val pending = File(directory, target.name + ".pending")
                try {
                    renderer(pending)
                    if (!pending.renameTo(target)) throw IOException("Cannot publish poster cache")
                } finally { pending.delete() }
            }
            // Refreshing the timestamp makes a reused poster the newest for both the age and
            // eviction checks.
            target.setLastModified(cache.clock())
            // Lease taken for the caller; other calls will not expire or evict this path while its
            // count is above zero.
            cache.counts[target.absolutePath] = (cache.counts[target.absolutePath] ?: 0) + 1
            target
        }
        acquired = poster
        // Checked again after the lock, since rendering may have outlasted the caller or the
        // inputs' validity; a poster refused here goes back to the cache.
        try {
            callerContext.ensureActive()
            ReferralPoster.requireValid(enrollmentCode, share, clock)
        } catch (error: Throwable) {
            // The refused poster is handed to ShareUtils.deleteFile before the error propagates.
            acquired?.let(ShareUtils::deleteFile)
            throw error
        }
        poster
    }
}
