/*
 * Starts MainActivity under Robolectric with nothing stored and checks the first screen: the
 * application is an InwerClient, the fragment tagged FgmtKiszolgalok.TAG shows its add button over
 * an empty list, and the database already has its felhasznalok, beallitasok and kiszolgalok
 * tables.
 */
package hu.norreza.inwerclient

import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun indulaskorAKiszolgalolistaLatszikEsAzAdatbazisKeszul() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work posted to the main looper during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.application is InwerClient)
        val fgmt = activity.supportFragmentManager.findFragmentByTag(FgmtKiszolgalok.TAG) as FgmtKiszolgalok
        assertEquals("Hozzáadás", fgmt.requireView().findViewById<Button>(R.id.btnKiszolgaloHozzaad).text)
        assertEquals(0, fgmt.requireView().findViewById<ListView>(R.id.lvKiszolgalok).adapter.count)
        val c = activity.sldb.DB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('felhasznalok','beallitasok','kiszolgalok')", null)
        assertEquals(3, c.count)
    }
}
