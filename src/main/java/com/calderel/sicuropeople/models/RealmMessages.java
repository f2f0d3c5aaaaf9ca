package com.calderel.sicuropeople.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A packet waiting to be sent: its text, the answer that acknowledges it, its type code, how it
 * was tried (0 fresh, 2 failed or queued offline) and, for a chat message, the chat row's ids.
 */
public class RealmMessages extends RealmObject {
    @PrimaryKey
    private long id;
    private String successAnswer;
    private String message;
    private int type;
    private int countToSend;
    private long messagesId;

    public long getId() {
        return id;
    }

    public String getSuccessAnswer() {
        return successAnswer;
    }

    public void setSuccessAnswer(String successAnswer) {
        this.successAnswer = successAnswer;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCountToSend() {
        return countToSend;
    }

    public void setCountToSend(int countToSend) {
        this.countToSend = countToSend;
    }

    public long getMessagesId() {
        return messagesId;
    }

    public void setMessagesId(long messagesId) {
        this.messagesId = messagesId;
    }
}
