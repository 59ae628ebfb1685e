/*
 * Lets the user pick a city from the city_options array and returns it to the caller. The tapped
 * position indexes the same array again, and the name goes back under "selected_city".
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import kotlinx.android.synthetic.main.activity_cities.*

class CitiesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cities)

        /*<<<<<<<<<<<<<<<<<<<<<<   Set top bar title >>>>>>>>>>>>>>>>>>>>>>>>>>>>>*/
        toolbar.setTitle(resources.getString(R.string.cities))
        setSupportActionBar(toolbar)

        val adapter = ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, resources.getStringArray(R.array.city_options))
        lvCities.adapter = adapter

        lvCities.setOnItemClickListener { _, _, i, _ ->

            val returnIntent = Intent()
            returnIntent.putExtra("selected_city", resources.getStringArray(R.array.city_options)[i])

            // The caller must check for result code 100, not RESULT_OK, to read the city.
            setResult(100, returnIntent)
            finish()
        }


    }


}
