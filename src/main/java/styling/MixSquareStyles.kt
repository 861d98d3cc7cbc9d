package styling

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.fenritia.cloudsleep.R
import java.util.Locale
import uikit.Ui

/** The mine screen's badge look and the colour and wording of a post's status. */
object MixSquareStyles {
    fun dp(value: Int): Int = Ui.dp(value)

    /** A rounded badge of [fillColor] with a thin [strokeColor] outline. */
    fun badge(fillColor: String, strokeColor: String, radiusDp: Float): Drawable = GradientDrawable().apply {
        cornerRadius = dp(1) * radiusDp
        setColor(Color.parseColor(fillColor))
        setStroke(dp(1).coerceAtLeast(1), Color.parseColor(strokeColor))
    }

    /** The text colour of [status]. */
    fun color(status: String): String = when (status.uppercase(Locale.ROOT)) {
        "PUBLISHED" -> "#9CEECC"
        "PENDING_REVIEW", "QUOTA_PAUSED" -> "#FFD689"
        "REJECTED", "ADMIN_TAKEN_DOWN" -> "#FFAAB8"
        else -> "#E2DBF4"
    }

    /** What [status] means for the post, with the server's [reason] where it gives one. */
    fun statusText(context: Context, status: String, reason: String?): String {
        val why = reason?.takeIf { it.isNotBlank() } ?: context.getString(R.string.mixsquare_mine_published_unknown)
        return when (status.uppercase(Locale.ROOT)) {
            "PUBLISHED" -> context.getString(R.string.mixsquare_status_detail_published)
            "PENDING_REVIEW" -> context.getString(R.string.mixsquare_status_detail_pending_review)
            "REJECTED" -> context.getString(R.string.mixsquare_status_detail_rejected, why)
            "ADMIN_TAKEN_DOWN" -> context.getString(R.string.mixsquare_status_detail_admin_taken_down, why)
            "AUTHOR_UNPUBLISHED" -> context.getString(R.string.mixsquare_status_detail_author_unpublished)
            "QUOTA_PAUSED" -> context.getString(R.string.mixsquare_status_detail_quota_paused)
            else -> context.getString(R.string.mixsquare_status_detail_deleted)
        }
    }
}

/** The mine screen's text: a recipe line and short counts. */
object MixSquareText {
    /** "配方 · rain / thunder", or the label alone for an empty recipe. */
    fun formatRecipe(label: String, names: List<String>): String =
        names.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.joinToString(" / ", "$label · ") ?: label

    fun formatCount(count: Long): String = com.fenritia.cloudsleep.mixsquare.domain.formatMixSquareCount(count)
}
