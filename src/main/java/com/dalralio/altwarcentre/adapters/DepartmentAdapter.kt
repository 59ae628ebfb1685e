/*
 * Lists departments as logo images and opens a details screen for the one the user taps.
 * onBindViewHolder loads each logo with Glide, and the click listener set in onCreateViewHolder
 * sends the department as a JSON string to DepartmentDetailsActivity.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.activities.DepartmentDetailsActivity
import com.dalralio.altwarcentre.models.Department
import com.bumptech.glide.Glide
import com.google.gson.Gson

class DepartmentAdapter(
    internal var ct: Context,
    internal var mDataSet: ArrayList<Department>
): RecyclerView.Adapter<DepartmentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_department, parent, false)
        val holder= ViewHolder(
            view
        )
        // The listener is set once per holder and reads the position at click time, so a recycled
        // holder opens the department it is currently bound to.
        view.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                // NO_POSITION comes e.g. when the item was removed before the click was handled.
                if(holder.adapterPosition != RecyclerView.NO_POSITION){
                    val intent= Intent(parent.context, DepartmentDetailsActivity::class.java)
                    // The department travels as Gson JSON under the "department" key, so the
                    // receiving activity has to parse it back.
                    intent.putExtra("department", Gson().toJson(mDataSet[holder.adapterPosition]))
                    parent.context.startActivity(intent)
                }
            }
        })
        return holder
    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val department= mDataSet[position]
        // ct serves as the Glide context, and the placeholder shows while the logo loads.
        Glide
            .with(ct)
            .load("http://media.example:6071/mobileApp/department_logo/"+department.imageName)
            .placeholder(R.drawable.home_ic_services)
            .into(holder.imageView)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }
}
