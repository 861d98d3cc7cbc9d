/*
 * Binds the web view screen: inflate loads activity_web_view, casts its root to ConstraintLayout
 * and looks up the webView child by id, and getRoot returns that root.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.fenritia.cloudsleep.webview.X5WebViewWrapper;

public final class ActivityWebViewBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;
    public final X5WebViewWrapper webView;

    public ActivityWebViewBinding(ConstraintLayout rootLayout, X5WebViewWrapper webView) {
        this.rootLayout = rootLayout;
        this.webView = webView;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }

    public static ActivityWebViewBinding inflate(LayoutInflater inflater) {
        // With a null parent and no attach, the root is left detached and gets no parent layout
        // params, so the caller must add it itself.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.activity_web_view, null, false);
        return new ActivityWebViewBinding(root, root.findViewById(R.id.webView));
    }
}
