package hu.norreza.inwerclient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [FgmtIWBusTravelNapiStat.newInstance] factory method to
 * create an instance of this fragment.
 */
class FgmtIWBusTravelNapiStat : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * arguments is null when the fragment was created without newInstance. In that case both
     * params stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fgmt_iwbus_travel_napi_stat, container, false)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FgmtIWBusTravelNapiStat.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FgmtIWBusTravelNapiStat().apply {
                // Values go through the arguments Bundle, not the constructor. The system can then
                // restore them when it recreates the fragment with its no-arg constructor.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
