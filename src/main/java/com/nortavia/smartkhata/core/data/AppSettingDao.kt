/*
 * Room access to the app_settings key-value table: a live Flow and a one-shot list, both ordered
 * by key, plus a write that replaces any row sharing the same key.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppSettingDao {
    @Query("SELECT * FROM app_settings ORDER BY `key`")
    fun observeAllSettings(): Flow<List<AppSettingEntity>>

    @Query("SELECT * FROM app_settings ORDER BY `key`")
    suspend fun getAllSettingsForBackup(): List<AppSettingEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSetting(setting: AppSettingEntity)
}
