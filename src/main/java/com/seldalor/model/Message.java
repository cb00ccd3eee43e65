/*
 * Holds one chat message and converts it between four forms: string attributes on a list item, a
 * JSON object from the server, a JSON request body, and an Android Parcel. All of these paths read
 * or write the same public fields. The list-item constructor reads exactly the keys that
 * writeToListItem writes, so a message survives that round trip. The Parcel constructor reads
 * fields in the same order that writeToParcel writes them. The JSON constructor never fills user,
 * so user keeps the empty default User created at field initialisation.
 */
package com.seldalor.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable{

    private static final String CLASSTAG = Message.class.getSimpleName();

    public long id;
    public long chatId;
    public long senderId;
    public long recipientId;
    public String body;
    public long date;
    public String creator;
    public int origin;

    /**
     * Starts as a new User so that the list-item constructor and writeToListItem can read and
     * write user.id, user.userName and user.password without a null check.
     */
    public User user = new User();

    public int delivered;

    public Message(){
    }

    public Message(LIListItem item) {
        // These seven keys have no null guard, so each must be present. The numeric ones must
        // parse, or Long.parseLong and Integer.parseInt throw NumberFormatException.
        this.id = Long.parseLong(item.getAttribute("id"));
        this.chatId = Long.parseLong(item.getAttribute("chatId"));
        this.senderId = Long.parseLong(item.getAttribute("senderId"));
        this.recipientId = Long.parseLong(item.getAttribute("recipientId"));
        this.origin = Integer.parseInt(item.getAttribute("origin"));
        this.body = item.getAttribute("body");
        this.creator = item.getAttribute("creator");
        this.date = Long.parseLong(item.getAttribute("date"));

        // Optional attributes fall back to 0 or "". A list item written by writeToListItem always
        // carries them, but an item built elsewhere may not.
        this.delivered = ( item.getAttribute("delivered") != null ) ? Integer.parseInt(item.getAttribute("delivered")) : 0;
        this.user.id = ( item.getAttribute("user.id") != null ) ? Long.parseLong(item.getAttribute("user.id")) : 0;
        this.user.userName = ( item.getAttribute("user.userName") != null ) ? item.getAttribute("user.userName") : "";
        this.user.password = ( item.getAttribute("user.password") != null ) ? item.getAttribute("user.password") : "";
    }

    public Message(JSONObject object) throws JSONException {
        // A key that is missing or JSON null falls back to a default instead of throwing. A value
        // that is present but can't be coerced to the requested type still throws JSONException.
        this.id = ( object.has("id") && !object.isNull("id") ) ? object.getLong("id") : 0;
        this.chatId = ( object.has("chat_id") && !object.isNull("chat_id") ) ? object.getLong("chat_id") : 0;
        this.body = ( object.has("body") && !object.isNull("body") ) ? object.getString("body") : "";
        this.senderId = ( object.has("sender_id") && !object.isNull("sender_id") ) ? object.getLong("sender_id") : 0;
        this.recipientId = ( object.has("recipient_id") && !object.isNull("recipient_id") ) ? object.getLong("recipient_id") : 0;
        this.origin = ( object.has("origin") && !object.isNull("origin") ) ? object.getInt("origin") : 0;
        // The timestamp is parsed with the yyyy-MM-dd HH:mm:ss pattern and stored as epoch
        // milliseconds from getTime(). An empty string or the literal all-zero timestamp gives 0
        // instead of being parsed.
        this.date = ( object.has("timestamp") && !object.isNull("timestamp") &&
                Utils.hasValue(object.getString("timestamp")) && !object.getString("timestamp").equals("0000-00-00 00:00:00") ) ?
                DateFormatUtils.stringToDate( object.getString("timestamp"), "yyyy-MM-dd HH:mm:ss").getTime() :
                0;
        // A missing delivered value becomes -1 here, while the list-item constructor uses 0 when
        // the attribute is absent.
        this.delivered = ( object.has("delivered") && !object.isNull("delivered") ) ? object.getInt("delivered") : -1;
        this.creator = ( object.has("creator") && !object.isNull("creator") ) ? object.getString("creator") : "";
    }

    /**
     * Numbers are stored as decimal strings so that the list-item constructor can parse them back.
     * For example, an id of 42 becomes "42".
     */
    public LIListItem writeToListItem(Resources resources) {
        LIListItem item = new LIFeedItem();
        item.getAttributes().put("id", Long.toString(this.id));
        item.getAttributes().put("chatId", Long.toString(this.chatId));
        item.getAttributes().put("senderId", Long.toString(this.senderId));
        item.getAttributes().put("recipientId", Long.toString(this.recipientId));
        item.getAttributes().put("origin", Integer.toString(this.origin));
        item.getAttributes().put("body", this.body);
        item.getAttributes().put("creator", this.creator);
        item.getAttributes().put("date", Long.toString(this.date));

        item.getAttributes().put("delivered", Integer.toString(this.delivered));
        item.getAttributes().put("user.id", Long.toString(this.user.id));
        item.getAttributes().put("user.userName", this.user.userName);
        item.getAttributes().put("user.password", this.user.password);

        return item;
    }

    /**
     * Builds the request body for sending a message. The user_id value comes from user.id, not
     * from senderId. On a JSONException the error is logged and the partly filled object is still
     * returned, not null.
     */
    public JSONObject getJSONParams(Context c) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("user_id", this.user.id);
            jsonObject.put("chat_id", this.chatId);
            jsonObject.put("recipient_id", this.recipientId);
            jsonObject.put("body", this.body);

            jsonObject.put("device", LIUtils.getDensityPlatform(c));
            jsonObject.put("device_id", LIUtils.getAndroidID(c));
        } catch (JSONException e) {
            Log.d(CLASSTAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * The read order must match writeToParcel field for field. Any reorder in one method without
     * the other shifts every later value into the wrong field.
     */
    public Message(Parcel in){
        this.id = in.readLong();
        this.chatId = in.readLong();
        this.senderId = in.readLong();
        this.recipientId = in.readLong();
        this.origin = in.readInt();
        this.body = in.readString();
        this.date = in.readLong();
        this.delivered = in.readInt();
        this.creator = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.chatId);
        dest.writeLong(this.senderId);
        dest.writeLong(this.recipientId);
        dest.writeInt(this.origin);
        dest.writeString(this.body);
        dest.writeLong(this.date);
        dest.writeInt(this.delivered);
        dest.writeString(this.creator);
        // Nests the User as a Parcelable. The Parcel constructor reads it back with User's class
        // loader.
        dest.writeParcelable(this.user, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild Message instances from a Parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>(){

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
