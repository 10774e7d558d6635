/*
 * Receives Firebase Cloud Messaging callbacks. A new token re-runs LoginTask with the stored
 * user's id and password plus that token. Each data message is routed by its type value. Chat
 * messages are URL-decoded, parsed into the chat MessageModel, stored through ChatDatabaseHelper
 * and posted on EventBus, with a notification only under further checks. Settings payloads are
 * stored through AppPrefs, and update_live starts NetworkService with the get-all code. The
 * message, message_link and message_live types show notifications whose text is chosen by device
 * language.
 */
package com.galrilio.egyptianseries2.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.chat.model.MyInfoModel;
import com.galrilio.egyptianseries2.chat.model.event.UpdateDialog;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.MyNotificationManager;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.ChatDatabaseHelper;
import com.galrilio.egyptianseries2.xmpp.DeviceIdProvider;
import com.galrilio.egyptianseries2.xmpp.InstallSource;
import com.galrilio.egyptianseries2.network.LoginTask;

import timber.log.Timber;

import java.net.URLDecoder;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Handles FCM token refreshes and data messages. Payload values are read with getString, which
 * throws on a missing key. The single catch then logs the error and drops the rest of that message.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    /******************************************************************************/
    /************************* FCM **************************************/
    /******************************************************************************/

    public MyFcmListenerService() {
    }

    /**
     * Nothing happens for this token unless a user is logged in, because syncUserData needs the
     * stored id and password.
     */
    @Override
    public void onNewToken(String token) {
        syncUserData(token);
    }

    /**
     * Runs only for a logged-in user. The callback body is empty, so the login outcome is not
     * acted on here.
     */
    private void syncUserData(String token) {
        if (AccountManager2.isLoggedIn(getApplicationContext())) {

            //login with FCM
            MyInfoModel myInfoModel = AccountManager2.getCurrentUser(getApplicationContext());
            // LoginTask takes a context and a callback of (type, message, responseStr).
            LoginTask loginTask = new LoginTask(getApplicationContext(), (type, message, responseStr) -> {

            });
            // Argument order must match LoginTask: id, password, device id, token, version name,
            // install source.
            loginTask.execute(myInfoModel.getId(),
                    myInfoModel.getPassword(),
                    DeviceIdProvider.getDeviceId(getApplicationContext()),
                    token, AppUtils.getVersion(),
                    InstallSource.getInstallSource(getApplicationContext()));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // An empty data map skips all handling, so a message without data does nothing here.
        if (remoteMessage.getData().size() > 0) {
            try {
                // FCM data values are all strings, so each field is read with getString.
                JSONObject json = new JSONObject(remoteMessage.getData());

                // A blank type skips every case. A type not matched by any case label falls
                // through the switch with no action.
                if (!StringUtils.isBlank(json.getString("type"))) {
                    switch (json.getString("type")) {
                        // For message_chat, the data value holds a URL-encoded chat message that
                        // MessageModel.fromJson parses.
                        case "message_chat": {
                            // These checks run before decoding. A logged-out device or empty data
                            // drops the payload without any log line.
                            if (AccountManager2.isLoggedIn(getApplicationContext()) && !AppUtils.isEmpty(json.getString("data"))) {
                                // Decoded as UTF-8 with form-encoding rules, so "a%2Bb" becomes
                                // "a+b" while "a+b" becomes "a b".
                                String decodedValue = URLDecoder.decode(json.getString("data"), "UTF-8");
                                MessageModel messageModel = MessageModel.fromJson(decodedValue);

                                // isChatOpened stays false for messages sent by the current user.
                                // Those are therefore saved again below and posted on EventBus
                                // like any other.
                                boolean isChatOpened = false;
                                if (messageModel.getUser().getId().equals(AccountManager2.getCurrentUser(getApplicationContext()).getId())) {
                                    // this msg was sent by us, change the status to success
                                    messageModel.setSentSuccess(true);

                                    //update msg status to success
                                    AccountManager2.saveChatMessage(getApplicationContext(), messageModel);
                                } else if (AccountManager2.isChatOpen(getApplicationContext(), messageModel.getUser())) {
                                    //the chat window of this msg is currently open, the msg will be shown in the chat window, so do not show notification
                                    isChatOpened = true;
                                }

                                // When the open chat window covers the sender, the message is
                                // neither stored here nor posted on EventBus.
                                if (!isChatOpened) {
                                    ChatDatabaseHelper databaseHelper = new ChatDatabaseHelper(getApplicationContext());
                                    // A false return skips only the notification. The two EventBus
                                    // posts below still run.
                                    if (databaseHelper.saveMessage(messageModel)) {

                                        // prevent showing notification if the chat room is open
                                        if (MyApplication.openChatUserId == null ||
                                                !MyApplication.openChatUserId.equals(messageModel.getUser().getId())) {

                                            // All four checks must pass: the friend's mute flag is
                                            // the string "0", the user is still logged in, message
                                            // notifications are enabled, and the saved settings do
                                            // not demand a forced update.
                                            if (databaseHelper.isFriendMuted(messageModel.getUser()).equals("0") &&
                                                    AccountManager2.isLoggedIn(getApplicationContext()) &&
                                                    AppPrefs.isMessagesNotifications(getApplicationContext()) &&
                                                    !AppPrefs.getSettings(getApplicationContext()).isForceUpdate())
                                                MyNotificationManager.showChatNotification(getApplicationContext(),
                                                        messageModel.getUser().getName(),
                                                        messageModel.getText(),
                                                        messageModel.getCreatedAt(),
                                                        messageModel.getUser().getAvatar(),
                                                        decodedValue,
                                                        messageModel.getReceiver().getId());
                                        }
                                    }
                                    // Two events go out, the message itself and an UpdateDialog
                                    // wrapping it, and each reaches subscribers of its own type.
                                    EventBus.getDefault().post(messageModel);
                                    EventBus.getDefault().post(new UpdateDialog(messageModel));
                                }

                                // Logged for every chat message that passed the login and data
                                // checks, including ones whose chat is open.
                                Timber.d("xmpp: MyFcmListenerService: MessageModel %n ID = %s %n Text = %s %n Date = %s %n SenderID = %s %n SenderName = %s %n SenderImage = %s"
                                        , messageModel.getId(), messageModel.getText(), messageModel.getCreatedAt(), messageModel.getUser().getId(), messageModel.getUser().getName(), messageModel.getUser().getAvatar());
                            }
                        }
                        // Without this break, a chat message would fall through into the settings
                        // case.
                        break;
                        // settings and update_settings share one path: the raw settings string is
                        // passed to AppPrefs.setSettings.
                        case "settings":
                        case "update_settings":
                            AppPrefs.setSettings(getApplicationContext(), json.getString("settings"));

                            break;
                        case "update_live":
                            // Uses the same SERVICE_CODE_GET_ALL extra that
                            // NetworkService.startGetAll sets, so both routes run fetchAll on the
                            // service's worker thread.
                            Intent intent = new Intent(this, NetworkService.class);
                            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_GET_ALL");
                            this.startService(intent);
                            break;
                        // message and message_normal share one path, shown only while normal
                        // notifications are enabled.
                        case "message":
                        case "message_normal":
                            if (AppPrefs.isNormalNotifications(getApplicationContext())) {
                                // An Arabic locale uses message. Other locales prefer message_en
                                // and fall back to message when it is blank. For example, language
                                // "fr" with message_en "" and message "x" shows "x".
                                if (Locale.getDefault().getLanguage().equals("ar")) {
                                    // In Arabic, a blank message shows nothing and message_en is
                                    // not consulted.
                                    if (!StringUtils.isBlank(json.getString("message"))) {
                                        MyNotificationManager.showMessageNotification(getApplicationContext(), json.getString("message"));

                                    }

                                } else {
                                    // message_en is read first, so in this branch that key must be
                                    // present even when only message is filled.
                                    if (!StringUtils.isBlank(json.getString("message_en"))) {
                                        MyNotificationManager.showMessageNotification(getApplicationContext(), json.getString("message_en"));

                                    } else {
                                        if (!StringUtils.isBlank(json.getString("message"))) {
                                            MyNotificationManager.showMessageNotification(getApplicationContext(), json.getString("message"));

                                        }
                                    }

                                }
                            }


                            break;
                        // Uses the same language choice as message, but a non-blank url is also
                        // required before anything is shown.
                        case "message_link":
                            // This break leaves the switch, skipping the rest of the case when
                            // normal notifications are off.
                            if (!AppPrefs.isNormalNotifications(getApplicationContext())) {
                                break;
                            }
                            if (Locale.getDefault().getLanguage().equals("ar")) {
                                if (!StringUtils.isBlank(json.getString("message"))) {
                                    if (!StringUtils.isBlank(json.getString("url"))) {
                                        MyNotificationManager.showUrlNotification(getApplicationContext(), json.getString("message"), json.getString("url"));

                                    }
                                }

                            } else {
                                // The url check is nested, so with message_en filled and url blank
                                // nothing is shown and the message fallback is not tried.
                                if (!StringUtils.isBlank(json.getString("message_en"))) {
                                    if (!StringUtils.isBlank(json.getString("url"))) {
                                        MyNotificationManager.showUrlNotification(getApplicationContext(), json.getString("message_en"), json.getString("url"));

                                    }

                                } else {
                                    if (!StringUtils.isBlank(json.getString("message"))) {
                                        if (!StringUtils.isBlank(json.getString("url"))) {
                                            MyNotificationManager.showUrlNotification(getApplicationContext(), json.getString("message"), json.getString("url"));

                                        }
                                    }
                                }

                            }

                            break;
                        // Builds a LiveModel from ten channel values and shows a notification
                        // carrying the text and the model's JSON.
                        case "message_live":
                            if (!AppPrefs.isNormalNotifications(getApplicationContext())) {
                                break;

                            }
                            if (Locale.getDefault().getLanguage().equals("ar")) {
                                // The text and all ten channel values must be non-blank. One empty
                                // value drops the whole notification.
                                if (!StringUtils.isBlank(json.getString("message")) &&
                                        !StringUtils.isBlank(json.getString("live_type")) &&
                                        !StringUtils.isBlank(json.getString("live_id_live")) &&
                                        !StringUtils.isBlank(json.getString("live_name")) &&
                                        !StringUtils.isBlank(json.getString("live_url")) &&
                                        !StringUtils.isBlank(json.getString("agent")) &&
                                        !StringUtils.isBlank(json.getString("live_img_url")) &&
                                        !StringUtils.isBlank(json.getString("live_id_topic")) &&
                                        !StringUtils.isBlank(json.getString("live_name_topic")) &&
                                        !StringUtils.isBlank(json.getString("live_name_local_topic")) &&
                                        !StringUtils.isBlank(json.getString("live_img_url_topic"))) {

                                    // Only the Arabic branch logs the whole payload before
                                    // building the model.
                                    Timber.d("xmpp: MyFcmListenerService: MessageModel %n ID = %s ", json);


                                    // Argument order follows the LiveModel constructor: type,
                                    // id_live, name, url, agent, img_url, then the four topic
                                    // values. Payload keys carry a live_ prefix, except agent.
                                    LiveModel liveModel = new LiveModel(
                                            json.getString("live_type"),
                                            json.getString("live_id_live"),
                                            json.getString("live_name"),
                                            json.getString("live_url"),
                                            json.getString("agent"),
                                            json.getString("live_img_url"),
                                            json.getString("live_id_topic"),
                                            json.getString("live_name_topic"),
                                            json.getString("live_name_local_topic"),
                                            json.getString("live_img_url_topic"));

                                    // The model is serialised with Gson, so its keys are the field
                                    // names and not the payload keys. For example, live_id_live
                                    // "12" becomes "id_live":"12".
                                    MyNotificationManager.showLiveModelNotification(getApplicationContext(), json.getString("message"), LiveModel.toJson(liveModel));
                                    Timber.d("testt %n data = %s ", LiveModel.toJson(liveModel));

                                }

                            } else {
                                // If message_en or any channel value is blank, the else branch
                                // retries with message and checks the channel values again.
                                if (!StringUtils.isBlank(json.getString("message_en")) &&
                                        !StringUtils.isBlank(json.getString("live_type")) &&
                                        !StringUtils.isBlank(json.getString("live_id_live")) &&
                                        !StringUtils.isBlank(json.getString("live_name")) &&
                                        !StringUtils.isBlank(json.getString("live_url")) &&
                                        !StringUtils.isBlank(json.getString("agent")) &&
                                        !StringUtils.isBlank(json.getString("live_img_url")) &&
                                        !StringUtils.isBlank(json.getString("live_id_topic")) &&
                                        !StringUtils.isBlank(json.getString("live_name_topic")) &&
                                        !StringUtils.isBlank(json.getString("live_name_local_topic")) &&
                                        !StringUtils.isBlank(json.getString("live_img_url_topic"))) {

                                    LiveModel liveModel = new LiveModel(
                                            json.getString("live_type"),
                                            json.getString("live_id_live"),
                                            json.getString("live_name"),
                                            json.getString("live_url"),
                                            json.getString("agent"),
                                            json.getString("live_img_url"),
                                            json.getString("live_id_topic"),
                                            json.getString("live_name_topic"),
                                            json.getString("live_name_local_topic"),
                                            json.getString("live_img_url_topic"));

                                    // Shows message_en as the text, together with the same model
                                    // JSON.
                                    MyNotificationManager.showLiveModelNotification(getApplicationContext(), json.getString("message_en"), LiveModel.toJson(liveModel));
                                    Timber.d("testt %n data = %s ", LiveModel.toJson(liveModel));


                                } else {
                                    // A blank channel value fails here too, so only a blank
                                    // message_en is rescued by falling back to message.
                                    if (!StringUtils.isBlank(json.getString("message")) &&
                                            !StringUtils.isBlank(json.getString("live_type")) &&
                                            !StringUtils.isBlank(json.getString("live_id_live")) &&
                                            !StringUtils.isBlank(json.getString("live_name")) &&
                                            !StringUtils.isBlank(json.getString("live_url")) &&
                                            !StringUtils.isBlank(json.getString("agent")) &&
                                            !StringUtils.isBlank(json.getString("live_img_url")) &&
                                            !StringUtils.isBlank(json.getString("live_id_topic")) &&
                                            !StringUtils.isBlank(json.getString("live_name_topic")) &&
                                            !StringUtils.isBlank(json.getString("live_name_local_topic")) &&
                                            !StringUtils.isBlank(json.getString("live_img_url_topic"))) {

                                        LiveModel liveModel = new LiveModel(
                                                json.getString("live_type"),
                                                json.getString("live_id_live"),
                                                json.getString("live_name"),
                                                json.getString("live_url"),
                                                json.getString("agent"),
                                                json.getString("live_img_url"),
                                                json.getString("live_id_topic"),
                                                json.getString("live_name_topic"),
                                                json.getString("live_name_local_topic"),
                                                json.getString("live_img_url_topic"));

                                        MyNotificationManager.showLiveModelNotification(getApplicationContext(), json.getString("message"), LiveModel.toJson(liveModel));
                                        Timber.d("testt %n data = %s ", LiveModel.toJson(liveModel));


                                    }
                                }
                            }


                            break;
                    }

                }


            } catch (Exception e) {
                // Exceptions from the called helpers, the URL decoder and message parsing also end
                // up here, not only missing keys.
                Timber.d("MyFcmListenerService: onMessageReceived: error = %s", e.getMessage());
            }
        }
    }
}
