/*
 * Reads a referral reward's rewardId, the same value PagingRewardId returns.
 */
package com.fenritia.cloudsleep.referral

internal object RefreshRewardId {
    fun get(reward: ReferralReward): String = reward.rewardId
}
