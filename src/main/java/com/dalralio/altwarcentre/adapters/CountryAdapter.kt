/*
 * Lists countries for picking, with a text filter, and hands the picked one back to the activity
 * that opened this screen. Two lists are kept: mDataSet, the full set passed in, and
 * mDataSetfiltered, which rows, the count and taps all read. The filter builds a matching list
 * from mDataSet on a worker thread, and publishResults swaps it in and redraws every row. The
 * context must be an Activity, since a tap casts it to set the result and finish.
 */
package com.dalralio.altwarcentre.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Country

import java.util.ArrayList

class CountryAdapter(
        internal var ct: Context,
        internal var mDataSet: ArrayList<Country>,
        internal var language: String
) : RecyclerView.Adapter<CountryAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object, not a copy, so until a filter runs both names refer to one
     * list.
     */
    internal var mDataSetfiltered = mDataSet


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_country, parent, false)
        // The holder is kept in a local so the listener, set once here, reads the holder's
        // position at tap time rather than a position fixed when the row was created.
        val holder = ViewHolder(view);
        // Tapping a country returns it to the calling activity and closes this one
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // NO_POSITION is reported while a row is being removed or is not yet laid out. A
                // tap at that moment does nothing.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    val intent = Intent()
                    // The returned name is in the same language as the label the user tapped.
                    if (language == "en"){
                        intent.putExtra("selected_country", mDataSetfiltered.get(holder.adapterPosition).name)
                    }else{
                        intent.putExtra("selected_country", mDataSetfiltered.get(holder.adapterPosition).nameArabic)
                    }
                    // The id is sent in both languages; setResult then finish close this screen
                    // with result code 100 and these extras.
                    intent.putExtra("selected_country_id", mDataSetfiltered.get(holder.adapterPosition).id)
                    (ct as Activity).setResult(100, intent)
                    (ct as Activity).finish()
                }
            }
        })
        return holder
    }

    override fun getItemCount(): Int = mDataSetfiltered.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the filtered list, matching the count getItemCount reports.
        val country = mDataSetfiltered.get(position)
        if (language == "en") {
            holder.tvItem.text = country.name
        } else {
            holder.tvItem.text = country.nameArabic
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItem: TextView = itemView.findViewById(R.id.tvItem)

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // An empty query restores the full list. The shown list changes only in
                // publishResults, on the main thread.
                val result: ArrayList<Country>
                if (charString.isEmpty()) {
                    result = mDataSet
                } else {
                    val filteredList = ArrayList<Country>()
                    // Each query scans the full list, so both narrowing and widening a query start
                    // again from all countries.
                    for (row in mDataSet) {

                        if (language == "en") {
                            // English matching ignores case and finds the query anywhere in the
                            // name, so "ger" matches both "Germany" and "Nigeria"; a null name
                            // throws here because of the !!.
                            if ((row.name!!).toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(row)
                            }
                        } else {
                            // Arabic names are matched as a plain substring, without any change of
                            // case.
                            if ((row.nameArabic!!).contains(charString)) {
                                filteredList.add(row)
                            }
                        }


                    }

                    result = filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast relies on performFiltering always storing an ArrayList;
                // notifyDataSetChanged redraws all rows because no per-item difference is
                // computed.
                mDataSetfiltered = filterResults.values as ArrayList<Country>
                notifyDataSetChanged()
            }
        }
    }
}
