/*
 * Lists the paired servers stored in `kiszolgalok` and pairs new ones in three requests. First,
 * the entered code goes to the pairing service, whose URL comes from the "parosito.url" setting,
 * and its reply gives `host_url`. Next, the code is sent to that host to get a ticket (jegy).
 * Finally, the ticket and the device name are sent back, and a "sikeresTarsitas" reply inserts the
 * server row and refreshes the list. A tap opens the menu fragment for a server, and a long press
 * offers "make default" or "remove". `onStart` jumps once to the default server's daily view when
 * the "ALAP_KISZOLGALO" preference flag is set.
 */
package hu.norreza.inwerclient

import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.kittinunf.fuel.Fuel

import hu.norreza.JDOMDoc
import hu.norreza.inwerclient.iwmenu.FgmtIwMenu

import java.text.SimpleDateFormat
import java.util.Date

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A [FgmtKiszolgalok.newInstance] factory method to
 * create an instance of this fragment.
 */
class FgmtKiszolgalok : Fragment() {
    /**
     * Set only through `setDB`. The methods here read the activity's `sldb` instead.
     */
    var sldb: Adatbazis?=null
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Rebuilt by `listazIW`. Its indices match the adapter's positions.
     */
    var list : MutableList<Model_IWHost>? = null
    lateinit var sPref: SharedPreferences
    /**
     * Carry state across the pairing requests: set in the first reply's callback, then read by
     * `jegyLeker` and `jegyNyugtaz`.
     */
    var parositokod=""
    var iwHost=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        // Requires the host activity to be `MainActivity`. The preferences file is "IWC".
        sPref=(activity as MainActivity).getSharedPreferences("IWC",Context.MODE_PRIVATE)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * One callback per button of the earlier list layout (refresh, delete, connect). Nothing
     * demands it of the activity any more.
     */
    public interface iKiszGombok {
        public fun onTorles()
        public fun onFrissites()
        public fun onKapcsolodas()
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached here because the view exists by `onStart`. `listazIW` rereads the
        // database on each start.
        view!!.findViewById<Button>(R.id.btnKiszolgaloHozzaad).setOnClickListener{
            hozzaadInwer()
        }
        listazIW()
        if (sPref.getBoolean("ALAP_KISZOLGALO",false)){
            // The flag is cleared before navigating, so the automatic jump happens once per time
            // it is set, and returning later shows the list.
            sPref.edit().putBoolean("ALAP_KISZOLGALO",false).apply()
            val iwId=(activity as MainActivity).sldb!!.getBeallitas("kiszolgalok.alap")
            if (iwId!=null){
                Log.d("IWC","IWID: "+iwId+" ")
                // megnézzük, hogy az alapnak beállított kiszolgáló még létezik-e
                val sor=(activity as MainActivity).sldb!!.getEgySor("SELECT * FROM kiszolgalok WHERE idkiszolgalo=\""+iwId+"\";")
                if (sor!=null){
                    //olvasható, akkor lép egyet előre a progiba
                    (activity as MainActivity).fgmtBeallit(FgmtIWBusTravelNapiStat.newInstance(iwId),FgmtIWBusTravelNapiStat.TAG,true)
                }
            }
        }
    }

    /**
     * Opens a dialog with two buttons side by side. Each button runs its action and then dismisses
     * the dialog.
     */
    fun kiszolgaloMuveletek(iIWId: String){
        val dialog=Dialog(activity as MainActivity)
        dialog.setTitle("Kiszolgáló kezelése")
        val alapGomb=Button(context)
        alapGomb.setText("Alapértelmezett")
        alapGomb.setOnClickListener{
            beallitAlapertelmezett(iIWId)
            dialog.dismiss()
        }
        // beállítogatás gombjai vízszintesre
        val ll= LinearLayout(context)
        // gomb hozzá
        ll.addView(alapGomb)
        val btnTorol=Button(context)
        btnTorol.setText("Eltávolít")
        btnTorol.setOnClickListener{
            torolHost(iIWId)
            dialog.dismiss()
        }
        // gombhozzá
        ll.addView(btnTorol)
        dialog.setContentView(ll)
        dialog.show()

    }

    fun torolHost(iIWId: String){
        val db: SQLiteDatabase = (activity as MainActivity).sldb!!.DB
        // Deletes by id and lists again. The "kiszolgalok.alap" setting is left as is, and the
        // existence check in `onStart` skips a default that no longer exists.
        db.execSQL("DELETE FROM kiszolgalok WHERE idkiszolgalo=?;", arrayOf(iIWId))
        listazIW()

    }

    fun beallitAlapertelmezett(iIWId: String){
        // egy egyszerű beállítást csinál, ez tekintődik a DefaultIW-nek
        if ((activity as MainActivity).sldb!!.setBeallitas("kiszolgalok.alap", iIWId)){
            Toast.makeText(context,"Rögzítés sikerült",Toast.LENGTH_SHORT).show()
        }
    }
    fun setDB(iDB:Adatbazis){
        sldb=iDB
    }

    fun hozzaadInwer(){
        var w:AlertDialog.Builder= AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT)
        w.setTitle("Kód megadása")
        w.setMessage("Kérem adja meg az Inwer által megjelentített kódot")
        val ibKod= EditText(context)
        // Numeric keyboard with the decimal flag.
        ibKod.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        w.setView(ibKod)
        w.setPositiveButton("OK",{ dialogInterface: DialogInterface, i: Int ->
            // a párosító kóddal lekérjük a kiszolgáló címét
            var doc = JDOMDoc()
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val ido = formatter.format(Date())
            // Request shape: `<uzenet tipus="eszkozHostLekeres"
            // ido="..."><parositokod>code</parositokod></uzenet>`.
            doc.addNode("/","uzenet",mapOf("tipus" to "eszkozHostLekeres","ido" to ido.toString()),null)
            doc.addNode("/uzenet","parositokod", null,ibKod.text.toString())
            Fuel.post((activity as MainActivity).sldb.getBeallitas("parosito.url")+"?mod=parosito&f=XMLadatcsere", listOf(
                "XMLDoc" to doc.asXML().toString())
            ).response { _, _, result ->
                val (bytes, e)=result
                if (bytes != null) {
                    val xml= bytes.toString(charset("UTF-8"))
                    //xml betöltése egy JDomDoc objektumba
                    var doc=JDOMDoc()


                    if (doc.loadXML(xml)){
                        // `getText` gives "" when `hibakod` is absent or empty, so the dialog
                        // appears only for a non-empty error code.
                        if (doc.getText("/uzenet/hibakod")!=""){
                            // ha ebben hibakód olvasható, akkor dobunk egy hibaüzenet
                            var m:AlertDialog.Builder= AlertDialog.Builder(context)
                            m.setTitle("HIBA")
                            m.setNeutralButton("OK", {dialogInterface: DialogInterface, i: Int ->
                            })
                            m.setMessage(doc.getText("/uzenet/hibauzenet"))
                            m.show()
                        }
                        // Checked separately from the error code, so the next step depends only on
                        // the reply type.
                        if (doc.getText("/uzenet/@tipus")=="valaszInwerHost"){
                            // megvan a kiszolgáló címe, jegyet kérünk tőle
                            parositokod=ibKod.text.toString()
                            iwHost=doc.getText("/uzenet/host_url")!!
                            jegyLeker(doc)
                        }
                    }else{
                        Log.d("IWC","Hibás XML érkezett: ")
                    }
                }
            }
        })
        w.show()
    }

    /**
     * Rereads every server row into `list` and binds a new adapter. A NULL `inwer_nev` becomes the
     * text "null".
     */
    fun listazIW(){
        list=mutableListOf<Model_IWHost>()
        var db:SQLiteDatabase=(activity as MainActivity).sldb!!.DB
        var c=db.rawQuery("SELECT  idkiszolgalo, inwer_url, jegy, datum_tarsitas, inwer_nev " +
                "" +
                "FROM kiszolgalok;",null )
        if (c.moveToFirst()){
            do {
                val fID=c.getString(c.getColumnIndex("idkiszolgalo"))
                val fURL=c.getString(c.getColumnIndex("inwer_url"))
                val fNev=c.getString(c.getColumnIndex("inwer_nev"))
                list!!.add(Model_IWHost(fID,fNev.toString(),fURL))
            } while (c.moveToNext())
        }
        view!!.findViewById<ListView>(R.id.lvKiszolgalok).adapter=LAdapter_IWHost(context!!,R.layout.iwhost_elem,list!!)
        // Uses the item id, which equals the row position for an `ArrayAdapter`.
        view!!.findViewById<ListView>(R.id.lvKiszolgalok).onItemLongClickListener=AdapterView.OnItemLongClickListener { adapterView, view1, i, l ->
            kiszolgaloMuveletek(list!!.get(l.toInt()).iwId)
            true
        }


        // Stores the chosen server id on the activity, then asks it to show the menu fragment.
        view!!.findViewById<ListView>(R.id.lvKiszolgalok).setOnItemClickListener{ parent, view, i, l ->
            (activity as MainActivity).IWID = list!![i].iwId
            (activity as MainActivity).fgmtBeallitUj(FgmtIwMenu.TAG,true)
        }
    }

    /**
     * Sends `<uzenet tipus="eszkozTarsitas">` with the pairing code to the host found by the
     * previous request. A "valaszJegy" reply passes to `jegyNyugtaz`, and a network error shows
     * its message in a dialog.
     */
    fun jegyLeker(iDoc: JDOMDoc){
        var docr=JDOMDoc()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val ido = formatter.format(Date())
        docr.addNode("/","uzenet",mapOf("tipus" to "eszkozTarsitas","ido" to ido),null)
        docr.addNode("/uzenet","parositokod", null,parositokod)

        Log.d("IWC","Kérés2: "+docr.asXML())
        Fuel.post(iwHost+"?mod=myportal&f=XMLadatcsere", listOf(
            "XMLDoc" to docr.asXML().toString())
        ).response { _, _, result ->
            val (bytes, e)=result
            // When there is no error, the body is taken as present.
            if (e==null){
                val xml= bytes!!.toString(charset("UTF-8"))
                //xml betöltése egy JDomDoc objektumba
                var doc=JDOMDoc()

                Log.d("IWC","Válasz2: "+xml)
                if (doc.loadXML(xml)){
                    if (doc.getText("/uzenet/@tipus")=="valaszJegy"){
                        // jegyet kaptunk, nyugtázzuk
                        Log.d("IWC","Jegyet kaptunk: "+doc.getText("/uzenet/jegy")+" @ "+iwHost)
                        jegyNyugtaz(doc)
                    }
                }else{
                    Log.d("IWC","Hibás XML érkezett: ")
                }
            }else{

                var m:AlertDialog.Builder= AlertDialog.Builder(this.context)
                m.setTitle("HIBA")
                m.setNeutralButton("OK", {dialogInterface: DialogInterface, i: Int ->
                })
                m.setMessage(e.message)
                m.show()
            }

        }

        // Runs right after the request is queued, not after the reply.
        Log.d("IWC","Ide regisztrálunk: "+iDoc.getText("/uzenet/host_url"))
    }

    /**
     * Confirms the ticket and sends the device name. On "sikeresTarsitas" it stores the server's
     * ticket, host URL and name as a new row.
     */
    fun jegyNyugtaz(iDoc: JDOMDoc){
        var docr=JDOMDoc()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val ido = formatter.format(Date())
        docr.addNode("/","uzenet",mapOf("tipus" to "jegyNyugtaz","ido" to ido),null)
        docr.addNode("/uzenet","jegy", null,iDoc.getText("/uzenet/jegy").toString())
        // Example result: manufacturer and model separated by a space, followed by " ( name )"
        // when the device has a Bluetooth adapter.
        var eszkoznev=Build.MANUFACTURER+" "+Build.MODEL
        var bt=BluetoothAdapter.getDefaultAdapter()
        if (bt!=null){
            eszkoznev+=" ( "+bt.name+" )"
        }
        docr.addNode("/uzenet","eszkoznev", null,eszkoznev)

        Log.d("IWC","Kérés : "+docr.asXML())
        Fuel.post(iwHost+"?mod=myportal&f=XMLadatcsere", listOf(
            "XMLDoc" to docr.asXML().toString())
        ).response { _, _, result ->
            val (bytes, e)=result
            if (bytes != null) {
                val xml= bytes.toString(charset("UTF-8"))
                //xml betöltése egy JDomDoc objektumba
                var doc=JDOMDoc()

                Log.d("IWC","Válasz: "+xml)
                if (doc.loadXML(xml)){
                    if (doc.getText("/uzenet/@tipus")=="sikeresTarsitas"){
                        // sikeres társítás, a kiszolgálót elmentjük
                        var c=ContentValues()
                        c.put("jegy",doc.getText("/uzenet/jegy").toString())
                        c.put("inwer_url",iwHost.toString())
                        c.put("inwer_nev",doc.getText("/uzenet/inwer_nev").toString())
                        var db:SQLiteDatabase=(activity as MainActivity).sldb!!.DB
                        // `insert` returns the new row id, or -1 on failure. It is only logged.
                        var r=db.insert("kiszolgalok",null,c)
                        Log.d("IWC","Sikeres Társítás!!! DB: "+r+" "+doc.getText("/uzenet/inwer_nev")!! +" @ "+iwHost)
                        // A list left meanwhile is listed again when it starts.
                        if (view != null) listazIW()
                    }
                }else{
                    Log.d("IWC","Hibás XML érkezett: ")
                }
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fgmt_kiszolgalok, container, false)
    }

    companion object {
        val TAG="FgmtKiszolgalok"

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment FgmtKiszolgalok.
         */
        @JvmStatic
        fun newInstance() :FgmtKiszolgalok{
            // Sets no arguments, so `param1` and `param2` stay null.
            val fragment = FgmtKiszolgalok()
            return fragment

        }
    }
}
