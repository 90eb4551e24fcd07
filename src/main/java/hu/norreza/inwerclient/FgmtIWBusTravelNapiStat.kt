/*
 * Shows one server's departures (kiallasok) for a chosen day, and the details of a tapped
 * departure. On the first resume it loads the server row by `IWID`, sets the day to today and
 * posts an XML request. The `riport` returned is kept in `docKiallasokRiport`. `frissitLista`
 * turns that report into list rows, and a tap calls `betoltKiallas`, which fills the detail panel.
 * Two containers, `cntrNapLista` and `vwKiallas`, swap visibility, and `onBackPressed` returns
 * from details to the list. `datumNap` is shared state changed by the buttons and the picker, and
 * each change reloads the report. The retained instance keeps the report and date across activity
 * recreation.
 */
package hu.norreza.inwerclient

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.Fuel

import hu.norreza.JDOMDoc

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Read into `param1`/`param2` in `onCreate`, but `newInstance` only puts "IWID" into the
 * arguments.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FgmtIWBusTravelNapiStat : Fragment() {
    companion object {
        val TAG = "FgmtIWBusTravelNapiStat"

        /**
         * Passes the server id through the arguments bundle, so `onCreate` reads it again after
         * recreation.
         */
        @JvmStatic
        fun newInstance(iIWid: String) =
            FgmtIWBusTravelNapiStat().apply {
                arguments = Bundle().apply {
                    putString("IWID", iIWid)
                }
            }
    }
    /**
     * Key of the server row in `kiszolgalok`. It stays "" when no arguments were given.
     */
    var IWID = ""
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Stays true until the first resume finds the server row and finishes the one-time setup.
     */
    var elsoInditas = true
    lateinit var sldb: Adatbazis
    /**
     * Server row from `getEgySor`. Only its "jegy" and "inwer_url" entries are read.
     */
    lateinit var iwHostRek: Map<String, String>
    /**
     * The selected day. The previous/next buttons change it in place, while "today" and the picker
     * update it.
     */
    lateinit var datumNap: Calendar
    lateinit var docKiallasokRiport: JDOMDoc

    private val urlPattern: Pattern = Pattern.compile(
        "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
        Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
    )

    private fun getHyperLinks(text: String): MutableList<Pair<Int, Int>> {
        val links = mutableListOf<Pair<Int, Int>>()
        val matcher = urlPattern.matcher(text)

        while (matcher.find()) {
            var matchStart = matcher.start(1)
            var matchEnd = matcher.end()

            // here matchStart is the start index of URL
            // matchEnd is the end index of URL
            links.add(Pair(matchStart, matchEnd))
        }

        return links
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance's fields across a configuration change. The view is still rebuilt,
        // which is why `onResume` wires listeners again.
        retainInstance = true
        arguments?.let {
            IWID = it.getString("IWID", "")
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fgmt_iwbus_travel_napi_stat, container, false)
    }

    fun onButtonPressed(uri: Uri) {
    }

    override fun onStart() {
        super.onStart()
        Log.d("IWC", "onStart() esemény")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("IWC", "onAttach() esemény")
        // Requires the host activity to be `MainActivity`.
        sldb = (activity as MainActivity).sldb
        // The retained instance is attached again to a recreated activity and keeps its report then.
        if (!this::docKiallasokRiport.isInitialized) docKiallasokRiport = JDOMDoc()
    }

    override fun onPause() {
        super.onPause()
        Log.d("IWC", "onPause() esemény")
    }

    override fun onResume() {
        super.onResume()
        Log.d("IWC", "onResume() esemény")
        // The first resume loads the host record, starts on today and wires the listeners. Later
        // resumes wire the new view again and fill it from the kept report, on the chosen day.
        if (elsoInditas) {
            // A null result means no row has this id, for example after the server was removed
            // from the list.
            var temp = sldb.getEgySor("SELECT * FROM kiszolgalok WHERE idkiszolgalo=\"$IWID\";")
            if (temp == null) {
                // Setup stops here and `elsoInditas` stays true, so the next resume tries the
                // lookup again.
                onDestroyView()
                return
            }
            else {
                iwHostRek = temp
            }

            // Starts on the list with the detail panel hidden.
            requireView().findViewById<LinearLayout>(R.id.cntrNapLista).visibility=View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.vwKiallas).visibility=View.INVISIBLE
            // `datumNap` must be set before `initFgmt`, which formats it into the date button.
            // `frissitLista` then shows the retained report, which is empty at first, while the
            // request is still pending.
            datumNap= Calendar.getInstance()
            initFgmt()
            betoltKimutatas()
            frissitLista()
            elsoInditas = false
            // Filled after the request is sent. It is read only by `kiirTetelSzemely`, which runs
            // after a later tap on a row.
            tetelTipusok = mutableMapOf()
            tetelTipusok["jarmu"] = "Jármű"
            tetelTipusok["berjarmu"] = "Bérjármű"
            tetelTipusok["gepjarmuvezeto"] = "Járművezető"
            tetelTipusok["idegenvezeto"] = "Idegenvezető"
            tetelTipusok["kisero"] = "Kísérő"
        } else {
            // A recreated view gets its listeners again, and the list is rebuilt from the retained
            // report without a new request.
            initFgmt()
            frissitLista()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("IWC", "onStop() esemény")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("IWC", "onDetach() esemény")
    }

    // true: the day list is shown, so the back press is not consumed here
    fun onBackPressed(): Boolean {
        var listaLathato = false
        // When the detail panel is shown, it switches back to the list and the result is false.
        if (requireView().findViewById<LinearLayout>(R.id.cntrNapLista).visibility == View.VISIBLE) {
            listaLathato = true
        }
        else {
            requireView().findViewById<LinearLayout>(R.id.vwKiallas).visibility=View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.cntrNapLista).visibility=View.VISIBLE
        }
        return listaLathato
    }

    /**
     * Attaches every listener to the current view and writes the date label. It must run for each
     * new view, since the listeners belong to the views.
     */
    fun initFgmt() {
        (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshKiallasok)).setOnRefreshListener {
            betoltKimutatas()
            // `betoltKimutatas` turns the spinner on, and this line turns it off at once. The
            // response handler sets it off again.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshKiallasok).isRefreshing = false
        }
        (requireView().findViewById<Button>(R.id.btnValasztottNap)).text= SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
        (requireView().findViewById<Button>(R.id.btnElozoNap)).setOnClickListener{
            // `Calendar.add` rolls across month and year boundaries, so the first of a month steps
            // back to the last day of the previous month.
            datumNap.add(Calendar.DATE, -1) //minus number would decrement the days
            (requireView().findViewById<Button>(R.id.btnValasztottNap)).text= SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
            betoltKimutatas()
        }
        (requireView().findViewById<Button>(R.id.btnKovetkezoNap)).setOnClickListener{
            datumNap.add(Calendar.DATE, 1)
            (requireView().findViewById<Button>(R.id.btnValasztottNap)).text= SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
            betoltKimutatas()
        }
        (requireView().findViewById<Button>(R.id.btnValasztottNap)).setOnLongClickListener{
            // Compares date-only strings, so the time of day is ignored. The reload happens only
            // when the chosen day is not today.
            if (SimpleDateFormat("yyyy-MM-dd").format(datumNap.time) != SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time)) {
                datumNap = Calendar.getInstance()
                (requireView().findViewById<Button>(R.id.btnValasztottNap)).text= SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
                betoltKimutatas()
            }
            // Returning true consumes the long press, so the click handler that opens the picker
            // does not also fire.
            true
        }

        (requireView().findViewById<Button>(R.id.btnValasztottNap)).setOnClickListener{
            // `DatePickerDialog` uses 0-based months like `Calendar.MONTH`, so the values pass
            // through unchanged both ways.
            val year = datumNap.get(Calendar.YEAR)
            val month = datumNap.get(Calendar.MONTH)
            val day = datumNap.get(Calendar.DATE)
            val activity = activity as MainActivity
            val d = DatePickerDialog(activity, DatePickerDialog.OnDateSetListener {
                    datePicker: DatePicker?, youSelectedYear: Int, youSelectedMonth: Int, youSelectedDay: Int ->
                datumNap.set(Calendar.YEAR, youSelectedYear)
                datumNap.set(Calendar.MONTH, youSelectedMonth)
                datumNap.set(Calendar.DATE, youSelectedDay)

                (requireView().findViewById<Button>(R.id.btnValasztottNap)).text= SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
                betoltKimutatas()
            }, year, month, day)
            d.show()
        }

    }

    /**
     * Builds the request `<uzenet tipus="napiKiallasok"
     * ido="..."><jegy/><datum>yyyy-MM-dd</datum></uzenet>` and posts it as the form field
     * "XMLDoc". The reply is handled in the callback, which replaces the report on success or
     * clears it when nothing came back.
     */
    fun betoltKimutatas() {
        val doc = JDOMDoc()
        val ido = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val nodeAttributes = mutableMapOf<String, String>()
        val datumString = SimpleDateFormat("yyyy-MM-dd").format(datumNap.time)

        (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshKiallasok)).isRefreshing=true
        nodeAttributes["tipus"] = "napiKiallasok"
        nodeAttributes["ido"] = ido.toString()
        doc.addNode("/", "uzenet", nodeAttributes, null)
        // A missing "jegy" entry becomes the text "null", because `toString()` is called on a
        // null.
        doc.addNode("/uzenet", "jegy", null, iwHostRek["jegy"].toString())   // jegy lekérése a SLDB-ből
        doc.addNode("/uzenet", "datum", null, datumString.toString())
        Log.d("IWC", "Kérés: "+nodeAttributes["tipus"] +" @ " + datumString)

        Fuel.post(iwHostRek["inwer_url"]+ "?mod=myportal&f=XMLadatcsere", listOf("XMLDoc" to doc.asXML().toString()))
            .response { request, response, result ->
                val (bytes, error) = result
                // A screen left before the reply has nothing to show it on.
                if (view == null) return@response
                (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshKiallasok)).isRefreshing=false
                // On a network failure bytes is null; the list is emptied, so no other day's
                // departures stand under the chosen date.
                if (bytes != null) {
                    // Decoded with the platform default charset.
                    val valasz = String(bytes)
                    val doc = JDOMDoc()
                    Log.d("IWC", "Válasz: "+valasz.length +" karakter")
                    if (doc.loadXML(valasz)) {
                        // The reply is dispatched by its tipus attribute: "hiba" shows the
                        // server's `hibauzenet`, and "rspNapiKiallasokRiport" replaces the report.
                        // Any other type leaves the previous report on screen.
                        if (doc.getText("/uzenet/@tipus") != null) {
                            if (doc.getText("/uzenet/@tipus") == "hiba") {
                                Toast.makeText(context, "Hiba!\n" + doc.getText("/uzenet/hibauzenet"), Toast.LENGTH_LONG)
                                    .show()
                            }
                            if (doc.getText("/uzenet/@tipus") == "rspNapiKiallasokRiport") {
                                // The `riport` element is deep-imported into a fresh document as
                                // its root, so every report path here starts with `/riport`.
                                docKiallasokRiport = JDOMDoc()
                                val tempNode = doc.getNodeByXP("/uzenet/riport")
                                if (tempNode != null) {
                                    val importNode = docKiallasokRiport.doc.importNode(tempNode, true)
                                    docKiallasokRiport.doc.appendChild(importNode)
                                    frissitLista()
                                }
                            }
                        } else
                            Toast.makeText(context, "Értelmezhetetlen válasz", Toast.LENGTH_SHORT)
                                .show()
                    } else {
                        Toast.makeText(context, "Kommunikációs hiba", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    docKiallasokRiport = JDOMDoc()
                    frissitLista()
                    Toast.makeText(context, "A kiszolgáló nem elérhető\nellenőrizze az internetkapcolatot", Toast.LENGTH_SHORT).show()
                }
            }

    }

    /**
     * Walks a `NodeList` by index, calling `item(i)` for 0 to length-1.
     */
    inline fun NodeList.forEach(action: (node: Node) -> Unit) {
        (0 until length).asSequence().map { item(it) }.forEach { action(it) }
    }

    /**
     * Rebuilds the whole list adapter from the report, reading each departure by its 1-based XPath
     * position. A departure is marked current when now is later than its time and earlier than the
     * next one's. The last departure is never current. Example: with times 08:00, 10:00 and 13:00
     * and the clock at 11:30, only the second is current. The first fails the "before next" test,
     * and the third is last.
     */
    fun frissitLista() {
        if (docKiallasokRiport == null) {
            Toast.makeText(context,"A kiszolgáló nem elérhető\nellenőrizze az internetkapcolatot", Toast.LENGTH_SHORT).show()
        }
        else {
            val aKiallasok = ArrayList<Model_BusTravel_NapiKiallas>()
            var aItem: Model_BusTravel_NapiKiallas
            var jelenKiallasIdeje: Calendar
            var kovKiallasIdeje: Calendar
            var isAktKiallas: Boolean
            val ndKI = docKiallasokRiport.getNodeList("/riport/kiallasok/kiallas")
            if (ndKI != null) {
                // XPath positions start at 1. An empty node list gives the empty range 1..0 and an
                // empty list on screen.
                for (i in 1..ndKI.length) {
                    jelenKiallasIdeje = Calendar.getInstance()
                    // The `ido` attribute must be in "yyyy-MM-dd HH:mm" form. A missing attribute
                    // reads as "", and then `parse` throws `ParseException`.
                    jelenKiallasIdeje.time = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(
                        docKiallasokRiport.getText(
                            "/riport/kiallasok/kiallas[" + i + "]/@ido"
                        )
                    )
                    val ido = SimpleDateFormat("HH:mm").format(jelenKiallasIdeje.time)
                    val helyszin = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + i + "]/helyszin")
                    // Sums `ferohely` only over direct `tetel` children of this departure. For
                    // example, 49 and 20 give "69".
                    val ferohelySum = docKiallasokRiport.getText("sum(/riport/kiallasok/kiallas[" + i + "]/tetel/ferohely)")
                    val letszam = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + i + "]/letszam")
                    val munkaszam = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + i + "]/munkaszam")
                    val nevUgyfel = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + i + "]/megrendelo/nev")
                    val megjegyzes = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + i + "]/megjegyzes")
                    if (i<ndKI.length) {
                        val jelenIdo= Calendar.getInstance()
                        if (jelenIdo>jelenKiallasIdeje) {
                            kovKiallasIdeje = Calendar.getInstance()
                            kovKiallasIdeje.time = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(
                                docKiallasokRiport.getText(
                                    "/riport/kiallasok/kiallas[" + (i+1) + "]/@ido"
                                )
                            )
                            isAktKiallas = (jelenIdo<kovKiallasIdeje) // Aktuális kiállás
                        }
                        else {
                            isAktKiallas = false
                        }
                    }
                    else {
                        isAktKiallas = false
                    }
                    // `getText` returns "" for missing elements, so each of these fields is at
                    // least an empty string.
                    aItem = Model_BusTravel_NapiKiallas(ido, helyszin!!, ferohelySum!!, letszam!!, munkaszam!!, nevUgyfel!!, megjegyzes!!, isAktKiallas)

                    aKiallasok.add(aItem)
                }
            }
            val lvKiallasok = requireView().findViewById<ListView>(R.id.lvKiallasok)
            val pActivity = activity as MainActivity
            val pAdapter = ListaAdapter_BusTravel_NapiKiallas(pActivity, R.layout.bustravel_napistat_kiallas_sor, aKiallasok)
            lvKiallasok.adapter = pAdapter
            (requireView().findViewById<ListView>(R.id.lvKiallasok)).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // For an `ArrayAdapter` the item id equals the row position, so id+1 is the
                    // departure's XPath position.
                    betoltKiallas(id+1)
                }
            }

        }
    }

    /**
     * Running number of vehicles within one detail view. It is reset at the start of
     * `betoltKiallas` and counts "jarmu" and "berjarmu" together.
     */
    var tetelJarmuPozicio = 0
    lateinit var tetelTipusok: MutableMap<String, String>
    /**
     * Fills the fixed detail fields, turns URLs in the note into links, and removes the rows a
     * previous detail view appended to the grid. It then appends grid cells for each `tetel` by
     * its type.
     */
    private fun betoltKiallas(iKiallasPozicio: Long){
        tetelJarmuPozicio = 0
        requireView().findViewById<LinearLayout>(R.id.cntrNapLista).visibility=View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.vwKiallas).visibility=View.VISIBLE
        val jelenKiallasIdeje = Calendar.getInstance()
        // Every detail field is read at position `iKiallasPozicio`. Phone and contact fields take
        // the first matching node in document order. The contact is the `szemely` that has a
        // "beosztas" `allapot_adat` with text "kapcsolattarto". Capacity here sums `ferohely` over
        // `tetel` at any depth, while the list row sums only direct children.
        jelenKiallasIdeje.time = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/@ido"))
        (requireView().findViewById<TextView>(R.id.tvKiallasIdo)).text = SimpleDateFormat("yyyy.MM.dd. HH:mm").format(jelenKiallasIdeje.time)
        (requireView().findViewById<TextView>(R.id.tvKiallasMunkaszam)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/munkaszam")
        (requireView().findViewById<TextView>(R.id.tvKiallasHelyszin)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/helyszin")
        (requireView().findViewById<TextView>(R.id.tvKiallasProgram)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/program")
        (requireView().findViewById<TextView>(R.id.tvKiallasUgyfelNev)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/megrendelo/nev")
        (requireView().findViewById<TextView>(R.id.tvKiallasUgyfelTel)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/megrendelo/elerhetosegek/elerhetoseg[@tipus='mobil' or @tipus='vezetekes']")
        (requireView().findViewById<TextView>(R.id.tvKiallasUgyfelKtNev)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/megrendelo/szemelyek//allapot_adat[@tipus='beosztas' and text()='kapcsolattarto']/ancestor::szemely/nev")
        (requireView().findViewById<TextView>(R.id.tvKiallasUgyfelKtTel)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/megrendelo/szemelyek//allapot_adat[@tipus='beosztas' and text()='kapcsolattarto']/ancestor::szemely//elerhetoseg[@tipus='mobil' or @tipus='vezetekes']")
        (requireView().findViewById<TextView>(R.id.tvKiallasKapacitas)).text = docKiallasokRiport.getText("sum(/riport/kiallasok/kiallas[" + iKiallasPozicio + "]//tetel/ferohely)") + " férőhely"
        (requireView().findViewById<TextView>(R.id.tvKiallasLetszam)).text = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/letszam") + " fő"
        val rawText = docKiallasokRiport.getText("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/megjegyzes")!!
        var hyperLinks = getHyperLinks(rawText)
        var processedText = rawText;

        // links are replaced from the last one backwards so earlier indices stay valid
        for (num in hyperLinks.size downTo 1) {
            var ix = num - 1
            // Indices come from `rawText`. They still fit `processedText`, because only ranges
            // after this one have been replaced so far.
            var link = rawText.substring(hyperLinks[ix].first, hyperLinks[ix].second);
            var linkHTML = "<a href=\"${link}\">${link}</a>";
            processedText = processedText.replaceRange(hyperLinks[ix].first, hyperLinks[ix].second, linkHTML).toString();
        }
        (requireView().findViewById<TextView>(R.id.tvKiallasMegjegyzes)).movementMethod = LinkMovementMethod.getInstance()
        (requireView().findViewById<TextView>(R.id.tvKiallasMegjegyzes)).text = Html.fromHtml(processedText);
        // Everything up to and including the note view is fixed layout, and everything after it
        // was appended for an earlier departure. Example: with 20 children and the note at index
        // 13, six views are removed starting at 14.
        val pTvPozicio = requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok).indexOfChild(requireView().findViewById<TextView>(R.id.tvKiallasMegjegyzes))
        val pEltavolitPozicio = requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok).childCount - (pTvPozicio + 1)
        if (pEltavolitPozicio > 0) requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok).removeViewsInLayout(pTvPozicio + 1, pEltavolitPozicio)
        val ndKitetel = docKiallasokRiport.getNodeList("/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/tetel")
        if (ndKitetel != null) {
            for (j in 1..ndKitetel.length) {
                val sXP = "/riport/kiallasok/kiallas[" + iKiallasPozicio + "]/tetel[" + j + "]"
                // Prefixing "" keeps the value a non-null string. A missing attribute gives "",
                // which matches no branch, so that item is skipped.
                var tetelTipus = "" + docKiallasokRiport.getText(sXP + "/@tipus")
                when(tetelTipus) {
                    "jarmu" -> kiirTetelJarmu(sXP, tetelTipus)
                    "berjarmu" -> kiirTetelJarmu(sXP, tetelTipus)
                    "gepjarmuvezeto" -> kiirTetelSzemely(sXP, tetelTipus)
                    "kisero" -> kiirTetelSzemely(sXP, tetelTipus)
                    "idegenvezeto" -> kiirTetelSzemely(sXP, tetelTipus)
                }
            }
        }

    }

    /**
     * Builds a two-layer drawable: the border colour fills the bottom layer, and the background
     * layer is inset by the given pixels on each side. Only the inset edges show the border, so a
     * bottom of 4 leaves a 4-pixel line under the text.
     */
    protected fun getBorders(bgColor: Int, borderColor: Int, left: Int, top: Int, right: Int, bottom: Int): LayerDrawable {
        val borderColorDrawable:ColorDrawable  = ColorDrawable(borderColor)
        val bg = ColorDrawable(bgColor)
        val arLayers = arrayOf<Drawable>(borderColorDrawable, bg)
        val lrdDrawable: LayerDrawable = LayerDrawable(arLayers)
        lrdDrawable.setLayerInset(1, left, top, right, bottom)
        return lrdDrawable
    }

    /**
     * Looks up the colour rule by id in the report's `css` section. Text of length 0 or 1 falls
     * back to the default grey. Text that `parseColor` cannot read makes it throw
     * `IllegalArgumentException`.
     */
    private fun getCSSTextColor(iCSSid: String): Int {
        var mycol = "#5a5a5a" // Alapszín a szabályra, ha nem található
        var sxp = "/riport/css/szabaly[@id=\"" + iCSSid + "\"]"
        var mytext = docKiallasokRiport.getText(sxp)
        return if (mytext!!.length>1) Color.parseColor(mytext) else Color.parseColor(mycol)
    }

    private fun kiirTetelSzemely(iXP: String, iTetelTipus: String) {
        // The rule id adds "k" after the type, so "kisero" reads "--kiserok-fg-color" and
        // "gepjarmuvezeto" reads "--gepjarmuvezetok-fg-color".
        val fgColor = getCSSTextColor("--" + iTetelTipus + "k-fg-color")
        val bgColor = getCSSTextColor("--" + iTetelTipus + "k-bg-color")
        var bg: LayerDrawable
        var tvTipus: TextView
        var tvSzemelyNev: TextView

        // Person name
        // ===========
        tvSzemelyNev = TextView(context)
        // Tipus
        bg = getBorders(Color.WHITE, bgColor, 0, 0, 0, 4)
        // Appends six grid cells in this order: type, name, phone label, phone, email label,
        // email.
        tvTipus = TextView(context)
        tvTipus.setTextColor(fgColor)
        tvTipus.setBackground(bg)
        // The label comes from `tetelTipusok`, which the first-resume branch of `onResume` fills.
        tvTipus.text = tetelTipusok[iTetelTipus]
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvTipus)

        bg = getBorders(Color.WHITE, bgColor, 0, 0, 0, 4)
        tvSzemelyNev.text = docKiallasokRiport.getText(iXP + "/nev")
        tvSzemelyNev.background = bg
        tvSzemelyNev.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvSzemelyNev)

        val tvTetelTelCimke = TextView(context)
        tvTetelTelCimke.setTextColor(fgColor)
        tvTetelTelCimke.text = "Telefonszám"
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvTetelTelCimke)

        val tvTetelTel = TextView(context)
        // A missing phone reads as "", giving a bare "tel:" link. `LinkMovementMethod` makes the
        // link tappable.
        val clno = "${docKiallasokRiport.getText(iXP + "/tel")}"
        tvTetelTel.setLinksClickable(true)
        tvTetelTel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        tvTetelTel.text = Html.fromHtml("<a href=\"tel:${clno}\">${clno}</a>")
        tvTetelTel.movementMethod = LinkMovementMethod.getInstance()
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvTetelTel)

        val tvTetelEmailCimke = TextView(context)
        tvTetelEmailCimke.setTextColor(fgColor)
        tvTetelEmailCimke.text = "Email"
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvTetelEmailCimke)

        val tvTetelEmail = TextView(context)
        val cemail = "${docKiallasokRiport.getText(iXP + "/email")}"
        tvTetelEmail.setLinksClickable(true)
        tvTetelEmail.text = Html.fromHtml("<a href=\"mailto:${cemail}\">${cemail}</a>")
        tvTetelEmail.movementMethod = LinkMovementMethod.getInstance()
        tvTetelEmail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvTetelEmail)
    }

    /**
     * Appends a numbered heading that spans two grid columns, then label/value cells for
     * `rendszam` and `ferohely`. Example: the second vehicle item shows "2. jármű: " followed by
     * its name.
     */
    private fun kiirTetelJarmu(iXP: String, iTetelTipus: String) {
        tetelJarmuPozicio++
        val fgColor = getCSSTextColor("--jarmuvek-fg-color")
        val bgColor = getCSSTextColor("--jarmuvek-bg-color")
        var bg: LayerDrawable
        val rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1)
        val colSpec = GridLayout.spec(GridLayout.UNDEFINED, 2)
        // Jármű neve
        // ==========
        var tvJarmuNev = TextView(context)
        var jarmuNev = ""+docKiallasokRiport.getText(iXP + "/nev")
        var pozicio = tetelJarmuPozicio.toString()
        var bejegyzes = ""
        bejegyzes = "" + pozicio + "." + " jármű: " + jarmuNev

        bg = getBorders(Color.WHITE, bgColor, 0, 0, 0, 4)
        tvJarmuNev.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        tvJarmuNev.setTextColor(fgColor)
        tvJarmuNev.background = bg
        tvJarmuNev.text = bejegyzes
        tvJarmuNev.layoutParams= ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvJarmuNev, GridLayout.LayoutParams(rowSpec, colSpec))

        // Jármű rendszám
        // ==============
        val tvRendszCimke = TextView(context)
        tvRendszCimke.text = "Rendszám"
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvRendszCimke)

        val tvRendsz = TextView(context)
        tvRendsz.text = docKiallasokRiport.getText(iXP + "/rendszam")
        tvRendsz.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvRendsz)

        // Jármű férőhely
        // ==============
        val tvFerohelyCimke = TextView(context)
        tvFerohelyCimke.text = "Férőhely"
        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvFerohelyCimke)

        val tvFerohely = TextView(context)
        tvFerohely.text = "${docKiallasokRiport.getText(iXP + "/ferohely")} fő"
        tvFerohely.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        (requireView().findViewById<GridLayout>(R.id.gridKiallasAdatok)).addView(tvFerohely)

    }

}
