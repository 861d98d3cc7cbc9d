/*
 * Builds one post row of the mine list in code, with no layout resource. MixSquareMineStat pairs a
 * fixed name with a number label, and three of them make the stats row. The row lays a full-size
 * click area under a vertical stack of three bands: badge and date, then cover and texts, then
 * stats and the two buttons. Most child views are public, so code outside the view sets their
 * texts and listeners directly. Only bindCover and setColumnCount act on the row's own private
 * state.
 */
package com.fenritia.cloudsleep.mixsquare.ui.mine

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import uikit.Ui

/** One count of a post row: a small dot and its number ([label]). */
class MixSquareMineStat(context: Context, name: String) : LinearLayout(context) {
    /**
     * Only the number is kept as a field; the name text is built once in init from the name
     * argument and is never reachable afterwards.
     */
    val label = TextView(context).apply { textSize = 11f; setTextColor(Color.parseColor("#B2BECE")); includeFontPadding = false }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // -2 is WRAP_CONTENT, and the 4dp end margin keeps the name off the number.
        addView(TextView(context).apply { text = name; textSize = 10f; setTextColor(Color.parseColor("#7F90A8")) }, LayoutParams(-2, -2).apply { marginEnd = Ui.dp(4) })
        addView(label, LayoutParams(-2, -2))
    }
}

/**
 * A row of the mine screen, built in code: status badge, cover and texts, the post's counts and the
 * two buttons. [clickArea] covers the row for a post's more actions; [actionsEnabled] is what the
 * adapter last allowed.
 */
class MixSquareMineItemView(context: Context) : FrameLayout(context) {
    /**
     * Private, so its image changes only through bindCover; coverRow gives it a fixed 64dp square,
     * and CENTER_CROP fills that square without distortion.
     */
    private val cover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val statusBadge = TextView(context).apply { textSize = 10f; setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(8), Ui.dp(2)) }
    val titleText = TextView(context).apply { textSize = 16f; setTextColor(Color.parseColor("#F7F3EE")); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    val statusDetail = TextView(context).apply { textSize = 11f; maxLines = 2 }
    val recipeText = TextView(context).apply { textSize = 11f; setTextColor(Color.parseColor("#B2BECE")); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    val dateText = TextView(context).apply { textSize = 10f; setTextColor(Color.parseColor("#7F90A8")) }
    val playStat = MixSquareMineStat(context, context.getString(com.fenritia.cloudsleep.R.string.mixsquare_mine_stat_play))
    val likeStat = MixSquareMineStat(context, context.getString(com.fenritia.cloudsleep.R.string.mixsquare_mine_stat_like))
    val favoriteStat = MixSquareMineStat(context, context.getString(com.fenritia.cloudsleep.R.string.mixsquare_mine_stat_favorite))
    /**
     * Each stat wraps its content and carries a 14dp end gap, the last one included.
     */
    val statsRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        listOf(playStat, likeStat, favoriteStat).forEach { addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = Ui.dp(14) }) }
    }
    val coverRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(cover, LinearLayout.LayoutParams(Ui.dp(64), Ui.dp(64)))
        // The text column gets width 0 with weight 1, so it takes whatever the 64dp cover and its
        // 12dp start margin leave, and a long title ellipsizes instead of widening the row.
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleText)
            addView(statusDetail, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(3) })
            addView(recipeText, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(3) })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(12) })
    }
    /**
     * Being clickable and focusable, it takes taps that land on the row outside the buttons.
     */
    val clickArea = View(context).apply { isClickable = true; isFocusable = true }
    val moreButton = TextView(context).apply { gravity = Gravity.CENTER; setPadding(Ui.dp(14), 0, Ui.dp(14), 0) }
    val editButton = TextView(context).apply { gravity = Gravity.CENTER; textSize = 12f; setPadding(Ui.dp(14), 0, Ui.dp(14), 0) }
    var actionsEnabled = true
    private var columns = 1

    init {
        background = Ui.gradientBackground("#8F0B172C", "#2EFFFFFF", 18f)
        setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12))
        // Full width, with height from the content; a parent that adds the row with its own params
        // replaces these.
        layoutParams = LayoutParams(-1, -2)
        // The click area lies under the buttons, so they keep their own taps.
        addView(clickArea, LayoutParams(-1, -1))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(statusBadge, LinearLayout.LayoutParams(-2, -2))
                // A zero-width spacer with weight 1 pushes dateText to the right edge, whatever
                // the badge's width.
                addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                addView(dateText, LinearLayout.LayoutParams(-2, -2))
            })
            addView(coverRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(10) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The stats take the leftover width with weight 1, so both 34dp-tall buttons keep
                // their natural width at the right end.
                addView(statsRow, LinearLayout.LayoutParams(0, -2, 1f))
                addView(editButton, LinearLayout.LayoutParams(-2, Ui.dp(34)).apply { marginEnd = Ui.dp(8) })
                addView(moreButton, LinearLayout.LayoutParams(-2, Ui.dp(34)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(10) })
        }, LayoutParams(-1, -2))
    }

    /** In a grid of more columns the cover and texts wrap tighter. */
    fun setColumnCount(count: Int) {
        // Zero or negative counts act as one column, so 3 gives a 14sp title, while 1, 0 or -2
        // give 16sp.
        columns = count.coerceAtLeast(1)
        titleText.textSize = if (columns > 1) 14f else 16f
    }

    /** The cover at [url], or the plain placeholder when there is none. */
    fun bindCover(descriptionRes: Int, url: String) {
        // Set before the branch, so the description applies to the placeholder as well as to a
        // loaded image.
        cover.contentDescription = context.getString(descriptionRes)
        // A fresh drawable is made on each call and serves as the placeholder and also as the
        // error image.
        val placeholder = ColorDrawable(Color.parseColor("#25324A"))
        if (url.isBlank()) {
            // Clearing cancels any load still pending on this reused ImageView, so an earlier URL
            // cannot land on top of the placeholder later.
            Glide.with(cover).clear(cover)
            cover.setImageDrawable(placeholder)
        } else {
            // A failed load ends on the same placeholder, so it looks just like a row with no
            // cover.
            Glide.with(cover).load(url).placeholder(placeholder).error(placeholder).into(cover)
        }
    }
}
