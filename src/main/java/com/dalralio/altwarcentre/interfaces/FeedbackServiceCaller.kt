/*
 * Callback that takes a transaction id, a rating and feedback text for whoever implements the
 * submission.
 */
package com.dalralio.altwarcentre.interfaces

interface FeedbackServiceCaller {
    fun onFeedbackSubmit(transactionId: Int, rating: Int, feedback: String)
}
