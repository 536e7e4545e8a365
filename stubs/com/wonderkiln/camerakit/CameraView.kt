// Stand-in for the CameraKit library and the camera device (not served here): while started, captureImage()
// hands every listener's onImage, on the main thread, the picture file named by the system property
// camera.picture, or a blank picture when it is unset.
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

object CameraKit {
    object Constants {
        const val FACING_BACK = 0
        const val FACING_FRONT = 1
    }
}

open class CameraKitEvent

class CameraKitImage(val bitmap: Bitmap) : CameraKitEvent()

class CameraKitVideo : CameraKitEvent()

class CameraKitError : CameraKitEvent()

interface CameraKitEventListener {
    fun onEvent(event: CameraKitEvent?)

    fun onImage(image: CameraKitImage?)

    fun onVideo(video: CameraKitVideo?)

    fun onError(error: CameraKitError?)
}

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Only stored here, and captureImage never reads it, whereas in CameraKit this value picks the
     * back or front camera.
     */
    var facing = CameraKit.Constants.FACING_BACK
    private var started = false
    private val listeners = ArrayList<CameraKitEventListener>()

    /**
     * Only sets the flag, whereas CameraKit opens the camera here.
     */
    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun addCameraKitListener(listener: CameraKitEventListener) {
        listeners.add(listener)
    }

    fun captureImage() {
        if (!started) return
        val path = System.getProperty("camera.picture")
        val bitmap = if (path.isNullOrEmpty()) Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                     else BitmapFactory.decodeFile(path)
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onImage(CameraKitImage(bitmap)) } }
    }
}
