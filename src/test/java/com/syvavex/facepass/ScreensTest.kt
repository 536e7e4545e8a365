/*
 * Robolectric tests of the screens around the face flow: the intro, the walkthrough overlay,
 * camera switching, the error-screen choices, the confirm screen, messages and the training
 * tutorial. FaceTest also uses the top-level helpers: prefs opens the APPDATA preferences that
 * hold the first-run flags, idle drains the main looper, texts gathers every TextView's text in a
 * view tree, and introDone sets both flags. Each test builds its activities itself and follows
 * each start with started, which takes the next started intent from the shadow and launches it.
 */
package com.syvavex.facepass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone

/**
 * The test application, shared by every activity a test builds, so the flags written here reach
 * them.
 */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("APPDATA", Context.MODE_PRIVATE)

/**
 * Runs every task queued on the main looper, including the Firebase stub deliveries posted there.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Walks depth-first in child order. Buttons and EditTexts count as TextViews, and any other leaf
 * view adds nothing.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * commit writes synchronously, so the flags are in place before the next activity is built.
 */
fun introDone() = prefs().edit().putBoolean("isIntroFinished", true).putBoolean("isWalkthroughShown", true).commit()

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    // Fails if nothing was started, because the shadow then returns null.
    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun introSlidesChangeColoursAndSkipOrDoneStoreTheFlag() {
        // With no first-run flags, a new MainCameraActivity starts IntroActivity.
        val intro = started(Robolectric.buildActivity(MainCameraActivity::class.java).setup().get(), IntroActivity::class.java)
        val bar = intro.findViewById<View>(R.id.bottom)
        // The bottom bar's colour on the first slide and then after each of two Next taps: white,
        // green, blue.
        val colours = mutableListOf((bar.background as ColorDrawable).color)
        repeat(2) {
            intro.findViewById<View>(R.id.next).performClick()
            idle()
            colours.add((bar.background as ColorDrawable).color)
        }
        assertEquals(listOf(intro.white, intro.green, intro.blue), colours)
        intro.findViewById<View>(R.id.done).performClick()
        assertTrue(prefs().getBoolean("isIntroFinished", false))
        started(intro, MainCameraActivity::class.java)

        // Clearing all prefs makes the next main screen start the intro again, which this time is
        // left through Skip.
        prefs().edit().clear().commit()
        val skipped = started(Robolectric.buildActivity(MainCameraActivity::class.java).setup().get(), IntroActivity::class.java)
        skipped.findViewById<View>(R.id.skip).performClick()
        assertTrue(prefs().getBoolean("isIntroFinished", false))
        val main = started(skipped, MainCameraActivity::class.java)
        // With isIntroFinished stored, the new main screen starts no intro.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun walkthroughShowsItsThreeStepsOnce() {
        // Only the intro flag is set, so the walkthrough is not yet marked as shown.
        prefs().edit().putBoolean("isIntroFinished", true).commit()
        val decor = Robolectric.buildActivity(MainCameraActivity::class.java).setup().get().window.decorView as ViewGroup
        // Moves the looper clock on by two seconds so that delayed work, including the
        // walkthrough's start, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The Spotlight stub adds its overlay to the decor view last, so it is the final child.
        val overlay = decor.getChildAt(decor.childCount - 1)
        // Each step shows one text, title then description; its first line is the title, and a tap
        // moves to the next step.
        val steps = (1..3).map { texts(overlay).single().lines().first().also { overlay.performClick() } }
        assertEquals(listOf("Position the face inside this smiley icon", "Click to scan a face",
                "Change camera mode ( rear/selfie )"), steps)
        // The tap after the third step removes the overlay.
        assertFalse(overlay.isAttachedToWindow)

        // A second launch, with the walkthrough now marked shown, waits three seconds and must
        // show no step text.
        val again = Robolectric.buildActivity(MainCameraActivity::class.java).setup().get().window.decorView as ViewGroup
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(texts(again).any { it.startsWith("Click to scan") })
    }

    @Test
    fun changeModeSwitchesBetweenBackAndFrontCamera() {
        introDone()
        val main = Robolectric.buildActivity(MainCameraActivity::class.java).setup().get()
        val camera = main.findViewById<CameraView>(R.id.camera)
        main.findViewById<View>(R.id.changeMode).performClick()
        // The camera starts facing back, so the first tap turns it to the front and the second
        // turns it back again.
        assertEquals(CameraKit.Constants.FACING_FRONT, camera.facing)
        main.findViewById<View>(R.id.changeMode).performClick()
        assertEquals(CameraKit.Constants.FACING_BACK, camera.facing)
    }

    @Test
    fun errorScreenChoicesSetTheCameraMode() {
        introDone()
        val main = Robolectric.buildActivity(MainCameraActivity::class.java).setup().get()
        // 0 stands for the back key. Save-new and retry alternate so that each switch between
        // modes is checked, and back must end in Recognition.
        for ((choice, mode) in listOf(R.id.saveNewButton to MainCameraActivity.mode.Training,
                R.id.retryButton to MainCameraActivity.mode.Recognition, R.id.saveNewButton to MainCameraActivity.mode.Training,
                0 to MainCameraActivity.mode.Recognition)) {
            // Started through main with main's own request code, so the result goes to main's
            // handling of that code.
            main.startActivityForResult(Intent(main, RecognizeErrorActivity::class.java), main.RecognizeErrorActivityCode)
            val request = shadowOf(main).nextStartedActivityForResult
            val error = Robolectric.buildActivity(RecognizeErrorActivity::class.java, request.intent).setup().get()
            if (choice == 0) error.onBackPressed() else error.findViewById<View>(choice).performClick()
            assertTrue(error.isFinishing)
            // Result data stays null, so only the code decides the mode.
            shadowOf(main).receiveResult(request.intent, shadowOf(error).resultCode, null)
            assertEquals(mode, main.currentMode)
        }
    }

    @Test
    fun confirmOpensTheMessagesOfThatUser() {
        val extras = Intent().putExtra("KEY", "u1").putExtra("NAME", "Ada")
                .putExtra("isUsernamePublic", true).putExtra("profileImgUrl", "")
        val confirm = Robolectric.buildActivity(ConfirmFaceActivity::class.java, extras).setup().get()
        assertEquals("Ada", confirm.findViewById<TextView>(R.id.userNameText).text.toString())
        confirm.findViewById<View>(R.id.confirmButton).performClick()
        val messages = started(confirm, MessagesActivity::class.java)
        // The KEY extra becomes the messages screen's UID, and NAME becomes its title.
        assertEquals("u1", messages.UID)
        assertEquals("Ada", messages.findViewById<TextView>(R.id.messageUserName).text.toString())
        confirm.findViewById<View>(R.id.backButton).performClick()
        assertTrue(confirm.isFinishing)

        // putExtra changes extras in place; with the name private, the label stays empty.
        val hidden = Robolectric.buildActivity(ConfirmFaceActivity::class.java, extras.putExtra("isUsernamePublic", false)).setup().get()
        assertEquals("", hidden.findViewById<TextView>(R.id.userNameText).text.toString())
    }

    @Test
    fun messagesAreListedInKeyOrderAndSentOnesAppear() {
        // Times are stored as UTC text, and the relative labels below only come out right if they
        // are read back as UTC.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val ago = { minutes: Long -> format.format(Date(System.currentTimeMillis() - minutes * 60000)) }
        // In the stub's child order the keys 10, 2 and 1 sort numerically to 1, 2, 10, and x sorts
        // last; x has no time and must not be listed.
        FirebaseDatabase.getInstance().reference.child("users/m1/messages").setValue(mapOf(
                "10" to mapOf("message" to "third", "time" to ago(5)),
                "2" to mapOf("message" to "second", "time" to ago(60)),
                "1" to mapOf("message" to "first", "time" to ago(60 * 24 * 3)),
                "x" to mapOf("message" to "no time")))
        val intent = Intent().putExtra("UID", "m1").putExtra("username", "Ada").putExtra("isUsernamePublic", false)
        val messages = Robolectric.buildActivity(MessagesActivity::class.java, intent).setup().get()
        idle()
        val list = messages.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = { (0 until list.childCount).map { texts(list.getChildAt(it)) } }
        assertEquals("Anonymous", messages.findViewById<TextView>(R.id.messageUserName).text.toString())
        // The labels for 3 days, 60 minutes and 5 minutes ago; the hour label keeps its leading
        // space.
        assertEquals(listOf(listOf("first", "3 days ago"), listOf("second", " an hour ago"),
                listOf("third", "5 mins ago")), rows())

        // Sent from one time zone and read in another; two sends before the list refreshes.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
            val input = messages.findViewById<EditText>(R.id.messageTextInput)
            // The blank message must not be sent, while hello and again both are, before the list
            // refreshes.
            for (text in listOf("   ", "hello", "again")) {
                input.setText(text)
                messages.findViewById<Button>(R.id.sendButton).performClick()
            }
            // Read in a zone ten hours behind the sending zone, the new message must still show
            // "just now".
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
            idle()
        } finally {
            // The default zone is JVM-wide, so it is restored even if a send throws.
            TimeZone.setDefault(zone)
        }
        // Index 3 is the first new message, after the three older rows.
        assertEquals(listOf("hello", "just now"), rows()[3])
        assertEquals(listOf("first", "second", "third", "hello", "again"), rows().map { it.first() })
        messages.findViewById<View>(R.id.msgBackButton).performClick()
        assertTrue(messages.isFinishing)

        // Intent(intent) copies the intent, so m2 is a user with no messages, and a single send
        // must give exactly one row.
        val empty = Robolectric.buildActivity(MessagesActivity::class.java, Intent(intent).putExtra("UID", "m2")).setup().get()
        empty.findViewById<EditText>(R.id.messageTextInput).setText("first")
        empty.findViewById<Button>(R.id.sendButton).performClick()
        idle()
        assertEquals(1, empty.findViewById<RecyclerView>(R.id.recyclerView).childCount)
    }

    @Test
    fun trainingTutorialShowsItsLayout() {
        val tutorial = Robolectric.buildActivity(TrainingTutorialActivity::class.java).setup().get()
        // The tutorial's only text starts with "Training:".
        assertTrue(texts(tutorial.window.decorView).single().startsWith("Training:"))
    }
}
