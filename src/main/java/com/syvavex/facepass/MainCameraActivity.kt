/*
 * Runs a camera screen that either identifies a captured face through a remote identify endpoint
 * or collects a series of face photos for enrolling a new user. Tapping capture asks the
 * CameraView for an image, and the CameraKit listener's onImage hands the bitmap to the
 * recognition or training path according to currentMode. Recognition posts a Base64 JPEG with a
 * collection id. On a confident match it reads the user's record under the Firebase "users" node
 * and opens ConfirmFaceActivity; every other outcome shows a toast or RecognizeErrorActivity.
 * Training chains captures through four stages until ten images exist, then passes them to a
 * singleton and opens SaveNewFaceActivity, whose result code picks the next mode in
 * onActivityResult.
 */
package com.syvavex.facepass

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.sdsmdg.tastytoast.TastyToast
import com.takusemba.spotlight.OnSpotlightEndedListener
import com.takusemba.spotlight.OnSpotlightStartedListener
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Spotlight
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraKitError
import com.wonderkiln.camerakit.CameraKitEvent
import com.wonderkiln.camerakit.CameraKitEventListener
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraKitVideo
import com.wonderkiln.camerakit.CameraView

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** This is the main Activity of the App.
 * For more details about APIs used check [TrueFaceApi] class
 **/
class MainCameraActivity : AppCompatActivity() {
    //mode represents recognition or training mode, recognition is used to scan/recognize a face and training is used to store face in db
    var currentMode = mode.Recognition
    //maximun images that are to be saved for each user on the dataset
    val MAX_TRAINING_IMAGES = 10
    //details about face for saved to dataset
    var currentTrainingStage = TrainingStage.NORMAL
    /**
     * Holds Base64 JPEG strings in capture order. Its size, not a separate counter, decides stage
     * changes in captureImagesTill, and setMode(Training) replaces it with a fresh list.
     */
    var trainingImagesEncodedDataList = ArrayList<String>()
    //REQUEST Codes for navigating to Activities
    var RecognizeErrorActivityCode = 990
    /**
     * Both codes are passed to startActivityForResult, but onActivityResult reads only resultCode,
     * so the two children are handled alike.
     */
    var SaveNewFaceActivityCode = 991
    //Firebase DB object reference
    var db = FirebaseDatabase.getInstance().reference.child("users")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_camera)
        // Two flags in the private "APPDATA" preferences drive first-run flow: the intro wins
        // while unfinished, and the walkthrough is considered only once the intro is done.
        val pref = getSharedPreferences("APPDATA", MODE_PRIVATE)
        val walkthroughShown: Boolean = pref.getBoolean("isWalkthroughShown", false)
        val isIntroFinished: Boolean = pref.getBoolean("isIntroFinished", false)
        if (!isIntroFinished) {
            //Intro is left incomplete, show it
            val i = Intent(this, IntroActivity::class.java)
            startActivity(i)
        } else if (!walkthroughShown) {
            showWalkthrough()
            // The flag is written when the walkthrough is scheduled, two seconds before it
            // appears, so it counts as shown even if the user leaves first.
            pref.edit().putBoolean("isWalkthroughShown", true).commit()
        }
        // The dialog must exist before any capture, because onRecognitionStarted and
        // onRecognitionCompleted reach it only through safe calls and would silently do nothing.
        setupLottieAlertDialog()
        AndroidNetworking.initialize(applicationContext)
        //Settings button to switch between Front/Rear Camera
        findViewById<ImageView>(R.id.changeMode).setOnClickListener {
            // The facing is chosen from the flag's old value before it flips. The flag starts
            // false, so the first tap selects the front camera.
            switchCamera(
                    if (isFrontCameraActive) {
                        //for switching to Rear Camera
                        CameraKit.Constants.FACING_BACK
                    } else {
                        //for switching to Front Camera
                        CameraKit.Constants.FACING_FRONT
                    }
            )
            isFrontCameraActive = !isFrontCameraActive
        }
        //setting App mode for default to recognition (Scan) when launching
        setMode(currentMode)
        //listen for Capture Button(camera icon) click's and capture respectively with TrueFaceID
        findViewById<ImageView>(R.id.captureButton).setOnClickListener {
            //check if there's internet connection is available
            if (!InternetConnection.checkConnection(this)) {
                TastyToast.makeText(this, "Please connect to a network to continue", Toast.LENGTH_SHORT, TastyToast.ERROR).show()
            } else {
                //capture image and starting recognition or training process
                findViewById<CameraView>(R.id.camera).captureImage()
            }
        }
        //listening for camera events
        findViewById<CameraView>(R.id.camera).addCameraKitListener(object : CameraKitEventListener {
            override fun onEvent(event: CameraKitEvent?) {
            }

            // Receives both button captures and the chained captures from captureImagesTill, so
            // the mode at arrival time decides the handling.
            override fun onImage(image: CameraKitImage?) {
                //if Recognition mode is active, start recognition else start training
                if (currentMode == mode.Recognition)
                    startRecognition(image)
                else
                    startTraining(image)
            }

            override fun onVideo(video: CameraKitVideo?) {
            }

            override fun onError(error: CameraKitError?) {
            }

        })
    }


    /**
     * SetUp Loading animation
     */
    fun setupLottieAlertDialog() {
        // Builds a 750 by 750 dialog hosting a looping Lottie animation from the userload.json
        // asset. It cannot be cancelled by touch or back, so only onRecognitionCompleted closes
        // it.
        val authDialog = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.loadinganim, null)
        lottieView = view.findViewById<LottieAnimationView>(R.id.lotAnim)
        authDialog.setView(view)
        lottieView?.setAnimation("userload.json")
        lottieView?.loop(true)
        alert = authDialog.create()
        alert?.window?.setLayout(750, 750)
        alert?.setCanceledOnTouchOutside(false)
        alert?.setCancelable(false)
    }

    var alert: AlertDialog? = null
    var lottieView: LottieAnimationView? = null
    /* modes that are used by this App */

    enum class mode(value: Int) {
        /**
         * The constructor value is not stored; code compares only the constants themselves.
         */
        Recognition(1), Training(2)
    }

    /* details about training stages such as captured images, descriptions */

    enum class TrainingStage {
        /**
         * startTraining gives each stage a cumulative image-count limit: NORMAL ends at 3, SMILE
         * at 6, LEFT at 8, RIGHT at 10.
         */
        NORMAL, SMILE, LEFT, RIGHT
    }

    /* for checking front facing active*/
    var isFrontCameraActive = false

    /* Boolean for tracking Photo Capture logic and errors */
    var isTrainingImageCaptured = false

    /* changing modes for training or recognition*/
    private fun setMode(_mode: mode) {
        currentMode = _mode
        findViewById<ImageView>(R.id.captureButton)
                .setImageResource(if (_mode == mode.Recognition) R.drawable.camerabutton else R.drawable.traininbutton)

        //if training mode, reset image list and stage to normal
        if (_mode == mode.Training) {
            // A new list keeps images from an earlier session from counting toward the stage
            // limits.
            trainingImagesEncodedDataList = ArrayList()
            isTrainingImageCaptured = false
            currentTrainingStage = TrainingStage.NORMAL
            TastyToast.makeText(this, "Hello, Wonderful! Please look at the camera. stay normal and don\u2019t smile.", Toast.LENGTH_LONG, TastyToast.INFO)
        }
    }

    /* recognition capture and send Image to the TrueFace identifier api */
    private fun startRecognition(obj: CameraKitImage?) {
        // Hides the controls and shows the dialog. Each response branch ends in
        // onRecognitionCompleted, either directly or through showErrorScreen or fetchDetails.
        onRecognitionStarted()
        val jsonObject = JSONObject()
        // A JSONException is only printed, and the request is still sent with whatever fields were
        // set.
        try {
            jsonObject.put(
                    "img",
                    getBase64EncodedBitmapString(obj)
            )
            jsonObject.put("collection_id", TrueFaceApi.facePassCollectionID)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Sends the JSON body with TrueFaceApi's headers and reads the reply as raw text, which is
        // parsed into a JSONObject here.
        AndroidNetworking.post(TrueFaceApi.identifierURL)
                .addJSONObjectBody(jsonObject)
                .addHeaders(TrueFaceApi.header)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {

                        // This parse and the "message" lookup are not inside a try, so a non-JSON
                        // reply or a reply without "message" raises from the callback.
                        val reply = JSONObject(response)
                        Log.e("trueface", reply.toString())
                        //no face detected
                        if (reply.get("message") as String == "no face detected.") {
                            showErrorScreen()
                        } else if (reply.has("data")) { //face detected
                            if (reply.get("data") is JSONArray) {

                                val arr: JSONArray = reply.get("data") as JSONArray
                                // Only the first candidate in "data" is examined; it is converted
                                // back to text and parsed again as an object.
                                val data: JSONObject = JSONObject(arr[0].toString())
                                // A JSON null key becomes the text "null", which is treated as no
                                // match.
                                if (data.get("key").toString() != "null") {
                                    // The threshold is strict: a confidence of 0.8 goes to the
                                    // error screen, while 0.81 goes on to the Firebase lookup.
                                    if (data.get("confidence").toString().toDouble() > 0.8) {

                                        Log.v(TAG, "IDENTIFIED name:" + data.get("name").toString())
                                        fetchDetails(data.get("key").toString(), data.get("name").toString())

                                    } else {
                                        showErrorScreen()
                                    }
                                } else {
                                    showErrorScreen()
                                }

                            } else {
                                showErrorScreen()
                            }
                        } else {
                            // A reply with neither the no-face message nor "data" is taken as a
                            // server problem; the controls are restored, and the return skips the
                            // final log.
                            TastyToast.makeText(applicationContext, "There is problem with the server, sorry for inconvience.\nTry again later.", Toast.LENGTH_LONG, TastyToast.ERROR).show()
                            onRecognitionCompleted()
                            return
                        }
                        Log.v(TAG, response.toString())
                    }

                    override fun onError(anError: ANError?) {
                        try {
                            // localizedMessage may be null, so the empty string keeps the contains
                            // check below working.
                            val msg = if (anError!!.localizedMessage != null)
                                anError.localizedMessage
                            else
                                ""
                            Log.v(TAG, "Error on networking $msg")
                            // A case-insensitive match on the exception name separates host lookup
                            // failures, such as being offline, from other errors.
                            if (msg.contains("UnknownHostException", true))
                                toastIt("Something went wrong\nPlease check your internet connection")
                            else
                                toastIt("Something went wrong\nplease try again!")
                            onRecognitionCompleted()

                        } catch (e: Exception) {
                            toastIt("Something went wrong\nplease try again!")
                            onRecognitionCompleted()
                        }
                    }

                })
    }

    /**
     * fetchDetails from firebase,
     * after successful identification
     */
    fun fetchDetails(UID: String, name: String) {
        // A single-value read, so exactly one of the two callbacks fires once.
        db.child(UID).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError?) {
                showErrorScreen()
            }

            override fun onDataChange(snapshot: DataSnapshot?) {
                if (snapshot!!.exists()) {
                    //data found
                    val bundle = Bundle()
                    bundle.putString("KEY", UID)
                    bundle.putString("NAME", name)
                    // Both fields use non-null casts, so the record is expected to hold a boolean
                    // and a string under these exact child names.
                    bundle.putBoolean("isUsernamePublic", snapshot.child("isUsernamePublic").value as Boolean)
                    bundle.putString("profileImgUrl", snapshot.child("profileImgUrl").value as String)
                    val intent = Intent(this@MainCameraActivity, ConfirmFaceActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    // The dialog is dismissed only after ConfirmFaceActivity has been launched.
                    onRecognitionCompleted()
                } else {
                    showErrorScreen()
                }
            }

        })
    }

    //training start
    private fun startTraining(obj: CameraKitImage?) {

        // The image is appended before the stage check, so the list size already counts this
        // capture.
        trainingImagesEncodedDataList.add(getBase64EncodedBitmapString(obj))
        // Trace: in NORMAL, sizes 1 and 2 trigger another capture, and size 3 shows the smile
        // prompt and switches to SMILE. The user's next tap gives size 4, then captures chain to 6
        // (LEFT), 8 (RIGHT) and 10, which completes training. RIGHT keeps RIGHT as its next stage.
        when (currentTrainingStage) {
            TrainingStage.NORMAL -> captureImagesTill(3, "Remain looking at the camera but please smile this time.", TrainingStage.SMILE, TastyToast.SUCCESS)
            TrainingStage.SMILE -> captureImagesTill(6, "Slowly tilt your face to the left", TrainingStage.LEFT, TastyToast.INFO)
            TrainingStage.LEFT -> captureImagesTill(8, "Slowly tilt your face to the right.", TrainingStage.RIGHT, TastyToast.INFO)
            TrainingStage.RIGHT -> captureImagesTill(MAX_TRAINING_IMAGES, "Thanks", TrainingStage.RIGHT, TastyToast.SUCCESS)
        }
        Log.v(TAG, "IMG COUNT: " + trainingImagesEncodedDataList.size)
        if (!isTrainingImageCaptured) {

        }
    }

    private fun captureImagesTill(limit: Int, nextMessage: String, nextMode: TrainingStage, type: Int) {
        // Equality works because chained captures add exactly one image each, so the size reaches
        // every limit exactly before moving past it.
        if (trainingImagesEncodedDataList.size == limit) {
            TastyToast.makeText(this, nextMessage, Toast.LENGTH_LONG, type).show()
            currentTrainingStage = nextMode
            // The controls come back so the user can tap capture to start the next stage.
            findViewById<ImageView>(R.id.captureButton).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.changeMode).visibility = View.VISIBLE
            // Only the final limit of 10 triggers completion; the earlier limits just pause for
            // the next prompt.
            if (trainingImagesEncodedDataList.size == MAX_TRAINING_IMAGES) {
                trainingComplete()
            }
        } else {
            // This capture's onImage re-enters startTraining, so the images within a stage are
            // taken automatically. The controls are hidden so no taps overlap the chain.
            findViewById<CameraView>(R.id.camera).captureImage()
            findViewById<ImageView>(R.id.captureButton).visibility = View.GONE
            findViewById<ImageView>(R.id.changeMode).visibility = View.GONE
        }
    }

    /*after completion all images captured*/

    private fun trainingComplete() {
        // Reuses the recognition cleanup to dismiss the dialog and restore the controls.
        onRecognitionCompleted()
        val singletonObj = trainingImagesSingleton.getInstance()
        // The images reach SaveNewFaceActivity through trainingImagesSingleton rather than Intent
        // extras.
        singletonObj.setData(trainingImagesEncodedDataList)
        startActivityForResult(Intent(this, SaveNewFaceActivity::class.java), SaveNewFaceActivityCode)
    }

    //show this activity
    private fun showErrorScreen() {
        onRecognitionCompleted()
        // This child's result code also passes through onActivityResult, which picks the mode
        // again.
        startActivityForResult(Intent(this, RecognizeErrorActivity::class.java), RecognizeErrorActivityCode)
    }

    /**
     * rotates the captured Bitmap by 180 degrees, compresses it as JPEG at quality 80
     * and encodes it to a Base64 String
     */
    private fun getBase64EncodedBitmapString(obj: CameraKitImage?): String {
        // The stream collects the JPEG bytes that are then Base64-encoded.
        val stream = ByteArrayOutputStream()

        //rotating, compressing and encoding Image to Base64
        val image = obj!!.bitmap
        val matrix = Matrix()
        // The 180-degree rotation turns the image upside down while keeping its size; for example,
        // 1280x720 stays 1280x720.
        matrix.postRotate(180f)
        // The target size equals the source size, so this makes a filtered copy at the same
        // dimensions rather than a resized image.
        val scaledBitmap = Bitmap.createScaledBitmap(image, image.width, image.height, true)
        val rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        // Base64.DEFAULT inserts line breaks into long output, and that text goes into the
        // request's "img" field unchanged.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * for showing toast,
     */
    private fun toastIt(message: String) {
        TastyToast.makeText(this, message, Toast.LENGTH_LONG, TastyToast.INFO)
    }

    /**
     * converting the rear facing camera and front facing camera,
     * and vice versa
     */
    private fun switchCamera(pos: Int) {
        // Sets the CameraView facing directly; the caller keeps isFrontCameraActive in step with
        // it.
        findViewById<CameraView>(R.id.camera).facing = pos
    }

    /* walkthrough for App on it first launch after knowing about the user */

    private fun showWalkthrough() {
        // After a two-second delay, the camera is started and three spotlight targets play in
        // order: face icon, capture button, then camera switch.
        Handler().postDelayed({
            findViewById<CameraView>(R.id.camera).start()
            val cameraButtonTarget = SimpleTarget.Builder(this)
                    .setTitle("Click to scan a face")
                    .setDescription("Click this button, once you are ready to scan a face")
                    .setPoint(findViewById<ImageView>(R.id.captureButton))
                    .setRadius(200f)
                    .build()
            val changeCameraPos = SimpleTarget.Builder(this)
                    .setTitle("Change camera mode ( rear/selfie )")
                    .setDescription("yeah, you can even activate selfie mode and scan yourself to know what people think about you :P")
                    .setPoint(findViewById<ImageView>(R.id.changeMode))
                    .setRadius(150f)
                    .build()

            val faceTarget = SimpleTarget.Builder(this)
                    .setTitle("Position the face inside this smiley icon")
                    .setDescription("it is recommended to position the face inside this icon for better results")
                    .setPoint(findViewById<ImageView>(R.id.faceIcon))
                    .setRadius(150f)
                    .build()
            Spotlight
                    .with(this)
                    .setOverlayColor(Color.BLACK)
                    .setDuration(1000L)
                    .setAnimation(DecelerateInterpolator(2f))
                    .setTargets(faceTarget, cameraButtonTarget, changeCameraPos)
                    .setOnSpotlightStartedListener(object : OnSpotlightStartedListener {
                        override fun onStarted() {

                        }
                    })
                    .setOnSpotlightEndedListener(object : OnSpotlightEndedListener {
                        override fun onEnded() {

                        }
                    })
                    .start()
        }, 2000L)
    }

    /**
     * Show recognition animation and also hide capture button and change camera button
     * while the animation is being played
     */
    var isFaceScanning = false
    /**
     * Sets isFaceScanning, which makes onBackPressed ignore back presses until
     * onRecognitionCompleted clears it.
     */
    private fun onRecognitionStarted() {
        findViewById<ImageView>(R.id.captureButton).visibility = View.GONE
        findViewById<ImageView>(R.id.changeMode).visibility = View.GONE
        alert?.show()
        lottieView?.playAnimation()
        isFaceScanning = true

    }

    /**
     * Hide recognition animation and also show back capture button
     * and change camera button while the animation stops
     */
    private fun onRecognitionCompleted() {
        findViewById<ImageView>(R.id.captureButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.changeMode).visibility = View.VISIBLE
        lottieView?.cancelAnimation()
        alert?.dismiss()
        isFaceScanning = false
    }

    companion object {
        /**
         * The fully qualified class name is used as the log tag for every Log call here.
         */
        var TAG: String = MainCameraActivity::class.java.getName()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A resultCode equal to Result.training switches to training, which resets the images and
        // stage; any other code, including a cancel, returns to recognition.
        setMode(if (resultCode == Result.training) mode.Training else mode.Recognition)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission's result is checked, and granting it only writes a log entry.
        if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0])
        }
    }

    override fun onBackPressed() {
        // While a scan is in progress, back presses are swallowed so the activity cannot close
        // mid-request.
        if (!isFaceScanning)
            super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // The camera starts here and again in onResume, and is stopped in both onPause and onStop.
        findViewById<CameraView>(R.id.camera).start()
    }

    override fun onStop() {
        super.onStop()
        findViewById<CameraView>(R.id.camera).stop()
    }

    override fun onResume() {
        super.onResume()
        findViewById<CameraView>(R.id.camera).start()
    }

    override fun onPause() {
        super.onPause()
        findViewById<CameraView>(R.id.camera).stop()
    }
}
