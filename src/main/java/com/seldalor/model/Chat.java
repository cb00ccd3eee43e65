/*
 * Holds one chat with its counters and two lists of users, and converts it between a server JSON
 * object, a display list item, a Parcel and a JSON request body. The JSON and list-item
 * constructors fill in 0 or "" for missing values, while the Parcel constructor depends on
 * matching writeToParcel field by field. The user and peer maps in the JSON become the users and
 * peers lists, which getUser and getPeer search by id.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat implements Parcelable {

    /**
     * Constant
     */
    private static final String CLASSTAG = Chat.class.getSimpleName();

    /**
     * LI Params
     */
    public long id;
    public long userId;
    public long peerId;
    public String name;
    public String description;
    public int type;
    public long createDate;
    public String creator;
    public long creatorId;
    public int messages;
    public int undeliveredMessages;
    /**
     * Both lists start empty in every constructor, which lets the Parcel constructor's
     * readTypedList fill them directly.
     */
    public List<User> peers = new ArrayList<>();
    public List<User> users = new ArrayList<>();

    public Chat() {
    }

    /**
     * Reads eleven scalars and then users and peers, in the same order writeToParcel writes them;
     * any mismatch corrupts every later field.
     */
    public Chat(Parcel parcel) {
        this.id = parcel.readLong();
        this.userId = parcel.readLong();
        this.peerId = parcel.readLong();
        this.name = parcel.readString();
        this.description = parcel.readString();
        this.type = parcel.readInt();
        this.createDate = parcel.readLong();
        this.creator = parcel.readString();
        this.creatorId = parcel.readLong();
        this.messages = parcel.readInt();
        this.undeliveredMessages = parcel.readInt();
        parcel.readTypedList(this.users, User.CREATOR);
        parcel.readTypedList(this.peers, User.CREATOR);
    }

    /**
     * Reverse of writeToListItem: id, user_id, peer_id, createDate and creatorId go through
     * Long.parseLong and must be present, while type, creator, messages and undeliveredMessages
     * fall back to 0 or "". name comes from the title, which writeToListItem has upper-cased, and
     * users and peers are not carried, so they stay empty.
     */
    public Chat(LIListItem listItem) {
        this.id = Long.parseLong(listItem.getAttribute("id"));
        this.userId = Long.parseLong(listItem.getAttribute("user_id"));
        this.peerId = Long.parseLong(listItem.getAttribute("peer_id"));
        this.name = listItem.getTitle();
        this.description = listItem.getSubtitle();
        this.type = (listItem.getAttribute("type") != null ? Integer.parseInt(listItem.getAttribute("type")) : 0);
        this.createDate = Long.parseLong(listItem.getAttribute("createDate"));
        this.creator = (listItem.getAttribute("creator") != null ? listItem.getAttribute("creator") : "");
        this.creatorId = Long.parseLong(listItem.getAttribute("creatorId"));
        this.messages = (listItem.getAttribute("messages") != null ? Integer.parseInt(listItem.getAttribute("messages")) : 0);
        this.undeliveredMessages = (listItem.getAttribute("undeliveredMessages") != null ? Integer.parseInt(listItem.getAttribute("undeliveredMessages")) : 0);
    }

    /**
     * Each scalar takes the JSON value when the key exists and is not JSON null, and otherwise 0
     * or "".
     */
    public Chat(JSONObject value) throws JSONException {
        this.id = value.has("id") && !value.isNull("id") ? value.getLong("id") : 0;
        this.userId = value.has("user_id") && !value.isNull("user_id") ? value.getLong("user_id") : 0;
        this.peerId = value.has("peer_id") && !value.isNull("peer_id") ? value.getLong("peer_id") : 0;
        this.name = value.has("name") && !value.isNull("name") ? value.getString("name") : "";
        this.description = value.has("description") && !value.isNull("description") ? value.getString("description") : "";
        this.type = value.has("type") && !value.isNull("type") ? value.getInt("type") : 0;
        // created_at is parsed with the pattern yyyy-MM-dd HH:mm:ss into epoch milliseconds; a
        // missing or null key, a value Utils.hasValue rejects, or the all-zero timestamp string
        // leave createDate at 0.
        this.createDate = value.has("created_at") && !value.isNull("created_at") && Utils.hasValue(value.getString("created_at")) && !value.getString("created_at").equals("0000-00-00 00:00:00") ? DateFormatUtils.stringToDate(value.getString("created_at"), "yyyy-MM-dd HH:mm:ss").getTime() : 0;
        this.creator = value.has("created_by") && !value.isNull("created_by") ? value.getString("created_by") : "";
        this.creatorId = value.has("created_by_id") && !value.isNull("created_by_id") ? value.getLong("created_by_id") : 0;
        this.messages = value.has("total_messages") && !value.isNull("total_messages") ? value.getInt("total_messages") : 0;
        this.undeliveredMessages = value.has("undelivered_messages") && !value.isNull("undelivered_messages") ? value.getInt("undelivered_messages") : 0;
        // user is an object keyed by user id text; each entry becomes a User whose id is the
        // parsed key and whose userName is the entry's name or "". A key that is not long text
        // throws NumberFormatException, and because has only checks presence, a JSON null here
        // makes getJSONObject throw JSONException out of the constructor.
        if (value.has("user")) {
            JSONObject jsonUsers = value.getJSONObject("user");
            Iterator<String> iKeys = jsonUsers.keys();
            while (iKeys.hasNext()) {
                String key = iKeys.next();
                JSONObject jsonUser = jsonUsers.getJSONObject(key);
                if (jsonUser != null) {
                    User user = new User();
                    user.id = Long.parseLong(key);
                    user.userName = jsonUser.has("name") && !jsonUser.isNull("name") ? jsonUser.getString("name") : "";
                    this.users.add(user);
                }
            }
        }
        // Same as the user block, filling peers from the peer object.
        if (value.has("peer")) {
            JSONObject jsonPeers = value.getJSONObject("peer");
            Iterator<String> iKeys = jsonPeers.keys();
            while (iKeys.hasNext()) {
                String key = iKeys.next();
                JSONObject jsonPeer = jsonPeers.getJSONObject(key);
                if (jsonPeer != null) {
                    User user = new User();
                    user.id = Long.parseLong(key);
                    user.userName = jsonPeer.has("name") && !jsonPeer.isNull("name") ? jsonPeer.getString("name") : "";
                    this.peers.add(user);
                }
            }
        }
    }

    /**
     * Puts name, upper-cased with the default locale, in the title and description in the
     * subtitle, and every scalar as a string attribute under the keys the list-item constructor
     * reads; users and peers are not written. name must be non-null because toUpperCase is called
     * on it.
     */
    public LIListItem writeToListItem(Resources resources) {
        LIListItem listItem = new LIFeedItem();
        listItem.setTitle(this.name.toUpperCase(Locale.getDefault()));
        listItem.setSubtitle(this.description);
        listItem.getAttributes().put("id", Long.toString(this.id));
        listItem.getAttributes().put("user_id", Long.toString(this.userId));
        listItem.getAttributes().put("peer_id", Long.toString(this.peerId));
        listItem.getAttributes().put("type", Integer.toString(this.type));
        listItem.getAttributes().put("creator", this.creator);
        listItem.getAttributes().put("creatorId", Long.toString(this.creatorId));
        listItem.getAttributes().put("createDate", Long.toString(this.createDate));
        listItem.getAttributes().put("messages", Integer.toString(this.messages));
        listItem.getAttributes().put("undeliveredMessages", Integer.toString(this.undeliveredMessages));
        return listItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeLong(this.userId);
        parcel.writeLong(this.peerId);
        parcel.writeString(this.name);
        parcel.writeString(this.description);
        parcel.writeInt(this.type);
        parcel.writeLong(this.createDate);
        parcel.writeString(this.creator);
        parcel.writeLong(this.creatorId);
        parcel.writeInt(this.messages);
        parcel.writeInt(this.undeliveredMessages);
        parcel.writeTypedList(this.users);
        parcel.writeTypedList(this.peers);
    }

    /**
     * Lets the platform rebuild Chat objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    /**
     * Builds a request body from userId, peerId, name and description plus the device values from
     * LIUtils. json is assigned before any put, so a JSONException is only logged and the object
     * is returned holding whatever keys were added before it.
     */
    public JSONObject getJSONParams(Context context) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("user_id", this.userId);
            json.put("peer_id", this.peerId);
            json.put("name", this.name);
            json.put("description", this.description);
            json.put("device", LIUtils.getDensityPlatform(context));
            json.put("device_id", LIUtils.getAndroidID(context));
        } catch (JSONException e) {
            Log.d(Chat.CLASSTAG, e.getMessage(), e);
        }
        return json;
    }

    /**
     * Linear scan returning the first user whose id matches, or null when none does or the list is
     * null or empty.
     */
    public User getUser(long id) {
        if ((this.users != null) && (!this.users.isEmpty())) {
            for (User user : this.users) {
                if (user.id == id) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getUser, over peers.
     */
    public User getPeer(long id) {
        if ((this.peers != null) && (!this.peers.isEmpty())) {
            for (User peer : this.peers) {
                if (peer.id == id) {
                    return peer;
                }
            }
        }
        return null;
    }
}
