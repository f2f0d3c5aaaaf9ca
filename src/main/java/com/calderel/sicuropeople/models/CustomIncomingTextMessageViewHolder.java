package com.calderel.sicuropeople.models;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * A server text message: item_incoming_text_message, text and time.
 */
public class CustomIncomingTextMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<RealmChatMessages> {

    public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }
}
