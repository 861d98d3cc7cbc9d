/*
 * Holds direct references to the views of a login screen: the email and password inputs with their
 * hint and error texts, the remember-password and auto-login check rows, and the login and guest
 * buttons, each with an icon, a label and a ProgressBar. Every field is final and is set once by
 * the constructor. getRoot hands back the root FrameLayout. Nothing in this class looks views up,
 * so a caller must build the instance from views it has already found.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view a host attaches or sets as its content.
   */
  public final FrameLayout rootView;

  public final TextView agreementText;

  public final CheckBox autoLoginCheckBox;

  public final FrameLayout autoLoginFrame;

  public final LinearLayout autoLoginRow;

  public final TextView autoLoginText;

  /**
   * contentScroll and layoutWindow are both ScrollViews but are kept as separate fields, each
   * holding whatever view its constructor argument was.
   */
  public final ScrollView contentScroll;

  public final ImageView backgroundImage;

  public final CheckBox rememberPasswordCheckBox;

  public final FrameLayout rememberPasswordFrame;

  public final LinearLayout rememberPasswordRow;

  public final TextView rememberPasswordText;

  public final ScrollView layoutWindow;

  public final ImageView logoImage;

  public final TextView emailHintText;

  public final TextView forgotPasswordText;

  public final TextView passwordHintText;

  public final TextView passwordToggleText;

  public final TextView registerText;

  public final TextView privacyText;

  public final ConstraintLayout emailLayout;

  /**
   * emailText and passwordText are the EditTexts the user types into; emailErrorText and
   * passwordErrorText are separate TextView fields, not part of the inputs.
   */
  public final EditText emailText;

  public final LinearLayout emailRow;

  public final TextView emailErrorText;

  public final TextView passwordErrorText;

  public final ConstraintLayout passwordLayout;

  public final EditText passwordText;

  public final LinearLayout passwordRow;

  public final FrameLayout backgroundScrim;

  /**
   * The guest and login groups mirror each other with a frame, an icon, a label and a ProgressBar,
   * so each button has its own matching set of views for showing a loading state.
   */
  public final FrameLayout guestFrame;

  public final ImageView guestIcon;

  public final TextView guestButtonText;

  public final ProgressBar guestProgress;

  public final LinearLayout guestRow;

  public final TextView guestHintText;

  public final LinearLayout loginRow;

  public final TextView loginHintText;

  public final TextView loginTipText;

  public final FrameLayout loginFrame;

  public final ImageView loginIcon;

  public final TextView loginButtonText;

  public final ProgressBar loginProgress;

  public final TextView subtitleText;

  public final TextView titleText;

  /**
   * Copies each argument into the field of the same name with no null check, so a null argument
   * leaves that field null. Eighteen parameters are TextView, and several others share FrameLayout
   * or LinearLayout. Swapping two arguments of the same type still compiles and wires the wrong
   * view, so every caller must keep this exact order.
   */
  public ActivityLoginBinding(FrameLayout rootView, TextView agreementText,
      CheckBox autoLoginCheckBox, FrameLayout autoLoginFrame, LinearLayout autoLoginRow,
      TextView autoLoginText, ScrollView contentScroll, ImageView backgroundImage,
      CheckBox rememberPasswordCheckBox, FrameLayout rememberPasswordFrame,
      LinearLayout rememberPasswordRow, TextView rememberPasswordText, ScrollView layoutWindow,
      ImageView logoImage, TextView emailHintText, TextView forgotPasswordText,
      TextView passwordHintText, TextView passwordToggleText, TextView registerText,
      TextView privacyText, ConstraintLayout emailLayout, EditText emailText,
      LinearLayout emailRow, TextView emailErrorText, TextView passwordErrorText,
      ConstraintLayout passwordLayout, EditText passwordText, LinearLayout passwordRow,
      FrameLayout backgroundScrim, FrameLayout guestFrame, ImageView guestIcon,
      TextView guestButtonText, ProgressBar guestProgress, LinearLayout guestRow,
      TextView guestHintText, LinearLayout loginRow, TextView loginHintText,
      TextView loginTipText, FrameLayout loginFrame, ImageView loginIcon,
      TextView loginButtonText, ProgressBar loginProgress, TextView subtitleText,
      TextView titleText) {
    this.rootView = rootView;
    this.agreementText = agreementText;
    this.autoLoginCheckBox = autoLoginCheckBox;
    this.autoLoginFrame = autoLoginFrame;
    this.autoLoginRow = autoLoginRow;
    this.autoLoginText = autoLoginText;
    this.contentScroll = contentScroll;
    this.backgroundImage = backgroundImage;
    this.rememberPasswordCheckBox = rememberPasswordCheckBox;
    this.rememberPasswordFrame = rememberPasswordFrame;
    this.rememberPasswordRow = rememberPasswordRow;
    this.rememberPasswordText = rememberPasswordText;
    this.layoutWindow = layoutWindow;
    this.logoImage = logoImage;
    this.emailHintText = emailHintText;
    this.forgotPasswordText = forgotPasswordText;
    this.passwordHintText = passwordHintText;
    this.passwordToggleText = passwordToggleText;
    this.registerText = registerText;
    this.privacyText = privacyText;
    this.emailLayout = emailLayout;
    this.emailText = emailText;
    this.emailRow = emailRow;
    this.emailErrorText = emailErrorText;
    this.passwordErrorText = passwordErrorText;
    this.passwordLayout = passwordLayout;
    this.passwordText = passwordText;
    this.passwordRow = passwordRow;
    this.backgroundScrim = backgroundScrim;
    this.guestFrame = guestFrame;
    this.guestIcon = guestIcon;
    this.guestButtonText = guestButtonText;
    this.guestProgress = guestProgress;
    this.guestRow = guestRow;
    this.guestHintText = guestHintText;
    this.loginRow = loginRow;
    this.loginHintText = loginHintText;
    this.loginTipText = loginTipText;
    this.loginFrame = loginFrame;
    this.loginIcon = loginIcon;
    this.loginButtonText = loginButtonText;
    this.loginProgress = loginProgress;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  /**
   * Returns the same rootView the constructor received, which is null if null was passed.
   */
  @Override
  public View getRoot() {
    return rootView;
  }
}
