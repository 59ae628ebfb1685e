/*
 * Binds a list of branch summaries into RecyclerView rows, each showing the branch name above a
 * grouped bar chart that compares three years month by month. onCreateViewHolder inflates the row,
 * and onBindViewHolder passes the branch's yearly list to setChart. setChart builds twelve entries
 * for each of the first three yearly items. It then either refreshes the datasets already on a
 * recycled chart or creates new ones, groups the bars, labels the x axis with month names chosen
 * by language, and animates. mDataSet and language are read at bind time, so changes show only
 * after a notify call.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.BranchSummary
import com.dalralio.altwarcentre.models.YearlyData
import com.dalralio.altwarcentre.utils.BarChartCustomRenderer
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class Dashboard1Adapter(internal var ct: Context ,internal var mDataSet:ArrayList<BranchSummary>,  internal var language: String)
    : RecyclerView.Adapter<Dashboard1Adapter.ViewHolder>() {



    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_dashboard_1, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {

        return mDataSet.size
    }


    /**
     * data!! throws NullPointerException for a branch without yearly data, and both language cases
     * set the same title and chart.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (language.equals("en")) {
            holder.tvTitle.text = mDataSet[position].branchName
            setChart(holder.barChart,mDataSet[position].data!!)
        } else {
            holder.tvTitle.text = mDataSet[position].branchName
            setChart(holder.barChart,mDataSet[position].data!!)
        }
    }


    /**
     * Views are looked up once per inflated row, so rebinding a recycled row skips findViewById.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView)    {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val barChart: BarChart = itemView.findViewById(R.id.barChart)

    }




    /**
     * Each entry's x is the month index i, and its y is that month's value, for example the March
     * value of the first year becomes BarEntry(2f, value).
     */
    fun setChart(chart: BarChart, yearlyList: ArrayList<YearlyData>) {


        val entries2017 = ArrayList<BarEntry>()
        val entries2018 = ArrayList<BarEntry>()
        val entries2019 = ArrayList<BarEntry>()
        val xAxisLabel: Array<String>

        // Only the exact string "en" selects the English abbreviations, and any other value,
        // including "EN", gets the Arabic names.
        if(language.equals("en")) {
             xAxisLabel = arrayOf(
                "Jan",
                "Feb",
                "Mar",
                "Apr",
                "May",
                "Jun",
                "Jul",
                "Aug",
                "Sep",
                "Oct",
                "Nov",
                "Dec"
            )
        }else {
            xAxisLabel = arrayOf("يناير",
                "فبراير",
                "مارس",
                "أبريل",
                "مايو",
                "يونيو",
                "يوليو",
                "أغسطس",
                "سبتمبر",
                "أكتوبر",
                "نوفمبر",
                "ديسمبر"
            )
        }


            // The first three list items are taken as the three years in list order; extra items
            // are ignored, while fewer than three items, or fewer than twelve values in one, throw
            // IndexOutOfBoundsException.
            val data2017 = yearlyList.get(0).data
            val data2018 = yearlyList.get(1).data
            val data2019 = yearlyList.get(2).data

            // one entry per month for each of the three years
            for ( i in 0..11) {

                entries2017.add(BarEntry(i.toFloat(),   data2017!!.get(i).value.toFloat()))
                entries2018.add(BarEntry(i.toFloat(),   data2018!!.get(i).value.toFloat()))
                entries2019.add(BarEntry(i.toFloat(), data2019!!.get(i).value.toFloat()))

            }


        // A recycled row's chart still holds data from an earlier bind, so its three datasets are
        // reused, and the casts rely on the else branch having created exactly those three
        // BarDataSets.
        if (chart.data != null && chart.data!!.dataSetCount > 0) {
            val set2017 = chart.data!!.getDataSetByIndex(0) as BarDataSet
            val set2018 = chart.data!!.getDataSetByIndex(1) as BarDataSet
            val set2019 = chart.data!!.getDataSetByIndex(2) as BarDataSet

            set2017.values = entries2017
            set2018.values = entries2018
            set2019.values = entries2019

            set2017.setColors(Color.rgb(255, 0, 0))
            set2018.setColors(Color.rgb(255, 193, 7))
            set2019.setColors(Color.rgb(139, 195, 74))

            set2017.valueTextSize = 10f
            set2018.valueTextSize = 10f
            set2019.valueTextSize = 10f

            // notifyDataChanged recomputes the data's minimum and maximum after the values are
            // swapped, and notifyDataSetChanged makes the chart recalculate its axes, so without
            // them the old ranges would stay.
            chart.data!!.notifyDataChanged()
            chart.notifyDataSetChanged()

        } else {

            // create 3 DataSets
            val set2017 = BarDataSet(entries2017, "2017")
            val set2018 = BarDataSet(entries2018, "2018")
            val set2019 = BarDataSet(entries2019, "2019")

            set2017.setColors(Color.rgb(255, 0, 0))
            set2018.setColors(Color.rgb(255, 193, 7))
            set2019.setColors(Color.rgb(139, 195, 74))

            set2017.valueTextSize = 10f
            set2018.valueTextSize = 10f
            set2019.valueTextSize = 10f

            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set2017)
            dataSets.add(set2018)
            dataSets.add(set2019)

            // The dataset labels appear in the legend, which is enabled below.
            val data = BarData(dataSets)
            chart.data = data
            chart.setFitBars(true)
        }


        chart.setDrawValueAboveBar(false)

        // With fromX 0, group i covers x from i to i+1, so twelve groups end at 12, which matches
        // axisMaximum below.
        val groupSpace = 0.25f
        val barSpace = 0.05f
        val barWidth = 0.2f
        // (0.2 + 0.05) * 3 + 0.25 = 1.00 -> interval per "group"

        chart.barData.barWidth = barWidth
        // This runs on every bind, including the reuse path, because the swapped-in entries sit
        // ungrouped at x = i until groupBars shifts each bar sideways within its group; it must
        // follow the barWidth assignment.
        chart.groupBars(0f, groupSpace, barSpace) // perform the "explicit" grouping

        val description = chart.description
        description.isEnabled = false
        chart.setNoDataText(ct.resources.getString(R.string.no_data_found))
        chart.setNoDataTextColor(ContextCompat.getColor(ct, R.color.colorPrimary))
        chart.extraBottomOffset = 25f
        chart.setFitBars(true)

        val l = chart.legend
        l.isEnabled = true

        chart.setPinchZoom(true)

        // Roughly three month groups fit on screen, and the rest is reached by scrolling; this
        // takes effect only because chart data was set above.
        chart.setVisibleXRangeMaximum(3f)

        chart.xAxis.spaceMin = 0.05f
        chart.xAxis.setLabelCount(12)
        chart.xAxis.position = XAxis.XAxisPosition.TOP
        chart.xAxis.labelRotationAngle = 0f
        chart.xAxis.valueFormatter = IndexAxisValueFormatter(xAxisLabel)
        chart.xAxis.isGranularityEnabled = true
        chart.xAxis.granularity = 1f

        // Centered labels put each month name in the middle of its group, for example Jan at x 0.5
        // rather than at the group's left edge 0.
        chart.xAxis.setCenterAxisLabels(true)

        chart.axisLeft.axisMinimum = 0f
        // 12 groups of width 1.0 each end at x 12.
        chart.xAxis.axisMaximum = 12f
        chart.axisRight.isEnabled = false

        chart.axisRight.setDrawLabels(false)
        chart.axisRight.setDrawZeroLine(true)

        // The renderer is replaced on every bind with a new BarChartCustomRenderer built from the
        // chart's own animator and viewport handler.
        chart.renderer = BarChartCustomRenderer(
            chart,
            chart.animator,
            chart.viewPortHandler
        )

        chart.xAxis.enableGridDashedLine(5f, 5f, 0f)
        chart.axisRight.enableGridDashedLine(5f, 5f, 0f)
        chart.axisLeft.enableGridDashedLine(5f, 5f, 0f)



        // The 500 ms vertical animation replays each time a row is bound, and invalidate requests
        // the redraw.
        chart.animateY(500)
        chart.invalidate()


    }
}
