/*
 * Room database holding the cache and pending-operation tables. It is shared as one lazily built
 * instance per process, which every caller reaches through get.
 */
package app.sinfiltro.nativeapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [NativeCacheEntity::class, PendingOperationEntity::class],
    version = 1,
    exportSchema = false
)
abstract class SinFiltroDatabase : RoomDatabase() {
    abstract fun nativeCacheDao(): NativeCacheDao

    companion object {
        @Volatile
        private var instance: SinFiltroDatabase? = null

        fun get(context: Context): SinFiltroDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    SinFiltroDatabase::class.java,
                    "sinfiltro_native.db"
                ).build().also { instance = it }
            }
    }
}
