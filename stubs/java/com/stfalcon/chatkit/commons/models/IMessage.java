// Stand-in for ChatKit (com.stfalcon.chatkit, not served by any registry), written from the app's calls.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/** A row of the chat: the adapter finds it by id, sorts it into days and sides by user id. */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
