/*
 * Image base URLs for services, rooms, profiles and posts, each the app's file server URL plus a
 * fixed path, computed once when the class is initialised.
 */
package com.galrilio.egyptianseries2.xmpp;

import com.galrilio.egyptianseries2.MyApplication;

public class ImageUrls {

	public static final String servicesImageUrl = MyApplication.fileServerUrl + "lana/img/services/";
	public static final String roomImageUrl = MyApplication.fileServerUrl + "lana/img/rooms/";
	public static final String profileImageUrl = MyApplication.fileServerUrl + "lana/img/users/profiles/";
	public static final String postImageUrl = MyApplication.fileServerUrl + "lana/img/users/posts/";
	
}
