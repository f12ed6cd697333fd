/*
 * Keeps the login session as a UserPreferences proto in a DataStore. saveUserInfo rewrites the
 * user id, token and mini id in one update, and fetchUserInfoFlow emits the stored value whenever
 * it changes. UserPreferencesSerializer turns the file into the proto and back.
 */
package com.torsatro.hjyfx.repository

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.torsatro.protobuf.UserPreferencesProtos.UserPreferences
import java.io.InputStream
import java.io.OutputStream
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The logged-in session (user id, token, mini id), kept in a proto DataStore.
 */
class UserInfoRepository @Inject constructor(private val dataStore: DataStore<UserPreferences>) {

    suspend fun saveUserInfo(userId: String, token: String, miniId: String) {
        dataStore.updateData {
            // The builder starts from the current value, so any other fields of the proto keep
            // their values.
            it.toBuilder().setUserId(userId).setUserToken(token).setUserMiniId(miniId).build()
        }
    }

    fun fetchUserInfoFlow(): Flow<UserPreferences> = dataStore.data
}

object UserPreferencesSerializer : Serializer<UserPreferences> {

    /**
     * Emitted while no file has been written yet.
     */
    override val defaultValue: UserPreferences = UserPreferences.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): UserPreferences = try {
        UserPreferences.parseFrom(input)
    } catch (e: InvalidProtocolBufferException) {
        // Unreadable bytes reach DataStore as a CorruptionException rather than as a raw parsing
        // error.
        throw CorruptionException("Cannot read the user preferences", e)
    }

    override suspend fun writeTo(t: UserPreferences, output: OutputStream) = t.writeTo(output)
}
