/*
 * Shows one user's messages, stored in Firebase under users/UID/messages, and lets the viewer post
 * a new one. onCreate reads the extras sent by ConfirmFaceActivity and attaches a value listener.
 * On every change the listener rebuilds the full list and hands it to MessageAdapter. Sending
 * pushes a child holding the text and a UTC timestamp, and the message reaches the screen only
 * through the listener.
 */
package com.syvavex.facepass

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.activity_messages.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MessagesActivity : AppCompatActivity() {

    /**
     * Root for every user; each path below is built from it as users/UID/messages.
     */
    var db = FirebaseDatabase.getInstance().reference.child("users")
    var adapter = MessageAdapter()
    var UID = ""
    var messagesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        val isUsernamePublic = intent.extras.getBoolean("isUsernamePublic")
        val userName = intent.extras.getString("username")
        val profileImgUrl = intent.extras.getString("profileImgUrl")
        UID = intent.extras.getString("UID")

        messageUserName.text = if (isUsernamePublic){
            userName
        }else{
            "Anonymous"
        }

        Glide.with(applicationContext)
                .load(profileImgUrl)
                .into(messageProfile)

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@MessagesActivity)
            adapter = this@MessagesActivity.adapter
            invalidate()
        }

        fetchMessagesFor(UID)

        sendButton.setOnClickListener {
            sendMessage()
        }

        msgBackButton.setOnClickListener {
            finish()
        }

    }

    fun fetchMessagesFor(UID: String){
        messagesListener = db.child(UID).child("messages").addValueEventListener(object : ValueEventListener{
            override fun onCancelled(error: DatabaseError?) {

            }

            override fun onDataChange(snapshot: DataSnapshot?) {
                // When the node does not exist, the list shown stays as it was and is not cleared.
                if (snapshot!!.exists()){
                    // Built fresh on every call, because the listener delivers the whole messages
                    // node rather than a single change.
                    var msgArray = arrayListOf<Message>()
                    snapshot.children.forEach {
                        // A string template turns a missing child into the text "null", and the
                        // check below then drops any entry that lacks either field.
                        val time = "${it.child("time").value}"
                        val msg = "${it.child("message").value}"
                        if (msg != "null" && time != "null"){
                            // Read with the same timeFormat that sendMessage writes with.
                            val date = timeFormat().parse(time)
                            msgArray.add(Message(msg, formatDate(TimeAgo.using(date.time).toString())))
                        }
                    }
                    adapter.update(msgArray)
                }
            }

        })
    }

    fun sendMessage(){
        val message = findViewById<AppCompatEditText>(R.id.messageTextInput)
        // A message is sent only if it has a non-space character, but the untrimmed text is what
        // gets stored.
        if (message.text.toString().trim().isNotEmpty() && message.text.toString().trim().isNotBlank()){
            // push() gives a new key that sorts after every earlier one, so no message is overwritten.
            val msg = db.child(UID).child("messages").push()
            msg.child("message").setValue(message.text.toString())
            msg.child("time").setValue(
                    timeFormat().format(Date())
            )
            // Scrolls to the last row already shown, if any, since the new message joins the list
            // only when the listener fires.
            if (adapter.messageArrayList.isNotEmpty())
                recyclerView.smoothScrollToPosition(adapter.messageArrayList.size - 1)
            message.text.clear()
        }
    }

    /**
     * Applies at most one rule. If the text contains "about", that word is removed, so "about an
     * hour ago" becomes " an hour ago" with a leading space. Otherwise "minutes" becomes "mins",
     * so "5 minutes ago" becomes "5 mins ago". The contains checks ignore case, but the
     * replacements do not.
     */
    fun formatDate(rawDate: String): String{
        var result = rawDate
        if (rawDate.contains("about",true)){
            result = rawDate.replace("about","",false)
        }else if (rawDate.contains("minutes",true)){
            result = result.replace("minutes","mins",false)
        }
        return result
    }

    /** The stored time's pattern, in UTC with ASCII digits, so every sender and viewer reads it alike. */
    private fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener from the same path it was added to; without this, Firebase would
        // keep calling into this finished activity's adapter.
        messagesListener?.let { db.child(UID).child("messages").removeEventListener(it) }
    }

}
