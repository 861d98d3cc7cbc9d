/*
 * Tests profile editing. EditProfileActivity starts the name and gender editors as separate
 * activities, whose results are handed back by hand, and opens a birthday picker dialog. Each
 * change must reach the server's user object, the text on screen and, at the end, the cached local
 * row. Other tests cover logout from this screen, the name length rules on the client and the
 * server, and a birthday picked in a dialog that outlived a recreation.
 */
package com.fenritia.cloudsleep.account

import android.app.Activity
import android.content.Intent
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.dialog.BirthdayPickerDialog
import com.fenritia.cloudsleep.profile.EditNameActivity
import com.fenritia.cloudsleep.profile.EditGenderActivity
import com.fenritia.cloudsleep.profile.EditProfileActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class EditProfileTest : AccountTestSupport() {

    /** Opens the screen that [row] starts, lets [act] finish it, and hands its result back. */
    private fun <A : Activity> EditProfileActivity.edit(row: Int, type: Class<A>, act: (A) -> Unit) {
        findViewById<android.view.View>(row).performClick()
        val intent = shadowOf(this).nextStartedActivity
        val editor = Robolectric.buildActivity(type, intent).setup().get()
        act(editor)
        // Robolectric does not return results between activities, so the editor's result code and
        // intent are passed back against the same intent the row click started.
        shadowOf(this).receiveResult(intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    }

    /** Sets the open birthday picker to 1995/03/07 and confirms it. */
    private fun EditProfileActivity.confirmBirthday() {
        val picker = supportFragmentManager.fragments.filterIsInstance<BirthdayPickerDialog>().single()
        // Positions are indexes counted from each wheel's first entry. The year wheel starts at
        // 1900, so 1995 - 1900 = 95 selects 1995; month 2 and day 6 are zero-based, giving March
        // and the 7th.
        picker.binding.yearPicker.wheelView.setSelectedItemPosition(1995 - 1900)
        picker.binding.monthPicker.wheelView.setSelectedItemPosition(2)
        picker.binding.dayPicker.wheelView.setSelectedItemPosition(6)
        picker.binding.tvConfirm.performClick()
    }

    @Test
    fun theNameGenderAndBirthdayAreSavedOnTheServerAndHere() {
        val session = signedIn(PHONE)
        val user = session.user
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // The account made by signedIn is named "用户0000", so seeing that text means the profile
        // has loaded.
        await("the profile") { activity.binding.nicknameText.text == "用户0000" }

        activity.edit(R.id.nicknameLayout, EditNameActivity::class.java) {
            it.binding.etName.setText("小云朵")
            it.binding.tvSave.performClick()
        }
        await("the name saved") { user.nickname == "小云朵" && activity.binding.nicknameText.text == "小云朵" }

        activity.edit(R.id.genderLayout, EditGenderActivity::class.java) {
            it.binding.llFemale.performClick()
            it.binding.tvDone.performClick()
        }
        // The female choice is stored as gender 2 on the server and shown as "女".
        await("the gender saved") { user.gender == 2 && activity.binding.genderText.text == "女" }

        activity.binding.birthdayLayout.performClick()
        ShadowLooper.idleMainLooper()
        activity.confirmBirthday()
        // The server keeps the birthday as 1995-03-07, while the screen shows it with slashes.
        await("the birthday saved") { user.birthday == "1995-03-07" && activity.binding.birthdayText.text == "1995/03/07" }

        val cached = runBlocking { UserInfoLocalModel().getByUserId(user.id) }!!
        assertEquals(listOf("小云朵", 2, "1995-03-07"), listOf(cached.userName, cached.gender, cached.birthday))
    }

    @Test
    fun itsLogoutEndsTheSessionOnTheServerAndHere() {
        val session = signedIn(PHONE)
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        await("the profile") { activity.profile != null }
        activity.presenter.logout()
        await("the screen closed") { activity.isFinishing }
        assertEquals(true, shadowOf(activity).resultIntent.getBooleanExtra("extra_logout_success", false))
        assertEquals(emptyList<Any>(), server.accounts.sessionsOf(session.user))
        await("the local sign-out") { !com.fenritia.cloudsleep.utils.UserSession.isLoggedIn() }
        assertEquals(null, runBlocking { UserInfoLocalModel().getByUserId(session.user.id) })
    }

    @Test
    fun anEmptyOrTooLongNameIsRefused() {
        val intent = Intent().putExtra("extra_current_name", "小云朵")
        val editor = Robolectric.buildActivity(EditNameActivity::class.java, intent.setClassName("com.fenritia.cloudsleep", EditNameActivity::class.java.name)).setup().get()
        // Save stays disabled for an empty name, a one-character name and the unchanged current
        // name. submitName is also called directly, to show that even without the button the
        // screen does not finish.
        for (name in listOf("", "云", "小云朵")) {
            editor.binding.etName.setText(name)
            assertFalse(name, editor.binding.tvSave.isEnabled)
            editor.submitName()
            assertFalse(editor.isFinishing)
        }
        // The field keeps at most 24 characters, and the server refuses a longer name too.
        editor.binding.etName.setText("云".repeat(30))
        assertEquals(24, editor.binding.etName.text.length)
        val session = signedIn(PHONE)
        // updateProfile is called directly with 25 characters, one past the field's limit of 24.
        // This shows the server refuses with INVALID_NICKNAME and keeps the old nickname.
        val refused = runBlocking {
            com.fenritia.cloudsleep.profile.EditProfileModel().updateProfile(session.token, "云".repeat(25), null, "", "")
        }
        assertEquals("INVALID_NICKNAME", refused.errorCode)
        assertEquals("用户0000", session.user.nickname)
    }

    @Test
    fun aBirthdayPickedAfterARotationIsSaved() {
        val user = signedIn(PHONE).user
        val controller = Robolectric.buildActivity(EditProfileActivity::class.java).setup()
        await("the profile") { controller.get().profile != null }
        controller.get().binding.birthdayLayout.performClick()
        ShadowLooper.idleMainLooper()

        // The activity is rebuilt while the picker is open. The picker the fragment manager
        // restores must still save through the new activity.
        controller.recreate()
        val activity = controller.get()
        await("the profile again") { activity.profile != null }
        activity.confirmBirthday()
        await("the birthday saved") { user.birthday == "1995-03-07" && activity.binding.birthdayText.text == "1995/03/07" }
    }
}
