/*
 * Carries one chat message for ChatKit. It is either a room message (roomModel set, receiver null)
 * or a message to one user (receiver set, roomModel null), with a creation time, an optional image
 * and a sent flag. The Gson helpers share one date pattern, so a date written by toJson is parsed
 * back by fromJson.
 */
package com.galrilio.egyptianseries2.chat.model;

import com.google.gson.GsonBuilder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import com.galrilio.egyptianseries2.xmpp.ImageUrls;

import java.util.Date;

public class MessageModel implements IMessage, MessageContentType.Image, MessageContentType {


    private String deliveryReceiptId;
    private String id;
    private String text;
    private UserModel userModel;
    private RoomModel roomModel;
    private Date createdAt;
    private Voice voice;
    private Image image;
    private UserModel receiver;
    /**
     * Stays false until setSentSuccess(true) is called. Until then the outgoing holders show the
     * clock icon.
     */
    private boolean isSentSuccess;


    /**
     * Room messages are stamped with the current time and start unsent.
     */
    public MessageModel(String id, UserModel userModel, String text, RoomModel roomModel) {
        this(id, userModel, text, roomModel, new Date());
    }

    private MessageModel(String id, UserModel user, String text, RoomModel roomModel, Date createdAt) {
        this.id = id;
        this.text = text;
        this.userModel = user;
        this.roomModel = roomModel;
        this.createdAt = createdAt;
    }

    /**
     * The creation time is the current time, and the message starts unsent.
     */
    public MessageModel(String id, UserModel userModel, String text, UserModel receiver) {
        this(id, userModel, text, receiver, new Date(), false);
    }

    public MessageModel(String id, UserModel userModel, String text, UserModel receiver, Date createdAt, boolean isSentSuccess) {
        this.id = id;
        this.text = text;
        this.userModel = userModel;
        this.receiver = receiver;
        this.createdAt = createdAt;
        this.isSentSuccess = isSentSuccess;
    }

    public static MessageModel fromJson(String jsonStr) {
        GsonBuilder builder = new GsonBuilder();
        // The pattern gives month abbreviation, day, year and a 12-hour time with an AM/PM marker.
        // toJson uses the same pattern, and both must change together or stored messages stop
        // parsing.
        builder.setDateFormat("MMM dd, yyyy hh:mm:ss aa");
        return builder.create().fromJson(jsonStr, MessageModel.class);
    }

    public static String toJson(MessageModel m) {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("MMM dd, yyyy hh:mm:ss aa");
        // Fields that were never set, such as voice, are left out of the output by Gson's default
        // null handling.
        return builder.create().toJson(m);
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setSentSuccess(boolean sentSuccess) {
        isSentSuccess = sentSuccess;
    }

    @Override
    public String getImageUrl() {

        // Returns null when no image is attached. For an image url of "abc" it returns
        // postImageUrl followed by "abc.jpg".
        return image == null ? null : ImageUrls.postImageUrl + image.url + ".jpg";
    }

    public Image getImage() {
        return image;
    }

    public UserModel getReceiver() {
        return receiver;
    }

    public RoomModel getRoomModel() {
        return roomModel;
    }

    public boolean isSentSuccess() {
        return isSentSuccess;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public UserModel getUser() {
        return userModel;
    }

    /**
     * Holds only the part placed between the base URL and ".jpg"; getImageUrl adds both.
     */
    public static class Image {
        private String url;

        public Image(String url) {
            this.url = url;
        }
    }

    public static class Voice {
        private String url;
        private int duration;
    }
}
