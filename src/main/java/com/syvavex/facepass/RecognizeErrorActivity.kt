/*
 * Gives choices after a failed recognition. Retry closes the screen without setting a result,
 * save-new returns Result.training, and Back returns Result.recognise to the caller.
 */
package com.syvavex.facepass

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_recognise_error.*

class RecognizeErrorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recognise_error)

        retryButton.setOnClickListener {
            finish()
        }

        saveNewButton.setOnClickListener {
            setResult(Result.training)
            finish()
        }
    }

    override fun onBackPressed() {
        setResult(Result.recognise)
        finish()
    }

}
