/*
 * Hosts the app's screens as fragments in the fgmtKontener container. onCreate opens the Adatbazis
 * file, restores IWID and loads the layout. On a first start it shows FgmtKiszolgalok, either
 * directly or after btnTovabb is tapped. On recreation it shows the last restored fragment again.
 * fgmtBeallitUj reuses a fragment found by tag, or else builds one from its tag and passes IWID
 * where the factory takes it. IWID survives recreation under the bundle key "InwerID". The back
 * key is first offered to FgmtIWBusTravelNapiStat.
 */
package hu.norreza.inwerclient

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import hu.norreza.inwerclient.bustravel.FgmtIWBusTravelJarmuvezetoBeosztasSajat
import hu.norreza.inwerclient.esemenynaplo.FgmtEsemenynaplo
import hu.norreza.inwerclient.iwmenu.FgmtIwMenu
import hu.norreza.inwerclient.kezbesito.FgmtKezbesito

import java.io.IOException

import org.w3c.dom.Node
import org.w3c.dom.NodeList

class MainActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener {
    val fgmtMgr = supportFragmentManager

    companion object {
        var InwerID = "1"
    }


    lateinit var fgmtIwMenu: FgmtIwMenu

    lateinit var sldb: Adatbazis

    /**
     * This stays "-1" until a saved state supplies a value, and it is passed to the newInstance
     * factories that take an id.
     */
    var IWID = "-1"

    /**
     * The log lists entry names from the top of the stack down to index 1, leaving out the bottom
     * entry. For example, with 3 entries it logs the names at indexes 2 and then 1.
     */
    override fun onBackStackChanged() {
        val hany = fgmtMgr.backStackEntryCount

        Log.d("IWC", "onBackStackChanged: ${fgmtMgr.backStackEntryCount} ")

        if(hany > 1){
            var nevek = ""
            var i = hany
            while (i >= 2){
                val bs = fgmtMgr.getBackStackEntryAt(i - 1)
                nevek += " ${bs.name},"
                i--
            }

            Log.d("IWC", "BackStack(${fgmtMgr.backStackEntryCount}): $nevek ")
        }
    }

    lateinit var fgmtKiszolgalok: FgmtKiszolgalok

    override fun onCreate(savedInstanceState: Bundle?) {
        // The database is opened and IWID restored first: fragments are created again inside
        // super.onCreate and take sldb and IWID from here.
        savedInstanceState?.let { IWID = it.getString("InwerID", "") }
        val dbDir = applicationContext.applicationInfo.dataDir +  "/database"
        // The file path is dataDir/database/iwclient.sqlite3 inside the app's private data
        // directory.
        val dbFile = "$dbDir/iwclient.sqlite3"

        sldb = Adatbazis(this, dbFile)
        super.onCreate(savedInstanceState)

        val r = InwerClient()

        Log.d("IWC", "Global var teszt: ${r.AlapInwerID} ")

        r.AlapInwerID = ":-|"

        setContentView(R.layout.activity_main)

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // This thread policy allows disk and network access on the main thread.
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }

        val sp = getSharedPreferences("IWC", Context.MODE_PRIVATE)
        // The flag is written as true on every onCreate.
        sp.edit().putBoolean("ALAP_KISZOLGALO", true).apply()
        // An empty fragment list means a first start. Whether the container is visible in the
        // layout decides if the init screen comes first.
        if(fgmtMgr.fragments.size < 1) {
            //Kezdetben a főtartalom "indítók"
            if(findViewById<FrameLayout>(R.id.fgmtKontener).visibility == View.VISIBLE) {
                fgmtBeallitUj("FgmtKiszolgalok")
            } else {
                val tvInit = findViewById<TextView>(R.id.tvInit)
                // This appends the kiszolgalok.alap setting read from sldb to the init text.
                tvInit.append("Alapértelmezett: ${sldb.getBeallitas("kiszolgalok.alap")}\n")
                val btnTovabb = findViewById<Button>(R.id.btnTovabb)
                btnTovabb.setOnClickListener {
                    findViewById<LinearLayout>(R.id.cntrInit).visibility = View.INVISIBLE
                    findViewById<FrameLayout>(R.id.fgmtKontener).visibility = View.VISIBLE

                    fgmtBeallitUj("FgmtKiszolgalok")
                }
            }
            fgmtMgr.addOnBackStackChangedListener(this)

        } else {
            //Ez pl. az orientáció elforgatás javításnál
            fgmtBeallitUj("${fgmtMgr.fragments[fgmtMgr.fragments.size - 1].tag}")
        }
    }

    /**
     * With iBackStack set, iTAG only names the back stack entry and the fragment gets no tag.
     * Without it, iTAG becomes the fragment's tag.
     */
    fun fgmtBeallit(iFgmt: Fragment, iTAG: String, iBackStack: Boolean = false) {
        if(iBackStack) {
            val transaction = fgmtMgr.beginTransaction()

            transaction.replace(R.id.fgmtKontener, iFgmt)
            transaction.addToBackStack(iTAG)

            // Commit the transaction
            transaction.commit()
        } else {
            fgmtMgr.beginTransaction().replace(R.id.fgmtKontener, iFgmt, iTAG).commit()
        }

    }

    /**
     * For example, fgmtBeallitUj("FgmtIwMenu", true) with no such fragment builds
     * FgmtIwMenu.newInstance(IWID) and adds a back stack entry named "FgmtIwMenu". An unknown tag
     * with no matching fragment leaves the container unchanged.
     */
    fun fgmtBeallitUj(iTAG: String, iBackStack: Boolean = false) {
        var fgmtRef = fgmtMgr.findFragmentByTag(iTAG)

        if(fgmtRef == null) {
            when (iTAG) {
                "FgmtIWBusTravelNapiStat" ->
                    fgmtRef = FgmtIWBusTravelNapiStat.newInstance(IWID)
                "FgmtKezbesito" ->
                    fgmtRef = FgmtKezbesito.newInstance(IWID)
                "FgmtIWBusTravelJarmuvezetoBeosztasSajat" ->
                    fgmtRef = FgmtIWBusTravelJarmuvezetoBeosztasSajat.newInstance()
                "FgmtEsemenynaplo" ->
                    fgmtRef = FgmtEsemenynaplo.newInstance(IWID)
                "FgmtKiszolgalok" ->
                    fgmtRef = FgmtKiszolgalok.newInstance()
                "FgmtIwMenu" ->
                    fgmtRef = FgmtIwMenu.newInstance(IWID)
            }
        }

        fgmtRef?.let {
            // The same tag rule applies here as in fgmtBeallit: only the non-back-stack branch
            // tags the fragment, so only it can be found again by findFragmentByTag.
            if(iBackStack) {
                val transaction = fgmtMgr.beginTransaction()

                transaction.replace(R.id.fgmtKontener, it)
                transaction.addToBackStack(iTAG)

                // Commit the transaction
                transaction.commit()
            } else {
                fgmtMgr.beginTransaction().replace(R.id.fgmtKontener, it, iTAG).commit()
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        Log.d("IWC", "${this.javaClass}.onSaveInstanceState() esemény")

        // This key is read both in onCreate, before super.onCreate, and in onRestoreInstanceState.
        outState.putString("InwerID", IWID)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // A missing key gives an empty IWID, not "-1".
        IWID = savedInstanceState.getString("InwerID", "")

    }

    override fun onBackPressed(){

        if(fgmtMgr.backStackEntryCount > 0) {
            // The last entry in the fragment list is treated as the visible one.
            val aktFgmt = fgmtMgr.fragments[fgmtMgr.fragments.size - 1]
            when (aktFgmt) {
                is FgmtIWBusTravelNapiStat -> {
                    // When the fragment returns false, the back press is consumed and the stack
                    // stays as it is.
                    if (aktFgmt.onBackPressed()) {
                        super.onBackPressed()
                    }
                }
                else -> {
                    super.onBackPressed()
                }
            }

        } else {
            super.onBackPressed()
        }
    }

    /**
     * This is a member extension, so it is usable only inside MainActivity. It visits items 0
     * through length - 1 in order.
     */
    fun NodeList.forEach(action: (Node) -> Unit) {
        (0 until length).asSequence().map { item(it) }.forEach { action(it) }
    }

    fun loadAsset(inFile: String): String {
        var tartalom = ""
        try {
            val stream = this.assets.open(inFile)
            // The buffer is sized by available() and filled by a single read. The bytes are
            // decoded as UTF-8, Kotlin's default for String(ByteArray).
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            stream.close()
            tartalom = String(buffer)
        } catch (e: IOException) {
            // olvasási hiba esetén üres szöveg marad
        }
        return tartalom
    }

}
