/*
 * Array adapter that shows each `Model_IWHost` as one `iwhost_elem` row with its name, host URL
 * and id.
 */
package hu.norreza.inwerclient

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class LAdapter_IWHost(
        var ctx : Context,
        var resource : Int,
        var elemek: List<Model_IWHost>
) : ArrayAdapter<Model_IWHost>(ctx, resource, elemek) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val layoutInflater = LayoutInflater.from(ctx)
        // Inflates a new row on every call and ignores `convertView`. With a null parent, the root
        // layout parameters from the row XML are not applied.
        var rv = layoutInflater.inflate(resource, null)

        val tvIWName    : TextView = rv.findViewById(R.id.tvIWName)
        val tvIWHURL    : TextView = rv.findViewById(R.id.tvIWHostURL)
        val tvIWHID     : TextView = rv.findViewById(R.id.tvIWHostID)

        val iwh         : Model_IWHost = elemek[position]
        tvIWName.setText( iwh.iwNev )
        tvIWHURL.setText( iwh.iwHostUrl )
        tvIWHID.setText( iwh.iwId )

        return rv
    }
}
