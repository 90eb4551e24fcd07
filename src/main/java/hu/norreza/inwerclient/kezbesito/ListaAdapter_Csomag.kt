/*
 * Array adapter that turns each Model_Csomag into one row of the package list. getView inflates
 * the row layout and fills its four text fields from the item at that position.
 */
package hu.norreza.inwerclient.kezbesito

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import hu.norreza.inwerclient.R

class ListaAdapter_Csomag(ctx: Context, resource: Int, elemek: List<Model_Csomag>) :
    ArrayAdapter<Model_Csomag>(ctx, resource, elemek) {

    var ctx: Context = ctx
    var resource: Int = resource
    var elemek: List<Model_Csomag> = elemek

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater: LayoutInflater = LayoutInflater.from(ctx)
        // A new row is inflated on every call, with no parent, and convertView is not used.
        val view: View = inflater.inflate(resource, null)

        val tvIDCsomag: TextView = view.findViewById(R.id.tvIDCsomag)
        val tvIdopont: TextView = view.findViewById(R.id.tvIdopont)
        val tvCimzett: TextView = view.findViewById(R.id.tvCimzett)
        val tvTargy: TextView = view.findViewById(R.id.tvTargy)

        val c: Model_Csomag = elemek[position]
        tvIDCsomag.text = c.idcsomag
        tvIdopont.text = c.idopont
        // The recipient's name and email are joined, so name "A" and email "a@b" show as "A
        // <a@b>".
        tvCimzett.text = c.cimzettnev + " <" + c.cimzettemail + ">"
        tvTargy.text = c.targy

        return view
    }
}
