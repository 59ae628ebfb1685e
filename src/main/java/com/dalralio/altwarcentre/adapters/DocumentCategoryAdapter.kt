/*
 * Lists document categories by name and opens DocumentsActivity for the tapped one. The language
 * given at construction picks the name field for both the row label and the category_name extra.
 * "en" uses name and any other value uses nameArabic, so the label shown and the title passed on
 * always match.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.DocumentsActivity
import com.dalralio.altwarcentre.models.DocumentCategory

class DocumentCategoryAdapter(
    var ct: Context,
    var mDataSet: ArrayList<DocumentCategory>,
    var language: String
) :
    RecyclerView.Adapter<DocumentCategoryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItem: TextView = itemView.findViewById(R.id.tvItem)
    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_document_category, parent, false)
        val viewHolder = ViewHolder(view)
        // The position is read at click time rather than captured at creation, so a recycled view
        // opens the category it is currently bound to. Clicks with NO_POSITION are dropped.
        view.setOnClickListener {
            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                val intent = Intent(parent.context, DocumentsActivity::class.java)
                // category_id is put as a String extra, not as a number.
                intent.putExtra("category_id", mDataSet[viewHolder.adapterPosition].id.toString())
                if (language == "en") {
                    intent.putExtra("category_name", mDataSet[viewHolder.adapterPosition].name)
                } else {
                    intent.putExtra(
                        "category_name",
                        mDataSet[viewHolder.adapterPosition].nameArabic
                    )
                }
                parent.context.startActivity(intent)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (language == "en") {
            holder.tvItem.text = mDataSet[position].name
        } else {
            holder.tvItem.text = mDataSet[position].nameArabic
        }
    }
}
