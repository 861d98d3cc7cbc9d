package uikit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import app.media.DimenUtils
import com.fenritia.cloudsleep.R

/*
 * Builders for screens drawn in code on the app's dark night style (the user-audio naming dialog):
 * a themed context, dp sizes, plain texts and buttons, and their rounded backgrounds.
 */

/** A new context with the app's theme over this one, so AppCompat widgets can be built in it. */
fun Context.themedContext(): Context = ContextThemeWrapper(this, R.style.AppTheme)

/** [dp] in pixels (DimenUtils), for callers that hold a context. */
fun Context.dpToPx(dp: Int): Int = DimenUtils.dpToPx(dp)

fun Context.createTextView(text: CharSequence, sizeSp: Float, color: Int): TextView =
    TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
    }

/** A centred white-text button with [paddingDp] on both sides; [allCaps] as given. */
fun Context.createButton(textRes: Int, paddingDp: Int, allCaps: Boolean): AppCompatButton =
    AppCompatButton(this).apply {
        setText(textRes)
        textSize = 15f
        setTextColor(Color.WHITE)
        isAllCaps = allCaps
        gravity = Gravity.CENTER
        minHeight = 0
        minimumHeight = 0
        stateListAnimator = null
        setPadding(dpToPx(paddingDp), 0, dpToPx(paddingDp), 0)
    }

/** A pill background: a solid blue for the main action, a faint outlined one otherwise. */
fun Context.buttonBackground(highlighted: Boolean): Drawable =
    GradientDrawable().apply {
        cornerRadius = dpToPx(26).toFloat()
        if (highlighted) {
            setColor(0xff2f78c4.toInt())
        } else {
            setColor(0x1fffffff)
            setStroke(dpToPx(1), 0x3dffffff)
        }
    }

/** A faint outlined field background with [radiusDp] corners. */
fun Context.roundedBackground(radiusDp: Int): Drawable =
    GradientDrawable().apply {
        cornerRadius = dpToPx(radiusDp).toFloat()
        setColor(0x14ffffff)
        setStroke(dpToPx(1), 0x29ffffff)
    }

/**
 * Whether a batch of names may be confirmed: at least one, none blank. The full rules per name are
 * the validator's, checked on confirm.
 */
fun areNamesValid(names: List<String>): Boolean = names.isNotEmpty() && names.none { it.isBlank() }
