package com.calderel.sicuropeople.models;

import android.view.View;
import android.widget.TextView;

import com.calderel.intelyseyou.R;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * An image message of either side: item_outcoming_image_message, image and time; own images
 * also show whether they were sent.
 */
public class CustomOutcomingImageMessageViewHolder
        extends MessageHolders.OutcomingImageMessageViewHolder<RealmChatMessages> {

    private final TextView status;

    public CustomOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        status = itemView.findViewById(R.id.messageStatus);
    }

    @Override
    public void onBind(RealmChatMessages message) {
        super.onBind(message);
        if (message.getDirection() == RealmChatMessages.MESSAGE_DIRECTION_MINE) {
            status.setVisibility(View.VISIBLE);
            status.setText(message.getSent() ? R.string.message_sent : R.string.message_sending);
        } else {
            status.setVisibility(View.GONE);
        }
    }
}
