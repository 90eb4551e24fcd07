package hu.norreza.inwerclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.InwerStandIn

// Shared by the tests and the start command: the app started against the stand-in, and waiting
// for its replies, which Fuel hands to the main looper.

/** Starts MainActivity as the launcher does and points the pairing address at the stand-in. */
fun inditApp(standIn: InwerStandIn): ActivityController<MainActivity> {
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    app.get().sldb.setBeallitas("parosito.url", standIn.url)
    return app
}

/** Idles the main looper until [kesz] holds, for at most about ten seconds. */
fun varj(kesz: () -> Boolean): Boolean {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kesz()) return true
        Thread.sleep(50)
    }
    return false
}

/** Row [i] of the list as its adapter draws it. */
fun ListView.sor(i: Int): View = adapter.getView(i, null, this)

fun View.szoveg(id: Int) = findViewById<TextView>(id).text.toString()

private fun MainActivity.kiszolgalok(): View =
    supportFragmentManager.findFragmentByTag(FgmtKiszolgalok.TAG)!!.requireView()

fun MainActivity.kiszolgaloLista(): ListView = kiszolgalok().findViewById(R.id.lvKiszolgalok)

/** Types [kod] into the add button's code dialog and presses OK. */
fun MainActivity.parosit(kod: String) {
    kiszolgalok().findViewById<Button>(R.id.btnKiszolgaloHozzaad).performClick()
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    (shadowOf(dialog).view as EditText).setText(kod)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

/** Pairs a server and waits until the list shows it. */
fun MainActivity.parositVarva(kod: String) {
    val elotte = kiszolgaloLista().adapter.count
    parosit(kod)
    check(varj { kiszolgaloLista().adapter.count > elotte }) { "a párosítás nem fejeződött be" }
}
