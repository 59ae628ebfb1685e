package com.dalralio.altwarcentre.interfaces

interface FeedbackServiceCaller {
    fun onFeebackSubmit(transactionId: Int, rating: Int, feedback: String)
}
