/*
 * Wraps one message row and fills its text and date labels from a Message.
 */
package com.syvavex.facepass

import android.support.v7.widget.RecyclerView
import android.view.View

import kotlinx.android.synthetic.main.messageview.view.*

class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun set(message: Message){
        itemView.messageText.text = message.msg
        itemView.dateText.text = message.date
    }

}
