/*
 * Binds reports into RecyclerView rows, each showing the report name above a line chart of that
 * report's named values. Reports whose data is null are dropped once, at construction, into
 * mDataSetfiltered, and both getItemCount and onBindViewHolder index that list. setChart places
 * each ReportData at its list index, uses the names as x labels, and assigns a fresh LineData on
 * every bind, replacing anything left on a recycled chart.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Report
import com.dalralio.altwarcentre.models.ReportData
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.ColorTemplate

class DashboardAdapter(internal var ct: Context ,internal var mDataSet:ArrayList<Report>,  internal var language: String)
    : RecyclerView.Adapter<DashboardAdapter.ViewHolder>() {
    // only reports that carry data are shown
    internal var mDataSetfiltered: ArrayList<Report> = mDataSet.filterTo(ArrayList()) {
        // filterTo copies into a new list only once, so later additions to mDataSet are not shown
        // unless mDataSetfiltered is rebuilt.
        it.data != null }


    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_dashboard, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {

        return mDataSetfiltered.size
    }


    /**
     * data!! holds for items kept at construction unless a report's data is later set to null, and
     * both language cases bind identically.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (language.equals("en")) {
            holder.tvTitle.text = mDataSetfiltered[position].reportName
            setChart(holder.lineChart,mDataSetfiltered[position].data!!)
        } else {
            holder.tvTitle.text = mDataSetfiltered[position].reportName
            setChart(holder.lineChart,mDataSetfiltered[position].data!!)
        }
    }
     class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView)    {
         val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
         val lineChart: LineChart = itemView.findViewById(R.id.lineChart)

     }


    /**
     * Points take their list index as x, for example [("A", 3), ("B", 7)] gives (0, 3) and (1, 7)
     * labeled A and B by IndexAxisValueFormatter.
     */
    fun setChart ( chart: LineChart, reportData: ArrayList<ReportData>) {


        val labelsNames   = ArrayList<String>();
        val lineEntries   = ArrayList<Entry>()

        for (i in 0 until reportData.size) {

            lineEntries.add(Entry(i.toFloat(), reportData[i].value.toFloat()));
            labelsNames.add(reportData[i].name);
        }

        // The 0.2 padding on each side keeps the first and last circles and labels off the chart
        // edges.
        chart.xAxis.spaceMin = 0.2f
        chart.xAxis.spaceMax = 0.2f

        // One label is requested per point, and an empty list gives a label count of 0 and a chart
        // with no points.
        chart.xAxis.setLabelCount(reportData.size)
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Slanting the labels lets longer report names fit under tightly spaced points.
        chart.xAxis.labelRotationAngle = -45f
        chart.xAxis.valueFormatter = IndexAxisValueFormatter(labelsNames)
        chart.xAxis.granularity = 1f

        chart.axisLeft.axisMinimum = 0f
        chart.axisRight.isEnabled = false

        chart.axisRight.setDrawLabels(false)
        chart.axisRight.setDrawZeroLine(true)

        // create a dataset and give it a type
        val set1 = LineDataSet(lineEntries, "DataSet 1")
        // The template colors are spread over the points through the spread operator, and they
        // repeat when there are more points than colors.
        set1.setColors(*ColorTemplate.COLORFUL_COLORS)
        set1.setCircleColors(*ColorTemplate.COLORFUL_COLORS);
        set1.lineWidth = 2f;
        set1.circleRadius = 5f;
        set1.setDrawCircleHole(false);
        set1.valueTextSize = 10f
        set1.valueTextColor = Color.BLACK
        set1.setDrawFilled(false)

        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(set1) // add the data sets

        // create a data object with the data sets
        val data = LineData(dataSets)


        // set data
        chart.data = data


        val description = chart.description
        description.isEnabled = false

        val legend = chart.legend
        legend.isEnabled = false

        chart.setPinchZoom(true)

        chart.xAxis.enableGridDashedLine(5f, 5f, 0f)
        chart.axisRight.enableGridDashedLine(5f, 5f, 0f)
        chart.axisLeft.enableGridDashedLine(5f, 5f, 0f)


        // A visible range of 4 shows x 0 through 4, which is five points, and it takes effect only
        // because data was assigned above.
        chart.setVisibleXRangeMaximum(4f)


        // The 500 ms vertical animation replays on every bind.
        chart.animateY(500)
        chart.invalidate()


    }
}
