/*
 * End-to-end Robolectric tests of scanning, training and saving faces, run against the HttpServer
 * that TrueFaceServer.start returns and the in-process Firebase stubs. Before each test the server
 * is started on a free port, the trueface.url property is pointed at it, and MainCameraActivity is
 * launched with the intro already marked done. A scan stores a generated JPEG's path in the
 * camera.picture property and then clicks capture. Screens that main starts for a result are built
 * by hand in answered, and their result codes are fed back to main. Replies and database callbacks
 * come from other threads or as posted main-looper tasks, so every wait goes through waitFor,
 * which keeps idling the main looper.
 */
package com.syvavex.facepass

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trueface.TrueFaceServer
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class FaceTest {
    /**
     * Replaced when savingErrors restarts the server, so stop() always stops whichever instance is
     * current.
     */
    private lateinit var server: HttpServer
    /**
     * Kept so the same activity can be driven through lifecycle steps such as pause and resume.
     */
    private lateinit var controller: ActivityController<MainCameraActivity>
    private lateinit var main: MainCameraActivity
    /**
     * Toast texts seen after each training capture, in order, or null where no toast had been
     * shown.
     */
    private val prompts = mutableListOf<String?>()

    @Before
    fun start() {
        // Port 0 lets the system choose a free port; the URL built from it below ends in /v1.
        server = TrueFaceServer.start(0)
        System.setProperty("trueface.url", "http://127.0.0.1:${server.address.port}/v1")
        // System properties last for the whole JVM, so a picture left by an earlier test is
        // cleared here; with no picture set, scans use the blank camera that picture(null)
        // describes.
        System.clearProperty("camera.picture")
        // Without these flags MainCameraActivity first starts IntroActivity, as ScreensTest shows.
        introDone()
        // setup() runs create, start and resume and lays out the views.
        controller = Robolectric.buildActivity(MainCameraActivity::class.java).setup()
        main = controller.get()
    }

    @After
    fun stop() = server.stop(0)

    /** A picture split into a black and a white half, across or down; null for the blank camera. */
    private fun picture(down: Boolean?) {
        if (down == null) {
            System.clearProperty("camera.picture")
            return
        }
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        // The default Paint draws black. With down the rectangle spans 0..160 by 0..240, the left
        // half; otherwise it spans 0..320 by 0..120, the top half.
        Canvas(bitmap).apply { drawColor(Color.WHITE) }
                .drawRect(0f, 0f, if (down) 160f else 320f, if (down) 240f else 120f, Paint())
        // Each call makes a new temp file, so every picture has its own path.
        val file = File.createTempFile("face", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        System.setProperty("camera.picture", file.path)
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails the assertion once the deadline passes.
     * Each round idles the main looper so that posted callbacks run, then sleeps so that
     * background threads can make progress.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * The latest toast of the test, or null if none has been shown yet.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun scan(down: Boolean?) {
        picture(down)
        // Idling first lets already-posted main-thread work finish before the click.
        idle()
        main.findViewById<View>(R.id.captureButton).performClick()
    }

    /** Waits for the activity that main starts for a result, lets [act] use it, and hands its result back. */
    private fun <T : Activity> answered(type: Class<T>, act: (T) -> Unit = {}): T {
        // The start may only follow a network reply, so it is waited for instead of being expected
        // at once.
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(type.name, request.intent.component!!.className)
        // Built from the request's own intent, so the screen sees the same extras.
        val screen = Robolectric.buildActivity(type, request.intent).setup().get()
        act(screen)
        waitFor { screen.isFinishing }
        // Only the result code is passed back; the result data is always null here.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).resultCode, null)
        // Clears the recorded start so that a later call cannot see this request again.
        shadowOf(main).clearNextStartedActivities()
        return screen
    }

    /** A blank scan, "save new face" on the error screen, then one tap per training stage. */
    private fun train(down: Boolean?, act: (SaveNewFaceActivity) -> Unit) {
        // A blank picture is expected to find no match, which opens the error screen.
        scan(null)
        answered(RecognizeErrorActivity::class.java) { it.findViewById<View>(R.id.saveNewButton).performClick() }
        assertEquals(MainCameraActivity.mode.Training, main.currentMode)
        picture(down)
        // Four taps, one per stage; prompts records the toast after each tap, so every call adds
        // four entries.
        repeat(4) {
            main.findViewById<View>(R.id.captureButton).performClick()
            idle()
            prompts.add(toast())
        }
        answered(SaveNewFaceActivity::class.java, act)
    }

    private fun save(screen: SaveNewFaceActivity, name: String) {
        screen.findViewById<EditText>(R.id.nameInput).setText(name)
        screen.findViewById<CheckBox>(R.id.publicCheck).isChecked = true
        screen.findViewById<View>(R.id.saveButton).performClick()
    }

    private fun user(name: String): DataSnapshot {
        var users: DataSnapshot? = null
        // A single read of all users, delivered later on the main looper, hence the wait.
        FirebaseDatabase.getInstance().reference.child("users").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) { users = snapshot }
            override fun onCancelled(error: DatabaseError?) {}
        })
        waitFor { users != null }
        // single fails unless exactly one user has this username, so it also catches duplicates.
        return users!!.children.single { it.child("username").value == name }
    }

    @Test
    fun trainingCapturesTenImagesInFourStages() {
        // The screen's back button ends with Result.recognise and stores nothing.
        train(false) { screen ->
            assertEquals(10, trainingImagesSingleton.getInstance().getData()!!.size)
            assertTrue(screen.findViewById<ImageView>(R.id.circleImageView).drawable != null)
            screen.findViewById<View>(R.id.newFaceBack).performClick()
            assertEquals(Result.recognise, shadowOf(screen).resultCode)
        }
        // There is one toast per tap: three next-stage prompts, then the closing "Thanks".
        assertEquals(listOf("Remain looking at the camera but please smile this time.", "Slowly tilt your face to the left",
                "Slowly tilt your face to the right.", "Thanks"), prompts)
        assertEquals(MainCameraActivity.mode.Recognition, main.currentMode)
    }

    @Test
    fun savingANewFaceStoresTheUserAndReturnsToScanning() {
        var images = listOf<String>()
        train(false) {
            images = it.trainingImagesData
            save(it, "Ada")
        }
        val user = user("Ada")
        assertEquals(true, user.child("isUsernamePublic").value)
        // The storage stub's downloadUrl is a file: URI, so the profile image can be read back
        // from disk and must hold the first image's decoded bytes.
        assertArrayEquals(Base64.decode(images[0], Base64.DEFAULT), File(URI(user.child("profileImgUrl").value as String)).readBytes())
        assertEquals(MainCameraActivity.mode.Recognition, main.currentMode)
    }

    @Test
    fun aSavedFaceIsRecognised() {
        // Trains and saves Bob with the left-half picture; the scan below uses that same picture.
        train(true) { save(it, "Bob") }
        controller.pause().resume()
        scan(true)
        shadowOf(Looper.getMainLooper()).runOneTask()
        main.onBackPressed()
        // The back press must not close the main screen here.
        assertFalse(main.isFinishing)
        // A match starts ConfirmFaceActivity with a plain start, not for a result.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val confirm = Robolectric.buildActivity(ConfirmFaceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Bob", confirm.findViewById<TextView>(R.id.userNameText).text.toString())
        assertEquals(user("Bob").key, confirm.userKey)
        waitFor { confirm.findViewById<ImageView>(R.id.userImageView).drawable != null }
    }

    @Test
    fun recognitionErrors() {
        // With no face saved yet, the scan must end in the server-problem toast while the alert is
        // no longer showing.
        scan(false)
        waitFor { toast() != null }
        assertEquals("There is problem with the server, sorry for inconvience.\nTry again later.", toast()!!)
        assertFalse(main.alert!!.isShowing)
        train(false) { save(it, "Cy") }
        // The left-half picture does not match Cy, who was trained on the top half, so it opens
        // the error screen.
        scan(true)
        answered(RecognizeErrorActivity::class.java) { it.findViewById<View>(R.id.retryButton).performClick() }
        // Setting null removes Cy's record, so even the trained picture no longer finds a user.
        FirebaseDatabase.getInstance().reference.child("users/${user("Cy").key}").setValue(null)
        scan(false)
        answered(RecognizeErrorActivity::class.java) { it.findViewById<View>(R.id.retryButton).performClick() }
        server.stop(0)
        scan(false)
        waitFor { toast()!!.startsWith("Something went wrong") }
        assertEquals("Something went wrong\nplease try again!", toast()!!)
        // With no active network the message appears without any wait, which is why it is checked
        // right after the click.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        scan(false)
        assertEquals("Please connect to a network to continue", toast()!!)
    }

    @Test
    fun savingErrors() {
        train(false) { screen ->
            for (name in listOf("", "  ")) {
                save(screen, name)
                assertEquals("Please enter a name", toast()!!)
            }
            // Kept so the server can be restarted on the same port, which keeps trueface.url
            // valid.
            val port = server.address.port
            server.stop(0)
            save(screen, "Dee")
            screen.onBackPressed()
            assertEquals("You cannot go back at this stage, Please wait until your data is being uploaded", toast()!!)
            // Once the upload fails, the save button shows again.
            waitFor { screen.findViewById<View>(R.id.saveButton).visibility == View.VISIBLE }
            assertTrue(toast()!!.startsWith("Something wrong happened while uploading"))
            screen.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Seriously?", dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
            dialog.dismiss()
            // The retry below, with the server running again, must store Dee, and user("Dee")
            // checks that.
            server = TrueFaceServer.start(port)
            screen.findViewById<View>(R.id.saveButton).performClick()
        }
        user("Dee")

        // A single empty image, Base64-encoded, makes the server refuse the enrollment.
        trainingImagesSingleton.getInstance().setData(arrayListOf(Base64.encodeToString(ByteArray(0), Base64.DEFAULT)))
        val refused = Robolectric.buildActivity(SaveNewFaceActivity::class.java).setup().get()
        save(refused, "Eve")
        waitFor { refused.findViewById<View>(R.id.saveButton).visibility == View.VISIBLE }
        assertEquals("no face detected in the enrollment images.", toast()!!)
        // Back, followed by the dialog's positive button, ends the screen with Result.training.
        refused.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Result.training, shadowOf(refused).resultCode)
    }
}
