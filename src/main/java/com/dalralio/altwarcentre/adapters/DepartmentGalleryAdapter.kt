/*
 * Shows department gallery images and opens a full-screen preview when the user taps one.
 * onBindViewHolder loads each image with Glide. The click listener set in onCreateViewHolder
 * passes the whole gallery to ImagePreviewActivity along with the tapped position.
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
import com.dalralio.altwarcentre.models.DepartmentImages
import com.bumptech.glide.Glide
import com.himangi.imagepreview.ImagePreviewActivity
import com.himangi.imagepreview.PreviewFile

import java.io.Serializable

class DepartmentGalleryAdapter(
    internal var ct: Context,
    internal var mDataSet: ArrayList<DepartmentImages>
): RecyclerView.Adapter<DepartmentGalleryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_department_gallery, parent, false)
        val holder= ViewHolder(
            view
        )
        view.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // Skips clicks while the holder has no adapter position.
                if(holder.adapterPosition != RecyclerView.NO_POSITION){
                    // The preview list is rebuilt from mDataSet on each click, in the adapter's
                    // order, so the tapped adapter position is also the index of that image in the
                    // list.
                    val images = ArrayList<PreviewFile>()
                    for (imageGallery in mDataSet) {
                        images.add(PreviewFile("http://media.example:6071/mobileApp/department_gallery/" + imageGallery.imageName,""))
                    }
                    val intent = Intent(parent.context, ImagePreviewActivity::class.java)
                    // The ArrayList is passed as Serializable, so PreviewFile must be serializable
                    // for the extra to be stored.
                    intent.putExtra(ImagePreviewActivity.IMAGE_LIST, images as Serializable)
                    intent.putExtra(ImagePreviewActivity.CURRENT_ITEM, holder.adapterPosition)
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
        // Uses the same image path as the preview list, with a placeholder until the image loads.
        Glide
            .with(ct)
            .load("http://media.example:6071/mobileApp/department_gallery/"+department.imageName)
            .placeholder(R.drawable.placeholder)
            .into(holder.imageView)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }
}
