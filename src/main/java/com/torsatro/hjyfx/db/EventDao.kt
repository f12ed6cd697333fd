package com.torsatro.hjyfx.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.torsatro.hjyfx.db.entity.EventEntity

@Dao
interface EventDao {

    /**
     * Without a conflict strategy, inserting a userId that already exists fails; use update for
     * existing rows.
     */
    @Insert
    suspend fun insert(event: EventEntity)

    @Update
    suspend fun update(event: EventEntity): Int

    /**
     * Room reports an error if no row matches, because the return type is non-null.
     */
    @Query("select * from EventEntity where userId = :userId")
    suspend fun getEventInfo(userId: String): EventEntity

}
