/*
 * Shows the function menu of one server chosen by IWID, fetched over HTTP and drawn in an
 * ExpandableListView. onCreate reads IWID and takes the database from MainActivity. The first
 * onResume loads that server's row from kiszolgalok, then letoltFunkciok posts an XML request
 * whose reply, when its tipus is rspAppFunkciok, is kept in docInwerMenu. feldolgozXML turns that
 * document into group and function name lists for MenuAdapter and wires child clicks to other
 * fragments. Because the instance is retained, later resumes rebuild the list from the kept
 * document without going to the network.
 */
package hu.norreza.inwerclient.iwmenu

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.Fuel
import hu.norreza.JDOMDoc
import hu.norreza.inwerclient.Adatbazis
import hu.norreza.inwerclient.FgmtIWBusTravelNapiStat
import hu.norreza.inwerclient.MainActivity
import hu.norreza.inwerclient.R
import hu.norreza.inwerclient.bustravel.FgmtIWBusTravelJarmuvezetoBeosztasSajat
import hu.norreza.inwerclient.esemenynaplo.FgmtEsemenynaplo
import hu.norreza.inwerclient.kezbesito.FgmtKezbesito
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

class FgmtIwMenu: Fragment() {

    /**
     * Holds the last accepted menu reply; onAttach only creates an empty one when none exists yet.
     */
    lateinit var docInwerMenu: JDOMDoc
    /**
     * Server key from the arguments, used in the kiszolgalok query and handed to the fragments
     * opened from the menu.
     */
    var IWID = ""
    lateinit var sldb: Adatbazis
    /**
     * Row of kiszolgalok for IWID; the keys read here are jegy, inwer_url and inwer_nev.
     */
    lateinit var iwHostRek: Map<String, String>
    /**
     * True until the first onResume has started the download.
     */
    var elsoInditas = true
    lateinit var csopList: MutableList<String>
    /**
     * Keyed by group name, so two groups with the same name share the later group's function list,
     * while csopList still lists both.
     */
    lateinit var funList: HashMap<String, List<String>>
    lateinit var laMenu: MenuAdapter
    /**
     * Index of the group whose item was clicked last, or -1; it is re-expanded after each rebuild
     * and reset to -1 when a new reply arrives.
     */
    var utolsoCsoport = -1

    /**
     * Returns the whole asset as a string, sizing the buffer from available() and reading once;
     * yields "" when there is no context or an IOException occurs.
     */
    fun loadAsset(inFile: String): String {
        var tContents = ""
        try {
            val stream: InputStream? = context?.assets?.open(inFile)
            if (stream != null) {
                val size = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                stream.close()
                tContents = String(buffer)
            }
        } catch (e: IOException) {
        }
        return tContents
    }


    /**
     * Builds an uzenet element with tipus=appFunkciok, the current time and a jegy child from the
     * host row, then posts it as form field XMLDoc to inwer_url; the reply is handled later in the
     * callback on its own.
     */
    fun letoltFunkciok(): Boolean {
        /*
        Ez a fgv új adatokat tölt le a szerverről
         */
        var lFlag = false
        val lDoc = JDOMDoc()
        // Local time in yyyy-MM-dd HH:mm:ss form.
        val lDatDatum = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        var map = mutableMapOf<String, String>()

        map["tipus"] = "appFunkciok"
        map["ido"] = lDatDatum

        lDoc.addNode("/", "uzenet", map)
        lDoc.addNode("/uzenet", "jegy", iText = iwHostRek["jegy"].toString())

        Fuel.post(iwHostRek["inwer_url"] + "?mod=myportal&f=XMLadatcsere", listOf("XMLDoc" to lDoc.asXML().toString())).response { request, response, result ->
                val (iwResponse, e) = result
                // A menu left before the reply has nothing to show it on.
                if (view == null) return@response
                // With no response body only the toast is shown, and the let block below is
                // skipped.
                if (iwResponse == null) Toast.makeText(context, "A kiszolgáló nem elérhető\nellenőrizze az internetkapcolatot", Toast.LENGTH_SHORT).show()

                iwResponse?.let {
                    val responseBody = iwResponse.toString(Charsets.UTF_8)
                    var lDoc = JDOMDoc()
                    // The kept menu is emptied for every reply, so a hiba or unreadable reply also
                    // leaves an empty menu for later resumes.
                    docInwerMenu = JDOMDoc()

                    Log.d("IWC", "Válasz: ${responseBody.length} karakter")

                    utolsoCsoport = -1

                    // The reply is parsed once to check its tipus and parsed again into
                    // docInwerMenu only for rspAppFunkciok; any other tipus value shows nothing.
                    if (lDoc.loadXML(responseBody)) {
                        if (lDoc.getText("/uzenet/@tipus") != null) {
                            if (lDoc.getText("/uzenet/@tipus") == "hiba") {
                                //Hibaüzenetet kaptam, azt kiírom
                                Toast.makeText(context, "Hiba!\n" + lDoc.getText("/uzenet/hibauzenet"), Toast.LENGTH_LONG).show()
                            }
                            if (lDoc.getText("/uzenet/@tipus") == "rspAppFunkciok") {
                                //Befejeztem a letöltést
                                docInwerMenu.loadXML(responseBody)
                                feldolgozXML()
                                lFlag = true
                            }
                        }
                        else {
                            // Parsed, but the root has no tipus attribute.
                            Toast.makeText(context, "Értelmezhetetlen válasz", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else {
                        // The body is not parseable XML.
                        Toast.makeText(context, "Kommunikációs hiba", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        return lFlag
    }

    /**
     * Rebuilds both name lists from docInwerMenu, then sets a new adapter and click listener; it
     * needs the view, so it may only run while the view exists.
     */
    fun feldolgozXML() {
        csopList = ArrayList<String>()
        funList = HashMap<String, List<String>>()

        view!!.findViewById<TextView>(R.id.tvIWName).text = iwHostRek["inwer_nev"].toString()

        if (docInwerMenu != null) {
            val lCsopList = docInwerMenu.getNodeList("/uzenet/menu/csoport")
            if (lCsopList != null) {
                csopList = ArrayList<String>()
                // XPath positions are 1-based, so three csoport nodes are read as csoport[1] to
                // csoport[3]; a group whose funkcio list comes back null is left out.
                for (i in 1..lCsopList.length) {
                    val lFunList = docInwerMenu.getNodeList("/uzenet/menu/csoport[$i]/funkcio")
                    if (lFunList != null) {
                        val lCsopNev = "${docInwerMenu.getText("/uzenet/menu/csoport[$i]/nev")}"
                        val lFunNevek = ArrayList<String>()
                        for (j in 1..lFunList.length) {
                            lFunNevek.add(docInwerMenu.getText("/uzenet/menu/csoport[$i]/funkcio[$j]/nev")!!)
                        }
                        csopList!!.add(docInwerMenu.getText("/uzenet/menu/csoport[$i]/nev")!!)
                        funList!!.put(lCsopNev, lFunNevek)
                    }
                }
            }
            laMenu = MenuAdapter(context!!, csopList, funList)
            view!!.findViewById<ExpandableListView>(R.id.elMenu)!!.setAdapter(laMenu)

            // The list positions are 0-based, so group 0 and child 2 read
            // csoport[1]/funkcio[3]/azonosito.
            view!!.findViewById<ExpandableListView>(R.id.elMenu)!!.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                //Mivel kiválasztottam egy elemet, az lesz az utolsó csoport
                val sXP = "/uzenet/menu/csoport[${groupPosition + 1}]/funkcio[${childPosition + 1}]/azonosito"
                val lAzon = " " + docInwerMenu.getText(sXP)
                utolsoCsoport = groupPosition
                // The leading space is dropped by trim before matching; unknown identifiers do
                // nothing, and returning false leaves the click unconsumed.
                when (lAzon.trim()) {
                    "mod.myportal.torzsadat.kimutatas.kezbesitetlen" -> {
                        //Kézbesítetlen
                        (activity as MainActivity).fgmtBeallit(FgmtKezbesito.newInstance(IWID), FgmtKezbesito.TAG, true)
                    }
                    "mod.myportal.admin.esemenynaplo" -> {
                        //Eseménynapló
                        (activity as MainActivity).fgmtBeallit(FgmtEsemenynaplo.newInstance(IWID), FgmtEsemenynaplo.TAG, true)
                    }
                    "mod.myportal.bustravel.jarmuvezetobeosztas.sajat" -> {
                        //Busstravel Saját napos munkák
                        (activity as MainActivity).fgmtBeallitUj(FgmtIWBusTravelJarmuvezetoBeosztasSajat.TAG, true)
                    }
                    "mod.myportal.bustravel.kimutatas.napikiallasok" -> {
                        //Busstravel Napi kiállások
                        (activity as MainActivity).fgmtBeallitUj(FgmtIWBusTravelNapiStat.TAG, true)
                    }
                    else -> {
                    }
                }
                return@setOnChildClickListener false
            }
            if (utolsoCsoport > -1) { view!!.findViewById<ExpandableListView>(R.id.elMenu).expandGroup(utolsoCsoport) }
        }

    }

    override fun onPause() {
        super.onPause()
        Log.d("IWC", this::class.java.toString() + ".onPause() esemény")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("IWC", this::class.java.toString() + ".onSaveInstanceState() esemény")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("IWC", this::class.java.toString() + ".onAttach() esemény")
        // The retained instance is attached again to a recreated activity and keeps its menu then.
        if (!this::docInwerMenu.isInitialized) docInwerMenu = JDOMDoc()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this object, with its document and elsoInditas, across activity recreation.
        retainInstance = true
        Log.d("IWC", this::class.java.toString() + ".onCreate() esemény")
        arguments?.let {
            IWID = it.getString("IWID", "")
        }
        // The host activity must be MainActivity, or the cast throws.
        sldb = (activity as MainActivity).sldb
    }

    override fun onResume() {
        super.onResume()
        Log.d("IWC", this::class.java.toString() + ".onResume() esemény")
        if (elsoInditas) {
            //A login adatait a sql-ból betöltöm adatszerkezetbe
            val r = sldb.getEgySor("SELECT * FROM kiszolgalok WHERE idkiszolgalo=\"$IWID\";")
            // No row for IWID: the menu is not loaded and elsoInditas stays true, so the next
            // resume tries again.
            if (r == null) {
                onDestroyView()
                return
            } else {
                iwHostRek = r
            }
            view!!.findViewById<TextView>(R.id.tvIWName).text = iwHostRek["inwer_nev"].toString()

            // Cleared right after starting the request, so it is not repeated even if the request
            // fails.
            letoltFunkciok()
            elsoInditas = false
        } else {
            // Redraws from the kept document, for example after the view was recreated.
            feldolgozXML()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("IWC", this::class.java.toString() + ".onStart() esemény")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("IWC", this::class.java.toString() + ".onCreateView() esemény")
        return inflater.inflate(R.layout.fgmt_iwmenu, container, false)
    }

    companion object {

        /**
         * Tag under which the fragment is registered.
         */
        val TAG = "FgmtIwMenu"   //a fragment azonosítója

        @JvmStatic
        fun newInstance(iIWid: String): FgmtIwMenu {
            return FgmtIwMenu().apply {
                arguments = Bundle().apply {
                    putString("IWID", iIWid)
                }
            }
        }

    }
}
