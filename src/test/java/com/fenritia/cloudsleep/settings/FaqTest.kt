/*
 * Tests FrequentQuestionsActivity against its faq.json asset. The list must have one row per
 * entry, with the answer hidden at first. A tap on the first row shows its answer and turns its
 * arrow 90 degrees, a second tap hides the answer, and the icon closes the page.
 */
package com.fenritia.cloudsleep.settings

import android.os.Looper
import android.view.View
import com.fenritia.cloudsleep.databinding.ItemFrequentQuestionsBinding
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.requentquestion.FrequentQuestionsActivity
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaqTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun showsTheQuestionsAndATapOpensAndClosesTheAnswer() {
        val activity = Robolectric.buildActivity(FrequentQuestionsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val faq = JSONArray(activity.assets.open("faq.json").reader().readText())
        val list = activity.binding.recyclerView
        assertEquals(faq.length(), list.adapter!!.itemCount)

        // Binds afresh on each call, so every check reads whatever view currently sits at position
        // 0.
        fun row() = ItemFrequentQuestionsBinding.bind(list.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(faq.getJSONObject(0).getString("question"), row().questionText.text.toString())
        assertEquals(View.GONE, row().answerText.visibility)

        row().root.performClick()
        // One second of idle time lets the expand animation and any posted updates finish before
        // visibility and rotation are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, row().answerText.visibility)
        assertEquals(faq.getJSONObject(0).getString("answer"), row().answerText.text.toString())
        assertEquals(90f, row().arrowImage.rotation)

        row().root.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, row().answerText.visibility)

        // The icon in the binding acts as the back control and finishes the activity.
        activity.binding.iconView.performClick()
        assertTrue(activity.isFinishing)
    }
}
