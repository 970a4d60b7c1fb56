/*
 * Opens the given SQLite file read-only when constructed. It answers `locate` through a `locate`
 * extension on `SQLiteDatabase`, and `close` closes the database.
 */
package com.valdario.nextlimit.provider.osm.storage

import android.database.sqlite.SQLiteDatabase

import java.io.File

internal class SQLiteNodeLookup(
    source: File,
) : NodeLookup {
    /**
     * Opening happens in the constructor, so an unreadable file throws before any lookup.
     */
    private val database = SQLiteDatabase.openDatabase(source.path, null, SQLiteDatabase.OPEN_READONLY)

    override fun locate(nodeIds: List<Long>): List<LocatedNode> = database.locate(nodeIds)

    override fun close() {
        database.close()
    }
}
