/*
 * Binds the leaderboard fan badge: hidden when not shown, else visible with the given name or the
 * scene's default name.
 */
package helpers

import android.view.View
import com.fenritia.cloudsleep.databinding.LayoutLeaderboardFanBadgeBinding
import com.fenritia.cloudsleep.leaderboard.LeaderboardFanBadgeScene

/** Shows or hides a fan badge (layout_leaderboard_fan_badge) with its name. */
object FanBadgeBinder {
    fun bind(view: View, show: Boolean, name: String?, scene: LeaderboardFanBadgeScene) {
        view.visibility = if (show) View.VISIBLE else View.GONE
        // A hidden badge keeps whatever text it had; only a shown badge is bound.
        if (!show) return
        LayoutLeaderboardFanBadgeBinding.bind(view).badgeText.text = name ?: scene.defaultName
    }
}
