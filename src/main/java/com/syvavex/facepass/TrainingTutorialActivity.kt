/*
 * Shows the training tutorial screen; it has no logic beyond inflating the layout.
 */
package com.syvavex.facepass

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class TrainingTutorialActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training_tutorial)
    }
}
