/*
 * A floating play status bar that inflates its layout, keeps references to its buttons and text
 * views for callers to update, and forwards taps on the countdown, play and mixing buttons to the
 * matching optional callbacks.
 */
package com.fenritia.cloudsleep.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenritia.cloudsleep.R

class FloatingPlayStatusBar : ConstraintLayout, View.OnClickListener {

    lateinit var rootViewContainer: View
    lateinit var counterDownBtn: ImageView
    lateinit var floatingPlayBtn: ImageView
    lateinit var audioMixingBtn: ImageView
    lateinit var floatingPlayTitle: TextView
    lateinit var floatingCounterDownTime: TextView

    var onCounterDownClick: (() -> Unit)? = null
    var onPlayBtnClick: (() -> Unit)? = null
    var onAudioMixingClick: (() -> Unit)? = null

    /**
     * The only constructor takes attributes, so this view is built from XML; each of the six ids
     * is looked up here and stored in its lateinit property.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_floating_play_status_bar, this, true)
        rootViewContainer = findViewById(R.id.rootViewContainer)
        counterDownBtn = findViewById(R.id.counterDownBtn)
        floatingPlayBtn = findViewById(R.id.floatingPlayBtn)
        audioMixingBtn = findViewById(R.id.audioMixingBtn)
        floatingPlayTitle = findViewById(R.id.floatingPlayTitle)
        floatingCounterDownTime = findViewById(R.id.floatingCounterDownTime)

        counterDownBtn.setOnClickListener(this)
        floatingPlayBtn.setOnClickListener(this)
        audioMixingBtn.setOnClickListener(this)
    }

    /**
     * One listener serves all three buttons and routes by view id; an unset callback or any other
     * id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.counterDownBtn -> {
                onCounterDownClick?.invoke()
            }

            R.id.floatingPlayBtn -> {
                onPlayBtnClick?.invoke()
            }

            R.id.audioMixingBtn -> {
                onAudioMixingClick?.invoke()
            }
        }
    }
}
