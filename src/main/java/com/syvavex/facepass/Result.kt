/*
 * Codes that RecognizeErrorActivity passes to setResult; four distinct integers.
 */
package com.syvavex.facepass

class Result{
    companion object {
        var success = 0
        var error = 1
        var training = 3
        var recognise = 4
    }
}
