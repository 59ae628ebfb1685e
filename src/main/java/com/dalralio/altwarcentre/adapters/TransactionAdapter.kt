/*
 * Shows transactions in a RecyclerView, one row each with invoice id, amount and date, and filters
 * the rows by invoice id text. Tapping a row's details area opens TransactionDetailsActivity. If
 * the transaction has no feedback yet, a rating dialog comes first. Two lists share state:
 * mDataSet holds every item and mDataSetfiltered holds the rows on screen. The filter reads
 * mDataSet, and publishResults replaces mDataSetfiltered.
 */
package com.dalralio.altwarcentre.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.TransactionDetailsActivity
import com.dalralio.altwarcentre.interfaces.FeedbackServiceCaller
import com.dalralio.altwarcentre.models.Transaction
import com.google.gson.Gson

import java.util.Locale

class TransactionAdapter(internal var ct: Context, internal var mDataSet: ArrayList<Transaction>) : RecyclerView.Adapter<TransactionAdapter.ViewHolder>(), Filterable{

    /**
     * Starts as the same list instance as mDataSet. Filtered lists hold the same Transaction
     * objects, so a feedBackStatus change on a shown row also shows in mDataSet.
     */
    internal var mDataSetfiltered = mDataSet

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInvoice: TextView = itemView.findViewById(R.id.tvInvoice)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val llDetails : LinearLayout = itemView.findViewById(R.id.llDetails)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_transaction, parent, false)
            return ViewHolder(view)
    }

    /**
     * Counts only the shown rows, not the full data set.
     */
    override fun getItemCount() = mDataSetfiltered.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvInvoice.text = mDataSetfiltered[position].invoiceId.toString()
        holder.tvAmount.text = mDataSetfiltered[position].amount
        holder.tvDate.text = mDataSetfiltered[position].dateCreated

        // The listener is set again on each bind and indexes rows by the position captured at bind
        // time. A holder whose adapterPosition is NO_POSITION is not bound to a row, so its taps
        // are ignored.
        holder.llDetails.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    // Ask for a rating first if no feedback was given for this transaction yet
                    if (mDataSetfiltered[position].feedBackStatus.equals("FeedBack Not Added")) {

                        val dialogView: View = LayoutInflater.from(ct).inflate(R.layout.dialog_rate_service, null)
                        val etComment = dialogView.findViewById<EditText>(R.id.etComments)
                        val rating = dialogView.findViewById<RatingBar>(R.id.rating)
                        // The bar starts at 1, so pressing OK without touching it submits a rating
                        // of 1.
                        rating.rating = 1f
                        val alertDialogBuilder = AlertDialog.Builder(ct)
                        alertDialogBuilder.setView(dialogView)
                        alertDialogBuilder.setTitle(ct.resources.getString(R.string.rate_our_service))
                        alertDialogBuilder.setMessage(ct.resources.getString(R.string.rate_our_service_message))
                        alertDialogBuilder.setPositiveButton(
                            ct.resources.getString(R.string.ok),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // Feedback is sent only when the context implements
                                    // FeedbackServiceCaller. The rating is truncated, so 3.5 stars
                                    // is sent as 3. For any other context, nothing is sent and the
                                    // status stays unchanged, but the details screen still opens.
                                    when (ct) {
                                        is FeedbackServiceCaller -> {
                                            (ct as FeedbackServiceCaller).onFeedbackSubmit(
                                                mDataSetfiltered[position].invoiceId,
                                                rating.rating.toInt(),
                                                etComment.text.toString()
                                            )
                                            // Once the status is changed, later taps on this row
                                            // skip the dialog and open details directly.
                                            // notifyDataSetChanged rebinds the rows so the change
                                            // is picked up.
                                            mDataSetfiltered[position].feedBackStatus = "FeedBack Added"
                                            notifyDataSetChanged()
                                        }
                                    }
                                    val intent = Intent(ct, TransactionDetailsActivity::class.java)
                                    // The details screen gets the item as a Gson JSON string under
                                    // the key "transaction", so it must parse that same
                                    // Transaction shape.
                                    intent.putExtra("transaction", Gson().toJson(mDataSetfiltered[position]))
                                    ct.startActivity(intent)
                                }
                            })
                        // Cancel only closes the dialog: no feedback is sent and no details screen
                        // opens.
                        alertDialogBuilder.setNegativeButton(ct.resources.getString(R.string.cancel),
                            DialogInterface.OnClickListener { dialog, id -> })
                        val alertDialog: AlertDialog = alertDialogBuilder.create()
                        alertDialog.show()
                        // AlertDialog.getButton gives the buttons only after show(), so the colors
                        // are set after it.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(Color.DKGRAY)
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(Color.DKGRAY)
                    }else{
                        val intent = Intent(ct, TransactionDetailsActivity::class.java)
                        intent.putExtra("transaction", Gson().toJson(mDataSetfiltered[position]))
                        ct.startActivity(intent)
                    }
                }
            }
        })

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                var charString = charSequence.toString();

                // An empty query shows the full data set again. The shown list changes only in
                // publishResults, on the main thread.
                val result: ArrayList<Transaction>
                // An empty query returns mDataSet itself, so the shown list goes back to sharing
                // the full list's instance.
                if (charString.length==0) {
                    result = mDataSet
                }else{
                    var filteredlist = ArrayList<Transaction>()
                    for (data in mDataSet){
                        // Matching is a case-insensitive substring test on the invoice id text.
                        // For example, the query "12" keeps ids 120 and 312 but not 21.
                        if (data.invoiceId.toString().lowercase(Locale.getDefault()).contains(charString.lowercase(Locale.getDefault())))
                        {
                            filteredlist.add(data)
                        }
                    }
                    result = filteredlist;
                }
                var filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, results: FilterResults) {
                // The cast holds because performFiltering only ever stores an
                // ArrayList<Transaction> in values.
                mDataSetfiltered = results.values as ArrayList<Transaction>
                notifyDataSetChanged()
            }

        }
    }

}
