package app.util;

import com.calderel.sicuropeople.models.RealmMessages;

import io.realm.Realm;
import io.realm.RealmResults;
import protocol.Packet;

public class MessageStore 
{
    private static long lastId;

    /**
     * A row key: the time in milliseconds, moved on past the last key when two rows fall in the
     * same millisecond. The chat rows take theirs from here too.
     */
    public static synchronized long nextId()
    {
        lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        return lastId;
    }

    /**
     * A failed save leaves no transaction open and no handle behind on this thread.
     */
    private static void release(Realm realm)
    {
        if (realm == null) return;
        if (realm.isInTransaction()) realm.cancelTransaction();
        realm.close();
    }

    /**
     * Returns the new row's id, or 0 on any failure.
     */
    public static long saveMessage (Packet packet)
    {
        Realm realm = null;
        try
        {
            // save to RealmMessages and get id
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // The primary key is the current time in milliseconds, moved on past the last key
            // when two saves fall in the same millisecond.
            RealmMessages rMessages = realm.createObject(RealmMessages.class, nextId());

            rMessages.setSuccessAnswer(packet.getSuccessAnswer());
            rMessages.setMessage(packet.getMessage());
            rMessages.setType(packet.getType().getCode());
            rMessages.setCountToSend(0);

            realm.commitTransaction();
            // The id is read before close, while the object is still usable.
            long id = rMessages.getId();
            realm.close();
            return id;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            release(realm);
            return 0;
        }
    }

    /**
     * Same as saveMessage, but also stores msgId and keeps the table bounded.
     */
    public static long saveMessageWithId (Packet packet, long msgId)
    {
        Realm realm = null;
        try
        {
            // save to RealmMessages and get id
            realm = Realm.getDefaultInstance();
            RealmResults<RealmMessages> messages = realm.where(RealmMessages.class).findAll().sort("id");
            // Over 1000 rows, one row with the smallest id is removed. This is the oldest
            // timestamp, and only one row goes per call.
            if(messages.size() > 1000){
                realm.beginTransaction();
                messages.first().deleteFromRealm();
                realm.commitTransaction();
            }
            realm.beginTransaction();
            RealmMessages rMessages = realm.createObject(RealmMessages.class, nextId());

            rMessages.setSuccessAnswer(packet.getSuccessAnswer());
            rMessages.setMessage(packet.getMessage());
            rMessages.setType(packet.getType().getCode());
            rMessages.setMessagesId(msgId);
            rMessages.setCountToSend(0);

            realm.commitTransaction();
            long id = rMessages.getId();
            realm.close();
            return id;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            release(realm);
            return 0;
        }
    }
}
