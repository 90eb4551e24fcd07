/*
 * Tests the server list screen of MainActivity against an InwerStandIn server on the loopback
 * address: pairing with a valid or an unknown code, the default and remove actions of a row's long
 * press, opening a row's menu, and a default server that opens by itself on a later start. Each
 * test gets its own server and activity; @After stops the server. Most checks read both the list
 * view and the kiszolgalok table, which must agree.
 */
package hu.norreza.inwerclient

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import hu.norreza.inwerclient.iwmenu.FgmtIwMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.InwerStandIn

@RunWith(RobolectricTestRunner::class)
class KiszolgalokTest {
    private val standIn = InwerStandIn().start()
    /**
     * inditApp stores the server's address as parosito.url, so the pairings below reach this
     * server.
     */
    private val activity = inditApp(standIn).get()

    @After
    fun leallit() = standIn.stop()

    private fun sor(i: Int) = activity.kiszolgaloLista().sor(i)

    /**
     * Calls the long-click listener of the first row directly, then clicks the button labelled
     * gomb among the children of the LinearLayout that the latest dialog holds as its content, and
     * idles once so the action takes effect.
     */
    private fun muvelet(gomb: String) {
        val lista = activity.kiszolgaloLista()
        lista.onItemLongClickListener.onItemLongClick(lista, sor(0), 0, lista.adapter.getItemId(0))
        val ll = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (0 until ll.childCount).map { ll.getChildAt(it) as Button }.first { it.text == gomb }.performClick()
        varj { true }
    }

    @Test
    fun parositasUtanAListaMutatjaAKiszolgalotEsMasodikKodUjSort() {
        activity.parositVarva(standIn.parositoKodok[0])

        assertEquals("Teszt Busz Kft.", sor(0).findViewById<TextView>(R.id.tvIWName).text)
        assertEquals(standIn.url, sor(0).findViewById<TextView>(R.id.tvIWHostURL).text)
        assertEquals("1", sor(0).findViewById<TextView>(R.id.tvIWHostID).text)
        val db = activity.sldb.getEgySor("SELECT * FROM kiszolgalok WHERE idkiszolgalo=1")!!
        assertEquals(standIn.url, db["inwer_url"])
        assertTrue(db["jegy"]!!.isNotEmpty())

        activity.parositVarva(standIn.parositoKodok[1])
        assertEquals("2", sor(1).findViewById<TextView>(R.id.tvIWHostID).text)
    }

    @Test
    fun rosszKodnalAKiszolgaloHibauzeneteLatszikEsNincsUjSor() {
        activity.parosit("999")
        // The error dialog comes only after the server's reply, hence the wait for a dialog titled
        // HIBA; the message must name the rejected code.
        assertTrue(varj { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "HIBA" } == true })

        val uzenet = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
        assertTrue(uzenet, uzenet.contains("999"))
        assertEquals(0, activity.kiszolgaloLista().adapter.count)
        assertNull(activity.sldb.getEgySor("SELECT * FROM kiszolgalok"))
    }

    @Test
    fun alapertelmezettBeallitasaRogzitiASort() {
        activity.parositVarva(standIn.parositoKodok[0])

        muvelet("Alapértelmezett")

        assertEquals("Rögzítés sikerült", ShadowToast.getTextOfLatestToast())
        assertEquals("1", activity.sldb.getBeallitas("kiszolgalok.alap"))
    }

    @Test
    fun eltavolitasTorliASortEsAListabol() {
        activity.parositVarva(standIn.parositoKodok[0])

        muvelet("Eltávolít")

        assertEquals(0, activity.kiszolgaloLista().adapter.count)
        assertNull(activity.sldb.getEgySor("SELECT * FROM kiszolgalok"))
    }

    @Test
    fun sorraKattintvaMegnyilikAKiszolgaloMenuje() {
        activity.parositVarva(standIn.parositoKodok[0])

        activity.kiszolgaloLista().performItemClick(sor(0), 0, 0)
        varj { activity.supportFragmentManager.fragments.last() is FgmtIwMenu }

        val menu = activity.supportFragmentManager.fragments.last() as FgmtIwMenu
        assertEquals("1", menu.IWID)
        assertEquals("Teszt Busz Kft.", menu.requireView().findViewById<TextView>(R.id.tvIWName).text)
        assertTrue(varj { menu.requireView().findViewById<android.widget.ExpandableListView>(R.id.elMenu).expandableListAdapter?.groupCount == 2 })
    }

    @Test
    fun aParositasBefejezodikHaKozbenMenutNyitnak() {
        activity.parositVarva(standIn.parositoKodok[0])

        // The second pairing is not awaited: the menu is opened while its request is out, and the
        // row must still be stored, then listed once the user is back.
        activity.parosit(standIn.parositoKodok[1])
        activity.kiszolgaloLista().performItemClick(sor(0), 0, 0)
        activity.supportFragmentManager.executePendingTransactions()

        assertTrue(varj { activity.sldb.getEgySor("SELECT count(*) AS db FROM kiszolgalok")!!["db"] == "2" })
        activity.onBackPressed()
        assertTrue(varj { activity.kiszolgaloLista().adapter.count == 2 })
    }

    @Test
    fun alapertelmezettKiszolgaloMagatolNyilikAmigLetezik() {
        activity.parositVarva(standIn.parositoKodok[0])
        activity.sldb.setBeallitas("kiszolgalok.alap", "1")

        // A second activity over the same database: with kiszolgalok.alap set to 1, its start
        // opens FgmtIWBusTravelNapiStat for server 1 instead of the list.
        val masodik = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        varj { true }
        val napi = masodik.supportFragmentManager.fragments.last() as FgmtIWBusTravelNapiStat
        assertEquals("1", napi.IWID)
        // Waits for the screen's request to end before the database is changed below.
        varj { !napi.requireView().findViewById<SwipeRefreshLayout>(R.id.refreshKiallasok).isRefreshing }

        // With the row deleted, the setting alone must not open a screen; the next start shows
        // FgmtKiszolgalok.
        activity.sldb.execSQL("DELETE FROM kiszolgalok")
        val harmadik = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        varj { true }
        assertTrue(harmadik.supportFragmentManager.fragments.last() is FgmtKiszolgalok)
    }
}
