/*
 * Feeds a RecyclerView from a list of Message values. It inflates one messageview row per item and
 * binds each row through MessageViewHolder.
 */
package com.syvavex.facepass

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class MessageAdapter : RecyclerView.Adapter<MessageViewHolder>() {

    var messageArrayList = arrayListOf<Message>()
    var context : Context? = null

    override fun onBindViewHolder(holder: MessageViewHolder?, position: Int) {
        holder?.set(messageArrayList[position])
    }

    override fun getItemCount(): Int = messageArrayList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MessageViewHolder {
        val layout = LayoutInflater.from(parent?.context).inflate(
                R.layout.messageview,parent,false)
        context = parent?.context
        return MessageViewHolder(layout)
    }

    /**
     * Replaces the whole list and redraws every row, so callers pass a complete new list.
     */
    fun update(messages: ArrayList<Message>){
        messageArrayList = messages
        notifyDataSetChanged()
    }

}
