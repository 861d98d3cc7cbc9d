/*
 * A VoidCallback that does one of two jobs, chosen by kind. Kind 0 attaches an
 * IntervalResumedObserver for the Interval in action to the lifecycle of owner. Any other kind
 * detaches the WelcomeOverlayView in owner from its parent and then runs the MainStartupLambda in
 * action. Both branches return KotlinUnit.INSTANCE.
 */
package com.tellalor.net.time;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.lifecycle.LifecycleOwner;

import com.fenritia.cloudsleep.main.MainStartupLambda;
import com.fenritia.cloudsleep.view.WelcomeOverlayView;

import functions.VoidCallback;
import runtime.KotlinUnit;

public final class IntervalCallback implements VoidCallback {
    public final int kind;

    public final Object owner;
    public final Object action;

    /**
     * owner and action are cast according to kind only when invoke runs, so a mismatched pair
     * fails with ClassCastException then, not here.
     */
    public IntervalCallback(int kind, Object owner, Object action) {
        this.kind = kind;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                ((LifecycleOwner) owner).getLifecycle().addObserver(new IntervalResumedObserver((Interval) this.action));
                return KotlinUnit.INSTANCE;
            default:
                WelcomeOverlayView welcome = (WelcomeOverlayView) this.owner;

                // Remove overlay from parent if attached
                ViewParent parent = welcome.getParent();
                // An overlay with no parent, or one whose parent is not a ViewGroup, is left where
                // it is; the startup action still runs.
                ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (parentGroup != null) {
                    parentGroup.removeView((View) welcome);
                }
                ((MainStartupLambda) this.action).invoke();
                return KotlinUnit.INSTANCE;
        }
    }
}
