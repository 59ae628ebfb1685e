/*
 * Shows a list of queue statistics in a RecyclerView, where each row's class picks one of three
 * layouts: a two-bar waiting/served chart, a speedometer gauge with a title, or a table of one
 * branch's figures. getItemViewType maps the row's class to a constant code, onCreateViewHolder
 * inflates the layout for that code, and onBindViewHolder uses the same code to cast the holder
 * and row back before filling the views. A new row kind therefore needs a row class, a holder, a
 * code and a branch in all three when blocks.
 */
package com.dalralio.altwarcentre.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.BranchQueueData
import com.github.anastr.speedviewlib.SpeedView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class QueueSummaryAdapter(private val rows: List<IRow>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_BAR = 0
        private const val TYPE_GAUGE = 1
        private const val TYPE_BRANCH_DATA = 2
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the three nested row classes are accepted; any other IRow implementation throws
        // here before a holder is created.
        return when (rows[position]) {
            is BarChartRow -> TYPE_BAR
            is GaugeRow -> TYPE_GAUGE
            is BranchDataRow -> TYPE_BRANCH_DATA
            else -> throw IllegalArgumentException()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_BAR -> BarChartViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_queue_summary_1, parent, false)
            )
            TYPE_GAUGE -> GaugeViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_queue_summary_2, parent, false)
            )
            TYPE_BRANCH_DATA -> BranchDataViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_queue_summary_3, parent, false)
            )
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * itemViewType is the code the holder was created with, which matches rows[position] only
     * because getItemViewType derived it from that row; the casts below depend on this.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_BAR -> onBindBarViewHolder(holder, rows[position] as BarChartRow)
            TYPE_GAUGE -> onBindGaugeViewHolder(holder, rows[position] as GaugeRow)
            TYPE_BRANCH_DATA -> onBindBranchDataViewHolder(holder, rows[position] as BranchDataRow)
            else -> throw IllegalArgumentException()
        }
    }

    private fun onBindBarViewHolder(holder: RecyclerView.ViewHolder, row: BarChartRow) {
        holder as BarChartViewHolder
        setBarChart(holder.barChart, row.waiting, row.served)
    }

    private fun onBindGaugeViewHolder(holder: RecyclerView.ViewHolder, row: GaugeRow) {
        holder as GaugeViewHolder
        // Holders are reused across rows, so the gauge settings are applied again on every bind.
        holder.speedView.withTremble = false
        holder.speedView.speedometerWidth = 40f
        holder.speedView.maxSpeed = 30f
        // Animates the needle over 1000 ms from its current position to the row's count.
        holder.speedView.speedTo(row.count.toFloat(), 1000)

        // print "Min" after the speedometer counter if gauge is to show time waiting
        if (row.title == "Customers Waiting per Open Counter") {
            // Exact string match: any other title, for example "Average Wait Time", gets the "
            // Min" suffix.
            holder.speedView.unit = ""
        } else {
            holder.speedView.unit = " Min"
        }
        holder.tvTitle.text = row.title
    }

    private fun onBindBranchDataViewHolder(holder: RecyclerView.ViewHolder, row: BranchDataRow) {
        holder as BranchDataViewHolder
        // String templates show a null field as the text "null".
        holder.tvBranch.text = "${row.branchData.name}"
        holder.tvWaiting.text = "${row.branchData.waiting}"
        holder.tvServed.text = "${row.branchData.served}"
        // Both averages get a " min" suffix; an average of 4 shows as "4 min".
        holder.tvAvgWtn.text = "${row.branchData.avgWt} min"
        holder.tvAvgTrn.text = "${row.branchData.avgTrt} min"
        holder.tvOpen.text = "${row.branchData.open}"
        holder.tvClosed.text = "${row.branchData.closed}"
        holder.tvlastUpdated.text = "${row.branchData.lastUpdated}"
    }

    /**
     * Holds the two bar heights that setBarChart draws.
     */
    class BarChartRow(val waiting: Int, val served: Int) : IRow

    class BarChartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val barChart: BarChart = itemView.findViewById(R.id.barChart)
    }

    class GaugeRow(val title: String, val count: Int) : IRow

    class GaugeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val speedView: SpeedView = itemView.findViewById(R.id.speedView)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    }

    /**
     * Wraps one branch's figures for the table layout.
     */
    class BranchDataRow(val branchData: BranchQueueData) : IRow

    class BranchDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBranch: TextView = itemView.findViewById(R.id.tvBranch)
        val tvWaiting: TextView = itemView.findViewById(R.id.tvWaiting)
        val tvServed: TextView = itemView.findViewById(R.id.tvServed)
        val tvAvgWtn: TextView = itemView.findViewById(R.id.tvAvgWtn)
        val tvAvgTrn: TextView = itemView.findViewById(R.id.tvAvgTrn)
        val tvOpen: TextView = itemView.findViewById(R.id.tvOpen)
        val tvClosed: TextView = itemView.findViewById(R.id.tvClosed)
        val tvlastUpdated: TextView = itemView.findViewById(R.id.tvlastUpdated)
    }

    /**
     * Marker type for the row list; the adapter switches on the concrete class.
     */
    interface IRow

    /**
     * Builds a new data set on each call, so a reused chart shows only the latest values. With
     * waiting 7 and served 12, bar x=0 is 7 high and bar x=1 is 12 high.
     */
    fun setBarChart(barChart: BarChart, waiting: Int, served: Int) {
        //adding bar Values and bar labels
        val cases = ArrayList<BarEntry>()
        cases.add(BarEntry(0f, waiting.toFloat(), "0"))
        cases.add(BarEntry(1f, served.toFloat(), "1"))
        val bardataset = BarDataSet(cases, "")
        // Colors go to entries in order, so the first is the waiting bar and the second the served
        // bar.
        bardataset.setColors(
            Color.rgb(255, 172, 11),
            Color.rgb(126, 247, 18)
        )
        bardataset.valueTextSize = 11f
        // Data is attached before the axis and bar settings below, which read barChart.data and
        // barChart.barData.
        barChart.data = BarData(bardataset)

        //bar label position and formatting
        val xAxis = barChart.xAxis;
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.labelCount = 2
        barChart.xAxis.enableGridDashedLine(5f, 5f, 0f)
        barChart.axisRight.enableGridDashedLine(5f, 5f, 0f)
        barChart.axisLeft.enableGridDashedLine(5f, 5f, 0f)
        // Granularity 1 keeps x labels on whole positions, so the index formatter only receives 0
        // and 1.
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true
        val description = barChart.description
        description.isEnabled = false
        // Runs a 500 ms vertical animation on every bind.
        barChart.animateY(500)
        val legend = barChart.legend
        legend.isEnabled = false
        barChart.setPinchZoom(false)
        barChart.data.setDrawValues(true)
        // Bars are 0.4 x-units wide, leaving space between the bars at x=0 and x=1.
        barChart.barData.barWidth = 0.4f
        xAxis.setYOffset(5f)
        barChart.setExtraOffsets(10f, 10f, 10f, 10f)
        val name = arrayOf("Total Waiting", "Total Served")
        // Maps x index 0 to "Total Waiting" and 1 to "Total Served", matching the entry order
        // above.
        xAxis.valueFormatter = IndexAxisValueFormatter(name)
        barChart.setFitBars(true)
        barChart.xAxis.setDrawLabels(true)
        // The right axis keeps its dashed grid but shows no labels.
        barChart.axisRight.setDrawLabels(false)
        xAxis.textSize = 11f
    }
}
