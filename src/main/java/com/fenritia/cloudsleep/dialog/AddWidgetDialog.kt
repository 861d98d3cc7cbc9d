/*
 * Shows a bottom sheet with a home-screen widget preview and two actions. setupViews fills the
 * preview from the current date, WidgetHelper and the title and mix mode stored in UserSession.
 * The add button logs a click and opens the widget guide. The enter button goes to MainActivity,
 * either after a splash loading dialog or, if that dialog is already showing, straight away.
 * onStart then makes the window a transparent, full-width sheet anchored to the bottom.
 */
package com.fenritia.cloudsleep.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.tellalor.base.BaseDialogFragment
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.DialogAddWidgetBinding
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.widget.WidgetHelper

import java.util.Calendar

class AddWidgetDialog : BaseDialogFragment<DialogAddWidgetBinding>() {

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogAddWidgetBinding {
        return DialogAddWidgetBinding.inflate(inflater, container, false)
    }

    override fun setupViews(){
        // The click is logged with the main-page constant and the bottom-sheet source tag before
        // the guide opens, so every guide opened from here is counted.
        binding.ivAddWidget.setOnClickListener {
            AddWidgetButtonLogHelper.log(requireContext(), AddWidgetButtonLogHelper.PAGE_MAIN, "main_bottomsheet")
            AddWidgetGuideManager.showGuide(requireActivity())
        }

        binding.flWidgetPreview.apply {
            // The day of month is padded to two digits, so the 5th shows "05"; the safe calls skip
            // any of these views the preview layout does not contain.
            findViewById<TextView>(R.id.tvDate)?.text =
                String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
            findViewById<TextView>(R.id.tvMonth)?.text =
                String.format("/%02d", Calendar.getInstance().get(Calendar.MONTH) + 1)
            findViewById<TextView>(R.id.tvArtist)?.text = WidgetHelper.subtitle()
            // 没有保存的音频标题时使用默认标题
            findViewById<TextView>(R.id.tvAudioTitle)?.text =
                UserSession.getString("key_widget_audio_title", "").orEmpty()
                    .ifEmpty { UserSession.defaultAudioTitle() }
            // Only the exact value "SCENE" gives the scene-mix label; any other value, including
            // an empty one, shows the custom-mix label.
            findViewById<TextView>(R.id.tvAudioMode)?.text = if (UserSession.audioMode() == "SCENE") "场景混音" else "自定义混音"
        }

        binding.tvEnterApp.setOnClickListener {
            try {
                // The auto-play flag is true only on the path that opens the loading dialog; the
                // direct path below sets it back to false.
                MainSplashAdHelper.setAutoPlayOnNextMain(true)
                // Checking the tag first stops repeated taps from stacking a second loading
                // dialog.
                if (!DialogHelper.isDialogShown(parentFragmentManager, DialogHelper.TAG_SPLASH_LOADING)) {
                    DialogHelper.showNamedDialog(
                        parentFragmentManager,
                        DialogHelper.TAG_SPLASH_LOADING
                    ) {
                        SplashLoadingDialog(
                            fixedDuration = MainSplashAdHelper.FIXED_SPLASH_DURATION_MILLIS,
                            isShowOpenAd = true
                        ).apply {
                            // MainActivity starts only once the loading dialog reports that it has
                            // finished.
                            setOnLoadingFinishListener {
                                (requireActivity() as BaseActivity).start {
                                    activityClass = MainActivity::class.java
                                }
                            }
                        }
                    }
                } else {
                    MainSplashAdHelper.setAutoPlayOnNextMain(false)
                    (requireActivity() as BaseActivity).start {
                        activityClass = MainActivity::class.java
                    }
                }

            } catch (e: Exception) {
                // Any exception on this path is printed and swallowed, so the tap does nothing and
                // the sheet stays open.
                e.printStackTrace()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The window is styled here because the dialog's window exists by onStart.
        dialog?.window?.apply {
            // 1. 背景透明
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // 2. 宽度占满
            val params = attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            // 3.底部展示
            setGravity(Gravity.BOTTOM)
            // 4. 动画
            setWindowAnimations(R.style.BottomSheetAnim)

            // Writing the params back is what makes the window apply the new width and height.
            attributes = params
        }
    }
}
