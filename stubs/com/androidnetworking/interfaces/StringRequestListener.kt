// Stand-in for AndroidNetworking's listener (not served here).
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError

interface StringRequestListener {
    fun onResponse(response: String?)

    fun onError(anError: ANError?)
}
