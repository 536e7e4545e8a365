/*
 * Enrolls a new face, starting from base64 training images left in the shared singleton, with the
 * first image shown as a preview. On save, all images and the entered name are posted to the
 * TrueFace enroll endpoint. The returned enrollment ID is then added to the FacePass collection.
 * When that succeeds, a collection training request is sent and the first image is uploaded to
 * Firebase Storage under the same ID, after which the name, visibility flag and image URL are
 * written to the users node. Each step runs only from the previous step's success callback, and
 * any failure restores the save button and back navigation.
 */
package com.syvavex.facepass

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.View

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.sdsmdg.tastytoast.TastyToast

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.activity_save_new_face.*

import org.json.JSONObject

class SaveNewFaceActivity : AppCompatActivity() {

    /**
     * Bytes of the first training image, decoded once in onCreate; uploadImageToFirebase uses
     * these same bytes as the profile picture and assumes they are set.
     */
    var decodedImageByteArray : ByteArray? = null
    /**
     * Base64 images in the order they are sent, as img0, img1 and so on.
     */
    var trainingImagesData : ArrayList<String> = ArrayList()
    var storage : StorageReference = FirebaseStorage.getInstance().reference
    /**
     * Each enrolled user is written under users/<enrollment ID>.
     */
    var db: DatabaseReference = FirebaseDatabase.getInstance().reference.child("users")
    /**
     * False from onTrainingProcessStarted until onTrainingError or a refused enrollment, so back is
     * blocked while requests are in flight.
     */
    var canGoBack = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_new_face)

        val singletonObj = trainingImagesSingleton.getInstance()

        val data = singletonObj.getData()
        // The preview below reads index 0, so the list needs at least one image.
        trainingImagesData = data ?: ArrayList()

        decodedImageByteArray = Base64.decode(trainingImagesData[0], Base64.DEFAULT)

        val bitmap = BitmapFactory.decodeByteArray(decodedImageByteArray!!, 0, decodedImageByteArray!!.size)
        circleImageView.setImageBitmap(bitmap)


        saveButton.setOnClickListener {

            // Connectivity is checked only before the first request; later network failures reach
            // the error callbacks.
            if (!InternetConnection.checkConnection(this)) {
                TastyToast.makeText(this, "Please connect to a network to continue", TastyToast.LENGTH_SHORT, TastyToast.ERROR).show()
            } else {
                saveDataToFirebase()
            }

        }

        // This on-screen back skips the confirmation dialog and returns Result.recognise, while
        // the system back in onBackPressed returns Result.training.
        newFaceBack.setOnClickListener {
            setResult(Result.recognise)
            finish()
        }
    }


    private fun getBase64EncodedBitmapString(bitmap: Bitmap): String {

        val stream = ByteArrayOutputStream()
        val matrix = Matrix()
        matrix.postRotate(180f)
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true)
        val rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)

        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }


    fun saveDataToFirebase() {

        // isBlank is also true for an empty name, so empty and whitespace-only names both end at
        // the "enter a name" toast.
        if (nameInput != null && !nameInput.text.isBlank() && nameInput.text.isNotEmpty()) {

            // Hiding the save button here stops a second tap from starting a duplicate enrollment
            // while the chain is running.
            onTrainingProcessStarted()

            val jo = JSONObject()

            // Keys come from the list index: three images give img0, img1 and img2.
            for ((index, image) in trainingImagesData.withIndex()) {
                jo.put("img$index", image)
            }

            jo.put("name", nameInput.text)

            AndroidNetworking.post(TrueFaceApi.enrollURL)
                    .addJSONObjectBody(jo)
                    .addHeaders(TrueFaceApi.header)
                    .build()
                    .getAsString(object : StringRequestListener {
                        override fun onResponse(response: String?) {
                            val jsonData = JSONObject(response)
                            Log.v("JSON", jsonData.toString(4))
                            // Only a success flag continues the chain, carrying data.enrollment_id
                            // forward.
                            if (jsonData.getBoolean("success")) {
                                val enrollmentID = jsonData.getJSONObject("data").getString("enrollment_id")
                                addEnrollmentsToFacePassCollection(enrollmentID)
                            } else {
                                // This is the same reset as onTrainingError, but the toast shows
                                // the server's own message instead of the generic text.
                                animView.visibility = View.GONE
                                lottieAnim.cancelAnimation()
                                saveButton.visibility = View.VISIBLE
                                canGoBack = true

                                TastyToast.makeText(this@SaveNewFaceActivity, jsonData.getString("message"), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            }

                        }

                        override fun onError(anError: ANError?) {
                            Log.v("SAVING", anError!!.localizedMessage)
                            onTrainingError()
                        }
                    })
        } else {

            TastyToast.makeText(this@SaveNewFaceActivity, "Please enter a name", TastyToast.LENGTH_SHORT, TastyToast.CONFUSING).show()
        }
    }


    /**
     * UID is the TrueFace enrollment ID, and it is also reused as the Firebase key for the user's
     * storage path and database node.
     */
    fun addEnrollmentsToFacePassCollection(UID: String) {

        val jo = JSONObject()
        jo.put("enrollment_id", UID)
        jo.put("collection_id", TrueFaceApi.facePassCollectionID)

        AndroidNetworking.put(TrueFaceApi.collectionURL)
                .addJSONObjectBody(jo)
                .addHeaders(TrueFaceApi.header)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {

                        val jsonData = JSONObject(response)

                        // Training and upload start only once the enrollment has joined the
                        // collection.
                        if (jsonData.getBoolean("success")) {
                            // The training request is fired without waiting, and both of its
                            // callbacks are empty, so its outcome never affects the flow.
                            startFacepassCollectionTraining()
                            uploadImageToFirebase(UID)

                        } else {
                            onTrainingError()
                        }
                    }

                    override fun onError(anError: ANError?) {
                        Log.v("SAVING", anError!!.localizedMessage)
                        onTrainingError()
                    }
                })
    }


    fun uploadImageToFirebase(UID: String) {

        val userImgStorage = storage.child("userProfilesImgs").child(UID).child("profileImg.jpg")

        // The database writes happen only in the success callback, so profileImgUrl always points
        // at a file that was stored.
        userImgStorage.putBytes(decodedImageByteArray!!).addOnSuccessListener {

            val userDB = db.child(UID)
            // The three writes are issued without waiting for them to finish, and the activity
            // closes right after issuing them.
            userDB.child("username").setValue(nameInput.text.toString())
            userDB.child("isUsernamePublic").setValue(publicCheck.isChecked)
            userDB.child("profileImgUrl").setValue("${it.downloadUrl}")

            onTrainingProcessCompleted()

        }.addOnFailureListener {

            // This is reached after enrollment and collection membership have already succeeded,
            // and tapping save again repeats the whole chain from a fresh enroll request.
            onTrainingError()
            Log.v("SAVING", it.localizedMessage)
        }
    }


    fun startFacepassCollectionTraining() {

        val jsonData = JSONObject()
        jsonData.put("collection_id", TrueFaceApi.facePassCollectionID)

        AndroidNetworking.post(TrueFaceApi.trainURL).addJSONObjectBody(jsonData).addHeaders(TrueFaceApi.header).build().getAsString(object : StringRequestListener {
            override fun onResponse(response: String?) {}

            override fun onError(anError: ANError?) {}
        })
    }


    /**
     * This is the only exit that follows a completed upload.
     */
    fun onTrainingProcessCompleted() {

        setResult(Result.recognise)
        finish()
    }

    /**
     * The animation loops until onTrainingError or a refused enrollment cancels it.
     */
    fun onTrainingProcessStarted() {

        animView.visibility = View.VISIBLE
        lottieAnim.setAnimation("waterFill.json")
        lottieAnim.loop(true)
        lottieAnim.playAnimation()
        lottieAnim.useHardwareAcceleration(true)
        lottieAnim.enableMergePathsForKitKatAndAbove(true)


        saveButton.visibility = View.GONE
        canGoBack = false
    }

    /**
     * This is the shared failure path for network errors, a refused collection step and a failed
     * image upload.
     */
    fun onTrainingError() {

        animView.visibility = View.GONE
        lottieAnim.cancelAnimation()
        saveButton.visibility = View.VISIBLE
        canGoBack = true

        TastyToast.makeText(this@SaveNewFaceActivity, "Something wrong happened while uploading your face to the cloud \n please try uploading again", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
    }

    /**
     * When idle, a confirmation dialog is shown, and confirming it returns Result.training.
     */
    override fun onBackPressed() {

        if (canGoBack) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Seriously?")
            builder.setMessage("Going back will reset the training progress!!!")
            builder.setPositiveButton("Yes") { _, _ ->
                setResult(Result.training)
                finish()

            }
            builder.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            val alert = builder.create()
            // Taps outside the dialog do not dismiss it, so the user must choose one of its
            // buttons.
            alert.setCanceledOnTouchOutside(false)
            alert.show()

        } else {
            // While requests are in flight, back only shows this warning.
            TastyToast.makeText(this@SaveNewFaceActivity, "You cannot go back at this stage, Please wait until your data is being uploaded", TastyToast.LENGTH_LONG, TastyToast.WARNING).show()
        }

    }


}
