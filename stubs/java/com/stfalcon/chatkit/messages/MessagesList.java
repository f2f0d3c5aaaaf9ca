// Stand-in for ChatKit (com.stfalcon.chatkit, not served by any registry), written from the app's calls.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The chat's list, made from XML. Its layout is reversed: the adapter's first row (the newest
 * message) sits at the bottom.
 */
public class MessagesList extends RecyclerView {

    public MessagesList(Context context) {
        this(context, null);
    }

    public MessagesList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessagesList(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Any adapter is accepted here, whereas ChatKit's MessagesList throws from
        // setAdapter(Adapter) and takes only a MessagesListAdapter.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
    }
}
