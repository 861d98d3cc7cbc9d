/*
 * Shows a full-screen dialog where the user types a name for each selected audio item, one text
 * field per item, and hands the names back as a fragment result. The selections come from a JSON
 * string in the arguments and are decoded on first use. The draft names, the focused row and two
 * flags survive recreation through the saved state. Each edit updates draftNames, that row's
 * counter and the confirm button. Confirming validates every field, marks ownership as transferred
 * and posts URIs, names and flags. Cancelling releases persisted read grants instead, unless
 * ownership was already transferred or the grants were already released.
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.view.StatusBarStyler
import com.fenritia.cloudsleep.view.visual.AppBackButton
import com.fenritia.cloudsleep.useraudio.selection.ItemUploader
import com.fenritia.cloudsleep.useraudio.selection.SelectionNameValidator

import compat.SystemBarsHelper

import java.util.function.Consumer

import uikit.areNamesValid
import uikit.buttonBackground
import uikit.createButton
import uikit.createTextView
import uikit.dpToPx
import uikit.roundedBackground
import uikit.themedContext

class UserAudioBatchNamingDialogFragment : DialogFragment() {

    /**
     * Decoded lazily, so the arguments are read only on first access. Missing or malformed JSON
     * gives an empty list, and then no rows are built.
     */
    private val selections by lazy { decodeSelections(requireArguments().getString(ARG_SELECTIONS)) }
    /**
     * Rebuilt in onCreateView and cleared in onDestroyView; position i always matches
     * selections[i], which confirm relies on when it pairs fields with selections.
     */
    private val editTexts = mutableListOf<EditText>()
    private var confirmButton: AppCompatButton? = null
    /**
     * Holds each row's text outside the views, so names survive view destruction and are written
     * to the saved state.
     */
    private var draftNames = emptyList<String>()
    /**
     * Index into editTexts of the row that last gained focus; -1 means no row.
     */
    private var focusedIndex = -1
    /**
     * Read once by the first onResume after creation and then reset to -1, so later resumes fall
     * back to focusedIndex.
     */
    private var pendingFocusIndex = -1
    /**
     * Set by confirm just before the result is posted. Once set, it disables the confirm button
     * and stops releasePermissions from dropping the grants.
     */
    private var ownershipTransferred = false
    /**
     * Makes releasePermissions run at most once, even across recreation, because the flag is saved
     * with the state.
     */
    private var permissionsReleased = false
    private var windowEffects: UserAudioNamingBackdrop? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // Saved drafts are used only when their count matches the selections. For example, 2 saved
        // names for 3 selections are discarded, and every row starts from its defaultName.
        draftNames = savedInstanceState?.getStringArrayList(DRAFT_NAMES_KEY)
            ?.takeIf { it.size == selections.size }
            ?: selections.map(ItemUploader::defaultName)
        // With no saved state, a single selection focuses row 0; with zero or several selections,
        // the result is -1 and no row is focused.
        focusedIndex = savedInstanceState?.getInt(FOCUSED_NAME_KEY, -1)
            ?: selections.indices.singleOrNull() ?: -1
        pendingFocusIndex = focusedIndex
        ownershipTransferred = savedInstanceState?.getBoolean(OWNERSHIP_TRANSFERRED_KEY) == true
        permissionsReleased = savedInstanceState?.getBoolean(PERMISSIONS_RELEASED_KEY) == true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val themedContext = requireContext().themedContext()
        // Starts from an empty list so that the indices of the new fields line up with selections
        // again.
        editTexts.clear()
        val root = LinearLayout(themedContext).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(themedContext.dpToPx(34), themedContext.dpToPx(18), themedContext.dpToPx(34), themedContext.dpToPx(26))
        }
        val header = LinearLayout(themedContext).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                AppBackButton(themedContext, null).apply {
                    setOnClickListener { dialog?.cancel() }
                },
                LinearLayout.LayoutParams(themedContext.dpToPx(44), themedContext.dpToPx(44)),
            )
            addView(
                themedContext.createTextView(getString(R.string.user_audio_batch_naming_title), 22f, Color.WHITE).apply {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            // An empty 44dp view of the same size as the back button, so the weighted title sits
            // between two equal widths.
            addView(View(themedContext), LinearLayout.LayoutParams(themedContext.dpToPx(44), themedContext.dpToPx(44)))
        }
        root.addView(header)
        root.addView(
            themedContext.createTextView(getString(R.string.user_audio_batch_naming_subtitle), 14f, 0xb8e8effa.toInt()).apply {
                includeFontPadding = false
                TextViewCompat.setLineHeight(this, themedContext.dpToPx(21))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = themedContext.dpToPx(18)
            },
        )
        val scrollContent = LinearLayout(themedContext).apply {
            orientation = LinearLayout.VERTICAL
        }
        val scrollView = ScrollView(themedContext).apply {
            id = R.id.uaNameScrollView
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            isSmoothScrollingEnabled = false
            addView(scrollContent)
            // Whenever the scroll view's bounds change, an insets pass is posted on the host so
            // its bottom padding is worked out again.
            addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view?.post { view?.findViewById<View>(R.id.uaNameRoot)?.requestApplyInsets() }
                }
            }
        }
        // Builds one row per selection: a header with the numbered title and a counter, then the
        // input field.
        selections.forEachIndexed { index, selection ->
            // Each row gets its own themed context.
            val itemContext = requireContext().themedContext()
            val item = LinearLayout(itemContext).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(itemContext.dpToPx(2), 0, itemContext.dpToPx(2), itemContext.dpToPx(14))
            }
            val itemHeader = LinearLayout(itemContext).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    itemContext.createTextView("${index + 1}. ${selection.title}", 13f, 0xb8e8effa.toInt()).apply {
                        gravity = Gravity.START
                        includeFontPadding = false
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
            val input = EditText(itemContext).apply {
                id = View.generateViewId()
                // View-state saving is off, so the text is restored from draftNames and not by the
                // framework; the generated ids would also differ after recreation.
                isSaveEnabled = false
                tag = "user_audio_name_${index}"
                inputType = InputType.TYPE_CLASS_TEXT
                isFocusableInTouchMode = true
                showSoftInputOnFocus = true
                // Falls back to defaultName when draftNames has no entry at this index.
                setText(draftNames.getOrElse(index) { selection.defaultName })
                setSelection(text.length)
                setSingleLine(true)
                textSize = 18f
                setTextColor(Color.WHITE)
                setHintTextColor(0x6bdae4f2)
                setHint(R.string.user_audio_batch_naming_hint)
                contentDescription = "${index + 1}. ${selection.title}"
                // Caps input at 5 characters, the same maximum the counter shows.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                background = itemContext.roundedBackground(18)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    textCursorDrawable = GradientDrawable().apply {
                        setSize(itemContext.dpToPx(2), itemContext.dpToPx(22))
                        setColor(0xff79d9ff.toInt())
                    }
                }
                setPadding(itemContext.dpToPx(18), 0, itemContext.dpToPx(18), 0)
                // On gaining focus, records this row as focused, moves the cursor to the end and
                // scrolls the field fully into view.
                onFocusChangeListener = View.OnFocusChangeListener { focusedInput, hasFocus ->
                    if (!hasFocus) return@OnFocusChangeListener
                    focusedIndex = index
                    (focusedInput as EditText).setSelection(focusedInput.text.length)
                    scrollFieldIntoView(focusedInput)
                }
                setOnClickListener {
                    it.requestFocus()
                    itemContext.getSystemService(InputMethodManager::class.java)
                        ?.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            val counter = itemContext.createTextView("", 12f, Color.WHITE).apply {
                includeFontPadding = false
                setPadding(itemContext.dpToPx(10), 0, 0, 0)
            }
            itemHeader.addView(counter)
            item.addView(itemHeader)
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(editable: Editable?) {
                    // The index check keeps a draftNames list of a different length from throwing.
                    if (index in draftNames.indices) {
                        // Replaces the list with a copy instead of changing it in place, since
                        // draftNames is declared as a read-only List.
                        draftNames = draftNames.toMutableList().also { it[index] = input.text.toString() }
                    }
                    updateCounter(counter, input.text.toString())
                    updateConfirmButton()
                }
            })
            editTexts += input
            updateCounter(counter, input.text.toString())
            item.addView(
                input,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemContext.dpToPx(54)).apply {
                    topMargin = itemContext.dpToPx(8)
                },
            )
            scrollContent.addView(item)
        }
        root.addView(
            scrollView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = themedContext.dpToPx(20)
                bottomMargin = themedContext.dpToPx(20)
            },
        )
        val actions = LinearLayout(themedContext).apply {
            addView(
                themedContext.createButton(R.string.rename_cancel, 6, false).apply {
                    id = R.id.uaNameCancelButton
                    setTextColor(0xd1ebf1fa.toInt())
                    background = themedContext.buttonBackground(highlighted = false)
                    setOnClickListener { dialog?.cancel() }
                },
                LinearLayout.LayoutParams(0, themedContext.dpToPx(52), 1f),
            )
            addView(
                themedContext.createButton(R.string.user_audio_batch_naming_confirm, 4, false).apply {
                    id = R.id.uaNameConfirmButton
                    background = themedContext.buttonBackground(highlighted = true)
                    setOnClickListener { confirm() }
                },
                LinearLayout.LayoutParams(0, themedContext.dpToPx(52), 1f).apply {
                    marginStart = themedContext.dpToPx(12)
                },
            )
        }
        confirmButton = actions.findViewById(R.id.uaNameConfirmButton)
        root.addView(actions)
        // Runs after every row is built, so the check sees all the fields.
        updateConfirmButton()
        val host = FrameLayout(themedContext).apply {
            id = R.id.uaNameRoot
            setBackgroundColor(0x7a010814)
            addView(
                root,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL),
            )
            // When the window loses focus, the previously focused field takes focus again before
            // the next draw, with its cursor at the end.
            viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
                if (!hasFocus) OneShotPreDrawListener.add(this) {
                    val previous = editTexts.getOrNull(focusedIndex)
                    previous?.requestFocus()
                    previous?.let { previous.text?.length?.let(previous::setSelection) }
                }
            }
            addOnLayoutChangeListener { _, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom,
                ->
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) post { requestApplyInsets() }
            }
            // Sets the bottom padding to the keyboard height while the keyboard shows, otherwise
            // to the navigation bar plus 8dp. For example, a keyboard 900px tall gives 900; with
            // no keyboard, a 48px bar at density 2 gives 48 + 16 = 64. Returning CONSUMED passes
            // no insets to the children.
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                val navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
                val target = if (visible && ime.bottom > 0) ime.bottom else navigationBottom + themedContext.dpToPx(8)
                updatePadding(bottom = target)
                WindowInsetsCompat.CONSUMED
            }
        }
        return host
    }

    override fun onStart() {
        super.onStart()
        // Taps outside do not cancel, so grants are released only through the back button, the
        // cancel button or a system cancel.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Clearing these flags lets the dialog window take focus and show the soft keyboard
            // for its fields.
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            WindowCompat.setDecorFitsSystemWindows(this, false)
            // The window is not resized for the keyboard, because the insets listener above pads
            // the host itself.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            setDimAmount(0f)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setStatusBarColor(Color.TRANSPARENT)
            setNavigationBarColor(Color.TRANSPARENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SystemBarsHelper.configureCutout(this)
                StatusBarStyler.applyWindowStyle(this)
            }
            val controller = WindowCompat.getInsetsController(this, decorView)
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            // A new backdrop is built on each start. From API 31 onward, blur follows the system
            // cross-window blur setting through a listener on the main executor; on older versions
            // blur is turned off.
            windowEffects = UserAudioNamingBackdrop(requireActivity().window, this, requireView(), viewLifecycleOwner).also { effects ->
                effects.active = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val listener = Consumer<Boolean> { enabled -> effects.setBlurEnabled(enabled) }
                    effects.blurListener = listener
                    windowManager.addCrossWindowBlurEnabledListener(requireView().context.mainExecutor, listener)
                } else {
                    effects.setBlurEnabled(false)
                }
            }
        }
        // Restores focus to the remembered row, if there is one, once the window is set up.
        editTexts.getOrNull(focusedIndex)?.requestFocus()
        view?.let { ViewCompat.requestApplyInsets(it) }
    }

    override fun onResume() {
        super.onResume()
        // Prefers the index left over from creation on the first resume; later resumes use the
        // last focused row.
        val targetIndex = pendingFocusIndex.takeIf { it >= 0 } ?: focusedIndex
        pendingFocusIndex = -1
        val rootView = view ?: return
        // Deferred to just before the next draw, so layout has given the field and the scroll view
        // their sizes for scrollFieldIntoView.
        OneShotPreDrawListener.add(rootView) {
            val editText = editTexts.getOrNull(targetIndex) ?: return@add
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            scrollFieldIntoView(editText)
        }
    }

    override fun onStop() {
        windowEffects?.let { effects ->
            // Detach the cross-window blur listener and fall back to the solid scrim.
            effects.active = false
            effects.generation++
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                effects.blurListener?.let { listener ->
                    effects.dialogWindow.windowManager.removeCrossWindowBlurEnabledListener(listener)
                }
            }
            effects.blurListener = null
            effects.blurJob?.cancel(null)
            effects.blurJob = null
            effects.contentView.setBackgroundColor(0x7a010814)
        }
        // Dropped so that the next onStart builds a fresh backdrop and registers a fresh listener.
        windowEffects = null
        super.onStop()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Cancelling means the names were not accepted, so the persisted grants are handed back.
        // Dismissal through confirm does not pass through here.
        releasePermissions()
        super.onCancel(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Takes the live text while views exist; otherwise keeps the drafts that onDestroyView
        // captured.
        if (editTexts.isNotEmpty()) {
            draftNames = editTexts.map { editText -> editText.text.toString() }
        }
        outState.putStringArrayList(DRAFT_NAMES_KEY, ArrayList(draftNames))
        outState.putInt(FOCUSED_NAME_KEY, focusedIndex)
        outState.putBoolean(OWNERSHIP_TRANSFERRED_KEY, ownershipTransferred)
        outState.putBoolean(PERMISSIONS_RELEASED_KEY, permissionsReleased)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        if (editTexts.isNotEmpty()) {
            draftNames = editTexts.map { editText -> editText.text.toString() }
        }
        editTexts.clear()
        confirmButton = null
        super.onDestroyView()
    }

    /**
     * Maps the field's bounds into the scroll view's coordinates and scrolls by the smallest
     * amount that shows the whole field. For example, with visible 0..600 and a field at 580..634,
     * it scrolls down 34; a field already inside the range gives 0, and nothing moves.
     */
    private fun scrollFieldIntoView(field: EditText) {
        val scrollView = view?.findViewById<ScrollView>(R.id.uaNameScrollView) ?: return
        val focusedBounds = Rect()
        field.getDrawingRect(focusedBounds)
        scrollView.offsetDescendantRectToMyCoords(field, focusedBounds)
        val visibleTop = scrollView.scrollY + scrollView.paddingTop
        val visibleBottom = scrollView.scrollY + scrollView.height - scrollView.paddingBottom
        val offset = when {
            focusedBounds.bottom > visibleBottom -> focusedBounds.bottom - visibleBottom
            focusedBounds.top < visibleTop -> focusedBounds.top - visibleTop
            else -> 0
        }
        if (offset != 0) scrollView.scrollBy(0, offset)
    }

    private fun updateConfirmButton() {
        // Disabled, and drawn at 42% opacity, once ownership has been transferred or when
        // areNamesValid rejects the current texts.
        val enabled = !ownershipTransferred && areNamesValid(editTexts.map { editText -> editText.text.toString() })
        confirmButton?.isEnabled = enabled
        confirmButton?.alpha = if (enabled) 1f else 0.42f
    }

    private fun updateCounter(counter: TextView, value: String) {
        // Counts the trimmed text, so " ab " shows 2 of 5. The color switches from the first value
        // to the second whenever validate throws for the raw value.
        val characterCount = value.trim().length
        counter.text = getString(R.string.user_audio_name_counter, characterCount, 5)
        counter.contentDescription = getString(
            R.string.user_audio_name_counter_description,
            characterCount,
            5,
        )
        val valid = runCatching { SelectionNameValidator.validate(value) }.isSuccess
        counter.setTextColor(if (valid) 0xb8e8effa.toInt() else 0xffff8795.toInt())
    }

    /**
     * Builds (index, selection, validated name) for every row. At the first field that fails,
     * focus moves to it, it shows the exception message, and confirm returns without posting
     * anything.
     */
    private fun confirm() {
        val entries = editTexts.mapIndexed { index, field ->
            Triple(index, selections[index], runCatching { SelectionNameValidator.validate(field.text.toString()) }.getOrElse { error ->
                field.requestFocus()
                field.error = error.message
                return
            })
        }
        // Set before the result is posted, so a later cancel path finds ownership transferred and
        // leaves the grants in place.
        ownershipTransferred = true
        // Three parallel lists in row order, so the same position in each list refers to the same
        // item.
        parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(
            RESULT_URIS to entries.map { it.second.uri },
            RESULT_NAMES to entries.map { it.third },
            RESULT_FLAGS to entries.map { it.second.flags },
        ))
        dismiss()
    }

    private fun releasePermissions() {
        // Skips the work if the receiver already owns the grants or if they were released before.
        if (ownershipTransferred || permissionsReleased) return
        permissionsReleased = true
        val resolver = requireContext().contentResolver
        selections.forEach { selection ->
            val flags = selection.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (flags != 0) runCatching { resolver.releasePersistableUriPermission(Uri.parse(selection.uri), flags) }
        }
    }

    companion object {
        private const val ARG_SELECTIONS = "selections"
        private const val DRAFT_NAMES_KEY = "draft_names"
        private const val FOCUSED_NAME_KEY = "focused_name"
        private const val OWNERSHIP_TRANSFERRED_KEY = "ownership_transferred"
        private const val PERMISSIONS_RELEASED_KEY = "permissions_released"

        const val REQUEST_KEY = "user_audio_batch_names"
        const val RESULT_URIS = "uris"
        const val RESULT_NAMES = "names"
        const val RESULT_FLAGS = "flags"

        /**
         * Serializes the list into a JSON string argument, which decodeSelections reads back.
         */
        fun newInstance(selections: ArrayList<ItemUploader>) =
            UserAudioBatchNamingDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SELECTIONS, Gson().toJson(selections))
                }
            }

        /**
         * A null string or a parse error both end up as an empty list, through runCatching and
         * orEmpty.
         */
        private fun decodeSelections(json: String?): List<ItemUploader> = runCatching {
            Gson().fromJson<List<ItemUploader>>(json, object : TypeToken<List<ItemUploader>>() {}.type)
        }.getOrNull().orEmpty()
    }
}
