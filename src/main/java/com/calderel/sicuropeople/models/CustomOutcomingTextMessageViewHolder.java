package com.calderel.sicuropeople.models;

import android.view.View;
import android.widget.TextView;

import com.calderel.intelyseyou.R;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * An own text message: item_custom_outcoming_msg, text, time and whether it was sent.
 */
public class CustomOutcomingTextMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<RealmChatMessages> {

    private final TextView status;

    public CustomOutcomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        status = itemView.findViewById(R.id.messageStatus);
    }

    @Override
    public void onBind(RealmChatMessages message) {
        super.onBind(message);
        status.setText(message.getSent() ? R.string.message_sent : R.string.message_sending);
    }
}
