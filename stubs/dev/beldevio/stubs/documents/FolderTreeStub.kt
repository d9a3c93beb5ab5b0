/*
 * Stands in for a phone's document provider (the Storage Access Framework side of a folder the user
 * picks), which Robolectric lacks. It serves a folder tree kept on disk under [base]: the document
 * id of a file is "vault:" plus its path relative to [base] (so "vault:Docs" is the folder Docs, and
 * its tree uri is DocumentsContract.buildTreeDocumentUri(AUTHORITY, "vault:Docs")). It answers the
 * tree uris the app's vault uses: a document's children, one document's row, and opening a file
 * for reading, each only inside the tree the uri names. Read only.
 * It is a plain ContentProvider over DocumentsContract's uris rather than a DocumentsProvider:
 * Robolectric's ContentResolver hands queries to the provider's selection-style query, which
 * DocumentsProvider seals off. Register it for a test with FolderTreeStub.register(dir).
 */
package dev.beldevio.stubs.documents

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import org.robolectric.Robolectric

class FolderTreeStub : ContentProvider() {
    override fun onCreate() = true

    /** The document the uri names, refused when it lies outside the uri's tree. */
    private fun docIdOf(uri: Uri): String {
        val tree = DocumentsContract.getTreeDocumentId(uri)
        val doc = DocumentsContract.getDocumentId(uri)
        if (doc != tree && !doc.startsWith("$tree/")) throw SecurityException("$doc is not inside $tree")
        return doc
    }

    private fun fileOf(docId: String): File {
        val rel = docId.removePrefix(PREFIX)
        if (!docId.startsWith(PREFIX) || rel.split('/').any { it == ".." }) throw FileNotFoundException(docId)
        return File(base, rel).takeIf { it.exists() } ?: throw FileNotFoundException(docId)
    }

    private fun MatrixCursor.add(docId: String, f: File) {
        val row = mapOf(
            Document.COLUMN_DOCUMENT_ID to docId,
            Document.COLUMN_DISPLAY_NAME to f.name,
            Document.COLUMN_MIME_TYPE to if (f.isDirectory) Document.MIME_TYPE_DIR
                else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream",
            Document.COLUMN_SIZE to if (f.isDirectory) null else f.length(),
        )
        addRow(columnNames.map { row[it] })
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val docId = docIdOf(uri)
        val f = fileOf(docId)
        return MatrixCursor(projection ?: COLUMNS).apply {
            if (uri.lastPathSegment != "children") add(docId, f)
            else f.listFiles().orEmpty().sortedBy { it.name }.forEach { add("$docId/${it.name}", it) }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw UnsupportedOperationException("read only")
        return ParcelFileDescriptor.open(fileOf(docIdOf(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "dev.beldevio.stubs.documents"
        const val PREFIX = "vault:"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)

        /** The folder whose tree is served. */
        var base: File = File(".")

        /** Serves [dir] under [AUTHORITY] for this test. */
        fun register(dir: File): FolderTreeStub {
            base = dir
            return Robolectric.setupContentProvider(FolderTreeStub::class.java, AUTHORITY)
        }
    }
}
