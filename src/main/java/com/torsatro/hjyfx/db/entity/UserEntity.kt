/*
 * Room table keyed by userId with four Long fields and no defaults.
 */
package com.torsatro.hjyfx.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UserEntity(
    @PrimaryKey
    val userId: String,
    var enterGameTime: Long,
    var accumulatedGameTime: Long,
    var nextCanGetCountDown: Long,
    var dateTime: Long
)
