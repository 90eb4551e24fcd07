/*
 * Binds a list of Model_BusTravel_NapiKiallas items to rows of one layout resource. getView fills
 * the row's text views from the item at the given position and colours two of them by the item's
 * values. It also reduces the item's HTML remark to its first line of plain text.
 */
package hu.norreza.inwerclient

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

class ListaAdapter_BusTravel_NapiKiallas(var ctx: Context, var resource: Int, var elemek: List<Model_BusTravel_NapiKiallas>) : ArrayAdapter<Model_BusTravel_NapiKiallas>(ctx, resource, elemek) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = LayoutInflater.from(ctx)

        // A new row is inflated on every call, and each TextView below is looked up in it by id.
        val v = layoutInflater.inflate(resource, null)

        val tvIdo = v.findViewById<TextView>(R.id.tvIdo)
        val tvHelyszin = v.findViewById<TextView>(R.id.tvHelyszin)
        val tvKihasznaltsag = v.findViewById<TextView>(R.id.tvKihasznaltsag)
        val tvMunkaszam = v.findViewById<TextView>(R.id.tvMunkaszam)
        val tvUgyfelNev = v.findViewById<TextView>(R.id.tvUgyfelNev)
        val tvMegjegyzesElsoSor = v.findViewById<TextView>(R.id.tvMegjegyzesElsoSor)
        val sepLine = v.findViewById<TextView>(R.id.sepLine)

        val kiallas = elemek[position]

        tvIdo.text = kiallas.ido
        tvHelyszin.text = kiallas.helyszin
        tvMunkaszam.text = kiallas.munkaszam
        tvUgyfelNev.text = kiallas.ugyfel
        // ferohely and letszam must both be integer strings, because toInt throws otherwise. With
        // "40" and "45" the row shows "40 / 45" in colorBad, with "50" and "45" it uses colorGood,
        // and equal values keep the layout's own colour.
        tvKihasznaltsag.text = kiallas.ferohely + " / " + kiallas.letszam
        if(kiallas.ferohely.toInt() < kiallas.letszam.toInt()){
            tvKihasznaltsag.setTextColor(ContextCompat.getColor(context, R.color.colorBad))
        }
        else if(kiallas.ferohely.toInt() > kiallas.letszam.toInt()){
            tvKihasznaltsag.setTextColor(ContextCompat.getColor(context, R.color.colorGood))
        }
        // When szeparator is false, the separator keeps the background from the layout.
        if(kiallas.szeparator){
            sepLine.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBad))
        }

        // The remark is parsed as HTML, and the row shows only the text before the first line
        // break. An empty remark gives one empty line, so the view stays blank.
        val megjegyzes = Html.fromHtml(kiallas.megjegyzes, Html.FROM_HTML_MODE_COMPACT)

        tvMegjegyzesElsoSor.text = megjegyzes.lines()[0]
        return v
    }
}
