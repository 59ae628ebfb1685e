/*
 * Shows services by name, narrows them by a search query, and opens a details screen for the
 * tapped service. The language string picks English names for exactly "en" and Arabic names for
 * any other value, for both the row text and the filter. mDataSetfiltered is the list the row
 * count and binding use; getFilter builds a replacement on the filter's worker thread and
 * publishResults swaps it in and redraws. A tap passes the whole Service to ServiceDetailsActivity
 * as a Gson JSON string under "service".
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.ServiceDetailsActivity
import com.dalralio.altwarcentre.models.Service
import com.google.gson.Gson

import java.util.ArrayList

class ServiceAdapter(internal var ct: Context, internal var mDataSet: ArrayList<Service>,
                      internal var language: String) :
        RecyclerView.Adapter<ServiceAdapter.ViewHolder>(), Filterable {

    internal var mDataSetfiltered = java.util.ArrayList<Service>()

    init {
        // Shares one list instance with mDataSet until the first published filter result.
        this.mDataSetfiltered = this.mDataSet
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_item_service, parent, false)
        return ViewHolder(view)

    }

    override fun getItemCount(): Int {
        return mDataSetfiltered.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The test is an exact string match, so values such as "EN" or "en-US" show the Arabic
        // name.
        if(language.equals("en")){
            holder.tvName.text = mDataSetfiltered[position].serviceNameEnglish
        }else{
            holder.tvName.text = mDataSetfiltered[position].serviceNameArabic
        }

        // Each bind replaces the listener, which captures the position passed to this bind and
        // reads the filtered list at that index when tapped.
        holder.llDetails.setOnClickListener {

            val intent = Intent(ct, ServiceDetailsActivity::class.java)
            // Serializing to JSON lets the Service travel as a plain string extra.
            intent.putExtra("service", Gson().toJson(mDataSetfiltered[position]))
            ct.startActivity(intent)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val llDetails: LinearLayout = itemView.findViewById(R.id.llDetails)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString();
                // An empty query restores the full list instance. The shown list changes only in
                // publishResults, on the main thread.
                val result: ArrayList<Service>
                if (charString.isEmpty()) {
                    result = mDataSet
                } else {
                    val filteredList = java.util.ArrayList<Service>()
                    for (service in mDataSet) {
                        // For "en", matching is a case-insensitive test on the English name.
                        // Otherwise it is a case-sensitive substring test on the shown Arabic name.
                        if(language.equals("en")){
                            // Example: the English name "Passport Renewal" and the query "RENEW"
                            // become "passport renewal" and "renew", so the service is kept.
                            if (service.serviceNameEnglish
                                    .toLowerCase().contains(charString.toLowerCase())
                            ) {
                                filteredList.add(service)
                            }
                        }else{
                            if (service.serviceNameArabic.contains(charString)) {
                                filteredList.add(service)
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
                // Swapping the reference keeps mDataSet whole for the next query.
                mDataSetfiltered = filterResults.values as ArrayList<Service>
                notifyDataSetChanged()
            }
        }
    }
}
