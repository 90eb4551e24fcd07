package hu.norreza.inwerclient.esemenynaplo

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
import java.util.Calendar
import java.util.Date
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

class FgmtEsemenynaplo : Fragment() {

    lateinit var sldb: Adatbazis
    var IWID:String = ""
    lateinit var iwHostRek:Map<String,String>
    var elsoInditas:Boolean = true

    lateinit var docEsemenynaplo: JDOMDoc

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        arguments?.let {
            IWID  = it.getString("IWID", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fgmt_esemenynaplo, container, false)
    }

    // A ListView frissítése a beolvasott esemenynaplo tartalmával
    fun frissitLista(){
        if (docEsemenynaplo == null) Toast.makeText(context, "A kiszolgáló " +
                "nem elérhető\nellenőrizze az internetkapcolatot", Toast.LENGTH_SHORT).show()
        else {
            val naplosor = ArrayList<Model_Bejegyzes>()

            val docElemek = docEsemenynaplo.getNodeList("/uzenet/naplo/bejegyzes")

            if (docElemek != null) {
                // XPath positions are 1-based, so the loop runs 1..length and not 0 until length.
                for (i in 1..docElemek.length) {
                    val elt = Calendar.getInstance()

                    val df_us = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    // The server sends times as "yyyy-MM-dd HH:mm:ss". They are shown as
                    // "yyyy.MM.dd HH:mm:ss", so only the date separators change. A time in any
                    // other form makes parse throw.
                    elt.time = df_us.parse(docEsemenynaplo.getText("/uzenet/naplo/bejegyzes[" + i + "]/idopont"))


                    val naplobejegyzes = Model_Bejegyzes(
                        SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(elt.time),
                        docEsemenynaplo.getText("/uzenet/naplo/bejegyzes[" + i + "]/nev")!!,
                        docEsemenynaplo.getText("/uzenet/naplo/bejegyzes[" + i + "]/szoveg")!!
                    )
                    naplosor.add(naplobejegyzes)
                }
            }
            // The view must still exist, because this also runs from the network callback.
            val lv = view!!.findViewById<ListView>(R.id.lvBejegyzesek)
            // Replacing the adapter discards the previous list, so each call shows only the latest
            // document.
            lv.adapter = ListaAdapter_Bejegyzes((activity as MainActivity),
                R.layout.fgmt_esemenynaplo_bejegyzes_sor, naplosor)
        }
    }

    /**
     * Az eseménynapló lekérdezése a kiszolgálótól
     */
    fun betoltNaplo() {
        val DocKeres = JDOMDoc()
        // The request carries the device's local time, with no zone.
        val ido = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()).toString()

        val attr = mutableMapOf<String, String>()
        // The spinner starts before the request is sent. The response callback stops it again.
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshEsemenynaplo).isRefreshing = true
        attr["tipus"] = "esemenynaplo"
        attr["ido"] = ido
        DocKeres.addNode("/","uzenet", attr)

        // Jogosultság ellenőrzőkód hozzáfűzése a XMLdoc csomópontjához az üzenetben
        DocKeres.addNode("/uzenet","jegy", null,iwHostRek["jegy"].toString())

        // A kérés elküldése és a válasz feldolgozása
        Fuel.post(iwHostRek["inwer_url"]+"?mod=myportal&f=XMLadatcsere", listOf("XMLDoc" to DocKeres.asXML().toString())).response { request, response, result ->
            val (bytes, error) = result
            // A screen left before the reply has nothing to show it on.
            if (view == null) return@response
            view!!.findViewById<SwipeRefreshLayout>(R.id.refreshEsemenynaplo).isRefreshing = false

            // On a network failure bytes is null: the spinner stops and the log stays.
            if (bytes != null) {
                val esemenynaplo = JDOMDoc()
                val xmlObj = bytes.toString(Charsets.UTF_8)
                Log.d("IWC", "Válasz: " + xmlObj.length + " karakter")

                if (esemenynaplo.loadXML(xmlObj)) {
                    // A missing tipus attribute means an unreadable reply. "hiba" shows the
                    // server's message, "rspEsemenynaplo" replaces the log, and any other value is
                    // ignored.
                    if (esemenynaplo.getText("/uzenet/@tipus") != null) {
                        if (esemenynaplo.getText("/uzenet/@tipus") == "hiba")
                            Toast.makeText(context, "Hiba!\n" + esemenynaplo.getText("/uzenet/hibauzenet"), Toast.LENGTH_LONG).show()

                        if (esemenynaplo.getText("/uzenet/@tipus") == "rspEsemenynaplo"){
                            // The stored document is rebuilt from the same text. The old contents
                            // are kept until a valid reply arrives.
                            docEsemenynaplo = JDOMDoc()
                            docEsemenynaplo.loadXML(xmlObj)
                            frissitLista()
                        }
                    } else Toast.makeText(context, "Értelmezhetetlen válasz", Toast.LENGTH_SHORT).show()
                } else Toast.makeText(context, "Kommunikációs hiba", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "A kiszolgáló nem elérhető\nellenőrizze az internetkapcolatot", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun initFgmt(){
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshEsemenynaplo).setOnRefreshListener {
            betoltNaplo()
            view!!.findViewById<SwipeRefreshLayout>(R.id.refreshEsemenynaplo).isRefreshing = false
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("IWC","onResume() esemény")
        // The load runs once per instance. retainInstance keeps the instance, and with it this
        // flag and the log, across configuration changes; later resumes fill the new view from it.
        if (elsoInditas){
            // The row must supply "jegy" and "inwer_url" for betoltNaplo.
            val tmpMap = sldb.getEgySor("SELECT * FROM kiszolgalok WHERE idkiszolgalo=\"" + IWID + "\";")
            if (tmpMap == null) { onDestroyView(); return }
            else iwHostRek = tmpMap
            initFgmt()
            betoltNaplo()
            // This fills the list from the current document. The reply later calls frissitLista
            // again.
            frissitLista()
            elsoInditas = false
        } else {
            initFgmt()
            frissitLista()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("IWC","onAttach() esemény")
        // The host must be MainActivity.
        sldb = (activity as MainActivity).sldb
        // An empty document lets frissitLista run before the first reply. The retained instance
        // keeps its log when attached again to a recreated activity.
        if (!this::docEsemenynaplo.isInitialized) docEsemenynaplo = JDOMDoc()
    }

    companion object {
        val TAG = "FgmtIWBusTravelNapiStat"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param iIWid       IW server ID.
         * @return A new instance of fragment FgmtEsemenynaplo.
         */
        @JvmStatic
        fun newInstance(iIWid: String) =
            FgmtEsemenynaplo().apply {
                // onCreate reads IWID back from the arguments, with "" when it is absent.
                arguments = Bundle().apply {
                    putString("IWID", iIWid)
                }
            }
    }

}
