/*
 * Exercises the sldb object of a MainActivity started under Robolectric: setBeallitas adds a key
 * or overwrites its value, getBeallitas gives null for an unknown key, getEgySor returns one row
 * as a map of strings or null when nothing matches, and ujFelhasznalo stores N for elhagyhato when
 * given null.
 */
package hu.norreza.inwerclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdatbazisTest {
    private val db = Robolectric.buildActivity(MainActivity::class.java).setup().get().sldb

    @Test
    fun setBeallitasBeszurEsFrissitGetBeallitasNullIsmeretlenre() {
        assertNull(db.getBeallitas("nincs.ilyen"))

        db.setBeallitas("proba", "egy")
        assertEquals("egy", db.getBeallitas("proba"))
        db.setBeallitas("proba", "ketto")
        assertEquals("ketto", db.getBeallitas("proba"))
        // Setting the same key twice must leave one row, so the second call updates rather than
        // inserts.
        assertEquals("1", db.getEgySor("SELECT count(*) AS db FROM beallitasok WHERE idbeallitas = 'proba'")!!["db"])
        // A NULL column is expected to be left out of the map, not stored as a null value.
        assertEquals(mapOf("ertek" to "ketto"), db.getEgySor("SELECT ertek, NULL AS ures FROM beallitasok WHERE idbeallitas = 'proba'"))
    }

    @Test
    fun ujFelhasznaloAlapertekkelEsExecSQL() {
        assertNull(db.getEgySor("SELECT * FROM felhasznalok"))

        db.ujFelhasznalo("anna", null)
        db.ujFelhasznalo("bela", "I")
        assertEquals("N", db.getEgySor("SELECT elhagyhato FROM felhasznalok WHERE nev = 'anna'")!!["elhagyhato"])
        assertEquals("I", db.getEgySor("SELECT elhagyhato FROM felhasznalok WHERE nev = 'bela'")!!["elhagyhato"])

        db.execSQL("DELETE FROM felhasznalok")
        assertNull(db.getEgySor("SELECT * FROM felhasznalok"))
    }
}
