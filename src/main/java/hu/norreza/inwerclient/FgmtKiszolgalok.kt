package hu.norreza.inwerclient

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [FgmtKiszolgalok.newInstance] factory method to
 * create an instance of this fragment.
 */
class FgmtKiszolgalok : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Assigned in onAttach, which runs before onCreateView. The click handlers therefore always
     * see it set.
     */
    private lateinit var listener: iKiszGombok

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rView: View             = inflater.inflate(R.layout.fgmt_kiszolgalok, container, false)
        val btnFrissites: Button    = rView.findViewById<Button>(R.id.btn_Frissites)
        val btnTorles: Button       = rView.findViewById<Button>(R.id.btn_Torles)
        val btnKapcs: Button        = rView.findViewById<Button>(R.id.btn_Kapcsolodas)

        // Each button only forwards to the host. The host decides what the action does.
        btnFrissites.setOnClickListener {
            listener.onFrissites()
        }

        btnTorles.setOnClickListener {
            listener.onTorles()
        }

        btnKapcs.setOnClickListener {
            listener.onKapcsolodas()
        }

        return rView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing at attach makes a host without iKiszGombok fail at once rather than on the
        // first click.
        if (context is iKiszGombok) {
            listener = context
        } else {
            throw RuntimeException("$context must implement iKiszGombok")
        }
    }


    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The host activity must implement this, with one callback per button in the layout.
     */
    public interface iKiszGombok {
        public fun onTorles()
        public fun onFrissites()
        public fun onKapcsolodas()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FgmtKiszolgalok.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FgmtKiszolgalok().apply {
                // Same pattern as the other fragment: params travel in arguments so they survive
                // recreation.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
