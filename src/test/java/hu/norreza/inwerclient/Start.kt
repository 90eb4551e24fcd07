package hu.norreza.inwerclient

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.InwerStandIn

/**
 * The start command (see README), not a test: starts the stand-in and the app under Robolectric,
 * and prints the texts that the screen shows. Surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val standIn = InwerStandIn().start()
        val activity = inditApp(standIn).get()
        varj { true }
        println("Inwer kliens, párosító szolgáltatás: ${activity.sldb.getBeallitas("parosito.url")}")
        println("Párosító kódok: ${standIn.parositoKodok}")
        kiir(activity.window.decorView, "")
        standIn.stop()
    }

    private fun kiir(v: View, behuzas: String) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) println("$behuzas${v.javaClass.simpleName}: ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) kiir(v.getChildAt(i), "$behuzas  ")
    }
}
