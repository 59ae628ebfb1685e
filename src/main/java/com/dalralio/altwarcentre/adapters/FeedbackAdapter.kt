/*
 * Binds each Feedback into a row with an optional invoice line, optional text and a star rating.
 * Rows have no click handling.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Feedback

class FeedbackAdapter(var ct: Context, var mDataSet: ArrayList<Feedback>) :
    RecyclerView.Adapter<FeedbackAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInvoiceNo: TextView = itemView.findViewById(R.id.tvInvoiceNo)
        val tvFeedback: TextView = itemView.findViewById(R.id.tvFeedback)
        val rating: RatingBar = itemView.findViewById(R.id.rating)
    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_feedback, parent, false)
        val viewHolder = ViewHolder(view)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Visibility is set in both branches because holders are recycled, and a row reused from
        // one with an invoice would otherwise keep the old line. An invoiceId of 0 or below counts
        // as no invoice: 0 hides the line, while 42 shows "Invoice Id: 42".
        if (mDataSet[position].invoiceId > 0) {
            holder.tvInvoiceNo.visibility = View.VISIBLE
            holder.tvInvoiceNo.text = "Invoice Id: ${mDataSet[position].invoiceId}"
        } else {
            holder.tvInvoiceNo.visibility = View.GONE
        }
        if (mDataSet[position].feedback.isNotEmpty()) {
            holder.tvFeedback.visibility = View.VISIBLE
            holder.tvFeedback.text = mDataSet[position].feedback
        } else {
            holder.tvFeedback.visibility = View.GONE
        }
        // rating is converted to a Float because RatingBar takes fractional star values.
        holder.rating.rating = mDataSet[position].rating.toFloat()
    }
}
