/*
 * Sends the token call as a form-encoded POST whose response arrives as a raw string. The form
 * body comes from getParams, which Volley calls when it builds the request body, and it reads
 * credentials from the login fragment's shared user.
 */
package com.dalralio.altwarcentre.fragments

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class TokenRequest(private val fragment: LoginFragment,
                   private val url:String,
                   method:Int,
                   requestUrl:String,
                   listener: Response.Listener<String>,
                   errorListener:Response.ErrorListener)
    : StringRequest(method,requestUrl,listener,errorListener) {

    override fun getBodyContentType(): String {
        return "application/x-www-form-urlencoded; charset=UTF-8"
    }

    /**
     * Throws if login() has not yet set mobile and password; grant_type is always the fixed value
     * password.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("username", fragment.user.mobile!!);
        params.put("password", fragment.user.password!!);
        params.put("grant_type", "password");
        return params
    }
}
