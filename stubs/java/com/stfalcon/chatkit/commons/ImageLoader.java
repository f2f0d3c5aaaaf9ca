// Stand-in for ChatKit (com.stfalcon.chatkit, not served by any registry), written from the app's calls.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

import androidx.annotation.Nullable;

/** Loads a message's image into the holder's image view; the app hands it to MessagesListAdapter. */
public interface ImageLoader {
    void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload);
}
