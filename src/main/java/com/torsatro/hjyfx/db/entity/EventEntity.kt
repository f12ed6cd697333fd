/*
 * Room table keyed by userId with thirteen Long step columns, each defaulting to 0.
 */
package com.torsatro.hjyfx.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because every step defaults to 0, a new row needs only the userId.
 */
@Entity
data class EventEntity(
    @PrimaryKey
    val userId: String,
    var stepOne: Long = 0,
    var stepTwo: Long = 0,
    var stepThree: Long = 0,
    var stepFour: Long = 0,
    var stepFive: Long = 0,
    var stepSix: Long = 0,
    var stepSeven: Long = 0,
    var stepEight: Long = 0,
    var stepNine: Long = 0,
    var stepTen: Long = 0,
    var stepEleven: Long = 0,
    var stepTwelve: Long = 0,
    var stepThirteen: Long = 0
)
