package com.torsatro.hjyfx.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torsatro.hjyfx.db.entity.EventEntity

@Dao
interface EventDao {

    /**
     * Inserting a userId that already exists keeps the stored row; use update to change it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(event: EventEntity)

    @Update
    suspend fun update(event: EventEntity): Int

    /**
     * Room's generated code returns null when no row matches, though the type is non-null.
     */
    @Query("select * from EventEntity where userId = :userId")
    suspend fun getEventInfo(userId: String): EventEntity

}
