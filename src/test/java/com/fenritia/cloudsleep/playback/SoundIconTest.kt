/*
 * Checks that MiscUtil.getIconResId maps a sound key to the drawable of the same name and falls
 * back to R.drawable.is_air_conditioner for a key it does not know. It also checks that an id it
 * returns can be decoded into a bitmap from the app's resources under Robolectric.
 */
package com.fenritia.cloudsleep.playback

import android.graphics.BitmapFactory
import app.media.MiscUtil
import com.fenritia.cloudsleep.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoundIconTest {

    @Test
    fun soundKeysFindTheirIconsAndUnknownKeysTheDefault() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals(R.drawable.is_rain, MiscUtil.getIconResId("is_rain"))
        assertEquals(R.drawable.ic_baby_xu, MiscUtil.getIconResId("ic_baby_xu"))
        assertEquals(R.drawable.is_air_conditioner, MiscUtil.getIconResId("no_such_sound"))
        assertNotNull(BitmapFactory.decodeResource(resources, MiscUtil.getIconResId("is_waves_sea")))
    }
}
