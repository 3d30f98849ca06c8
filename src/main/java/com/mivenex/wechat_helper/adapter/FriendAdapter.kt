/*
 * Binds friend name strings to rows of an Android list view. Each row shows one name and a close
 * image. Tapping the close image passes R.id.img_close and the row position to the listener given
 * to the constructor. Removing the item is left to that listener.
 */
package com.mivenex.wechat_helper.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.mivenex.wechat_helper.R

class FriendAdapter(var ct: Activity,var items:List<String>,var listener: OnItemClickListener):BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(ct).inflate(R.layout.friend_item,null,false)
        view.findViewById<TextView>(R.id.tv).text = items[position]
        view.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            // The position is captured when the row is bound, so the callback receives the index
            // the row had at that time.
            listener.onItemClick(R.id.img_close,position)
        }
        return view
    }

    interface OnItemClickListener{
        fun onItemClick(id: Int,position: Int)
    }
}
