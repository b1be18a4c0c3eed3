/*
 * Room database file field_records_db holding FieldRecord rows, shared through one lazily built
 * process-wide instance with the same double-checked locking as the billing database. Its builder
 * does not allow main-thread queries, so Room rejects DAO calls made on the main thread.
 */
package io.brinenex.lark.data.recordsarchive

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import io.brinenex.lark.model.fielddata.FieldRecord
import recordsdao.FieldRecordDao

@Database( entities = [FieldRecord::class], version = 2, exportSchema = false)
@TypeConverters(FieldRecordConverters::class)

abstract class FieldRecordsDb : RoomDatabase() {
    abstract fun getFieldRecordDao(): FieldRecordDao

    companion object {
        @Volatile
        private var instance: FieldRecordsDb? = null

        /**
         * Brings a version 1 file up to version 2 by adding the comment column that FieldRecord's
         * comment field maps to; existing rows get NULL there, which fits the nullable field.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE field_records ADD COLUMN comment CHAR")
            }

        }

        private fun buildDatabase(appContext: Context): FieldRecordsDb =
            Room.databaseBuilder(appContext, FieldRecordsDb::class.java, "field_records_db")

                .addMigrations(MIGRATION_1_2).build()

        fun getDatabase(context: Context): FieldRecordsDb =
                run {
                    val tempInstance = instance

                    if (tempInstance != null) return tempInstance

                    synchronized(this) {
                        val lockedInstance = instance
                        if (lockedInstance != null) return lockedInstance
                        // The application context keeps the singleton from holding an activity.
                        val newInstance = buildDatabase(context.applicationContext)
                        instance = newInstance
                        newInstance
                    }

                }

    }

}
