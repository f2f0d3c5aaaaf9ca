package com.calderel.sicuropeople.models;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A chat message, mine or the server's, as the chat list shows it. An image message keeps its
 * file path, which ChatKit reads as the image URL.
 */
public class RealmChatMessages extends RealmObject implements IMessage, MessageContentType.Image {
    public static final int MESSAGE_DIRECTION_MINE = 0;
    public static final int MESSAGE_DIRECTION_SERVER = 1;
    public static final int MESSAGE_MEDIA_ATTACHMENT_TYPE_PICTURE = 1;

    @PrimaryKey
    private long ids;
    private Date createdAt;
    private String text;
    private String imagePath;
    private int mediaAttachmentType;
    private int direction;
    private boolean sent;
    private String location;

    /** The sender ids match MessageActivity's senderId "0" for my own messages. */
    private static final class Author implements IUser {
        private final String id;

        Author(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return id;
        }

        @Override
        public String getAvatar() {
            return null;
        }
    }

    @Override
    public String getId() {
        return String.valueOf(ids);
    }

    @Override
    public IUser getUser() {
        return new Author(direction == MESSAGE_DIRECTION_MINE ? "0" : "1");
    }

    @Override
    public String getImageUrl() {
        return imagePath;
    }

    public long getIds() {
        return ids;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getMediaAttachmentType() {
        return mediaAttachmentType;
    }

    public void setMediaAttachmentType(int mediaAttachmentType) {
        this.mediaAttachmentType = mediaAttachmentType;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean getSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
