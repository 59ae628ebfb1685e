/*
 * Shows contacts in a RecyclerView, choosing English or Arabic text for each row from the language
 * string, loading each contact's picture with Glide, and opening the phone dialer when the call
 * icon is tapped. Rows are inflated once per holder in onCreateViewHolder and refilled in
 * onBindViewHolder as they scroll into view, so the list and language are read at bind time.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Contact
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class ContactsAdapter(
        internal var ct: Context,
        internal var mDataSet: ArrayList<Contact>,
        internal var language: String
) : RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_contact, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = mDataSet.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Only the exact string "en" selects the English fields; any other value falls through to
        // the Arabic fields.
        if (language == "en"){
            holder.tvName.text = mDataSet[position].name
            holder.tvHours.text = mDataSet[position].timingEnglish
            holder.tvPhone.text = mDataSet[position].phone
        }else{
            holder.tvName.text = mDataSet[position].nameArabic
            holder.tvHours.text = mDataSet[position].timingArabic
            holder.tvPhone.text = mDataSet[position].phoneArabic
        }


        // The contact's image name is appended to a fixed server path; Glide loads it
        // asynchronously, and a later load into the same reused view replaces this one.
        Glide.with(ct).load("http://backend.example:6071/mobileApp/contacts/" + mDataSet[position].image).into(holder.ivItem)

        // A new listener is set on every bind, replacing the one left from the row this holder
        // showed before.
        holder.ivCall.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                val intent = Intent(Intent.ACTION_DIAL)
                // The number always comes from the phone field, whichever language is shown;
                // ACTION_DIAL only opens the dialer with the number filled in and places no call
                // itself.
                intent.data = Uri.parse("tel:" + mDataSet[position].phone)
                ct.startActivity(intent)
            }
        })
    }

    /**
     * Views are looked up once per inflated row, so binding does not search the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvHours: TextView = itemView.findViewById(R.id.tvHours)
        val tvPhone: TextView = itemView.findViewById(R.id.tvPhone)
        val ivItem: CircleImageView = itemView.findViewById(R.id.ivItem)
        val ivCall: ImageView = itemView.findViewById(R.id.ivCall)

    }
}
