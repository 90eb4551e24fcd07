/*
 * Feeds an ExpandableListView from a list of group names and a map from group name to child names.
 * Groups are addressed by position in the list, and their children by looking up the group's name
 * in the map, so every listed name must be a key. Views are inflated from iwmenu_csoport or
 * iwmenu_elem only when no recycled view is passed in, and then only their text is set.
 */
package hu.norreza.inwerclient.iwmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import hu.norreza.inwerclient.R

class MenuAdapter(private val context: Context, private val iCsList: List<String>, private val iElemList: HashMap<String, List<String>>): BaseExpandableListAdapter() {

    /**
     * These hold the same list and map objects that were passed in, so changes to those are seen
     * on the next redraw.
     */
    var mContext = context
    var mparent_list = iCsList
    var mChild = iElemList

    override fun getGroup(groupPosition: Int): Any {
        return mparent_list.get(groupPosition)
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val title = mparent_list.get(listPosition)
        var convertView = convertView
        if (convertView == null) {
            val inf = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inf.inflate(R.layout.iwmenu_csoport, null)
        }

        val llbID: TextView = convertView!!.findViewById(R.id.menuCsoport)
        llbID.setText(title)
        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Throws when the group's name has no entry in the map.
        return mChild[mparent_list[groupPosition]]!!.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return mChild[mparent_list[groupPosition]]!![childPosition]
    }

    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val title = getChild(listPosition, expandedListPosition) as String
        var convertView = convertView
        if (convertView == null) {
            val inf = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inf.inflate(R.layout.iwmenu_elem, null)
        }
        val llbID =  convertView!!.findViewById<TextView>(R.id.menuElem)
        llbID.setText(title)
        return convertView
    }

    override fun getGroupCount(): Int {
        return mparent_list.size
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    override fun getChildId(iListPoz: Int, iExplPoz: Int): Long {
        return iExplPoz.toLong()
    }

    override fun getGroupId(iListPoz: Int): Long {
        return iListPoz.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
