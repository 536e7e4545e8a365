/*
 * Shows the profile image and, if public, the name of a user passed in through the intent extras,
 * and lets the viewer go back or confirm. Confirming packs the same four values into a new bundle
 * under the keys MessagesActivity reads, then opens that screen. The key names change on the way:
 * "NAME" becomes "username" and "KEY" becomes "UID".
 */
package com.syvavex.facepass

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.activity_confirm_face.*

class ConfirmFaceActivity : AppCompatActivity() {

    var userKey = ""
    var userName = ""
    var isUsernamePublic = true
    var listener: ValueEventListener? = null
    var profileImgUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_face)
        intent.extras.let {
            userKey = it.getString("KEY")
            userName = it.getString("NAME")
            isUsernamePublic = it.getBoolean("isUsernamePublic")
            profileImgUrl = it.getString("profileImgUrl")
        }

        Glide.with(this)
                .load(profileImgUrl)
                .into(userImageView)

        // A private name is shown here as an empty label, while MessagesActivity shows "Anonymous"
        // for the same case.
        userNameText.text = if (isUsernamePublic) userName else ""

        backButton.setOnClickListener {
            finish()
        }

        confirmButton.setOnClickListener {
            val bundle = Bundle()
            bundle.putBoolean("isUsernamePublic", isUsernamePublic)
            bundle.putString("username",userName)
            bundle.putString("profileImgUrl",profileImgUrl)
            bundle.putString("UID",userKey)
            startActivity(
                    Intent(this@ConfirmFaceActivity,MessagesActivity::class.java).apply {
                        putExtras(bundle)
                    }
            )
        }

    }

}
