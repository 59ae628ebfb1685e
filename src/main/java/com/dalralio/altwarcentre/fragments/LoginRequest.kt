/*
 * Wraps Volley's JsonObjectRequest for the login call: the method, URL, JSON body and listeners go
 * straight to the superclass, and the body is declared as JSON.
 */
package com.dalralio.altwarcentre.fragments

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class LoginRequest(private val fragment: LoginFragment,
                   private val url:String,
                   private val params:HashMap<String,String>,
                   method:Int,
                   requestUrl:String,
                   body:JSONObject,
                   listener: Response.Listener<JSONObject>,
                   errorListener:Response.ErrorListener)
    : JsonObjectRequest(method,requestUrl,body,listener,errorListener) {

    /**
     * Sent as the Content-Type of the JSON body built from the params map.
     */
    override fun getBodyContentType(): String {
        return "application/json"
    }
}
