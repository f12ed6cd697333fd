/*
 * Room database holding the UserEntity and EventEntity tables, with one DAO for each.
 */
package com.torsatro.hjyfx.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.torsatro.hjyfx.db.entity.EventEntity
import com.torsatro.hjyfx.db.entity.UserEntity

/**
 * Changing either entity needs a version bump and a migration.
 */
@Database(
    entities = [UserEntity::class, EventEntity::class],
    version = 1,
    exportSchema = false
)
abstract class UserDatabase : RoomDatabase() {

    abstract fun eventReposDao(): EventDao

    abstract fun userReposDao(): UserDao

}
