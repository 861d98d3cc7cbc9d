/*
 * Shows and edits the signed-in user's profile. loadUserInfo fetches the profile for the stored
 * user id and keeps it in the profile field, which showProfile renders and later edits copy from.
 * Row taps open the name or gender editor screens or a birthday picker, and their results reach
 * saveProfile, which passes every field to the presenter with only the edited one changed. Avatar
 * and city results update only the profile field and the view, without saving.
 */
package com.fenritia.cloudsleep.profile

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.fenritia.cloudsleep.dialog.BirthdayPickerDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityEditProfileBinding
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.view.StatusBarStyler
import kotlinx.coroutines.launch

/**
 * 编辑资料页面。
 */
class EditProfileActivity :
    com.tellalor.base.BaseVBActivity<ActivityEditProfileBinding, EditProfileView, EditProfilePresenter>(),
    EditProfileView {

    // 当前页面的用户信息
    var profile: UserInfo? = null

    // 返回回调，用于接收头像或城市选择结果
    val avatarLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // If no profile has loaded yet, the lambda returns before touching the image, so the
        // picked avatar is dropped.
        result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            val uriStr = result.data!!.getStringExtra("avatarUri")
            profile = profile?.copy(avatarUri = uriStr) ?: return@registerForActivityResult
            binding.avatarImage.setImageURI(Uri.parse(uriStr))
        }
    }

    val cityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            val city = result.data!!.getStringExtra("city")
            // As with the avatar, a city result arriving before the profile loads is ignored and
            // the text is left unchanged.
            profile = profile?.copy(city = city) ?: return@registerForActivityResult
            binding.cityText.text = city
        }
    }

    /**
     * The presenter gets this activity as its view and a new model instance.
     */
    override fun createPresenter() = EditProfilePresenter(this, EditProfileModel())

    override val bindingInflater: (android.view.LayoutInflater) -> ActivityEditProfileBinding = ActivityEditProfileBinding::inflate

    /**
     * Draws edge to edge behind transparent bars, and initViews pads views by the bar insets so
     * content clears them. Setting both light-appearance flags to false asks for light bar icons.
     */
    override fun setupSystemBars() {
        @Suppress("DEPRECATION")
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // StatusBarStyler is applied only on API 29 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            StatusBarStyler.applyWindowStyle(window)
        }

        WindowCompat.getInsetsController(window, window.decorView).let { controller ->
            @Suppress("DEPRECATION")
            controller.isAppearanceLightStatusBars = false
            @Suppress("DEPRECATION")
            controller.isAppearanceLightNavigationBars = false
        }
    }

    override fun loadUserInfo() {
        // This holds the stored user id, not a profile. A blank id shows an error toast and skips
        // the fetch.
        val userInfo = UserSession.getUserId()
        if (userInfo.isBlank()) {
            presenter.view?.let {
                ToastUtils.showToast(it as EditProfileActivity, AppContextHolder.context?.getString(R.string.app_info_error) ?: "")
            }
            return
        }
        // Runs in the presenter's scope. The profile field is set before rendering so that later
        // edits copy from loaded data. A failure without a message reports the exception's class
        // name.
        presenter.scope.launch {
            com.fenritia.cloudsleep.repository.UserRepository()
                .getProfile(userInfo)
                .onSuccess { profile = it; showProfile(it) }
                .onFailure {
                    presenter.view?.showError(it.message ?: it::class.java.simpleName)
                }
        }
    }

    override fun initViews() {
        // The top inset pads the back button and the bottom inset pads the content container.
        // requestApplyInsets makes the listener run for the current insets.
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootView) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.backButton.updatePadding(top = systemBars.top)
            binding.contentContainer.updatePadding(bottom = systemBars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(binding.rootView)

        // 初始化占位信息
        binding.avatarImage.setImageResource(R.drawable.default_avatar)
        binding.nicknameText.text = getString(R.string.stat_nickname_default)
        binding.signatureText.text = "\u53d1\u82bd\u5c0f\u4e91\u6735"
        binding.idText.text = ""
        binding.cityText.text = getString(R.string.stat_city)
        binding.genderText.text = getString(R.string.stat_gender_default)
        binding.birthdayText.text = getString(R.string.stat_birthday)
        binding.jobText.text = getString(R.string.stat_job)
        binding.agreementText.paintFlags = binding.agreementText.paintFlags or
                Paint.UNDERLINE_TEXT_FLAG

        // 设置监听事件集合
        binding.backButton.setOnClickListener { finish() }

        binding.genderLayout.setOnClickListener { updateGender() }
        binding.agreementText.setOnClickListener { showAgreement() }
        binding.jobLayout.setOnClickListener { updateJob() }
        binding.cityLayout.setOnClickListener { updateCity() }
        binding.nicknameLayout.setOnClickListener { updateNickname() }

        binding.signatureLayout.setOnClickListener { updateSignature() }
        binding.birthdayLayout.setOnClickListener { updateBirthday() }
    }

    override fun isImmersive(): Boolean {
        return true
    }

    override fun showProfile(data: UserInfo) {
        binding.avatarImage.setImageResource(data.avatarResId())
        binding.nicknameText.text = data.displayName(
            getString(R.string.stat_nickname_format), getString(R.string.stat_nickname_default)
        )
        binding.signatureText.text = data.signature()
        binding.idText.text = data.id
        // An empty text from textOf falls back to the placeholder string.
        binding.cityText.text = UserInfo.textOf(data.city).takeUnless { it.isEmpty() }
            ?: getString(R.string.stat_city)
        // Gender code 1 shows male and 2 shows female. Any other code, including 0, shows the
        // default text.
        binding.genderText.text = when (data.genderCode()) {
            1 -> getString(R.string.male)
            2 -> getString(R.string.female)
            else -> getString(R.string.stat_gender_default)
        }

        val birthdayStr = UserInfo.textOf(data.birthday)
        // For example, "1990-5-3" becomes "1990/05/03". A value that does not split into exactly
        // three parts is shown as stored. A part that is not a number throws
        // NumberFormatException, which is caught so the raw text is shown.
        binding.birthdayText.text = if (birthdayStr.isNotEmpty()) {
            try {
                val parts = birthdayStr.split("-")
                if (parts.size == 3) {
                    "%04d/%02d/%02d".format(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                } else birthdayStr
            } catch (e: Exception) { birthdayStr }
        } else getString(R.string.stat_birthday)

        binding.jobText.text = UserInfo.textOf(data.job).takeUnless { it.isEmpty() }
            ?: getString(R.string.stat_job)
    }

    override fun showError(message: String) {
        ToastUtils.show(this, message)
    }

    /**
     * The name is saved only when the result is RESULT_OK and carries the extra.
     */
    val nameLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val name = result.data?.getStringExtra("extra_selected_name")
        if (result.resultCode == RESULT_OK && name != null) saveProfile(name = name)
    }

    /**
     * A missing extra yields 0. If the result has no data, null is passed explicitly, which
     * replaces the default of the current gender.
     */
    val genderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) saveProfile(gender = result.data?.getIntExtra("extra_selected_gender", 0))
    }

    /**
     * Scoped to this activity and handed to the birthday dialog, so both share one instance.
     */
    val profileViewModel: ProfileViewModel by viewModels()

    fun updateNickname() {
        nameLauncher.launch(Intent(this, EditNameActivity::class.java).putExtra("extra_current_name", profile?.userName.orEmpty()))
    }

    fun updateGender() {
        genderLauncher.launch(Intent(this, EditGenderActivity::class.java).putExtra("extra_current_gender", profile?.gender ?: 0))
    }

    fun updateBirthday() {
        // For example, "1995-07-20" opens the picker at 1995, 7, 20. An empty or null birthday
        // gives an empty list, so the defaults 2000, 1, 1 are used.
        val parts = profile?.birthday.orEmpty().split("-").mapNotNull { it.toIntOrNull() }
        BirthdayPickerDialog.newInstance(parts.getOrElse(0) { 2000 }, parts.getOrElse(1) { 1 }, parts.getOrElse(2) { 1 })
            .also { it.profileViewModel = profileViewModel }
            .show(supportFragmentManager, "birthday_picker")
    }

    /** The job, city and signature have no editor in this version, nor the agreement a page. */
    fun updateJob() {}

    fun updateCity() {}

    fun updateSignature() {}

    fun showAgreement() {}

    /**
     * The birthday dialog writes into the view model's birthday value. This observer is bound to
     * the activity's lifecycle and saves each value it delivers.
     */
    override fun initData() {
        profileViewModel.birthday.observe(this) { saveProfile(birthday = it) }
    }

    /** Saves the profile with one field changed, on the server and in the local user cache. */
    fun saveProfile(
        name: String = profile?.userName.orEmpty(),
        gender: Int? = profile?.gender,
        birthday: String = profile?.birthday.orEmpty(),
    ) = presenter.updateProfile(UserSession.getToken(), name, gender, birthday, profile?.region.orEmpty())


}
