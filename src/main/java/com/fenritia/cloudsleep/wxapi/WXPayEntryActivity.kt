/*
 * Receives WeChat Pay callback intents on create or reuse, passes each to
 * OrderResultFlows.handlePayCallback without checking any result, then finishes at once.
 */
package com.fenritia.cloudsleep.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.fenritia.cloudsleep.membership.OrderResultFlows

/**
 * 微信支付回调入口：把回调交给 OrderResultFlows 处理后立即关闭。
 */
class WXPayEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the launching intent here, while onNewIntent passes the newer one instead.
        OrderResultFlows.handlePayCallback(this, intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        OrderResultFlows.handlePayCallback(this, intent)
        finish()
    }
}
