/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have. Registered by the
 * start harness and by tests (MediaProviderStub.register()); the app's code reaches it through ContentResolver and
 * MediaStore Uris as on a device. Rows live in memory, the bytes in a folder (one file a row). It does what the
 * app's callers use: insert (unique display names per folder), openFile, update (IS_PENDING, names, dates), query
 * with simple selections (col=?, col IN (?,..), col LIKE ?, joined by AND), "col ASC|DESC [LIMIT n [OFFSET m]]"
 * ordering, and delete. Pending rows are left out of collection queries, as on a device.
 */
package com.zalvoza.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import java.io.File

class MediaProviderStub : ContentProvider() {
    private class Row(val id: Long, val collection: String, val values: MutableMap<String, Any?>, val file: File)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.cacheDir, "media-stub").apply { mkdirs() }
        return true
    }

    /** content://media/<volume>/<collection...>[/<id>] -> (collection, id or null) */
    private fun parse(uri: Uri): Pair<String, Long?> {
        // The volume segment is dropped, so every volume shares one set of rows in this stub,
        // unlike the device provider, which keeps the internal and external volumes apart.
        val seg = uri.pathSegments.drop(1)
        val id = seg.lastOrNull()?.toLongOrNull()
        return (if (id != null) seg.dropLast(1) else seg).joinToString("/") to id
    }

    private fun defaultFolder(collection: String) = when {
        collection.startsWith("images") -> "Pictures/"
        collection.startsWith("video") -> "Movies/"
        collection.startsWith("audio") -> "Music/"
        else -> "Download/"
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val (collection, id) = parse(uri)
        if (id != null) return null
        val v = HashMap<String, Any?>()
        values?.keySet()?.forEach { v[it] = values.get(it) }
        val folder = (v[MediaColumns.RELATIVE_PATH] as? String ?: defaultFolder(collection)).trimEnd('/') + "/"
        v[MediaColumns.RELATIVE_PATH] = folder
        val wanted = v[MediaColumns.DISPLAY_NAME] as? String ?: "file"
        var name = wanted; var n = 1
        while (rows.values.any { it.values[MediaColumns.RELATIVE_PATH] == folder && it.values[MediaColumns.DISPLAY_NAME] == name }) {
            name = wanted.substringBeforeLast('.') + " (${n++})" + (if ('.' in wanted) "." + wanted.substringAfterLast('.') else "")
        }
        v[MediaColumns.DISPLAY_NAME] = name
        val now = System.currentTimeMillis() / 1000
        v.putIfAbsent(MediaColumns.DATE_ADDED, now); v.putIfAbsent(MediaColumns.DATE_MODIFIED, now)
        v.putIfAbsent(MediaColumns.IS_PENDING, 0)
        val rowId = nextId++
        val file = File(dir, "$rowId").apply { writeBytes(ByteArray(0)) }
        // DATA names a cache file called by its row id, not a path under the row's RELATIVE_PATH
        // on shared storage as on a device.
        v[MediaColumns.DATA] = file.absolutePath
        rows[rowId] = Row(rowId, collection, v, file)
        return ContentUris.withAppendedId(uri, rowId)
    }

    private fun inCollection(r: Row, collection: String) =
        collection == "file" || collection == r.collection || collection.substringBefore('/') == r.collection.substringBefore('/')

    /** rows a Uri and selection name: one row for an item Uri, the matching non-pending rows of a collection */
    private fun select(uri: Uri, selection: String?, args: Array<out String>?, withPending: Boolean): List<Row> {
        val (collection, id) = parse(uri)
        if (id != null) return listOfNotNull(rows[id])
        val terms = selection?.takeIf { it.isNotBlank() }?.split(Regex("(?i)\\s+AND\\s+")) ?: emptyList()
        var argAt = 0
        val tests = terms.map { t ->
            val m = Regex("(?i)^\\s*\\(?\\s*(\\w+)\\s*(=|LIKE|IN)\\s*(.*?)\\)?\\s*$").find(t) ?: error("selection not supported: $t")
            val (col, op, rest) = m.destructured
            val n = if (op.equals("IN", true)) rest.count { it == '?' } else 1
            val vals = args!!.slice(argAt until argAt + n); argAt += n
            { r: Row ->
                val have = r.values[col]?.toString() ?: ""
                when {
                    op.equals("LIKE", true) -> Regex(Regex.escape(vals[0]).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        RegexOption.IGNORE_CASE).matches(have)
                    else -> have in vals
                }
            }
        }
        return rows.values.filter { r ->
            inCollection(r, collection) && (withPending || (r.values[MediaColumns.IS_PENDING] as? Number)?.toInt() != 1) &&
                tests.all { it(r) }
        }
    }

    private fun valueOf(r: Row, col: String): Any? = when (col) {
        MediaColumns._ID -> r.id
        MediaColumns.SIZE -> r.file.length()
        else -> r.values[col]
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor {
        var found = select(uri, selection, selectionArgs, withPending = false)
        var limit = Int.MAX_VALUE; var offset = 0
        // Only one sort column is read, so an ORDER BY list of several columns, which the device
        // provider accepts, throws here.
        sortOrder?.let { so ->
            val m = Regex("(?i)^\\s*(\\w+)(?:\\s+(ASC|DESC))?(?:\\s+LIMIT\\s+(\\d+)(?:\\s+OFFSET\\s+(\\d+))?)?\\s*$").find(so)
                ?: error("sort order not supported: $so")
            val col = m.groupValues[1]
            found = found.sortedWith(compareBy { (valueOf(it, col) as? Comparable<Any>) })
            if (m.groupValues[2].equals("DESC", true)) found = found.reversed()
            m.groupValues[3].toIntOrNull()?.let { limit = it }
            m.groupValues[4].toIntOrNull()?.let { offset = it }
        }
        val cols = projection ?: (setOf(MediaColumns._ID, MediaColumns.SIZE) + rows.values.flatMap { it.values.keys }).toTypedArray()
        val c = MatrixCursor(cols)
        found.drop(offset).take(limit).forEach { r -> c.addRow(cols.map { valueOf(r, it) }) }
        return c
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val hit = select(uri, selection, selectionArgs, withPending = true)
        hit.forEach { r -> values?.keySet()?.forEach { r.values[it] = values.get(it) } }
        return hit.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val hit = select(uri, selection, selectionArgs, withPending = true)
        hit.forEach { rows.remove(it.id); it.file.delete() }
        return hit.size
    }

    override fun getType(uri: Uri): String? = parse(uri).second?.let { rows[it]?.values?.get(MediaColumns.MIME_TYPE) as? String }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(this) { parse(uri).second?.let { rows[it] } } ?: throw java.io.FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** registers a fresh stand-in for the authority "media" with Robolectric's content resolver */
        fun register(): MediaProviderStub =
            Robolectric.buildContentProvider(MediaProviderStub::class.java)
                .create(ProviderInfo().apply { authority = "media" }).get()
    }
}
