package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft

/**
 * The mix square's publish screen: the host of the story, recipe and scene sheets and of the
 * confirm and draft dialogs. Started by DiscoveryFragment (by class name, source DISCOVERY) and by
 * MixSquareMineActivity (source MINE, with a draft to continue or a post to edit).
 */
class MixSquarePublishActivity : AppCompatActivity() {
    val source: String get() = intent.getStringExtra(EXTRA_SOURCE) ?: SOURCE_MINE
    val postId: String? get() = intent.getStringExtra(EXTRA_POST_ID)?.takeIf { it.isNotBlank() }
    val restoredDraft: MixSquareLocalDraft?
        get() = if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra(EXTRA_DRAFT, MixSquareLocalDraft::class.java)
        else @Suppress("DEPRECATION") (intent.getSerializableExtra(EXTRA_DRAFT) as? MixSquareLocalDraft)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { setBackgroundColor(0xFF0B1020.toInt()) })
    }

    companion object {
        const val EXTRA_SOURCE = "mix_square.publish.source"
        const val EXTRA_POST_ID = "mix_square.publish.post_id"
        const val EXTRA_DRAFT = "mix_square.publish.draft"
        const val SOURCE_MINE = "MINE"
        const val SOURCE_DISCOVERY = "DISCOVERY"
    }
}
