/*
 * Shows a community group's QR code from a fetched config and lets the user save that image to the
 * shared Pictures collection. On start, a config passed in the launching intent is shown at once
 * if its QR URL is more than a minute from expiry, and a silent refresh follows; otherwise a
 * loading state is shown until the fetch returns. Refreshes and saves share a version counter, so
 * a fetch result that arrives after a newer refresh or a save has started is dropped. A save
 * reuses the current config while its URL is fresh, else fetches one, downloads the image to a
 * cache file, detects its format and copies it into MediaStore. Temporary files are tracked in a
 * set and deleted when the save ends or the activity is destroyed.
 */
package com.fenritia.cloudsleep.community

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityCommunityGroupBinding
import com.fenritia.cloudsleep.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.HttpClientProvider as HttpClientHolder
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Locale

class CommunityGroupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommunityGroupBinding
    private val configRepository = CommunityGroupApi()
    /**
     * Downloads add files here on the IO dispatcher while deletion runs on the main thread, so the
     * set is synchronized.
     */
    private val temporaryFiles = Collections.synchronizedSet(mutableSetOf<File>())
    private var refreshJob: Job? = null
    private var saveJob: Job? = null
    /**
     * Bumped by every refresh, every save and onDestroy; a refresh coroutine applies its result
     * only if this still equals the value it captured at launch.
     */
    private var latestRequestVersion = 0L
    private var config: CommunityGroupConfig? = null
    /**
     * Device clock time when the current config arrived; isQrUrlExpiring adds the time elapsed
     * since then to the server's reported time.
     */
    private var configReceivedAtMs: Long = 0L
    private var imageShown = false
    /**
     * Set and cleared only through setSaving; it stops beginSave from starting a second save,
     * including from the permission callback.
     */
    private var saving = false
    /**
     * On grant the save restarts through beginSave, which checks the permission again before going
     * on.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            beginSave()
        } else {
            ToastUtils.show(this, getString(R.string.community_group_permission_required))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing behind transparent bars; the two insets listeners below pad the
        // header and footer so their content clears the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        supportActionBar?.hide()
        binding = ActivityCommunityGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val header = resources.getDimensionPixelSize(R.dimen.app_bar_content_height)
        ViewCompat.setOnApplyWindowInsetsListener(binding.header) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Padding is set to the base dimension plus the bar height rather than added to the
            // current padding, so repeated inset passes do not pile up.
            view.updatePadding(top = header + bars.top)
            insets
        }
        val footer = resources.getDimensionPixelSize(R.dimen.auth_bottom_bar_height)
        ViewCompat.setOnApplyWindowInsetsListener(binding.footer) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(bottom = footer + bars.bottom)
            insets
        }
        // Requests an insets pass so both listeners run once with the current bar sizes.
        ViewCompat.requestApplyInsets(binding.root)

        binding.backButton.setOnClickListener { finish() }
        binding.secondaryButton.setOnClickListener { finish() }
        binding.saveButton.setOnClickListener { beginSave() }

        // API 33 added the typed lookup; older versions use the untyped form, and the safe cast
        // turns an extra of the wrong type into null.
        val initialConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("community_config", CommunityGroupConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("community_config") as? CommunityGroupConfig
        }
        // A missing timestamp defaults to now, so the passed config is treated as just received.
        val initialConfigReceivedAtMs = intent.getLongExtra("community_config_received_at", System.currentTimeMillis())
        // The intent config is used only if its entry is visible, its URL is non-blank and it has
        // more than 60 s left; the refresh then runs without a loading state and keeps this
        // content if the fetch fails.
        if (initialConfig != null && hasValidQrUrl(initialConfig)) {
            if (!isQrUrlExpiring(initialConfig, initialConfigReceivedAtMs)) {
                showConfig(initialConfig, initialConfigReceivedAtMs, imageReloadRequired = false, resetImageFailures = true)
                refreshConfig(showLoading = false, keepContentOnFailure = true, forceImageReload = false, resetImageRetry = true)
                return
            }
        }
        showLoading()
        refreshConfig(showLoading = true, keepContentOnFailure = false, forceImageReload = false, resetImageRetry = true)
    }

    override fun onDestroy() {
        // Makes any refresh still in flight drop its result instead of touching views.
        latestRequestVersion += 1L
        refreshJob?.cancel()
        // A cancelled save may still create a temp file after the cleanup below, so the handler
        // deletes files again once that job has ended.
        saveJob?.invokeOnCompletion { deleteTemporaryFiles() }
        saveJob?.cancel()
        if (::binding.isInitialized) {
            Glide.with(applicationContext).clear(binding.qrImage)
        }
        deleteTemporaryFiles()
        super.onDestroy()
    }

    private fun refreshConfig(
        showLoading: Boolean,
        keepContentOnFailure: Boolean,
        forceImageReload: Boolean,
        resetImageRetry: Boolean,
    ) {
        // Cancelling and bumping the version together mean only the latest refresh can update the
        // screen, even if a cancelled one already has its result.
        refreshJob?.cancel()
        latestRequestVersion += 1L
        val requestVersion = latestRequestVersion
        if (showLoading) {
            showLoading()
        }
        refreshJob = lifecycleScope.launch {
            val result = runCatching { configRepository.fetch() }
            // A newer refresh or save has started since this one was launched.
            if (requestVersion != latestRequestVersion) {
                return@launch
            }
            // A 200 with a config either closes the screen (entry hidden), empties it (no URL) or
            // shows it; a non-200, a missing config or a thrown error shows the empty state unless
            // keepContentOnFailure is set and the shown config still has a valid URL.
            result.onSuccess { fetched ->
                val latest = fetched.config
                if (fetched.statusCode == 200 && latest != null) {
                    if (!latest.entryVisible) {
                        showConfigUnavailable()
                    } else if (!hasValidQrUrl(latest)) {
                        showEmptyState()
                    } else {
                        showConfig(latest, System.currentTimeMillis(), forceImageReload, resetImageRetry)
                    }
                } else if (!keepContentOnFailure || !hasValidQrUrl(config)) {
                    showEmptyState()
                }
            }.onFailure {
                if (!keepContentOnFailure || !hasValidQrUrl(config)) {
                    showEmptyState()
                }
            }
        }
    }

    /**
     * Throws IOException on a non-200, a missing config or a missing URL, so the save's catch
     * reports failure; returns null only when the entry is hidden, after the screen has been
     * scheduled to close.
     */
    private suspend fun fetchFreshConfigForSave(): CommunityGroupConfig? {
        val result = configRepository.fetch()
        if (result.statusCode != 200) {
            throw IOException(result.error.ifBlank { "Community config failed" })
        }
        val fresh = result.config ?: throw IOException(result.error.ifBlank { "Community config failed" })
        if (!fresh.entryVisible) {
            showConfigUnavailable()
            return null
        }
        if (!hasValidQrUrl(fresh)) {
            throw IOException("Community QR URL missing")
        }
        // Shows the fresh config while saving; imageReloadRequired is false so Glide may reuse a
        // cached image for the same version and URL.
        showConfig(fresh, System.currentTimeMillis(), imageReloadRequired = false, resetImageFailures = true)
        return fresh
    }

    private fun showConfigUnavailable() {
        // Clearing config makes hasValidQrUrl(config) false, so later refresh failures fall
        // through to the empty state.
        config = null
        ToastUtils.show(this, getString(R.string.community_group_config_unavailable))
        // The 700 ms delay leaves the toast visible before the screen closes.
        binding.root.postDelayed({ finish() }, 700L)
    }

    /**
     * Stores the config and its receive time, fills the text, shows the content and starts the
     * Glide load; a null or blank trimmed title falls back to the default string.
     */
    private fun showConfig(
        fetched: CommunityGroupConfig,
        receivedAtMs: Long,
        imageReloadRequired: Boolean,
        resetImageFailures: Boolean,
    ) {
        config = fetched
        configReceivedAtMs = receivedAtMs
        binding.title.text = fetched.title?.trim().orEmpty().ifBlank { getString(R.string.community_group_title) }
        binding.description.text = fetched.description.orEmpty()
        binding.description.isVisible = !fetched.description.isNullOrBlank()
        if (resetImageFailures) {
            imageShown = false
        }
        binding.loadingState.isVisible = false
        binding.emptyState.isVisible = false
        binding.contentContainer.isVisible = true
        val qrUrl = fetched.qrCodeUrl?.trim().orEmpty()
        if (qrUrl.isBlank()) {
            showEmptyState()
            return
        }
        binding.qrProgress.isVisible = true
        Glide.with(this)
            .load(qrUrl)
            .signature(ObjectKey("${fetched.configVersion}|$qrUrl"))
            .skipMemoryCache(imageReloadRequired)
            .diskCacheStrategy(if (imageReloadRequired) DiskCacheStrategy.DATA else DiskCacheStrategy.AUTOMATIC)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean,
                ): Boolean {
                    binding.contentContainer.isVisible = false
                    binding.emptyState.isVisible = true
                    binding.qrProgress.isVisible = false
                    // Returning true marks the failure as handled, so Glide sets no error
                    // drawable; the content is hidden and the empty state shown instead.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    if (!imageShown) {
                        imageShown = true
                    }
                    binding.qrProgress.isVisible = false
                    binding.loadingState.isVisible = false
                    binding.emptyState.isVisible = false
                    binding.contentContainer.isVisible = true
                    // Returning false lets Glide put the drawable into qrImage itself.
                    return false
                }
            })
            .into(binding.qrImage)
    }

    /**
     * Each of these helpers leaves exactly one of the loading, empty and content views visible.
     */
    private fun showEmptyState() {
        binding.loadingState.isVisible = false
        binding.emptyState.isVisible = true
        binding.contentContainer.isVisible = false
    }

    private fun showLoading() {
        binding.loadingState.isVisible = true
        binding.emptyState.isVisible = false
        binding.contentContainer.isVisible = false
    }

    private fun beginSave() {
        if (saving) {
            return
        }
        // Below Android 10 the picture is written to the shared folder, which needs the storage
        // permission: it is asked for first, and the save goes on once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        // Stops a pending refresh and bumps the version so a refresh result cannot replace the
        // config while this save reads or updates it.
        refreshJob?.cancel()
        latestRequestVersion += 1L
        saveJob = lifecycleScope.launch {
            setSaving(true)
            var tempFile: DownloadedImage? = null
            try {
                // Reuses the shown config only while it is visible, has a URL and is more than 60
                // s from expiry; a null from the fetch means the entry is hidden, and the early
                // return still runs the finally block.
                val current = if (hasValidQrUrl(config) && !isQrUrlExpiring(config!!, configReceivedAtMs)) {
                    config!!
                } else {
                    fetchFreshConfigForSave() ?: return@launch
                }
                tempFile = try {
                    downloadToTemporaryFile(current)
                } catch (exception: CdnHttpException) {
                    // The signed URL was rejected; fetch a fresh one and try once more.
                    if (exception.statusCode == 401 || exception.statusCode == 403) {
                        // Only one retry: a second 401 or 403 propagates and is reported as a
                        // failed save.
                        val refreshed = fetchFreshConfigForSave() ?: throw IOException("Community QR URL refresh failed")
                        downloadToTemporaryFile(refreshed)
                    } else {
                        throw exception
                    }
                }
                saveToMediaStore(tempFile)
                ToastUtils.show(this@CommunityGroupActivity, getString(R.string.community_group_saved))
            } catch (_: Exception) {
                if (!isFinishing && !isDestroyed) {
                    ToastUtils.show(this@CommunityGroupActivity, getString(R.string.community_group_save_failed))
                }
            } finally {
                // The temp file is deleted whether or not the save succeeded; a file from a failed
                // download is not known here and stays tracked until onDestroy.
                tempFile?.file?.let(::deleteTempFile)
                setSaving(false)
            }
        }
    }

    /**
     * Estimates the server's current time and treats the URL as expiring within 60 s of its
     * expiry; e.g. serverTimeMs 1,000,000 received 30 s ago gives 1,030,000, and an expiry of
     * 1,080,000 leaves 50,000 ms, so true. A null or non-positive expiry never expires, and a
     * device clock set back counts as zero elapsed.
     */
    private fun isQrUrlExpiring(config: CommunityGroupConfig, receivedAtMs: Long): Boolean {
        val expiresAt = config.qrCodeUrlExpiresAtMs ?: return false
        if (expiresAt <= 0L) {
            return false
        }
        val elapsedMs = (System.currentTimeMillis() - receivedAtMs).coerceAtLeast(0L)
        val serverTimeNow = config.serverTimeMs + elapsedMs
        return expiresAt - serverTimeNow <= 60_000L
    }

    private fun hasValidQrUrl(config: CommunityGroupConfig?): Boolean {
        // A null config, a hidden entry or a null or blank URL all give false.
        return config?.entryVisible == true && !config.qrCodeUrl.isNullOrBlank()
    }

    /**
     * Runs on the IO dispatcher; 401 and 403 are raised as CdnHttpException so beginSave can tell
     * a rejected URL from other HTTP errors.
     */
    private suspend fun downloadToTemporaryFile(config: CommunityGroupConfig): DownloadedImage = withContext(Dispatchers.IO) {
        val url = config.qrCodeUrl?.trim().orEmpty()
        if (url.isBlank()) {
            throw IOException("Community QR URL missing")
        }
        val request = Request.Builder().url(url).get().build()
        HttpClientHolder.client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                throw CdnHttpException(response.code)
            }
            if (!response.isSuccessful) {
                throw IOException("CDN HTTP ${response.code}")
            }
            val body = response.body ?: throw IOException("Empty QR image")
            // The whole body is read into memory before the size check; anything empty or over 20
            // MiB (20,971,520 bytes) is refused.
            val bytes = body.bytes()
            if (bytes.isEmpty() || bytes.size > 20 * 1024 * 1024) {
                throw IOException("Invalid QR image size")
            }
            val format = resolveImageFormat(body.contentType()?.toString(), url, bytes)
            val file = File.createTempFile("community_qr_", ".${format.extension}", cacheDir)
            // Tracked before writing, so the file can still be cleaned up if the write fails.
            temporaryFiles += file
            file.outputStream().use { output -> output.write(bytes) }
            DownloadedImage(file, format.extension, format.mimeType)
        }
    }

    /**
     * Tries the Content-Type header first, then the leading bytes, then the URL's extension, and
     * throws if none matches.
     */
    private fun resolveImageFormat(contentType: String?, url: String, bytes: ByteArray): ImageFormat {
        // Parameters and case are dropped, so "image/PNG; charset=binary" becomes "image/png".
        val normalizedType = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.US)
        when (normalizedType) {
            "image/png" -> return ImageFormat("png", "image/png")
            "image/jpeg", "image/jpg" -> return ImageFormat("jpg", "image/jpeg")
            "image/webp" -> return ImageFormat("webp", "image/webp")
            "image/heic", "image/heif" -> return ImageFormat("heic", "image/heic")
            "image/gif" -> return ImageFormat("gif", "image/gif")
            "image/bmp" -> return ImageFormat("bmp", "image/bmp")
        }

        // Fall back to the file signature, then to the URL's extension.
        if (bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
            return ImageFormat("jpg", "image/jpeg")
        }
        if (bytes.size >= 8 &&
            bytes[0] == 0x89.toByte() &&
            bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x4E.toByte() &&
            bytes[3] == 0x47.toByte()
        ) {
            return ImageFormat("png", "image/png")
        }
        if (bytes.size >= 12 &&
            String(bytes, 0, 4, Charsets.UTF_8) == "RIFF" &&
            String(bytes, 8, 4, Charsets.UTF_8) == "WEBP"
        ) {
            return ImageFormat("webp", "image/webp")
        }
        if (bytes.size >= 3 && String(bytes, 0, 3, Charsets.UTF_8) == "GIF") {
            return ImageFormat("gif", "image/gif")
        }
        if (bytes.size >= 2 && bytes[0] == 'B'.code.toByte() && bytes[1] == 'M'.code.toByte()) {
            return ImageFormat("bmp", "image/bmp")
        }

        // The query is cut off first, so "x/qr.JPEG?sig=1" gives "jpeg"; a URL with no dot gives
        // an empty extension and an exception.
        val extension = url.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.US)
        return when (extension) {
            "png" -> ImageFormat("png", "image/png")
            "jpg", "jpeg" -> ImageFormat("jpg", "image/jpeg")
            "webp" -> ImageFormat("webp", "image/webp")
            "heic", "heif" -> ImageFormat("heic", "image/heic")
            "gif" -> ImageFormat("gif", "image/gif")
            "bmp" -> ImageFormat("bmp", "image/bmp")
            else -> throw IOException("Unsupported QR image format")
        }
    }

    /**
     * On Android 10 and above the row is inserted pending and published once written; below that
     * it points at an absolute path in the public Pictures/CloudSleep folder, which needs the
     * permission asked for in beginSave.
     */
    private suspend fun saveToMediaStore(image: DownloadedImage): Uri = withContext(Dispatchers.IO) {
        // The millisecond timestamp makes each saved file name distinct between saves.
        val baseName = "cloudsleep_community_qr_${System.currentTimeMillis()}"
        val fullName = "$baseName.${image.extension}"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fullName)
            put(MediaStore.MediaColumns.TITLE, fullName.substringBeforeLast('.', fullName))
            put(MediaStore.MediaColumns.MIME_TYPE, image.mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CloudSleep")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CloudSleep")
                if (!directory.exists() && !directory.mkdirs()) {
                    throw IOException("Cannot create Pictures/CloudSleep")
                }
                put(MediaStore.MediaColumns.DATA, File(directory, fullName).absolutePath)
            }
        }
        val resolver = contentResolver
        // Any failure after the insert deletes the row, so no empty entry is left in the gallery.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore insert failed")
        try {
            resolver.openOutputStream(uri, "w")?.use { output ->
                image.file.inputStream().use { input -> input.copyTo(output) }
            } ?: throw IOException("MediaStore output failed")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // Clearing IS_PENDING makes the finished image visible to other apps.
                resolver.update(uri, publishValues, null, null)
            }
            uri
        } catch (exception: Exception) {
            resolver.delete(uri, null, null)
            throw exception
        }
    }

    private fun setSaving(value: Boolean) {
        saving = value
        binding.saveButton.isEnabled = !value
        binding.savingIndicator.isVisible = value
        // The button is disabled while saving, and the label and indicator show progress.
        binding.saveButton.setText(if (value) R.string.community_group_saving else R.string.community_group_save)
    }

    private fun deleteTemporaryFiles() {
        // Copies the set under its own lock, since iterating a synchronized set needs manual
        // locking and deleteTempFile removes entries while the loop runs.
        val files = synchronized(temporaryFiles) { temporaryFiles.toList() }
        files.forEach(::deleteTempFile)
    }

    private fun deleteTempFile(file: File) {
        // Delete errors are swallowed, and the file leaves the tracking set even if deletion
        // failed.
        runCatching { if (file.exists()) file.delete() }
        temporaryFiles.remove(file)
    }

    /**
     * Carries the HTTP status so beginSave can retry on 401 or 403; as an IOException it is
     * otherwise handled like any other download failure.
     */
    class CdnHttpException(val statusCode: Int) : IOException("CDN HTTP $statusCode")
}

/**
 * Temp file plus the extension and MIME type chosen by resolveImageFormat, used for the MediaStore
 * name and type.
 */
private data class DownloadedImage(
    val file: File,
    val extension: String,
    val mimeType: String,
)

private data class ImageFormat(
    val extension: String,
    val mimeType: String,
)
