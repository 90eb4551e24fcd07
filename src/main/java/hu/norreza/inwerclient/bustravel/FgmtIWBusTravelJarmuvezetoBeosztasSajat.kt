/*
 * Shows a day's schedule report fetched from a server and lets the user move between days. On the
 * first resume it reads a server row from the local database by IWID. It then wires the date
 * controls and requests the report for datumNap. A reply keeps its riport element in
 * docJarmuvezetoBeosztasSajat, and frissitLista renders that element's html_out into the WebView.
 * iwHostRek and datumNap must be set before initFgmt or betoltKimutatas runs, and the first
 * onResume sets them in that order.
 */
package hu.norreza.inwerclient.bustravel

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.Fuel
import hu.norreza.JDOMDoc
import hu.norreza.inwerclient.MainActivity
import hu.norreza.inwerclient.R
import kotlinx.android.synthetic.main.fgmt_jarmuvezeto_beosztas_sajat.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.w3c.dom.NodeList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FgmtIWBusTravelJarmuvezetoBeosztasSajat : Fragment() {

    /**
     * Picks the local server row. The activity's value is assigned after the argument, so it
     * always wins.
     */
    var IWID: String = ""

    /**
     * Guards onResume so the host lookup and the first load run once for this instance; later
     * resumes wire the new view again and show the kept report.
     */
    var elsoInditas:Boolean = true

    /**
     * One row of the kiszolgalok table. betoltKimutatas reads inwer_url and jegy from it, so it
     * must not run before the first onResume sets this.
     */
    lateinit var iwHostRek: Map<String, String>
    /**
     * Holds the last imported riport element as its root. frissitLista reads //kiallas and
     * /riport/html_out from it.
     */
    lateinit var docJarmuvezetoBeosztasSajat: JDOMDoc
    /**
     * Filled on the first resume, after the first request has already been sent.
     */
    lateinit var tetelTipusok:MutableMap<String, String>

    /**
     * The chosen day. The arrow buttons and the picker change it in place, and a long press
     * replaces it with the current time.
     */
    lateinit var datumNap:Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance and its fields when the activity is recreated; onAttach and
        // elsoInditas rely on that.
        this.retainInstance = true

        arguments?.let {
            IWID = it.getString("IWID", "")
        }
        IWID = (activity as MainActivity).IWID
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fgmt_jarmuvezeto_beosztas_sajat, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("IWC", "onAttach() esemény")
        // The first attach starts from an empty document, so rendering before a response finds no
        // kiallas nodes and shows the placeholder text. The retained instance keeps its report when
        // attached again to a recreated activity.
        if (!this::docJarmuvezetoBeosztasSajat.isInitialized) docJarmuvezetoBeosztasSajat = JDOMDoc()
    }

    override fun onResume() {
        super.onResume()
        Log.d("IWC", "onResume() esemény")

        if ( elsoInditas ) {

            // getEgySor gives one row as a column-to-value map, or null when no server has this
            // IWID.
            val sor = (this.activity as MainActivity).sldb.getEgySor("SELECT * FROM kiszolgalok WHERE idkiszolgalo=\"" + IWID + "\";" )
            if (sor == null) {
                // Returns before elsoInditas is cleared, so the next resume tries the lookup
                // again.
                onDestroyView()
                return
            } else {
                iwHostRek= sor
            }

            cntrNapLista.visibility = View.VISIBLE
            datumNap=Calendar.getInstance()

            // initFgmt needs datumNap for the label. betoltKimutatas starts an asynchronous
            // request, and frissitLista renders the current document at once. On the first run
            // that document is empty, so it shows the placeholder until the reply arrives.
            initFgmt()
            betoltKimutatas()
            frissitLista()

            elsoInditas = false

            tetelTipusok = mutableMapOf()
            tetelTipusok["jarmu"] = "Jármű"
            tetelTipusok["berjarmu"] = "Bérjármű"
            tetelTipusok["gepjarmuvezeto"] = "Járművezető"
            tetelTipusok["idegenvezeto"] = "Idegenvezető"
            tetelTipusok["kisero"] = "Kísérő"

        } else {
            // After recreation the view is new, so the listeners are wired again and the kept
            // report is shown without a new request.
            initFgmt()
            frissitLista()
        }
    }

    /**
     * Binds the date controls to datumNap. Each change relabels the button as yyyy.MM.dd. and
     * reloads the report. Calendar.add rolls over month and year ends.
     */
    fun initFgmt() {

        refreshKiallasok.setOnRefreshListener {
            // betoltKimutatas turns the spinner on, and the next line turns it off again before
            // the reply arrives.
            betoltKimutatas()
            refreshKiallasok.isRefreshing = false
        }

        btnValasztottNap.text=SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)

        btnElozoNap.setOnClickListener {
            datumNap.add(Calendar.DATE,-1)
            btnValasztottNap.text = SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
            betoltKimutatas()
        }
        btnKovetkezoNap.setOnClickListener {
            datumNap.add(Calendar.DATE,1)
            btnValasztottNap.text = SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
            betoltKimutatas()
        }
        btnValasztottNap.setOnLongClickListener {
            // Comparing only the day strings ignores the time of day, so a long press reloads only
            // when another day is chosen. Returning true consumes the press, so the click listener
            // does not also run.
            if ( SimpleDateFormat("yyyy-MM-dd").format(datumNap.time) != SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time) ) {
                datumNap = Calendar.getInstance()
                btnValasztottNap.text = SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
                betoltKimutatas()
            }
            return@setOnLongClickListener true
        }
        btnValasztottNap.setOnClickListener {
            val y= datumNap[Calendar.YEAR]
            val m= datumNap[Calendar.MONTH]
            val d= datumNap[Calendar.DAY_OF_MONTH]

            // DatePickerDialog months start at 0 like Calendar.MONTH, so the values pass through
            // unchanged.
            val datePicker = DatePickerDialog(activity as MainActivity, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                datumNap.set(Calendar.YEAR,year)
                datumNap.set(Calendar.MONTH,monthOfYear)
                datumNap.set(Calendar.DAY_OF_MONTH,dayOfMonth)
                btnValasztottNap.text = SimpleDateFormat("yyyy.MM.dd.").format(datumNap.time)
                betoltKimutatas()
            }, y, m, d)

            datePicker.show()
        }

    }


    /**
     * Builds an uzenet element with tipus and ido attributes and jegy and datum children. It posts
     * this as the form field XMLDoc and handles the reply in a callback.
     */
    fun betoltKimutatas() {

        val XMLReq=JDOMDoc()

        val currTime=SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        var reqMap = mutableMapOf<String,String>()

        val rawUrl=iwHostRek["inwer_url"]

        var dtmRiportDatum=SimpleDateFormat("yyyy-MM-dd").format(datumNap.time)

        refreshKiallasok.isRefreshing = true

        reqMap["tipus"] = "jarmuvezetoBeosztasSajat"
        reqMap["ido"] = currTime.toString()

        XMLReq.addNode("/","uzenet",reqMap,null)
        XMLReq.addNode("/uzenet","jegy",null, iwHostRek["jegy"].toString())
        XMLReq.addNode("/uzenet","datum",null, dtmRiportDatum.toString())

        Log.d("IWC", "Kérés: " + reqMap["tipus"] + " @ " + dtmRiportDatum)

        try {
            // The callback runs after post returns, so this try covers only building and starting
            // the request.
            Fuel.post("$rawUrl?mod=myportal&f=XMLadatcsere",
                      listOf("XMLDoc" to XMLReq.asXML().toString())).response { _, _, result ->
                val (data, error) = result
                // A screen left before the reply has nothing to show it on.
                if (view == null) return@response
                refreshKiallasok.isRefreshing = false
                if ( data != null) {
                    val res = String(data)
                    val resXMLDoc= JDOMDoc()
                    Log.d("IWC", "Válasz: " + res.length + " karakter")

                    if ( resXMLDoc.loadXML(res) ) {
                        // A reply that is not XML raises the communication error. Well-formed XML
                        // without a tipus attribute is reported as unreadable.
                        if (resXMLDoc.getText("/uzenet/@tipus") != null) {

                            if (resXMLDoc.getText("/uzenet/@tipus") == "hiba") {
                                val riportHibaHtmlMessage = "<p style=\"text-align:center;\">" + resXMLDoc.getText("/uzenet/hibauzenet") + "</p>"
                                // The kept report is not cleared here, so returning to the screen
                                // shows the last good schedule again.
                                wvKiallasok.loadDataWithBaseURL(null, riportHibaHtmlMessage,"text/html","UTF-8", null)
                            }

                            if (resXMLDoc.getText("/uzenet/@tipus") == "rspJarmuvezetoBeosztasSajat") {

                                // Each matching reply starts a fresh document, so an earlier day's
                                // rows cannot mix in. If riport is missing, the document stays
                                // empty, but the WebView keeps its old content because
                                // frissitLista is not called.
                                docJarmuvezetoBeosztasSajat = JDOMDoc()
                                val riportNode = resXMLDoc.getNodeByXP("/uzenet/riport")
                                if (riportNode != null) {
                                    // The node belongs to the reply's Document, so a deep import
                                    // is needed before appending. Appending makes riport the root,
                                    // which matches the /riport/html_out path.
                                    val importNode = docJarmuvezetoBeosztasSajat.doc.importNode(riportNode, true)
                                    docJarmuvezetoBeosztasSajat.doc.appendChild(importNode)
                                    frissitLista()
                                }
                            }
                        } else {
                            Toast.makeText(context, "Értelmezhetetlen válasz", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, "Kommunikációs hiba", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A failed request leaves no other day's schedule under the chosen date.
                    docJarmuvezetoBeosztasSajat = JDOMDoc()
                    wvKiallasok.loadDataWithBaseURL(null, "<p style=\"text-align:center;\">A kiszolgáló nem elérhető<br>ellenőrizze az internetkapcolatot</p>", "text/html", "UTF-8", null)
                }

            }

        } catch (ex: Exception) {
            Log.d("IWC", "Kivétel: " + ex.message)
        }
    }

    /**
     * Chooses the HTML by the number of kiallas elements anywhere in the report. With zero, the
     * placeholder is shown even if html_out has content. With one or more, html_out is shown.
     */
    fun frissitLista() {

        val htmlTartalom: String

        val domKiallasok : NodeList = docJarmuvezetoBeosztasSajat.getNodeList("//kiallas")

        if ( domKiallasok.length > 0 ) {
            htmlTartalom = docJarmuvezetoBeosztasSajat.getText("/riport/html_out") as String

        } else {
            htmlTartalom = "<p style=\"text-align:center;\">Nincs kiállás az adott napra</p>"
        }


        wvKiallasok.loadDataWithBaseURL(null, htmlTartalom,"text/html","UTF-8", null)

    }

    companion object {
        val TAG = "FgmtIWBusTravelJarmuvezetoBeosztasSajat"

        /**
         * Sets no arguments, so IWID comes from the host activity in onCreate.
         */
        @JvmStatic
        fun newInstance():
                FgmtIWBusTravelJarmuvezetoBeosztasSajat = FgmtIWBusTravelJarmuvezetoBeosztasSajat()
    }
}
