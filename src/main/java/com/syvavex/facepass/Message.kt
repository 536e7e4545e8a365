/*
 * One chat row: message text and its display-ready relative date.
 */
package com.syvavex.facepass

data class Message(
        var msg:String = "",
        var date: String = ""
)
