/*
 * Shows the packages waiting for delivery for one server record. On the first resume it reads that
 * server's row from the local database, posts an XML request, and on a matching reply keeps the
 * reply document and rebuilds the list from it. docCsomagok is the state the two methods share:
 * betoltCsomagok replaces it and frissitLista reads it. iwHostRek must be loaded before
 * betoltCsomagok runs. All three of frissitLista, betoltCsomagok and initFgmt reach widgets
 * through view!!, so they need a created view.
 */
package hu.norreza.inwerclient.kezbesito

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.Fuel

import hu.norreza.JDOMDoc
import hu.norreza.inwerclient.Adatbazis
import hu.norreza.inwerclient.MainActivity
import hu.norreza.inwerclient.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap

class FgmtKezbesito : Fragment() {

    lateinit var sldb: Adatbazis
    /**
     * Taken from the "IWID" argument in onCreate, or "" when it is absent; it selects the server
     * row in onResume.
     */
    var IWID: String = ""
    /**
     * The server row's columns by name; onResume assigns it before any request is built.
     */
    lateinit var iwHostRek: Map<String, String>
    /**
     * Cleared only after the first-run block completes, so a resume that found no server row tries
     * the lookup again next time.
     */
    var elsoInditas = true

    /**
     * The last reply of type rspKezbesito; frissitLista reads every package from it.
     */
    lateinit var docCsomagok: JDOMDoc

    // Fragment példány létrehozása logikailag csak itt
    companion object {
        val TAG = "FgmtKezbesito"

        /**
         * The ID is passed in the arguments Bundle because the platform restores arguments when it
         * recreates the fragment, which it does not do for constructor parameters.
         */
        @JvmStatic fun newInstance(iIWid: String): FgmtKezbesito {

            val fgmt = FgmtKezbesito()
            val args = Bundle()
            args.putString("IWID", iIWid)
            fgmt.arguments = args

            return fgmt
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps elsoInditas and the loaded fields across configuration
        // changes, so the first-run block in onResume is not repeated; later resumes fill the new
        // view from the kept packages.
        retainInstance = true
        arguments?.let { IWID = it.getString("IWID", "") }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("IWC", "onAttach() esemény")
        sldb = (activity as MainActivity).sldb        // elkérjük az activity-tól az adatbázist
        // The retained instance keeps its packages when attached again to a recreated activity.
        if (!this::docCsomagok.isInitialized) docCsomagok = JDOMDoc()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fgmt_kezbesito, container, false)
    }

    /**
     * Builds one Model_Csomag per csomag node and sets a new adapter, replacing whatever list was
     * shown.
     */
    fun frissitLista() {

        if (docCsomagok != null) {

            val csomagok = ArrayList<Model_Csomag>()
            val cso = docCsomagok!!.getNodeList("/uzenet/kezbesito/csomag")
            if (cso != null) {
                // XPath positions start at 1, so three nodes are read as csomag[1], csomag[2] and
                // csomag[3].
                for (i in 1..cso.length) {
                    val ido = Calendar.getInstance()
                    // idopont arrives as "yyyy-MM-dd HH:mm" and is shown as "yyyy.MM.dd HH:mm:ss";
                    // the input has no seconds, so they always print as 00.
                    ido.time =
                        SimpleDateFormat("yyyy-MM-dd HH:mm").parse(docCsomagok!!
                            .getText("/uzenet/kezbesito/csomag[$i]/idopont"))
                    csomagok.add(
                        Model_Csomag(
                            docCsomagok!!.getText("/uzenet/kezbesito/csomag[$i]/idcsomag")!!,
                            SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(ido.time),
                            docCsomagok!!.getText("/uzenet/kezbesito/csomag[$i]/cimzettnev")!!,
                            docCsomagok!!.getText("/uzenet/kezbesito/csomag[$i]/cimzettemail")!!,
                            docCsomagok!!.getText("/uzenet/kezbesito/csomag[$i]/targy")!!
                        )
                    )
                }
            }

            val lista: ListView = view!!.findViewById(R.id.lvCsomagok)
            val la = ListaAdapter_Csomag(activity as MainActivity, R.layout.fgmt_kezbesito_csomag_sor, csomagok)
            lista.adapter = la

        } else {
            Toast.makeText(context, "A kiszolgáló nem elérhető\nellenőrizze az internetkapcolatot", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns as soon as the request is queued; the reply is handled later in the response
     * callback.
     */
    fun betoltCsomagok() {

        val xmlDoc = JDOMDoc()
        val ido: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

        // A LinkedHashMap keeps tipus ahead of ido in the order the attributes are added.
        val attr: MutableMap<String, String> = LinkedHashMap()
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshKezbesito).isRefreshing = true
        attr["tipus"] = "kezbesitendoCsomagok"
        attr["ido"] = ido.toString()
        // The request has the form uzenet[tipus, ido] containing a jegy element with the stored
        // ticket value.
        xmlDoc.addNode("/", "uzenet", attr, null)
        xmlDoc.addNode("/uzenet", "jegy", null, iwHostRek["jegy"].toString())

        // Fuel HTTP kérés
        val url = iwHostRek["inwer_url"] + "?mod=myportal&f=XMLadatcsere"
        // The whole XML text is sent as the single form field "XMLDoc".
        Fuel.post(url, listOf("XMLDoc" to xmlDoc.asXML().toString()))
            .response { request, response, result ->
                val (bytes, error) = result
                // A screen left before the reply has nothing to show it on.
                if (view == null) return@response
                // The spinner is stopped whatever the outcome. A failed request with no body keeps
                // the list and says so.
                view!!.findViewById<SwipeRefreshLayout>(R.id.refreshKezbesito).isRefreshing = false
                if (bytes != null) {
                    val msg = String(bytes, Charsets.UTF_8)
                    val xmlDoc = JDOMDoc()
                    Log.d("IWC", "Válasz: " + msg.length + " karakter")
                    if (xmlDoc.loadXML(msg)) {
                        // A reply with tipus "hiba" shows its hibauzenet. A reply with
                        // "rspKezbesito" replaces the packages. Any other tipus is ignored, and a
                        // reply with no tipus at all counts as unreadable.
                        if (xmlDoc.getText("/uzenet/@tipus") != null) {
                            if (xmlDoc.getText("/uzenet/@tipus") == "hiba") Toast.makeText(context, "Hiba!\n" + xmlDoc.getText("/uzenet/hibauzenet"), Toast.LENGTH_LONG).show()
                            if (xmlDoc.getText("/uzenet/@tipus") == "rspKezbesito") {
                                // A fresh document is loaded from the reply text, so the stored
                                // packages change only on this reply type.
                                docCsomagok = JDOMDoc()
                                docCsomagok!!.loadXML(msg)
                                frissitLista()
                            }

                        } else {
                            Toast.makeText(context, "Értelmezhetetlen válasz", Toast.LENGTH_SHORT).show()
                        }
                    } else Toast.makeText(context, "Kommunikációs hiba", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "A kiszolgáló nem elérhető\nellenőrizze az internetkapcolatot", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * The listener belongs to the current view, so it is set again on every resume after the view
     * is recreated.
     */
    fun initFgmt() {

        /* Frissítés gomb eseménykezelő */
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshKezbesito).setOnRefreshListener {
            betoltCsomagok()
            view!!.findViewById<SwipeRefreshLayout>(R.id.refreshKezbesito).isRefreshing = false
        }
    }

    override fun onResume() {
        super.onResume()

        Log.d("IWC", "onResume() esemény")
        if (elsoInditas) {

            // This row supplies the "jegy" and "inwer_url" values used by betoltCsomagok.
            val iwHost = sldb.getEgySor("SELECT * FROM kiszolgalok WHERE idkiszolgalo=\"$IWID\";")

            // With no matching row, the method returns before elsoInditas is cleared and no
            // request is made.
            if (iwHost == null) {
                onDestroyView()
                return
            } else {
                iwHostRek = iwHost
            }
            initFgmt()
            betoltCsomagok()
            // This runs before the reply arrives, so it shows the packages already held; the
            // callback redraws the list when the reply comes.
            frissitLista()

            elsoInditas = false
        } else {
            // Later resumes make no request; they wire the new view and redraw it from the kept
            // packages.
            initFgmt()
            frissitLista()
        }
    }
}
