/*
 * Receives WeChat callback intents on create or reuse, hands each to
 * OrderResultFlows.handleCallback, logs the returned flag, then finishes at once.
 */
package com.fenritia.cloudsleep.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.fenritia.cloudsleep.membership.OrderResultFlows

/**
 * 微信回调入口：把回调交给 OrderResultFlows 处理后立即关闭。
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handled = OrderResultFlows.handleCallback(this, intent)
        Log.i("WXEntryActivity", "onCreate callback handled=$handled")
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new callback so later getIntent calls return it, not the intent that first
        // launched the activity.
        setIntent(intent)
        val handled = OrderResultFlows.handleCallback(this, intent)
        Log.i("WXEntryActivity", "onNewIntent callback handled=$handled")
        finish()
    }
}
