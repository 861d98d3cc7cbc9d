/*
 * Builds the login screen's view binding by inflating activity_login and resolving each required
 * child view by id, cast to the class the binding expects. Lookups run in a fixed order, and the
 * first absent id aborts with a NullPointerException naming that resource, so a partly filled
 * binding is never returned. As a (LayoutInflater) -> ActivityLoginBinding function object it can
 * be passed wherever such a factory is accepted, and each call inflates a fresh view tree.
 */
package com.fenritia.cloudsleep.login

import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityLoginBinding

/** 登录页布局绑定。 */
internal object LoginActivityBindingInflater : (LayoutInflater) -> ActivityLoginBinding {
    /** 填充登录页布局并逐个查找必需视图，缺失时抛出异常。 */
    override fun invoke(p1: LayoutInflater): ActivityLoginBinding {
        // With a null parent and attachToRoot false, the root comes back detached, and the caller
        // must install it, for example with setContentView. Because no parent is known, the root's
        // own layout_* attributes are not turned into LayoutParams.
        val root = p1.inflate(R.layout.activity_login, null, false)
        // findChildViewById searches the root's descendants but not the root itself. The nullable
        // cast yields null only when the id is absent; a view of another class throws
        // ClassCastException instead. getResourceName renders the id in its full package:id/name
        // form for the error message.
        val rememberChip = (ViewBindings.findChildViewById(root, R.id.remember_chip) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.remember_chip)}")
        // The lookup demands a CheckBox, not just any TextView, so the layout must declare a
        // CheckBox or a subclass of it for this id.
        val rememberCheckBox = (ViewBindings.findChildViewById(root, R.id.remember_check_box) as CheckBox?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.remember_check_box)}")
        // Plain containers are required as well; replacing this FrameLayout in the layout with
        // another ViewGroup type compiles but fails here at runtime.
        val rememberCheckFrame = (ViewBindings.findChildViewById(root, R.id.remember_check_frame) as FrameLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.remember_check_frame)}")
        val rememberRow = (ViewBindings.findChildViewById(root, R.id.remember_row) as LinearLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.remember_row)}")
        val rememberText = (ViewBindings.findChildViewById(root, R.id.remember_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.remember_text)}")
        // The expected class comes from this cast, not from the id: auto_login_chip must be a
        // LinearLayout.
        val autoLoginChip = (ViewBindings.findChildViewById(root, R.id.auto_login_chip) as LinearLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.auto_login_chip)}")
        // androidx NestedScrollView extends FrameLayout rather than ScrollView, so switching
        // either scroll container in the layout to NestedScrollView would fail this cast.
        val autoLoginScroll = (ViewBindings.findChildViewById(root, R.id.auto_login_scroll) as ScrollView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.auto_login_scroll)}")
        // Despite the id, this element must be an ImageView; a TextView there throws
        // ClassCastException during inflation.
        val autoLoginHintText = (ViewBindings.findChildViewById(root, R.id.auto_login_hint_text) as ImageView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.auto_login_hint_text)}")
        // LoginBubbleView is a custom class, so the layout has to name it by its fully qualified
        // class name for inflation to create an instance this cast accepts.
        val loginBubbleView = (ViewBindings.findChildViewById(root, R.id.login_bubble_view) as LoginBubbleView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.login_bubble_view)}")
        val autoLoginCheckBox = (ViewBindings.findChildViewById(root, R.id.auto_login_check_box) as CheckBox?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.auto_login_check_box)}")
        val autoLoginCheckFrame = (ViewBindings.findChildViewById(root, R.id.auto_login_check_frame) as FrameLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.auto_login_check_frame)}")
        val autoLoginRow = (ViewBindings.findChildViewById(root, R.id.auto_login_row) as LinearLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.auto_login_row)}")
        val autoLoginText = (ViewBindings.findChildViewById(root, R.id.auto_login_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.auto_login_text)}")
        // If an id appears twice in the layout, the lookup returns the first match found while
        // walking the children in order, which may not be the intended view.
        val contentScroll = (ViewBindings.findChildViewById(root, R.id.content_scroll) as ScrollView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.content_scroll)}")
        val heroPanel = (ViewBindings.findChildViewById(root, R.id.hero_panel) as ImageView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.hero_panel)}")
        // The hero texts all share one type, so only their positions in the constructor call below
        // keep them apart.
        val heroEyebrowText = (ViewBindings.findChildViewById(root, R.id.hero_eyebrow_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.hero_eyebrow_text)}")
        val heroLockText = (ViewBindings.findChildViewById(root, R.id.hero_lock_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.hero_lock_text)}")
        val heroBenefitText = (ViewBindings.findChildViewById(root, R.id.hero_benefit_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.hero_benefit_text)}")
        val heroTitleText = (ViewBindings.findChildViewById(root, R.id.hero_title_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.hero_title_text)}")
        val heroSubtitleText = (ViewBindings.findChildViewById(root, R.id.hero_subtitle_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.hero_subtitle_text)}")
        val agreementText = (ViewBindings.findChildViewById(root, R.id.agreement_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.agreement_text)}")
        // input_panel_layout and password_input_layout must both be androidx ConstraintLayout or a
        // subclass of it.
        val inputPanelLayout = (ViewBindings.findChildViewById(root, R.id.input_panel_layout) as ConstraintLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.input_panel_layout)}")
        // EditText lookups also accept subclasses such as AppCompatEditText, which AppCompat's
        // factory puts in place of plain EditText tags when the given inflater carries that
        // factory.
        val emailInput = (ViewBindings.findChildViewById(root, R.id.email_input) as EditText?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.email_input)}")
        val emailInputRow = (ViewBindings.findChildViewById(root, R.id.email_input_row) as LinearLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.email_input_row)}")
        val emailIcon = (ViewBindings.findChildViewById(root, R.id.email_icon) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.email_icon)}")
        val emailLabel = (ViewBindings.findChildViewById(root, R.id.email_label) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.email_label)}")
        val emailClearButton = (ViewBindings.findChildViewById(root, R.id.email_clear_button) as ImageView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.email_clear_button)}")
        val emailPickerText = (ViewBindings.findChildViewById(root, R.id.email_picker_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.email_picker_text)}")
        val passwordInputLayout = (ViewBindings.findChildViewById(root, R.id.password_input_layout) as ConstraintLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.password_input_layout)}")
        val passwordInput = (ViewBindings.findChildViewById(root, R.id.password_input) as EditText?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.password_input)}")
        val passwordInputRow = (ViewBindings.findChildViewById(root, R.id.password_input_row) as LinearLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.password_input_row)}")
        // The icon ids expect different classes, with email_icon a TextView and password_icon a
        // FrameLayout, so changing one element's type in the layout does not carry over to the
        // other.
        val passwordIcon = (ViewBindings.findChildViewById(root, R.id.password_icon) as FrameLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.password_icon)}")
        val passwordStrengthBars = (ViewBindings.findChildViewById(root, R.id.password_strength_bars) as FrameLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.password_strength_bars)}")
        val passwordEyeIcon = (ViewBindings.findChildViewById(root, R.id.password_eye_icon) as ImageView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.password_eye_icon)}")
        val loginPrimaryText = (ViewBindings.findChildViewById(root, R.id.login_primary_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.login_primary_text)}")
        // Both progress bars must exist in the layout even if they start hidden; visibility GONE
        // does not stop findViewById from finding a view.
        val loginPrimaryLoading = (ViewBindings.findChildViewById(root, R.id.login_primary_loading) as ProgressBar?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.login_primary_loading)}")
        val loginPrimaryButton = (ViewBindings.findChildViewById(root, R.id.login_primary_button) as LinearLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.login_primary_button)}")
        val twoFaHintText = (ViewBindings.findChildViewById(root, R.id.two_fa_hint_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.two_fa_hint_text)}")
        val socialLoginList = (ViewBindings.findChildViewById(root, R.id.social_login_list) as LinearLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.social_login_list)}")
        val socialProviderName = (ViewBindings.findChildViewById(root, R.id.social_provider_name) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.social_provider_name)}")
        val socialProviderHint = (ViewBindings.findChildViewById(root, R.id.social_provider_hint) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.social_provider_hint)}")
        val socialAuthorizeButton = (ViewBindings.findChildViewById(root, R.id.social_authorize_button) as FrameLayout?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.social_authorize_button)}")
        val socialStateIcon = (ViewBindings.findChildViewById(root, R.id.social_state_icon) as ImageView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.social_state_icon)}")
        val socialAuthorizeText = (ViewBindings.findChildViewById(root, R.id.social_authorize_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.social_authorize_text)}")
        val socialAuthorizeLoading = (ViewBindings.findChildViewById(root, R.id.social_authorize_loading) as ProgressBar?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.social_authorize_loading)}")
        val footerHintText = (ViewBindings.findChildViewById(root, R.id.footer_hint_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.footer_hint_text)}")
        // Reaching the return below means every looked-up id was present with the expected class.
        val restrictedText = (ViewBindings.findChildViewById(root, R.id.restricted_text) as TextView?)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.restricted_text)}")
        // Arguments are positional and must follow ActivityLoginBinding's constructor order, so
        // swapping two TextViews still compiles but wires the wrong views. The root cast runs only
        // after all lookups, so a missing child is reported before a root that is not a
        // FrameLayout, which would throw ClassCastException.
        return ActivityLoginBinding(
            root as FrameLayout,
            rememberChip,
            rememberCheckBox,
            rememberCheckFrame,
            rememberRow,
            rememberText,
            autoLoginScroll,
            autoLoginHintText,
            autoLoginCheckBox,
            autoLoginCheckFrame,
            autoLoginRow,
            autoLoginText,
            contentScroll,
            heroPanel,
            heroEyebrowText,
            heroLockText,
            heroBenefitText,
            heroTitleText,
            heroSubtitleText,
            agreementText,
            inputPanelLayout,
            emailInput,
            emailInputRow,
            emailLabel,
            emailPickerText,
            passwordInputLayout,
            passwordInput,
            passwordInputRow,
            passwordIcon,
            passwordStrengthBars,
            passwordEyeIcon,
            loginPrimaryText,
            loginPrimaryLoading,
            loginPrimaryButton,
            twoFaHintText,
            socialLoginList,
            socialProviderName,
            socialProviderHint,
            socialAuthorizeButton,
            socialStateIcon,
            socialAuthorizeText,
            socialAuthorizeLoading,
            footerHintText,
            restrictedText,
        )
    }
}
