/*
 * An `SQLiteOpenHelper` for schema version 1. When the database is created, it reads the
 * `init.xml` asset and runs the text of each `/root/adatbazis/create/sql` element as one
 * statement, in document order. Opening the helper in `init` forces that creation as soon as the
 * file is missing.
 */
package hu.norreza.inwerclient

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import hu.norreza.JDOMDoc
import java.io.File
import java.io.IOException
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class AdatbazisNyito(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {

    val ctx = context
    val dbPath = name

    init {
        if( !File(name).exists() ) {
            Log.d("IT_LOG","Adatbázis még nem létezik")

            // Reading `writableDatabase` creates the file and runs `onCreate` right away.
            writableDatabase
        }
    }


    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        TODO("not implemented")
    }

    /**
     * Each `sql` element is executed separately because `execSQL` runs a single statement. A node
     * holding two statements would not run both.
     */
    override fun onCreate(db: SQLiteDatabase) {
        var initDoc = JDOMDoc()
        // If the asset cannot be read, `loadAsset` returns "" and parsing fails. The query then
        // runs on the empty document and finds no statements.
        initDoc.loadXML(loadAsset("init.xml"))
        var sql: String = ""
        initDoc.getNodeList("/root/adatbazis/create/sql")?.forEach { nSQL ->
            sql = nSQL.textContent + "\n"
            db.execSQL(sql+"\n")
        }
        Log.d("IT_LOG","Adatbázis létrehozva")
    }

    fun NodeList.forEach(action: (Node) -> Unit) {
        (0 until length)
            .asSequence()
            .map { item(it) }
            .forEach { action(it) }
    }


    /**
     * Reads the whole asset into a buffer sized by `available()` and decodes it with the platform
     * default charset. On `IOException` it returns "".
     */
    fun loadAsset(inFile: String): String {
        var tContents = ""

        try {
            // Open the file
            var stream = ctx.getAssets().open(inFile)

            val size = stream.available()
            // Read it all at once
            val buffer = ByteArray(size)
            stream.read(buffer)

            // Close the stream
            stream.close()
            tContents = String(buffer)
        } catch (e: IOException) { }

        return tContents
    }

}
