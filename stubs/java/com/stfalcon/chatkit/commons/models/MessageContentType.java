// Stand-in for ChatKit (com.stfalcon.chatkit, not served by any registry), written from the app's calls.
package com.stfalcon.chatkit.commons.models;

import androidx.annotation.Nullable;

/** Kinds of message content the adapter knows apart. */
public interface MessageContentType {

    /** A message whose non-null image url puts it in the image holders. */
    interface Image {
        @Nullable
        String getImageUrl();
    }
}
