/*
 * Drives each function screen of a paired server through MainActivity under Robolectric, against
 * an InwerStandIn server: opening the screens from the menu, their content and day buttons,
 * keeping state across recreation, and the toasts or texts shown on an invalid ticket, a non-XML
 * reply or an unreachable server. The helpers click the way a user does: menu() clicks a server
 * row and waits for its menu, and funkcio() clicks a named menu item and returns the screen that
 * replaces the menu. Waiting goes through varj, which idles the main looper, since replies reach
 * the screens through it.
 */
package hu.norreza.inwerclient

import android.content.ContentValues
import android.graphics.Color
import android.os.Bundle
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import hu.norreza.inwerclient.bustravel.FgmtIWBusTravelJarmuvezetoBeosztasSajat
import hu.norreza.inwerclient.esemenynaplo.FgmtEsemenynaplo
import hu.norreza.inwerclient.iwmenu.FgmtIwMenu
import hu.norreza.inwerclient.kezbesito.FgmtKezbesito
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.InwerStandIn

@RunWith(RobolectricTestRunner::class)
class FunkciokTest {
    private val standIn = InwerStandIn().start()
    private val app = inditApp(standIn)
    /**
     * A getter, not a stored value: app.recreate() gives the controller a new activity, and each
     * later use must reach that one.
     */
    private val activity get() = app.get()

    @After
    fun leallit() = standIn.stop()

    /**
     * The fragment added last, which the tests treat as the screen on top.
     */
    private fun aktualis(): Fragment = activity.supportFragmentManager.fragments.last()

    /** Opens the menu of a server in the list, as a click on its row does. */
    private fun menu(sor: Int = 0): ExpandableListView {
        activity.kiszolgaloLista().performItemClick(null, sor, sor.toLong())
        varj { aktualis() is FgmtIwMenu }
        val el = aktualis().requireView().findViewById<ExpandableListView>(R.id.elMenu)
        // check fails the test if the menu's adapter is not set within the wait, rather than
        // handing back an empty list.
        check(varj { el.expandableListAdapter != null })
        return el
    }

    /** Clicks the function named [nev] in the menu, then waits for its screen. */
    private fun funkcio(nev: String, el: ExpandableListView = menu()): Fragment {
        val a = el.expandableListAdapter
        // Pairs every group index with each of its child indices and takes the first pair whose
        // child equals nev; first throws if the menu has no such item.
        val (g, c) = (0 until a.groupCount).flatMap { g -> (0 until a.getChildrenCount(g)).map { g to it } }
            .first { (g, c) -> a.getChild(g, c) == nev }
        // A child has a flat list position only while its group is expanded, so the group is
        // opened before the position is computed.
        el.expandGroup(g)
        el.performItemClick(null, el.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
        // The clicked function replaces the menu; the screen on top after that is the one
        // returned.
        varj { aktualis() !is FgmtIwMenu }
        return aktualis()
    }

    private fun Fragment.gomb(id: Int) = requireView().findViewById<Button>(id).performClick()

    @Test
    fun aMenuFunkcioiAKiszolgaloKepernyoitNyitjak() {
        activity.parositVarva(standIn.parositoKodok[0])
        val elvart = listOf(
            Triple("Napi kiállások", FgmtIWBusTravelNapiStat::class.java, R.id.refreshKiallasok),
            Triple("Saját beosztás", FgmtIWBusTravelJarmuvezetoBeosztasSajat::class.java, R.id.refreshKiallasok),
            Triple("Eseménynapló", FgmtEsemenynaplo::class.java, R.id.refreshEsemenynaplo),
            Triple("Kézbesítetlen küldemények", FgmtKezbesito::class.java, R.id.refreshKezbesito))
        for ((nev, osztaly, frissites) in elvart) {
            val f = funkcio(nev)
            assertEquals(nev, osztaly, f.javaClass)
            // Each screen class has its own IWID property, read through its Kotlin getter by
            // reflection; the menu of server 1 must pass 1 to every one.
            assertEquals(nev, "1", f.javaClass.getMethod("getIWID").invoke(f))
            // the screen's reply is awaited before leaving it
            assertTrue(varj { !f.requireView().findViewById<SwipeRefreshLayout>(frissites).isRefreshing })
            // Goes back one screen at a time, idling after each, until the server list is on top
            // again.
            while (aktualis() !is FgmtKiszolgalok) { activity.onBackPressed(); varj { true } }
        }
    }

    @Test
    fun ujraletrehozasUtanAFunkcioAKivalasztottKiszolgalotNyitja() {
        activity.parositVarva(standIn.parositoKodok[0])
        // Two servers are paired so that selecting the second, row 1, can be told apart from the
        // first.
        activity.parositVarva(standIn.parositoKodok[1])
        menu(1)

        // recreate rebuilds the activity from saved state; the menu of server 2 must come back on
        // top and open its functions with IWID 2.
        app.recreate()
        varj { true }

        val napi = funkcio("Napi kiállások", aktualis().requireView().findViewById(R.id.elMenu)) as FgmtIWBusTravelNapiStat
        assertEquals("2", napi.IWID)
        assertTrue(varj { napi.sorok(R.id.lvKiallasok) == 3 })
    }

    private fun Fragment.sorok(id: Int) = requireView().findViewById<ListView>(id).adapter?.count ?: 0

    /** What the WebView of the schedule was given, as it was given (a '#' or '%' would end a loadData). */
    private fun Fragment.html() = shadowOf(requireView().findViewById<WebView>(R.id.wvKiallasok)).lastLoadDataWithBaseURL?.data ?: ""

    @Test
    fun forgatasUtanAKepernyokTartalmaEsNapGombjaiMaradnak() {
        activity.parositVarva(standIn.parositoKodok[0])
        // Each entry names a menu item, a check of its loaded content, and, where the screen has a
        // next-day button, a check of the next day's content.
        val kepernyok = listOf<Triple<String, (Fragment) -> Boolean, ((Fragment) -> Boolean)?>>(
            Triple("Napi kiállások", { it.sorok(R.id.lvKiallasok) == 3 }, { it.sorok(R.id.lvKiallasok) == 2 }),
            Triple("Saját beosztás", { "Népliget" in it.html() }, { "Szeged" in it.html() }),
            Triple("Eseménynapló", { it.sorok(R.id.lvBejegyzesek) > 0 }, null),
            Triple("Kézbesítetlen küldemények", { it.sorok(R.id.lvCsomagok) == 3 }, null))
        for ((nev, tartalom, kovetkezoNap) in kepernyok) {
            val f = funkcio(nev)
            check(varj { tartalom(f) })

            // After recreation the content must show without a new wait, and the day button of the
            // rebuilt screen must still load the next day.
            app.recreate()
            varj { true }

            assertTrue(nev, tartalom(aktualis()))
            kovetkezoNap?.let {
                aktualis().gomb(R.id.btnKovetkezoNap)
                assertTrue(nev, varj { it(aktualis()) })
            }
            while (aktualis() !is FgmtKiszolgalok) { activity.onBackPressed(); varj { true } }
        }
    }

    @Test
    fun napiKiallasokNaponkentSzinezveEsANapGombokkal() {
        activity.parositVarva(standIn.parositoKodok[0])
        val napi = funkcio("Napi kiállások")
        val lv = napi.requireView().findViewById<ListView>(R.id.lvKiallasok)
        assertTrue(varj { lv.adapter.count == 3 })

        val sor = lv.sor(1)
        assertEquals("10:00", sor.szoveg(R.id.tvIdo))
        assertEquals("Budapest, Hősök tere", sor.szoveg(R.id.tvHelyszin))
        assertEquals("MSZ-0421", sor.szoveg(R.id.tvMunkaszam))
        assertEquals("Kovács & Társa Utazási Iroda Bt.", sor.szoveg(R.id.tvUgyfelNev))
        assertEquals("Részletek: https://example.com/utvonal/varosnezes?nap=1&nyelv=hu", sor.szoveg(R.id.tvMegjegyzesElsoSor))
        assertEquals("57 / 60", sor.szoveg(R.id.tvKihasznaltsag))
        // Row 1 shows 57 / 60, matching 57 seats for 60 people in the detail test below, and must
        // be in colorBad; row 0, 49 / 45, has more seats than people and is in colorGood.
        assertEquals(ContextCompat.getColor(activity, R.color.colorBad), sor.findViewById<TextView>(R.id.tvKihasznaltsag).currentTextColor)
        assertEquals("49 / 45", lv.sor(0).szoveg(R.id.tvKihasznaltsag))
        assertEquals(ContextCompat.getColor(activity, R.color.colorGood), lv.sor(0).findViewById<TextView>(R.id.tvKihasznaltsag).currentTextColor)

        // Steps from today: one day back gives two departures, then forward to today's three, to
        // the next day's two starting 08:00, and to an empty day after it.
        napi.gomb(R.id.btnElozoNap)
        varj { lv.adapter.count == 2 && lv.sor(0).szoveg(R.id.tvIdo) == "06:45" }
        assertEquals(listOf("06:45", "13:30"), (0 until lv.adapter.count).map { lv.sor(it).szoveg(R.id.tvIdo) })
        napi.gomb(R.id.btnKovetkezoNap)
        assertTrue(varj { lv.adapter.count == 3 })
        napi.gomb(R.id.btnKovetkezoNap)
        assertTrue(varj { lv.adapter.count == 2 && lv.sor(0).szoveg(R.id.tvIdo) == "08:00" })
        napi.gomb(R.id.btnKovetkezoNap)
        assertTrue(varj { lv.adapter.count == 0 })
        // A long press on the chosen-day button returns to today, whose date, in the form
        // yyyy.MM.dd., becomes the button's text.
        napi.requireView().findViewById<Button>(R.id.btnValasztottNap).performLongClick()
        assertTrue(varj { lv.adapter.count == 3 })
        assertEquals(SimpleDateFormat("yyyy.MM.dd.").format(Date()), napi.requireView().findViewById<Button>(R.id.btnValasztottNap).text)

        // a day whose request fails shows no other day's departures
        standIn.stop()
        // The request for the previous day now finds no server, so the toast below must be the
        // latest one shown.
        napi.gomb(R.id.btnElozoNap)
        assertTrue(varj { lv.adapter.count == 0 })
        assertEquals("A kiszolgáló nem elérhető\nellenőrizze az internetkapcolatot", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun kiallasReszleteiEsVisszalepes() {
        activity.parositVarva(standIn.parositoKodok[0])
        val napi = funkcio("Napi kiállások")
        val v = napi.requireView()
        val lv = v.findViewById<ListView>(R.id.lvKiallasok)
        check(varj { lv.adapter.count == 3 })

        // Clicking a row shows its details in the same fragment: vwKiallas becomes visible.
        lv.performItemClick(lv.sor(1), 1, lv.adapter.getItemId(1))

        assertEquals(View.VISIBLE, v.findViewById<LinearLayout>(R.id.vwKiallas).visibility)
        assertEquals(SimpleDateFormat("yyyy.MM.dd.").format(Date()) + " 10:00", v.szoveg(R.id.tvKiallasIdo))
        assertEquals("Horváth Eszter", v.szoveg(R.id.tvKiallasUgyfelKtNev))
        assertEquals("57 férőhely", v.szoveg(R.id.tvKiallasKapacitas))
        assertEquals("60 fő", v.szoveg(R.id.tvKiallasLetszam))
        val megjegyzes = v.findViewById<TextView>(R.id.tvKiallasMegjegyzes).text as Spanned
        assertEquals("https://example.com/utvonal/varosnezes?nap=1&nyelv=hu",
            megjegyzes.getSpans(0, megjegyzes.length, URLSpan::class.java).single().url)
        val grid = v.findViewById<GridLayout>(R.id.gridKiallasAdatok)
        // The items are the grid's children after the remark view, in order; the vehicle line
        // comes first, and each label is followed by its value.
        val tetelek = (grid.indexOfChild(v.findViewById(R.id.tvKiallasMegjegyzes)) + 1 until grid.childCount)
            .map { grid.getChildAt(it) as TextView }
        assertEquals("1. jármű: Volvo 9700", tetelek[0].text.toString())
        assertEquals(Color.parseColor("#1565c0"), tetelek[0].currentTextColor)
        val idegenvezeto = tetelek.first { it.text == "Idegenvezető" }
        assertEquals(Color.parseColor("#e65100"), idegenvezeto.currentTextColor)
        assertEquals("Lakatos Réka", tetelek[tetelek.indexOf(idegenvezeto) + 1].text.toString())
        // every value stands beside its label, within the grid
        varj { grid.width > 0 }
        for (ertek in (0 until grid.childCount).map { grid.getChildAt(it) }.filter { it.id != View.NO_ID }) {
            assertTrue("${ertek.left} / ${grid.width}", ertek.left > 0 && ertek.left < grid.width)
        }

        // The first back press closes the details within the same fragment, showing the day list
        // again; only the second leaves for the menu.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, v.findViewById<LinearLayout>(R.id.cntrNapLista).visibility)
        assertTrue(aktualis() is FgmtIWBusTravelNapiStat)
        activity.onBackPressed()
        assertTrue(varj { aktualis() is FgmtIwMenu })
    }

    @Test
    fun sajatBeosztasANapHtmlKimenete() {
        activity.parositVarva(standIn.parositoKodok[0])
        val sajat = funkcio("Saját beosztás")
        assertTrue(varj { "Népliget" in sajat.html() })

        sajat.gomb(R.id.btnKovetkezoNap)
        assertTrue(varj { "Szeged" in sajat.html() })
        sajat.gomb(R.id.btnKovetkezoNap)
        assertTrue(varj { "Nincs kiállás az adott napra" in sajat.html() })

        // a day whose request fails shows no other day's schedule
        standIn.stop()
        sajat.gomb(R.id.btnElozoNap)
        assertTrue(varj { "A kiszolgáló nem elérhető" in sajat.html() })
    }

    @Test
    fun esemenynaploAKiszolgaloBejegyzeseivel() {
        activity.parositVarva(standIn.parositoKodok[0])
        val lv = funkcio("Eseménynapló").requireView().findViewById<ListView>(R.id.lvBejegyzesek)
        assertTrue(varj { lv.adapter.count > 0 })

        val sorok = (0 until lv.adapter.count).map { lv.sor(it) }
        // Every row's time must read as yyyy.MM.dd HH:mm:ss, with dots in the date.
        assertTrue(sorok.all { it.szoveg(R.id.tvIdopont).matches(Regex("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d")) })
        val tarsitas = sorok.first { it.szoveg(R.id.tvSzoveg).startsWith("Eszköz társítva") }
        // The pairing entry carries the device name sent at pairing, which must begin with
        // Build.MANUFACTURER.
        assertTrue(tarsitas.szoveg(R.id.tvFelhasznaloNeve).startsWith(android.os.Build.MANUFACTURER))
    }

    @Test
    fun kezbesitetlenCsomagok() {
        activity.parositVarva(standIn.parositoKodok[0])
        val lv = funkcio("Kézbesítetlen küldemények").requireView().findViewById<ListView>(R.id.lvCsomagok)
        assertTrue(varj { lv.adapter.count == 3 })

        val sor = lv.sor(0)
        assertEquals("1001", sor.szoveg(R.id.tvIDCsomag))
        assertEquals("2025.03.10 09:15:00", sor.szoveg(R.id.tvIdopont))
        assertEquals("Varga Judit <varga.judit@example.com>", sor.szoveg(R.id.tvCimzett))
        assertEquals("Visszaigazolás: Visegrád, MSZ-0420", sor.szoveg(R.id.tvTargy))
    }

    /**
     * Inserts a kiszolgalok row directly, with no pairing, and returns its row id as text, the
     * IWID the screens are opened with.
     */
    private fun kiszolgalo(jegy: String, url: String): String =
        activity.sldb.DB.insert("kiszolgalok", null, ContentValues().apply {
            put("jegy", jegy); put("inwer_url", url); put("inwer_nev", "Próba")
        }).toString()

    /** Openers of the screens of server [id], as the menu opens them; the own schedule is [sajatBeosztas]. */
    private fun kepernyok(id: String): List<() -> Unit> {
        // IWID is set on the activity first; the menu and the own schedule are opened by tag
        // alone, with no id passed.
        activity.IWID = id
        return listOf(
            { activity.fgmtBeallitUj(FgmtIwMenu.TAG, true) },
            { activity.fgmtBeallit(FgmtIWBusTravelNapiStat.newInstance(id), FgmtIWBusTravelNapiStat.TAG, true) },
            { activity.fgmtBeallit(FgmtEsemenynaplo.newInstance(id), FgmtEsemenynaplo.TAG, true) },
            { activity.fgmtBeallit(FgmtKezbesito.newInstance(id), FgmtKezbesito.TAG, true) })
    }

    /**
     * Kept apart from kepernyok because the tests read this screen's errors from its html rather
     * than from a toast.
     */
    private val sajatBeosztas = { activity.fgmtBeallitUj(FgmtIWBusTravelJarmuvezetoBeosztasSajat.TAG, true) }

    /** Opens each screen of server [id] as the menu does; returns the toast each one showed. */
    private fun kepernyokUzenetei(id: String): List<String?> {
        return kepernyok(id).map { nyit ->
            val elotte = ShadowToast.shownToastCount()
            nyit()
            varj { ShadowToast.shownToastCount() > elotte }
            ShadowToast.getTextOfLatestToast()
        }
    }

    @Test
    fun nemNyugtazottJegyreHibauzenetLatszik() {
        // The ticket was never issued by the server, so every request with it must be rejected.
        val id = kiszolgalo("nem-kiadott-jegy", standIn.url)

        kepernyokUzenetei(id).forEach { assertTrue("$it", it!!.startsWith("Hiba!\nÉrvénytelen jegy")) }

        sajatBeosztas()
        varj { aktualis() is FgmtIWBusTravelJarmuvezetoBeosztasSajat }
        assertTrue(varj { "Érvénytelen jegy" in aktualis().html() })
    }

    @Test
    fun nemXmlValaszraKommunikaciosHiba() {
        // Requests go to a path under the server's root, where InwerStandIn answers plain text
        // instead of XML; all four screens must report it the same way.
        val id = kiszolgalo("jegy", standIn.url + "portal/")

        assertEquals(List(4) { "Kommunikációs hiba" }, kepernyokUzenetei(id))
    }

    @Test
    fun ismeretlenKiszolgaloKepernyoiUresenNyilnak() {
        // Server 99 has no row; each screen, the own schedule too, must still open and reach
        // resumed.
        for (nyit in kepernyok("99") + sajatBeosztas) {
            nyit()
            varj { true }
            assertTrue(aktualis().isResumed)
        }
    }

    @Test
    fun aValaszElottElhagyottKepernyoNemOmlikOssze() {
        activity.parositVarva(standIn.parositoKodok[0])
        val fm = activity.supportFragmentManager
        for (nyit in kepernyok("1") + sajatBeosztas) {
            nyit()
            // Runs the open and the back press at once, so each screen is gone before its request
            // can be answered.
            fm.executePendingTransactions()
            activity.onBackPressed()
            fm.executePendingTransactions()
            // the reply arrives after the screen is gone
            repeat(20) { varj { true }; Thread.sleep(50) }
            assertTrue(aktualis() is FgmtKiszolgalok)
        }
    }

    @Test
    fun folyamatUjraindulasaUtanASajatBeosztasBetolt() {
        activity.parositVarva(standIn.parositoKodok[0])
        val sajat = funkcio("Saját beosztás")
        check(varj { "Népliget" in sajat.html() })

        val allapot = Bundle()
        // Saves the state into a Bundle and destroys the activity, then builds a new one from that
        // Bundle, as after the process is killed and restarted.
        app.pause().saveInstanceState(allapot).stop().destroy()
        val uj = Robolectric.buildActivity(MainActivity::class.java).setup(allapot).get()

        val ujSajat = uj.supportFragmentManager.fragments.last()
        assertTrue(ujSajat is FgmtIWBusTravelJarmuvezetoBeosztasSajat)
        // The restored screen must load its schedule by itself, with no click.
        assertTrue(varj { "Népliget" in ujSajat.html() })
    }
}
