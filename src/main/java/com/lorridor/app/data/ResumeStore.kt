/*
 * Keeps playback positions offline in a SQLite table with one row per (hash, idx) pair. save
 * either deletes the row, when the position is too early or too near the end, or upserts it with
 * the current time and then trims the table to the newest rows. get reads the pair back as a
 * ResumePoint or returns null when there is no row, and clear deletes it.
 */
package com.lorridor.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Офлайн-память позиций: запоминаем, если просмотрено не меньше 30 секунд и
 * до конца осталось больше 90 секунд (титры).
 *
 * Ключ — (hash, idx). Только локальная SQLite.
 */
class ResumeStore(ctx: Context) :
    SQLiteOpenHelper(ctx, "resume.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE positions (
                hash        TEXT    NOT NULL,
                idx         INTEGER NOT NULL,
                position_ms INTEGER NOT NULL,
                duration_ms INTEGER NOT NULL,
                updated_at  INTEGER NOT NULL,
                PRIMARY KEY (hash, idx)
            )
            """.trimIndent()
        )
    }

    /** Сохранить позицию; слишком раннюю или близкую к концу — стереть. */
    fun save(hash: String, index: Int, positionMs: Long, durationMs: Long) {
        // A position is kept only from 30 s up to 90 s before the end: with a duration of 600000
        // ms, a position of 520000 exceeds 510000 and clears the row instead. A duration of zero
        // or less skips the end check.
        if (positionMs < MIN_POSITION_MS ||
            (durationMs > 0 && positionMs > durationMs - END_MARGIN_MS)
        ) {
            clear(hash, index)
            return
        }
        val values = ContentValues().apply {
            put("hash", hash); put("idx", index)
            put("position_ms", positionMs); put("duration_ms", durationMs)
            put("updated_at", System.currentTimeMillis())
        }
        // CONFLICT_REPLACE overwrites an existing row with the same primary key, so each file
        // keeps only its latest position.
        writableDatabase.insertWithOnConflict(
            "positions", null, values, SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Running after every insert keeps the table at no more than 300 rows, dropping those with
        // the oldest updated_at.
        prune()
    }

    fun get(hash: String, index: Int): ResumePoint? {
        readableDatabase.query(
            "positions", arrayOf("position_ms", "duration_ms"),
            "hash = ? AND idx = ?", arrayOf(hash, index.toString()),
            null, null, null, "1",
        ).use { c ->
            if (!c.moveToFirst()) return null
            // Indexes 0 and 1 follow the projection order above.
            return ResumePoint(c.getLong(0), c.getLong(1))
        }
    }

    fun clear(hash: String, index: Int) {
        writableDatabase.delete(
            "positions", "hash = ? AND idx = ?", arrayOf(hash, index.toString()),
        )
    }

    // Держим только 300 самых свежих записей.
    private fun prune() {
        writableDatabase.execSQL(
            """
            DELETE FROM positions WHERE rowid NOT IN (
                SELECT rowid FROM positions ORDER BY updated_at DESC LIMIT $KEEP_ROWS
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val MIN_POSITION_MS = 30_000L // меньше этого — не запоминаем вообще
        private const val END_MARGIN_MS = 90_000L   // < 90с до конца считаем просмотренным — не запоминаем
        private const val KEEP_ROWS = 300
    }
}
