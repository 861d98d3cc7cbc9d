/*
 * Extracts the rewardId string from a referral reward and returns it unchanged.
 */
package com.fenritia.cloudsleep.referral

internal object PagingRewardId {
    fun get(reward: ReferralReward): String = reward.rewardId
}
