// Stand-in for AndroidNetworking's error (not served here): an HTTP error answer or the I/O failure.
package com.androidnetworking.error

/**
 * It has no errorCode or errorBody, unlike the library's ANError.
 */
class ANError : Exception {
    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause)
}
