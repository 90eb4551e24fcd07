/*
 * Builds each list row from a layout resource by loading the item's HTML into the row's WebView.
 * When the item's flag is set, it colors the separator line. convertView is never reused, so every
 * call inflates a new row. Rows that are not flagged keep the layout's own separator background.
 */
package hu.norreza.inwerclient.bustravel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import hu.norreza.inwerclient.R

class ListaAdapter_JarmuvezetoBeosztasSajat(var ctx:Context, var resource:Int, var elemek:List<Model_JarmuvezetoBeosztasSajat>) : ArrayAdapter<Model_JarmuvezetoBeosztasSajat>(ctx, resource, elemek) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater= LayoutInflater.from(ctx)
        val vw:View = inflater.inflate(resource,null)

        val vwHtml : WebView = vw.findViewById(R.id.wvKiallas)
        val vwSepLine: TextView = vw.findViewById(R.id.sepLine)

        val sajatElem: Model_JarmuvezetoBeosztasSajat = elemek[position]

        vwHtml.loadDataWithBaseURL(null, sajatElem.iHTML,"text/html","UTF-8", null)

        if ( sajatElem.szeparator ) vwSepLine.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorBad))

        return vw
    }
}
