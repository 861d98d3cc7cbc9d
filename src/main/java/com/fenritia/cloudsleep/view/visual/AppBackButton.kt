package com.fenritia.cloudsleep.view.visual

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.fenritia.cloudsleep.R

/** The screens' back button: the back arrow on a clear ground. */
class AppBackButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
    init {
        setImageResource(R.drawable.ic_arrow_back)
        setBackgroundColor(0)
        contentDescription = context.getString(R.string.mix_square_back)
        scaleType = ScaleType.CENTER_INSIDE
    }
}
