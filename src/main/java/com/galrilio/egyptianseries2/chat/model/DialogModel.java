/*
 * Adapts one chat conversation to ChatKit's IDialog. The id, name, members, last message and
 * unread count are fixed at construction, while mute and online state have setters for later
 * updates. The dialog photo is not stored; it is built from the id on each call.
 */
package com.galrilio.egyptianseries2.chat.model;

import com.stfalcon.chatkit.commons.models.IDialog;

import com.galrilio.egyptianseries2.xmpp.ImageUrls;

import java.util.ArrayList;

public class DialogModel implements IDialog<MessageModel> {
    private MessageModel lastMessageModel;
    /**
     * Mute state is kept as a String and passes unchanged through the constructor, setMuted and
     * getMuted.
     */
    private String isMuted;
    private String id;
    private String dialogName;
    private ArrayList<UserModel> userModels;
    /**
     * No setter exists, so a new unread count needs a new DialogModel.
     */
    private int unreadCount;
    private boolean isOnline;

    public DialogModel(String id, String dialogName, ArrayList<UserModel> userModels,
                       MessageModel lastMessageModel, int unreadCount, boolean isOnline, String isMuted) {
        this.id = id;
        this.dialogName = dialogName;
        this.userModels = userModels;
        this.lastMessageModel = lastMessageModel;
        this.unreadCount = unreadCount;
        this.isOnline = isOnline;
        this.isMuted = isMuted;
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    public void setMuted(String muted) {
        isMuted = muted;
    }


    public void setOnline(boolean online) {
        isOnline = online;
    }

    @Override
    public ArrayList<UserModel> getUsers() {
        return userModels;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }


    @Override
    public String getDialogPhoto() {
        // For id "42" this returns profileImageUrl followed by "42.jpg"; a null id gives
        // "null.jpg".
        return ImageUrls.profileImageUrl + getId() + ".jpg";
    }

    @Override
    public MessageModel getLastMessage() {
        return lastMessageModel;
    }

    public String getMuted() {

        return isMuted;
    }

    public boolean isOnline() {
        return isOnline;
    }

    @Override
    public String getId() {
        return id;
    }


}
