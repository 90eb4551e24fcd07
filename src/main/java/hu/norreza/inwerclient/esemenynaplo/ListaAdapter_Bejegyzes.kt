/*
 * Turns each event log entry into a list row: getView inflates the row layout and copies the
 * entry's time, name and text into its three text views.
 */
package hu.norreza.inwerclient.esemenynaplo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import hu.norreza.inwerclient.R

class ListaAdapter_Bejegyzes (var ctx: Context, var resource: Int,
                              var elemek: List<Model_Bejegyzes>): ArrayAdapter<Model_Bejegyzes>(ctx, resource, elemek){

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater: LayoutInflater = LayoutInflater.from(ctx)
        val view: View = layoutInflater.inflate(resource, null)

        val tvIdopont: TextView = view.findViewById(R.id.tvIdopont)
        val tvFelhasznaloNeve: TextView = view.findViewById(R.id.tvFelhasznaloNeve)
        val tvSzoveg: TextView = view.findViewById(R.id.tvSzoveg)

        // position indexes elemek, the same list handed to ArrayAdapter, whose size sets how many
        // rows are asked for.
        val bejegyzes = elemek[position]

        tvIdopont.text = bejegyzes.idopont
        tvFelhasznaloNeve.text = bejegyzes.nev
        tvSzoveg.text = bejegyzes.szoveg

        return view
    }
}
