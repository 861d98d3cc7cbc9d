/*
 * Back-press handler for the onboarding fragment that ends onboarding with the reason "cancel".
 */
package com.fenritia.cloudsleep.sleepmonitor;

import androidx.activity.OnBackPressedCallback;

public final class SleepMonitorOnboardingBackPressedCallback extends OnBackPressedCallback {
    public final SleepMonitorOnboardingFragment fragment;

    public SleepMonitorOnboardingBackPressedCallback(SleepMonitorOnboardingFragment fragment) {
        // Starts enabled, so it intercepts back presses as soon as it is registered.
        super(true);
        this.fragment = fragment;
    }

    @Override
    public final void handleOnBackPressed() {
        this.fragment.finishOnboarding("cancel");
    }
}
