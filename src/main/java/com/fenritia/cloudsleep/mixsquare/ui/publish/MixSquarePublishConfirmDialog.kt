/*
 * Shows a read-only preview of the publish form held in the activity-scoped view model and sends
 * the user's confirmation back to it. The view binding exists only between onCreateView and
 * onDestroyView. onStart styles and sizes the dialog window, while onViewCreated wires the buttons
 * and collects uiState whenever the view is at least STARTED. Each emission redraws the texts,
 * cover and button states. The cover and errorShown fields remember the last rendered values, so
 * the image reloads only when the cover changes and a toast appears once per error.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.DialogMixSquarePublishConfirmBinding
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishCover
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishOrigin
import com.bumptech.glide.load.engine.DiskCacheStrategy
import imagecache.CoverCacheModel
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class MixSquarePublishConfirmDialog : DialogFragment() {

    /**
     * Scoped to the activity, so the dialog reads and changes the same form state as the screen
     * that opened it.
     */
    private val viewModel: MixSquarePublishViewModel by activityViewModels()
    private var binding: DialogMixSquarePublishConfirmBinding? = null
    /**
     * Last cover passed to Glide, compared with form.cover by equality so that repeated emissions
     * with an equal cover skip the reload.
     */
    private var cover: MixSquarePublishCover? = null
    /**
     * Holds showError from the previous emission, so a toast fires only when showError turns from
     * false to true.
     */
    private var errorShown: Boolean = false

    /**
     * Throws IllegalArgumentException if called before onCreateView or after onDestroyView.
     */
    private fun requireBinding(): DialogMixSquarePublishConfirmBinding = requireNotNull(binding)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = DialogMixSquarePublishConfirmBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // Cancels any pending Glide load into the image before the binding is dropped.
        binding?.coverImage?.let { Glide.with(it).clear(it) }
        // Reset along with errorShown so a recreated view loads the cover again and can show a
        // toast again.
        cover = null
        errorShown = false
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            }
            attributes = attributes.apply {
                dimAmount = 0.74f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // A radius of 10 dp, which is 30 px at density 3; only set on Android 12 and
                    // later, like the blur flag.
                    blurBehindRadius = (10 * resources.displayMetrics.density).roundToInt()
                }
            }
            // Width is the screen minus 36 dp, at least 1 px and at most 420 dp. For example, a
            // 1080 px screen at density 3 gives 1080 − 108 = 972, under the cap of 1260. A 2560 px
            // screen at density 2 gives 2488, which is capped to 840.
            val screenWidth = resources.displayMetrics.widthPixels -
                (36 * resources.displayMetrics.density).roundToInt()
            setLayout(
                screenWidth.coerceAtLeast(1).coerceAtMost((420 * resources.displayMetrics.density).roundToInt()),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireBinding().cancelButton.setOnClickListener { dismiss() }
        requireBinding().closeButton.setOnClickListener { dismiss() }
        requireBinding().confirmButton.setOnClickListener { viewModel.confirmPublish() }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return, so the view is redrawn from
            // the latest state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    val binding = requireBinding()
                    val form = state.form
                    val isEdit = form.origin is MixSquarePublishOrigin.Edit
                    binding.headerTitle.setText(
                        if (isEdit) R.string.mix_square_publish_edit_preview_title
                        else R.string.mix_square_publish_confirm_title,
                    )
                    binding.confirmText.setText(
                        when {
                            // The submitting label overrides both the edit and the publish labels.
                            state.isSubmitting -> R.string.mix_square_publish_submitting
                            isEdit -> R.string.mix_square_publish_edit_confirm
                            else -> R.string.mix_square_publish_confirm
                        },
                    )
                    binding.titleText.text = form.title
                    binding.recipeSummaryText.text = getString(
                        R.string.mix_square_recipe_summary_format,
                        form.recipe.size,
                    )
                    // Names of the official tags whose ids are in the form, in the order of
                    // state.tags.items.
                    val selectedTags = state.tags.items
                        .filter { it.tagId in form.officialTagIds }
                        .map { it.name }
                    // A blank custom tag turns into an empty string and is filtered out. For
                    // example, Rain and Piano plus the custom tag "night" give "Rain · Piano ·
                    // night".
                    binding.tagsText.text = (selectedTags + form.customTag.ifBlank { null }.orEmpty())
                        .filter(String::isNotBlank)
                        .joinToString(" · ")
                    if (cover != form.cover) {
                        cover = form.cover
                        val coverModel = when (val currentCover = form.cover) {
                            is MixSquarePublishCover.Default -> {
                                val defaultCoverId = currentCover.defaultCoverId
                                val sourceUrl = currentCover.displayUri
                                // Default covers get a stable cache key derived from their id.
                                val keyedSource = if (defaultCoverId > 0) {
                                    sourceUrl.trim().ifEmpty { null }?.let {
                                        CoverCacheModel(it, "mix-square-cover:v1:default:$defaultCoverId", 0)
                                    }
                                } else {
                                    null
                                }
                                keyedSource?.toGlideModel() ?: currentCover.displayUri
                            }
                            else -> currentCover.displayUri
                        }
                        // Clears the earlier request so an old cover cannot finish loading over
                        // the new one.
                        Glide.with(binding.coverImage).clear(binding.coverImage)
                        Glide.with(binding.coverImage)
                            .load(coverModel)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .centerCrop()
                            .dontAnimate()
                            .into(binding.coverImage)
                    }
                    binding.progressBar.isVisible = state.isSubmitting
                    if (state.showError && !errorShown) {
                        val messageRes = state.errorMessageRes
                        // A resource id of 0 shows no toast, but the error still counts as shown.
                        if (messageRes != 0) {
                            Toast.makeText(requireContext(), messageRes, Toast.LENGTH_LONG).show()
                        }
                    }
                    // Updated on every emission, so once the error clears, a later error shows its
                    // toast again.
                    errorShown = state.showError
                    val interactive = !state.isSubmitting
                    binding.closeButton.isEnabled = interactive
                    binding.cancelButton.isEnabled = interactive
                    binding.confirmButton.isEnabled = interactive
                    binding.closeButton.alpha = if (state.isSubmitting) 0.46f else 1f
                    binding.cancelButton.alpha = if (state.isSubmitting) 0.46f else 1f
                    binding.confirmButton.alpha = if (state.isSubmitting) 0.78f else 1f
                    binding.confirmButton.setBackgroundResource(
                        if (state.isSubmitting) R.drawable.bg_mix_square_prompt_light_button_disabled
                        else R.drawable.bg_mix_square_prompt_light_button,
                    )
                    // Keeps the spoken label in step with the visible one, including the
                    // submitting text.
                    binding.confirmButton.contentDescription = binding.confirmText.text
                    // Keep the dialog modal while publishing is in progress.
                    isCancelable = interactive
                    // Touches outside the dialog never dismiss it, even when the dialog is
                    // cancelable.
                    dialog?.setCanceledOnTouchOutside(false)
                }
            }
        }
    }

}
