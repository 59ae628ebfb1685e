// Stand-in for himangi's image preview: PreviewFile and a screen showing one image of a list, with previous/next.
package com.himangi.imagepreview

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.io.Serializable

class PreviewFile(val url: String, val description: String) : Serializable

class ImagePreviewActivity : AppCompatActivity() {
    var images: List<PreviewFile> = emptyList()
        private set
    var current = 0
        private set
    lateinit var imageView: ImageView
    lateinit var descriptionView: TextView
    lateinit var previousButton: Button
    lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        images = intent.getSerializableExtra(IMAGE_LIST) as? List<PreviewFile> ?: emptyList()
        imageView = ImageView(this)
        descriptionView = TextView(this).apply { setTextColor(Color.WHITE) }
        previousButton = Button(this).apply { text = "<"; setOnClickListener { show(current - 1) } }
        nextButton = Button(this).apply { text = ">"; setOnClickListener { show(current + 1) } }
        val bar = LinearLayout(this)
        bar.addView(previousButton)
        bar.addView(descriptionView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(nextButton)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.BLACK)
        root.addView(imageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(bar)
        setContentView(root)
        show(intent.getIntExtra(CURRENT_ITEM, 0))
    }

    /** Shows image i (kept within the list). */
    fun show(i: Int) {
        if (images.isEmpty()) return
        current = i.coerceIn(0, images.size - 1)
        Glide.with(this).load(images[current].url).into(imageView)
        descriptionView.text = images[current].description
    }

    companion object {
        const val IMAGE_LIST = "imageList"
        const val CURRENT_ITEM = "currentItem"
    }
}
