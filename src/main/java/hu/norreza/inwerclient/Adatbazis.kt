/*
 * Wraps the app's SQLite database, which `AdatbazisNyito` opens once in `init` and keeps as the
 * writable connection `DB`. On that connection it inserts users, reads and writes key/value
 * settings in `beallitasok`, maps the first row of any query to a column-name map, and runs raw
 * statements. A cursor is closed before each query method returns.
 */
package hu.norreza.inwerclient

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class Adatbazis(
    context         : Context,
    sDBPath         : String
) {
    private val context     = context
    private val dbHelper    = AdatbazisNyito(context, sDBPath)
    lateinit var DB: SQLiteDatabase

    init {
        // Getting `writableDatabase` creates the schema through the helper's `onCreate` if the
        // file is new.
        DB  = dbHelper.writableDatabase

    }

    fun ujFelhasznalo( nev: String, elhagyhato: String? ) {
        val uj_felhsql: String
        val params: Array<Any>
        // With no `elhagyhato`, only `nev` is inserted, so that column takes the table's default.
        if( elhagyhato != null ) {
            uj_felhsql = "INSERT INTO felhasznalok ( nev, elhagyhato )\n                         VALUES \n( ?, ? );\n"
            params = arrayOf(nev, elhagyhato)
        } else {
            uj_felhsql = "INSERT INTO felhasznalok ( nev ) VALUES ( ? );\n"
            params = arrayOf(nev)
        }
        DB?.execSQL(uj_felhsql, params)
    }

    /**
     * Returns the `ertek` column of the setting row whose key is `iBeallNev`, or null when no such
     * row exists.
     */
    fun getBeallitas( iBeallNev: String ) : String? {
        val sql = "SELECT * FROM beallitasok WHERE idbeallitas = ?;"
        val c = DB.rawQuery(sql, arrayOf(iBeallNev))
        if( c.moveToFirst() ) {
            return c.getString( c.getColumnIndex("ertek") ).also { c.close() }
        } else {
            c.close()
            return null;
        }
    }

    /**
     * Works as an upsert: it tries to insert the key/value row first. `insert` returns -1 when it
     * fails, and the existing row is then updated instead. The result is true in every case.
     */
    fun setBeallitas( iBeallNev: String, iErtek: String ) : Boolean {
        val sql = "UPDATE beallitasok SET ertek = ?  WHERE idbeallitas = ?;"
        var dbData: ContentValues = ContentValues()
        dbData.put( "idbeallitas",  iBeallNev )
        dbData.put( "ertek",        iErtek )
        val rv = DB.insert( "beallitasok", null, dbData )
        if( rv < 0 ) {
            DB.execSQL(sql, arrayOf(iErtek, iBeallNev))
        }
        return true;
    }

    /**
     * Maps each non-NULL column of the first result row to its string value. Returns null when the
     * query gives no rows.
     */
    fun getEgySor( iSQL: String ) : Map<String,String>? {
        val c = DB.rawQuery(iSQL, null)
        if( c.moveToFirst() ) {
            var retMap: MutableMap<String,String> = mutableMapOf()
            for( cName in c.columnNames ) {
                // A NULL column value makes `getString` return null, and `continue` skips it, so
                // that key is absent from the map.
                var cVal: String = c.getString(c.getColumnIndex(cName)) ?: continue
                retMap[cName] = cVal
            }
            c.close()
            return retMap
        } else {
            c.close()
            return null
        }
    }

    /**
     * Runs one statement with no bind arguments.
     */
    fun execSQL( iSQL: String ) {
        DB.execSQL(iSQL)
    }

}
