package com.fenritia.cloudsleep.sleepmonitor

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.fenritia.cloudsleep.R

/**
 * What the sleep monitor does, before its first start: "start" or "cancel" (also back) goes to the
 * monitor screen as the fragment result RESULT_KEY.
 */
class SleepMonitorOnboardingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val factory = EmptyStateFactory(context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(context.getColor(R.color.night_background))
            setPadding(48, 48, 48, 48)
            isClickable = true
            addView(factory.createText(getString(R.string.sleep_monitor_onboarding_title), 22f, context.getColor(R.color.white), 1))
            addView(factory.createText(getString(R.string.sleep_monitor_onboarding_text), 15f, context.getColor(R.color.text_secondary), 0))
            addView(Button(context).apply {
                id = R.id.sleepMonitorOnboardingStart
                text = getString(R.string.sleep_monitor_onboarding_start)
                setOnClickListener { finishOnboarding("start") }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, `SleepMonitorOnboardingBackPressedCallback`(this))
    }

    fun finishOnboarding(result: String) {
        setFragmentResult(RESULT_KEY, bundleOf("result" to result))
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    companion object {
        const val RESULT_KEY = "sleep_monitor_onboarding"
    }
}
