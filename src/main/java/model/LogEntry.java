/*
 * A Realm model of one trace line, with a numeric id as primary key and the formatted time and the
 * text kept as strings.
 */
package model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One line of the app's debug trace, kept in Realm until the user sends the logs.
 */
public class LogEntry extends RealmObject {
    /**
     * The id has no setter; it is given once, as the primary key value passed to createObject in
     * DebugTrace.
     */
    @PrimaryKey
    private long id;
    private String time;
    private String message;

    public long getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
