/*
 * Lists report users as "first last -username" rows, lets a search query narrow them, and returns
 * the tapped user to the calling screen. Two list references are kept: mDataSet is the full set
 * and mDataSetfiltered is what the row count, binding and taps read. getFilter builds a new list
 * on the filter's worker thread, and publishResults swaps mDataSetfiltered and redraws. A tap puts
 * the user's id, label text and department id into a result Intent with code 200 and finishes the
 * host, so ct must be an Activity.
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
import com.dalralio.altwarcentre.models.ReportUser

import java.util.ArrayList

class ReportUserAdapter(internal var ct: Context, internal var mDataSet: ArrayList<ReportUser>,
                      internal var language: String) :
        RecyclerView.Adapter<ReportUserAdapter.ViewHolder>(), Filterable {

    internal var mDataSetfiltered = java.util.ArrayList<ReportUser>()

    init {
        // Both names refer to one list instance until a filter publishes, so changes made to
        // mDataSet show here without a filter run.
        this.mDataSetfiltered = this.mDataSet
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_item_report_user, parent, false)
        val holder = ViewHolder(view)
        // The listener is attached once per holder and reads adapterPosition at tap time, so it
        // follows whatever row the holder is later bound to; taps reporting NO_POSITION are
        // ignored.
        view.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                val returnIntent = Intent()
                // Indexes the filtered list, so the returned user is the row the user sees, not
                // the same index in mDataSet.
                returnIntent.putExtra("selectedUserId", mDataSetfiltered.get(holder.adapterPosition).id);
                // Same text as the row label, for example "Ali Hassan -ahassan".
                returnIntent.putExtra("selectedUserName", mDataSetfiltered.get(holder.adapterPosition).firstName + ' ' +
                        mDataSetfiltered.get(holder.adapterPosition).lastName + " -" + mDataSetfiltered.get(holder.adapterPosition).username);
                returnIntent.putExtra("selectedDepartmentId", mDataSetfiltered.get(holder.adapterPosition).departmentId);
                (ct as Activity).setResult(200, returnIntent);
                (ct as Activity).finish();
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return mDataSetfiltered.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reportUser = mDataSetfiltered.get(position)
        holder.tvItem.text = reportUser.firstName + ' ' +
                reportUser.lastName + " -" + reportUser.username;

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItem: TextView = itemView.findViewById(R.id.tvItem)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString();
                // An empty query restores the full list instance. The shown list changes only in
                // publishResults, on the main thread.
                val result: ArrayList<ReportUser>
                if (charString.isEmpty()) {
                    result = mDataSet
                } else {
                    val filteredList = java.util.ArrayList<ReportUser>()
                    for (reportUser in mDataSet) {
                        // Case-insensitive substring test on the label text: the query "SAN -A"
                        // keeps "Ali Hassan -ahassan", because "ali hassan -ahassan" contains "san
                        // -a".
                        if ((reportUser.firstName + ' ' +
                                reportUser.lastName + " -" + reportUser.username)
                                .toLowerCase().contains(charString.toLowerCase())
                        ) {
                            filteredList.add(reportUser)
                        }
                    }
                    result = filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Replacing the reference rather than editing the list leaves mDataSet whole for
                // later queries.
                mDataSetfiltered = filterResults.values as ArrayList<ReportUser>
                notifyDataSetChanged()
            }
        }
    }
}
