package com.torsatro.hjyfx.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.torsatro.hjyfx.db.entity.UserEntity

@Dao
interface UserDao {
    @Insert
    suspend fun insert(user: UserEntity)

    /**
     * Returns how many rows were updated; 0 means no row has this userId.
     */
    @Update
    suspend fun update(user: UserEntity): Int

    /**
     * Room's generated code returns null for a missing userId, though the type is non-null.
     */
    @Query("select * from UserEntity where userId = :userId")
    suspend fun getUserInfo(userId: String): UserEntity
}
