/*
 * Represents a chat user for ChatKit by id, an optional name and a gender code, and converts it to
 * and from JSON with Gson. The avatar URL and the email string are derived from the id on each
 * call.
 */
package com.galrilio.egyptianseries2.chat.model;

import com.google.gson.Gson;
import com.stfalcon.chatkit.commons.models.IUser;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.ImageUrls;

public class UserModel implements IUser {

    private String id;
    private String name;
    private String gender;

    /**
     * Name and gender stay null with this constructor.
     */
    public UserModel(String id) {

        this.id = id;
    }

    public UserModel(String id, String name) {
        this.id = id;
        this.name = name;
        // Without a gender argument, the code "u" is stored.
        this.gender = "u";
    }

    public UserModel(String id, String name, String gender) {
        this.id = id;
        this.name = name;
        this.gender = gender;
    }


    public static UserModel fromJson(String jsonStr) {
        return new Gson().fromJson(jsonStr, UserModel.class);
    }

    public static String toJson(UserModel u) {
        return new Gson().toJson(u);
    }

    @Override
    public String getAvatar() {
        return ImageUrls.profileImageUrl + getId() + ".jpg";
    }

    public int getDefaultAvatarRes() {
        // Each branch of the ternary yields ic_account_default, so the returned drawable does not
        // depend on gender.
        return AppUtils.isEmpty(gender) ? R.drawable.ic_account_default :
                (gender.equals("m") ? R.drawable.ic_account_default : R.drawable.ic_account_default);
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        // Appends a fixed domain suffix to the id; a null id gives a string starting with "null".
        return id + "@domainname";
    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }
}
