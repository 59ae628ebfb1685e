/*
 * Lists service categories and opens the services screen for the tapped one. Rows show
 * categoryName when language is exactly "en" and categoryArabic otherwise. There is no filtering,
 * so the row count, binding and taps all read mDataSet directly.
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
import com.dalralio.altwarcentre.activities.ServicesActivity
import com.dalralio.altwarcentre.models.ServiceCategory

import java.util.ArrayList

class ServiceCategoryAdapter(internal var ct: Context, internal var mDataSet: ArrayList<ServiceCategory>,
                      internal var language: String) :
        RecyclerView.Adapter<ServiceCategoryAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_item_service_category, parent, false)
        val holder = ViewHolder(view)

        // Set once per holder; adapterPosition is read at tap time, and taps reporting NO_POSITION
        // are ignored.
        view.setOnClickListener {
            if(holder.adapterPosition!= RecyclerView.NO_POSITION){
                val intent = Intent(parent.context, ServicesActivity::class.java);

                intent.putExtra("dept_id", mDataSet.get(holder.adapterPosition).departmentId);
                // The English categoryName is sent whatever the display language.
                intent.putExtra("category_name", mDataSet.get(holder.adapterPosition).categoryName);
                // Started from the RecyclerView's own context rather than ct.
                parent.context.startActivity(intent);
            }

        }
        return holder

    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if(language.equals("en")){
            holder.textView.text = mDataSet[position].categoryName
        }else{
            holder.textView.text = mDataSet[position].categoryArabic
        }

    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.textView)
    }


}
