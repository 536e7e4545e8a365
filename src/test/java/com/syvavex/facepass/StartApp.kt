/*
 * Launches the launcher activity under Robolectric, prints its view tree with resource ids and
 * sizes, then draws the decor view into a bitmap and saves it as a PNG at the shot property's
 * path, or at target/MainCameraActivity.png.
 */
package com.syvavex.facepass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Starts the launcher activity, prints its view tree and writes a screenshot (-Dshot=PATH). */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val root = Robolectric.buildActivity(MainCameraActivity::class.java).setup().get().window.decorView
        print(root, "")
        // createBitmap throws if the decor view was laid out with zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("shot", "target/MainCameraActivity.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun print(view: View, indent: String) {
        // Views without an id carry a negative NO_ID, for which getResourceEntryName would throw.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName} $id ${view.width}x${view.height}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
