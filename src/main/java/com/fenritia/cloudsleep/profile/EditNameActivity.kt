/*
 * Edits a display name: it reads the current name from the intent, shows it in a field capped at
 * 24 characters and returns a changed name as an activity result. setupWindow makes the window
 * draw edge to edge behind transparent bars, so setupListeners pads the content by the system
 * insets before wiring back, save and keyboard submit. Every text change runs updateValidation,
 * which refreshes the counter and the save button, and submitName repeats the same check before
 * returning the name with RESULT_OK. currentName must be loaded before setupListeners, since
 * validation compares against it.
 */
package com.fenritia.cloudsleep.profile

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.tellalor.base.BaseVBActivity
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityEditNameBinding
import com.fenritia.cloudsleep.utils.InsetsPaddingListener
import com.fenritia.cloudsleep.view.StatusBarStyler
import listeners.ViewAttachListener
import mvvm.BaseModel
import viewmodel.CommonViewModel

class EditNameActivity : BaseVBActivity<ActivityEditNameBinding, BaseModel, CommonViewModel>() {

    var currentName: String = ""

    override val bindingInflater: (LayoutInflater) -> ActivityEditNameBinding =
        ActivityEditNameBinding::inflate

    override fun createViewModel(): CommonViewModel =
        CommonViewModel(4)

    override fun loadExtras() {
        currentName = intent?.getStringExtra("extra_current_name").orEmpty()
    }

    override fun setupListeners() {
        // Keep the content's original padding and add the system bar insets to it
        val content = binding.llContent
        val paddingLeft = content.paddingLeft
        val paddingTop = content.paddingTop
        val paddingRight = content.paddingRight
        val paddingBottom = content.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(
            content,
            InsetsPaddingListener(true, paddingLeft, paddingTop, paddingRight, paddingBottom)
        )
        // An attached view is asked for a fresh inset pass now; a detached one has the request
        // handed to ViewAttachListener for when it attaches.
        if (content.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(content)
        } else {
            content.addOnAttachStateChangeListener(ViewAttachListener(content, 2))
        }

        binding.ivBack.setOnClickListener {
            finish()
        }

        binding.tvSave.setOnClickListener {
            submitName()
        }

        // The filter stops typing or pasting past 24 characters, so the 24 upper bound in
        // validation is not reached from the field alone.
        binding.etName.filters = arrayOf(
            InputFilter.LengthFilter(24)
        )
        // The watcher is added before setText, so filling in the current name already triggers
        // updateValidation once through afterTextChanged.
        binding.etName.addTextChangedListener(nameWatcher)
        binding.etName.setText(currentName)
        // Puts the cursor after the last character, e.g. at 3 for "Ann".
        binding.etName.setSelection(binding.etName.text?.length ?: 0)
        // Both the IME search action and a hardware Enter key-down submit; returning true consumes
        // the event, and Enter key-up returns false, so one press submits once.
        binding.etName.setOnEditorActionListener { _, actionId, event ->
            val actionSearch = EditorInfo.IME_ACTION_SEARCH
            val keyEnter = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            if (actionId == actionSearch || keyEnter) {
                submitName()
                true
            } else {
                false
            }
        }

        updateValidation()
        // Posting defers focus and the soft-keyboard request to a later turn of the message queue,
        // after the current setup has finished.
        binding.etName.post {
            binding.etName.requestFocus()
            ContextCompat.getSystemService(this, InputMethodManager::class.java)
                ?.showSoftInput(binding.etName, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun showsBackButton(): Boolean = true

    /**
     * Only afterTextChanged does work, so validation runs once per edit with the final text.
     */
    val nameWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            updateValidation()
        }
    }

    fun updateValidation() {
        val enteredName = binding.etName.text?.toString().orEmpty()
        // Passes the current length and 24 as format arguments, e.g. 3 and 24 for "Ann".
        binding.tvCount.text = getString(
            R.string.profile_name_characters_left,
            enteredName.length,
            24
        )

        // A name is accepted with 2 to 24 characters and only if it differs from the current one
        val isValid = enteredName.length in 2..24 &&
            enteredName != currentName
        // With current name "Ann", typing "A" or "Ann" disables Save, while "Anna" enables it.
        binding.tvSave.isEnabled = isValid
        binding.tvSave.setTextColor(
            ContextCompat.getColor(
                this,
                if (isValid) R.color.profile_name_valid else R.color.profile_name_invalid
            )
        )
    }

    /**
     * Content drawn behind transparent bars is why setupListeners adds inset padding; a false
     * light appearance asks for light bar icons.
     */
    override fun setupWindow() {
        val window = window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StatusBarStyler.applyWindowStyle(window)
        }

        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }

    /**
     * Rechecks the rule because the keyboard path calls this even while Save is disabled; an
     * invalid name leaves the screen open with no result.
     */
    fun submitName() {
        val enteredName = binding.etName.text?.toString().orEmpty()
        if (enteredName.length in 2..24 &&
            enteredName != currentName
        ) {
            setResult(
                RESULT_OK,
                Intent().putExtra("extra_selected_name", enteredName)
            )
            finish()
        }
    }
}
