/*
 * Carries the reward amount the server returns for a new-user claim.
 */
package com.torsatro.hjyfx.data.bean

data class NewUserRewardBean(
    val raward_money:Double
)
