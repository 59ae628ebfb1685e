/*
 * Shows the user's documents as rows of a title and a thumbnail, and opens the one that is tapped.
 * Each file's address is built from the user id, which is read once from preferences, and the
 * item's documentName. Both onBindViewHolder and the click listener build it the same way. Items
 * of type "image_file" open in the in-app image preview, and all other types go to an ACTION_VIEW
 * intent.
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
import com.dalralio.altwarcentre.models.Documents
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.dalralio.altwarcentre.utils.PreferenceHelper.get
import com.bumptech.glide.Glide
import com.himangi.imagepreview.ImagePreviewActivity
import com.himangi.imagepreview.PreviewFile

class DocumentAdapter(var ct: Context, var mDataSet: ArrayList<Documents>) :
    RecyclerView.Adapter<DocumentAdapter.ViewHolder>() {

    /**
     * Read once when the adapter is built. If get returns null, !! throws, so USER_ID must be
     * stored before construction.
     */
    var userId: Int = PreferenceHelper.defaultPrefs(ct).get<Int>("USER_ID")!!

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItem: TextView = itemView.findViewById(R.id.tvItem)
        val ivItem: ImageView = itemView.findViewById(R.id.ivItem)
    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_document, parent, false)
        val viewHolder = ViewHolder(view)
        // The item is looked up by adapterPosition at click time, so a recycled holder opens
        // whichever row it now shows. Clicks while the position is NO_POSITION, such as during a
        // removal, are ignored.
        view.setOnClickListener {
            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                val fullUrl =
                    "http://docs-server.example:6071/mobileApp/user_documents/user_${userId}/${mDataSet[viewHolder.adapterPosition].documentName}"
                if (mDataSet[viewHolder.adapterPosition].documentType == "image_file") {
                    val images = arrayListOf<PreviewFile>()
                    images.add(PreviewFile(fullUrl, ""))
                    val intent = Intent(parent.context, ImagePreviewActivity::class.java)
                    intent.putExtra(ImagePreviewActivity.IMAGE_LIST, images)
                    // A one-item list with CURRENT_ITEM 0 makes the preview show just this file.
                    intent.putExtra(ImagePreviewActivity.CURRENT_ITEM, 0)
                    parent.context.startActivity(intent)
                } else {
                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))
                    ct.startActivity(browserIntent)
                }
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvItem.text = mDataSet[position].displayName
        // word_file and pdf_file rows get fixed icons. Any other type, image_file included, loads
        // the document itself as its thumbnail.
        if (mDataSet[position].documentType == "word_file") {
            Glide.with(ct).load("http://docs-server.example:6071/mobileApp/default_images/icon_doc.png")
                .into(holder.ivItem)
        } else if (mDataSet[position].documentType == "pdf_file") {
            Glide.with(ct).load("http://docs-server.example:6071/mobileApp/default_images/icon_pdf.png")
                .into(holder.ivItem)
        } else {
            val fullUrl =
                "http://docs-server.example:6071/mobileApp/user_documents/user_${userId}/${mDataSet[position].documentName}"
            Glide.with(ct).load(fullUrl).into(holder.ivItem)
        }
    }
}
