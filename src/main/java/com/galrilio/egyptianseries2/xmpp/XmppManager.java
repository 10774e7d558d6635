/*
 * Runs one Smack XMPP TCP connection for the app's chat: it builds the connection either for login
 * or for account registration, starts it through ConnectTask, and once authenticated sets up
 * carbons, the private-message listener, the server block list, offline messages, presence and the
 * resending of queued messages. Results reach callers as EventBus posts (ConnectionEvent strings,
 * MessageModel, Rooms, Services, GroupMembers, FriendsStatus and others), not as return values.
 * Connection and login state are written into ConnectXmpp's static fields by the two listener
 * classes at the bottom. initForLogin or initForRegistration must run before connectConnection,
 * because they create the connection and attach the matching listener, and most public methods
 * return early while the connection is null. Group chat runs joinChatRoom, then configRoom (group
 * listener plus a repeating room task), and exitFromRoom undoes those steps.
 */
package com.galrilio.egyptianseries2.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.chat.model.RoomModel;
import com.galrilio.egyptianseries2.chat.model.ServiceModel;
import com.galrilio.egyptianseries2.chat.model.UserModel;
import com.galrilio.egyptianseries2.chat.model.event.BlockEvent;
import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;
import com.galrilio.egyptianseries2.chat.model.event.FriendOnlineStatus;
import com.galrilio.egyptianseries2.chat.model.event.FriendsStatus;
import com.galrilio.egyptianseries2.chat.model.event.GroupMembers;
import com.galrilio.egyptianseries2.chat.model.event.MyOnlineStatus;
import com.galrilio.egyptianseries2.chat.model.event.Rooms;
import com.galrilio.egyptianseries2.chat.model.event.Services;
import com.galrilio.egyptianseries2.chat.model.event.UpdateDialog;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.network.SendMessageTask;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.MyNotificationManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import timber.log.Timber;
import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one connection at a time in the connection field. Listeners and managers are kept in
 * fields so that each setup step can detach its previous listener before attaching a new one.
 */
public class XmppManager {
    /**
     * Static, so one room-polling timer is shared by every instance. configRoom replaces it, and
     * exitFromRoom and the login listener's close callbacks cancel it.
     */
    private static Timer timer;
    /**
     * Read only by the delayed retry in reconnect(). When it is false, a scheduled retry does
     * nothing.
     */
    public boolean enabled = true;
    int occupantsCount;
    private Context context;
    /**
     * Rebuilt on each uploadImage call. The Volley request reads this reference when it is
     * created.
     */
    private JSONObject jsonBody;
    /**
     * Created lazily on the first upload that has a context. Each successful upload clears its
     * cache.
     */
    private RequestQueue requestQueue;
    /**
     * These values are stored in ConnectXmpp.loginState by the listener callbacks below.
     */
    public enum LoginState {
        LOGGED_IN, LOGGED_OUT
    }
    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }
    /**
     * Kept so that getFriendsStatus and removeRosterListener can detach the previous roster
     * listener before a new one is added.
     */
    private RosterListener rosterListener;
    /**
     * Replaced by each receiveStanza call and removed in disconnectConnection, so only one
     * private-message listener stays attached.
     */
    private StanzaListener stanzaListener;
    /**
     * Replaced by each receiveGroupMessages call and removed in exitFromRoom.
     */
    private StanzaListener groupMessageListener;
    /**
     * Null until initForLogin or initForRegistration runs, and replaced by a new object on every
     * such call, including the switch inside register(). It is package-visible.
     */
    AbstractXMPPConnection connection;
    /**
     * Set by the initFor methods. register() reuses username and password to log in right after it
     * creates the account.
     */
    private String password, username, name;
    private Roster roster;
    /**
     * Single instances, so the exact object attached in initForLogin and initForRegistration can
     * be removed later. register() and disconnectConnection rely on this.
     */
    private LoginConnectionListener loginListener = new LoginConnectionListener();
    private RegisterConnectionListener registerListener = new RegisterConnectionListener();
    /**
     * Assigned only in LoginConnectionListener.authenticated, so it stays null until the first
     * successful login. getBlockedUserList checks for that case.
     */
    private PrivacyListManager privacyListManager;
    private PrivacyListListener privacyListListener;
    /**
     * Replaced on each sendPing call after the old one is unregistered.
     */
    private PingFailedListener pingFailedListener;
    /**
     * Reassigned by every room method. sendGroupChat, exitFromRoom and joinChatRoom's success
     * check act on whichever room was set last in multiUserChat.
     */
    MultiUserChatManager multiUserChatManager;
    private MultiUserChat multiUserChat;
    RoomInfo roomInfo;


    /**
     * Only stores the context and logs the current ConnectXmpp states. No connection exists until
     * one of the initFor methods is called.
     */
    public XmppManager(Context context) {
        this.context = context;
        Timber.d("xmpp: MyXMPP Constructor %n ConnectionState = %s %n LoggedInState = %s",
                ConnectXmpp.getConnectionState().equals(ConnectionState.CONNECTED),
                ConnectXmpp.getLoginState().equals(LoginState.LOGGED_IN));
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and Base64-encodes it with the DEFAULT flag,
     * which inserts line breaks. It posts the JSON {name, image, type:"post"} to the base URL plus
     * "uploadImage". The chat message goes out through ConnectXmpp.sendPrivateMessage only inside
     * the success callback. A failed upload is only logged, so that message is not sent by this
     * path.
     */
    private void uploadImage(Bitmap thumbnailImageBitmap, String imageName, MessageModel messageModel) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        thumbnailImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();
        String imageEncoded = Base64.encodeToString(bytes, Base64.DEFAULT);

        try {
            // If a put throws, the request below is still built with whatever this object holds at
            // that point.
            jsonBody = new JSONObject();
            jsonBody.put("name", imageName);
            jsonBody.put("image", imageEncoded);
            jsonBody.put("type", "post");
        } catch (JSONException e) {
            Timber.d("xmpp: uploadImage: error %s", e.getMessage());
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppPrefs.getSettings(context).getBaseUrl() + "uploadImage", jsonBody,
                response -> {
                    ConnectXmpp.sendPrivateMessage(context, MessageModel.toJson(messageModel));
                    // Runs after every successful upload, so cached responses in the shared queue
                    // are dropped each time.
                    requestQueue.getCache().clear();
                },
                volleyError -> Timber.d("xmpp: uploadImage: volleyError %s", volleyError.getMessage())
        );
        // With a null context the request is built but never queued, so nothing is sent and the
        // success callback never runs.
        if (context != null) {
            // One queue for every upload, so no worker threads pile up.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(jsonObjectRequest);
        }

    }
    private void addFriend( String id, String name) {
        Timber.d("xmpp: addFriend: %s",name);
        if (connection == null) {
            Timber.d("xmpp: addFriend: connection == null");
            return;
        }
        try {
            Roster roster = Roster.getInstanceFor(connection);
            if (!roster.isLoaded()) {
                try {
                    // Blocks until the server returns the roster. If loading fails, the code still
                    // tries createEntry below.
                    roster.reloadAndWait();
                } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException |
                        InterruptedException e) {
                    Timber.d("xmpp: addFriend: error = %s", e.getMessage());
                }
            }
            try {
                // The null groups argument adds the entry without any roster group.
                roster.createEntry(id + "@domainname", name, null);
            } catch (SmackException.NotLoggedInException | SmackException.NoResponseException |
                    XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                Timber.d("xmpp: addFriend: error = %s", e.getMessage());
            }
        } catch (Throwable e) {
            Timber.d("xmpp: addFriend: error = %s",e.getMessage());
        }
    }
    /**
     * Registers the group-message listener again, then swaps the shared timer. The old timer is
     * cancelled first, so only one RoomInfoTask keeps running across all instances. The new task
     * starts at once (delay 0) and repeats every 4000 ms until it is cancelled.
     */
    private void configRoom(String roomId) {
        Timber.d("xmpp: configRoom: %s", roomId);
        receiveGroupMessages();
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new RoomInfoTask(this, roomId), 0, 4000);
    }
    // true when a HEAD request to the url answers 200
    private static boolean checkUrl(String url){
        boolean valid= false;
        try {
            // This is a static, process-wide setting. It stays off for every HttpURLConnection
            // created afterwards, so a redirect answer is seen here as its 3xx code.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("HEAD");
            // Only status 200 counts. For example, 301, 204 and 404 all return false, and any
            // exception (bad URL, no network) also leaves false. The call blocks the calling
            // thread until the server answers.
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                valid= true;

        }catch (Exception e){
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Reads the "name" attribute through in-band registration. It returns "" when there is no
     * connection or the query fails. Both login-success events carry this value.
     */
    private String getAccountName() {
        if (connection == null) {
            Timber.d("xmpp: getName: connection == null");
            return "";
        }
        try {
            AccountManager accountManager = AccountManager.getInstance(connection);
            return accountManager.getAccountAttribute("name");
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
            Timber.d("xmpp: getName: error = %s", e.getMessage());
        } catch (Throwable e) {
            Timber.d("xmpp: getName: error = %s",e.getMessage());
        }
        return "";
    }

    /**
     * Logs in with the stored credentials and, on success, starts pinging. Success fires
     * LoginConnectionListener.authenticated, which does all later setup. On failure it posts
     * BROADCAST_LOGIN_ERROR. Automatic reconnection with a fixed 1-second delay is switched on in
     * both cases, because these lines run after the try block.
     */
    private void login() {
        Timber.d("xmpp: login");
        try {
            connection.login(this.username, this.password);
            sendPing();
        } catch (SmackException | IOException | XMPPException e) {
            Timber.d("xmpp: login: error %s", e.getMessage());
            EventBus.getDefault().post(new ConnectionEvent("BROADCAST_LOGIN_ERROR"));
        }
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.enableAutomaticReconnection();
        reconnectionManager.setFixedDelay(1);

    }

    /**
     * Resends queued messages. A message with no image, or whose image URL answers 200, goes
     * straight to sendStanza. Any other message has its thumbnail reloaded by message id and
     * uploaded, and it is sent only when the upload succeeds. For example, with three queued
     * messages where one image URL returns 404, two are sent now and one waits for its upload.
     */
    private void sendPendingMessages() {
       ArrayList<MessageModel> pendingMessages = AccountManager2.getPendingMessages(context);
        for (int i = 0; i < pendingMessages.size(); i++) {
            // Short-circuit evaluation means the blocking checkUrl request runs only for messages
            // that carry an image.
            if (pendingMessages.get(i).getImage() == null || checkUrl(pendingMessages.get(i).getImageUrl())) {
                sendStanza(MessageModel.toJson(pendingMessages.get(i)));
            } else {
                Bitmap thumbnailImage = ImageUtils.loadBitmap(context, pendingMessages.get(i).getId(), R.drawable.ic_image_default);
                uploadImage(thumbnailImage, pendingMessages.get(i).getId(), pendingMessages.get(i));
            }
        }
    }
    /**
     * Handles GROUPCHAT stanzas. The body is parsed as plain JSON, unlike private messages, which
     * pass through MessageCipher first. Each parsed message is marked as sent and posted on the
     * EventBus. Group messages are not saved to the chat database here.
     */
    private void receiveGroupMessages() {

        Timber.d("xmpp: receiveGroupMessages");
        if(connection == null){
            Timber.d("xmpp: receiveGroupMessages: connection == null");
            return;
        }
        // Detaching the old listener first keeps configRoom, which runs on every join, from
        // stacking listeners and posting each message twice.
        if(groupMessageListener != null)
            connection.removeSyncStanzaListener(groupMessageListener);

        StanzaFilter packetFilter = MessageTypeFilter.GROUPCHAT;
        groupMessageListener = packet -> {
            Message message = (Message) packet;
            // Stanzas without a body are ignored.
            if (message.getBody() != null ) {
                try {
                    Timber.d("xmpp: receiveGroupMessages: message.getBody() = %s",message.getBody());
                    MessageModel messageModel = MessageModel.fromJson(message.getBody());
                    messageModel.setSentSuccess(true);
                    EventBus.getDefault().post(messageModel);
                    Timber.d("xmpp: receiveGroupMessages: MessageModel %n ID = %s %n Text = %s %n Date = %s %n SenderID = %s %n SenderName = %s %n SenderImage = %s",
                            messageModel.getId(), messageModel.getText(),
                            messageModel.getCreatedAt(), messageModel.getUser().getId(), messageModel.getUser().getName(),
                             messageModel.getUser().getAvatar());
                }catch (Exception e){
                    // A body that does not parse as a MessageModel is only logged, so that message
                    // is dropped.
                    Timber.d("xmpp: receiveGroupMessages: error = %s",e.getMessage());
                    Timber.d("xmpp: receiveGroupMessages: error = %s",e.getLocalizedMessage());
                    Timber.d("xmpp: receiveGroupMessages: error = %s",e.toString());
                    if (e.getCause() != null)
                        Timber.d("xmpp: receiveGroupMessages: error = %s",e.getCause().getMessage());
                }
                catch (Throwable e) {
                    Timber.d("xmpp: receiveGroupMessages: error = %s",e.getMessage());
                }
            }

        };
        connection.addSyncStanzaListener(groupMessageListener, packetFilter);
    }

    /**
     * Handles one-to-one messages. Each body is decoded with MessageCipher, parsed, marked as sent
     * and posted. The conversation partner is chosen, added to the roster and the message is
     * saved. A notification may then be shown, and an UpdateDialog is posted. Any exception inside
     * the listener is logged and ends handling of that stanza at that point.
     */
    private void receiveStanza() {
        if(stanzaListener != null && connection != null)
            connection.removeSyncStanzaListener(stanzaListener);
        try {

            Timber.d("xmpp: receiveStanza");
            // This is a static default. With accept_all, rosters approve every incoming
            // subscription request on their own.
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
            StanzaFilter packetFilter = MessageTypeFilter.NORMAL_OR_CHAT;
            stanzaListener = packet -> {
                Message message = (Message) packet;
                if (message.getBody() != null ) {
                    try {
                        String decryptedMsg = MessageCipher.decode(message.getBody());
                        MessageModel messageModel = MessageModel.fromJson(decryptedMsg);
                        messageModel.setSentSuccess(true);
                        EventBus.getDefault().post(messageModel);
                        String id, name;
                        // save receiver message
                        if (messageModel.getUser().getId().equals(AccountManager2.getAccount(context).getUsername())) {
                            AccountManager2.saveAccountMessage(context, messageModel);
                            id = messageModel.getReceiver().getId();
                            name = messageModel.getReceiver().getName();
                        } else {
                            id = messageModel.getUser().getId();
                            name = messageModel.getUser().getName();
                        }

                        addFriend(id, name);
                        // A new helper is created for every incoming message.
                        ChatDatabaseHelper chatDatabaseHelper = new ChatDatabaseHelper(context);
                        // The notification block runs only when saveMessage returns true. For a
                        // message from 34, it needs all of these: the open chat is not user 34,
                        // isFriendMuted returns "0", account and app message notifications are
                        // both on, and no forced update is flagged. Failing any one of them shows
                        // nothing.
                        if (chatDatabaseHelper.saveMessage(messageModel)) {
                            boolean chatNotOpen = MyApplication.openChatUserId == null || !MyApplication.openChatUserId.equals(messageModel.getUser().getId());
                            if (chatNotOpen && chatDatabaseHelper.isFriendMuted(messageModel.getUser()).equals("0")) {
                                if (AccountManager2.isNotificationsEnabled(context)) {
                                    if (AppPrefs.isMessagesNotifications(context)) {
                                        if (!AppPrefs.getSettings(context).isForceUpdate()) {
                                            MyNotificationManager.showChatNotification(context, messageModel.getUser().getName(), messageModel.getText(),
                                                    messageModel.getCreatedAt(), messageModel.getUser().getAvatar(), decryptedMsg, messageModel.getReceiver().getId());
                                        }

                                    }
                                }
                            }
                        }

                        // Posted whether or not the database save succeeded.
                        EventBus.getDefault().post(new UpdateDialog(messageModel));
                        Timber.d("xmpp: receiveStanza: MessageModel %n ID = %s %n Text = %s %n Date = %s %n SenderID = %s %n SenderName = %s %n SenderImage = %s",
                                messageModel.getId(), messageModel.getText(),
                                messageModel.getCreatedAt(), messageModel.getUser().getId(), messageModel.getUser().getName(),
                                messageModel.getUser().getAvatar());
                    }catch (Exception e){
                        Timber.d("xmpp: receiveStanza: error = %s",e.getMessage());
                    }
                }

            };
            connection.addSyncStanzaListener(stanzaListener, packetFilter);

        }catch (Throwable e) {
            Timber.d("xmpp: receiveStanza: error = %s",e.getMessage());
        }
    }

    /**
     * Called from RegisterConnectionListener.connected. It creates the account with the stored
     * username, password and "name" attribute. It then removes the registration listener,
     * disconnects, rebuilds the connection for login with the same credentials and connects again.
     * Server or connection errors post BROADCAST_REGISTER_ERROR and leave the registration
     * connection in place.
     */
    private void register() {
        Timber.d("xmpp: register");
        try {
            Map<String, String> attr = new HashMap<String, String>();
            attr.put("name", this.name);
            AccountManager accountManager = AccountManager.getInstance(connection);
            accountManager.sensitiveOperationOverInsecureConnection(true);
            accountManager.createAccount(this.username, this.password, attr);
            Timber.d("xmpp: register: success, name = %s", accountManager.getAccountAttribute("name"));
            // Removing the listener before disconnect keeps its connectionClosed from posting
            // BROADCAST_CONNECTION_ERROR and resetting ConnectXmpp state during this planned
            // switch.
            if (this.registerListener != null && this.connection != null)
                this.connection.removeConnectionListener(this.registerListener);
            this.connection.disconnect();
            // Replaces this.connection with a new object that carries loginListener. The
            // disconnected registration connection is no longer referenced here.
            initForLogin(this.username, this.password);
            connectConnection();

        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException |
                SmackException.NotConnectedException e) {
            Timber.d("xmpp: register: error %s", e.getMessage());
            EventBus.getDefault().post(new ConnectionEvent("BROADCAST_REGISTER_ERROR"));
        }


    }

    /**
     * PingManager is per connection, so the 5-second interval and the failure handler apply to the
     * current connection only. One ping is sent at once, and its result is not checked.
     */
    private void sendPing() {
        PingManager pingManager = PingManager.getInstanceFor(connection);
        pingManager.setPingInterval(5);
        try {
            pingManager.pingMyServer();
        } catch (SmackException.NotConnectedException e) {
            Timber.d("xmpp: sendPing: error = %s", e.getMessage());
        }
        // Unregistering the previous handler keeps repeated logins on the same connection down to
        // one PingFailureHandler.
        if (pingFailedListener != null) {
            pingManager.unregisterPingFailedListener(pingFailedListener);
        }
        pingFailedListener = new PingFailureHandler(this);
        pingManager.registerPingFailedListener(pingFailedListener);

    }

    /**
     * Takes a UserModel JSON string. It fetches the current block-list items (which also refreshes
     * the locally stored blocked users), appends a deny rule for the user's JID and uploads the
     * full list. It then makes that list active. On success it posts BlockEvent true, removes the
     * roster entry and deletes the local dialog. A server or connection error posts BlockEvent
     * false. Any other failure, such as bad JSON, is only logged, with no event.
     */
    public void blockFriend(String user) {
        try {
            UserModel friend = UserModel.fromJson(user);
            String username = friend.getId();

            Timber.d("xmpp: blockFriend: %s", username);
            List<PrivacyItem> privacyItems = getBlockedUserList();
            if (privacyItems == null) {
                privacyItems = new ArrayList<>();
            }
            // The order of each item in a list must be unique: the new one goes after the others.
            long order = 7;
            // Worked example: with no items the order stays 7. With items ordered 7 and 8, the new
            // item gets 9.
            for (PrivacyItem item : privacyItems) order = Math.max(order, item.getOrder() + 1);
            // The false argument makes this a deny rule for that JID.
            PrivacyItem friendBlocked = new PrivacyItem(PrivacyItem.Type.jid, username + "@domainname", false, order);
            privacyItems.add(friendBlocked);
            try {
                // The whole list is sent with every update, which is why the existing items were
                // loaded and kept above.
                privacyListManager.updatePrivacyList("BLOCK_LIST_6", privacyItems);
                privacyListManager.setActiveListName("BLOCK_LIST_6");
                Timber.d("xmpp: blockFriend: success");
                EventBus.getDefault().post(new BlockEvent(friend, true));
                deleteFriend(user);
                new ChatDatabaseHelper(context).deleteDialog(friend);
            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException |
                    SmackException.NotConnectedException e) {
                Timber.d("xmpp: blockFriend: error = %s", e.getMessage());
                EventBus.getDefault().post(new BlockEvent(friend, false));
            }
        } catch (Throwable e) {
            Timber.d("xmpp: blockFriend: error = %s", e.getMessage());
        }
    }

    /**
     * Stores the credentials and builds a TCP connection: TLS required, compression on, resource
     * "Android" plus the app version, the fixed service name, the host from settings and port
     * 5222. loginListener is attached to it. Nothing connects yet, because connectConnection must
     * follow. Any previous connection object is replaced without being disconnected here.
     */
    public void initForLogin(String xmppUserName, String xmppPassword) {
        Timber.d("xmpp: initForLogin");
        this.username = xmppUserName;
        this.password = xmppPassword;

        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration
                .builder();
        // The initial presence is turned off. setStatus(true) in authenticated() sends it after
        // carbons, listeners and the block list are set up.
        config.setSendPresence(false);
        config.setUsernameAndPassword(this.username, this.password);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setCompressionEnabled(true);
        config.setResource("Android" + AppUtils.getVersion());
        config.setServiceName("domainname");
        config.setHost(AppPrefs.getSettings(context).getXmppHost());
        config.setPort(5222);
        connection = new XMPPTCPConnection(config.build());
        connection.addConnectionListener(loginListener);
    }

    /**
     * Same build as initForLogin, except it stores the display name, keeps the default initial
     * presence and attaches registerListener. Because of that listener, connecting this connection
     * starts register() rather than a login.
     */
    public void initForRegistration(String xmppUserName, String xmppName, String xmppPassword) {
        Timber.d("xmpp: initForRegistration");
        this.username = xmppUserName;
        this.name = xmppName;
        this.password = xmppPassword;

        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration
                .builder();
        config.setUsernameAndPassword(this.username, this.password);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setCompressionEnabled(true);
        config.setResource("Android" + AppUtils.getVersion());
        config.setServiceName("domainname");
        config.setHost(AppPrefs.getSettings(context).getXmppHost());
        config.setPort(5222);
        connection = new XMPPTCPConnection(config.build());
        connection.addConnectionListener(registerListener);

    }


    /**
     * The type is always available, and only the mode changes. Examples: (true, app in foreground)
     * gives mode available, (true, background) gives away, and (false, anything) gives away.
     * Status text "Online" and priority 1 are sent in every case.
     */
    public void setStatus(boolean available) {
        Timber.d("xmpp: setStatus %s", available);
        if (connection == null) {
            Timber.d("xmpp: setStatus: connection == null");
            return;
        }

        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.away);
        if (available && MyApplication.inForeground) {
            presence.setMode(Presence.Mode.available);
        }

        presence.setStatus("Online");
        presence.setPriority(1);
        try {
            connection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            Timber.d("xmpp: setStatus: error = %s", e.getMessage());
        } catch (Throwable e) {
            Timber.d("xmpp: setStatus: error = %s", e.getMessage());
        }
    }

    /**
     * Only a missing connection object triggers ConnectXmpp.reconnect. An existing but
     * disconnected connection is only logged.
     */
    public void checkConnection() {
        if (connection == null) {
            Timber.d("xmpp: checkConnection: connection = null");
            ConnectXmpp.reconnect(context);
        } else
            Timber.d("xmpp: checkConnection: connection != null");
    }

    /**
     * Takes a UserModel JSON string and removes that user's JID from the roster, loading the
     * roster first if needed. Every failure is logged and swallowed. blockFriend calls it after a
     * successful block.
     */
    public void deleteFriend(String user) {
        Timber.d("xmpp: deleteFriend:");
        if (connection == null) {
            Timber.d("xmpp: deleteFriend: connection == null");
            return;
        }
        try {
            UserModel friend = UserModel.fromJson(user);
            String username = friend.getId();

            Roster roster = Roster.getInstanceFor(connection);
            if (!roster.isLoaded()) {
                try {
                    roster.reloadAndWait();
                } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException |
                        InterruptedException e) {
                    Timber.d("xmpp: deleteFriend: error = %s", e.getMessage());
                }
            }
            try {
                RosterEntry entry = roster.getEntry(username + "@domainname");
                roster.removeEntry(entry);
            } catch (SmackException.NotLoggedInException | SmackException.NoResponseException |
                    XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                Timber.d("xmpp: deleteFriend: error = %s", e.getMessage());
            }
        } catch (Throwable e) {
            Timber.d("xmpp: deleteFriend: error = %s",e.getMessage());
        }
    }


    /**
     * Hands this manager to ConnectTask. It assumes an initFor method has already created the
     * connection.
     */
    public void connectConnection() {
        Timber.d("xmpp: connectConnection");
        new ConnectTask(this).execute();
    }

    // ConnectTask calls this after a failed connect: try the same connection again after a delay
    void reconnect() {
        // The retry keeps the exact connection object that failed. It is skipped if enabled is
        // off, if an initFor call has since replaced the connection, or if that object has
        // connected in the meantime. Example: register() swaps the connection within the 5000 ms,
        // so the old retry does nothing.
        final AbstractXMPPConnection failed = connection;
        // Posting on the main looper runs the retry, and so the new ConnectTask start, on the UI
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (enabled && connection == failed && !failed.isConnected())
                connectConnection();
        }, 5000);
    }

    /**
     * Lists occupants of the given room, excluding the user and skipping anyone whose real JID the
     * room does not expose. It also makes this room the current multiUserChat. GroupMembers is
     * always posted, with an empty or partial list if an error occurs.
     */
    public void getRoomMembers(String roomId) {
        Timber.d("xmpp: getRoomMembers: %s ",roomId);
        if(connection == null){
            Timber.d("xmpp: getRoomMembers: connection == null");
            return;
        }
        List<UserModel> members = new ArrayList<>();
        try {
            multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            multiUserChat = multiUserChatManager.getMultiUserChat(roomId);
           for (String occupantJID : multiUserChat.getOccupants()) {
                Occupant occupant = multiUserChat.getOccupant(occupantJID);
                if(occupant.getJid() != null) {
                    // Example: the JID "34@domainname/res" splits to "34", which becomes the
                    // member id. The occupant's room nickname becomes the name.
                    String[] username = occupant.getJid().split("@domainname");
                    if (!username[0].equals(AccountManager2.getAccount(context).getUsername()) ) {
                        UserModel member = new UserModel(username[0], occupant.getNick());
                        members.add(member);
                        Timber.d("xmpp: getRoomMembers: UserModel %n ID = %s %n Name = %s %n Image = %s",
                                member.getId(), member.getName(), member.getAvatar());
                    }
                }
            }
        }catch (Exception e){
            Timber.d("xmpp: getRoomMembers: error = %s",e.getMessage());
        }
        catch (Throwable e) {
            Timber.d("xmpp: getRoomMembers: error = %s",e.getMessage());
        }
        EventBus.getDefault().post(new GroupMembers(members));
    }

    /**
     * Disconnecting first lets loginListener, which is still attached, run connectionClosed,
     * updating ConnectXmpp state, posting offline events and cancelling the room timer. The login
     * and private-message listeners are then detached. The group listener and registerListener are
     * not touched here.
     */
    public void disconnectConnection() {
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
            Timber.d("xmpp: disconnectConnection");
        }
        if (loginListener != null && connection != null)
            connection.removeConnectionListener(loginListener);
        if (stanzaListener != null && connection != null)
            connection.removeSyncStanzaListener(stanzaListener);

    }

    /**
     * Lists the rooms of one MUC service and sends one room-info request per room. Each RoomModel
     * gets a fixed maximum of 30 occupants and an image key taken from the room's local part. Any
     * exception ends the loop, and the rooms built so far are still posted.
     */
    public void getRoomsList(String host) {
        Timber.d("xmpp: getRoomsList: started");
        if(connection == null){
            Timber.d("xmpp: getRoomsList: connection == null");
            return;
        }
        List<RoomModel> rooms = new ArrayList<>();
        try {
            multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            Collection<HostedRoom> hostedRooms = multiUserChatManager.getHostedRooms(host);
            String[] hostName = host.split(".domainname");
            if (!hostedRooms.isEmpty()) {
                for (HostedRoom hostedRoom : hostedRooms) {
                    RoomInfo roomInfo = multiUserChatManager.getRoomInfo(hostedRoom.getJid());
                    String[] subStr = roomInfo.getRoom().split("@" + hostName[0] + ".domainname");
                    RoomModel roomModel = new RoomModel(roomInfo.getRoom(), roomInfo.getName(), roomInfo.getDescription(),
                            roomInfo.getSubject(), 30, roomInfo.getOccupantsCount(),
                            roomInfo.isPasswordProtected(), subStr[0]);

                    rooms.add(roomModel);
                    Timber.d("xmpp: getRoomsList: RoomModel %n ID = %s %n Name = %s %n Description = %s %n Topic = %s " +
                                    " %n OccupantsMax = %s %n OccupantsCount = %s %n Password = %s %n Image = %s",
                            roomModel.getId(), roomModel.getName(), roomModel.getDescription(), roomModel.getTopic(), roomModel.getMaxOccupants(),
                            roomModel.getNumOccupants(), roomModel.isPasswordProtected(), roomModel.getImageUrl());

                }
            }
        }catch (Exception e){
            Timber.d("xmpp: getRoomsList: error = %s",e.getMessage());
        }
        catch (Throwable e) {
            Timber.d("xmpp: getRoomsList: error = %s",e.getMessage());
        }
        EventBus.getDefault().post(new Rooms(rooms));

    }

    /**
     * Stops the shared room timer, leaves the current room and detaches the group listener, in
     * that order. An exception from leave() skips the listener removal.
     */
    public  void exitFromRoom() {
        try {
            if (timer != null)
                timer.cancel();

            if (multiUserChat != null)
                multiUserChat.leave();

            if(connection != null && groupMessageListener != null)
                connection.removeSyncStanzaListener(groupMessageListener);
            Timber.d("xmpp: exitFromRoom");
        }catch (SmackException.NotConnectedException e){
            Timber.d("xmpp: exitFromRoom: error = %s",e.getMessage());
        }
        catch (Throwable e) {
            Timber.d("xmpp: exitFromRoom: error = %s",e.getMessage());
        }
    }

    /**
     * Joins the room using the user's username as the nickname and no password. It requests the
     * last 25 history stanzas and uses the library's default reply timeout. Success is judged by
     * isJoined() afterwards, which posts SUCCESS and starts configRoom. On an exception the ERROR
     * event is posted from the catch and again by the check below.
     */
    public  void joinChatRoom(String roomId) {
             Timber.d("xmpp: joinChatRoom: %s",roomId);
            if (connection == null) {
                Timber.d("xmpp: joinChatRoom: connection == null");
                return;
            }
            try {
                multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
                multiUserChat = multiUserChatManager.getMultiUserChat(roomId);
                DiscussionHistory discussionHistory = new DiscussionHistory();
                discussionHistory.setMaxStanzas(25);
                // A room already joined is left first, so the join below starts a new session and
                // receives the history again.
                if (multiUserChat.isJoined()) {
                    multiUserChat.leave();
                }
                multiUserChat.join(AccountManager2.getAccount(context).getUsername(), null, discussionHistory, SmackConfiguration.getDefaultPacketReplyTimeout());
            }catch (SmackException | XMPPException.XMPPErrorException e){
                Timber.d("xmpp: joinChatRoom: error = %s",e.getMessage());
                EventBus.getDefault().post(new ConnectionEvent("BROADCAST__JOIN_ROOMS_ERROR"));
            }
            catch (Throwable e) {
                Timber.d("xmpp: joinChatRoom: error = %s",e.getMessage());
                EventBus.getDefault().post(new ConnectionEvent("BROADCAST__JOIN_ROOMS_ERROR"));
            }
            if (multiUserChat.isJoined()) {
                Timber.d("xmpp: joinChatRoom: Success");
                EventBus.getDefault().post(new ConnectionEvent("BROADCAST__JOIN_ROOMS_SUCCESS"));
                configRoom(roomId);
            } else {
               Timber.d("xmpp: joinChatRoom: Failed");
                EventBus.getDefault().post(new ConnectionEvent("BROADCAST__JOIN_ROOMS_ERROR"));
            }


    }
    /**
     * Returns the items of BLOCK_LIST_6, or null when the manager is not yet set or the list
     * cannot be fetched. As a side effect, each item's user id is added to AccountManager2's
     * blocked users. Example: "34@domainname" gives "34". A value without that suffix makes
     * substring throw, which stops the loop, but the items list already assigned is still
     * returned.
     */
    public  List<PrivacyItem> getBlockedUserList() {
        Timber.d("xmpp: getBlockedUserList");
        List<PrivacyItem> privacyItems = null;
       try {
            if (privacyListManager != null) {
                PrivacyList privacyList = null;
                try {
                    privacyList = privacyListManager.getPrivacyList("BLOCK_LIST_6");
                } catch (SmackException.NoResponseException | SmackException.NotConnectedException e) {
                    Timber.d("xmpp: getBlockedUserList: error = %s", e.getMessage());
                }
                if (privacyList != null) {
                    privacyItems = privacyList.getItems();
                    for (PrivacyItem privacyItem : privacyItems) {
                        String jid = privacyItem.getValue();
                        String userId = jid.substring(0, jid.indexOf("@domainname"));
                        AccountManager2.addBlockedUser(context, new UserModel(userId));
                        Timber.d("xmpp: getBlockedUserList: %s", userId);
                    }
                }
            }
        }catch (XMPPException e) {
           Timber.d("xmpp: getBlockedUserList: error = %s",e.getMessage());
        }
        catch (Throwable e) {
            Timber.d("xmpp: getBlockedUserList: error = %s",e.getMessage());
        }
        return privacyItems;

    }

    /**
     * Sends the raw body, not passed through MessageCipher, to the room set last in multiUserChat.
     * This matches receiveGroupMessages, which parses group bodies as plain JSON. Without a
     * current room the resulting exception is only logged.
     */
    public  void sendGroupChat(String body) {
        Timber.d("xmpp: sendGroupChat");
        try {
            Message message = new Message();
            message.setSubject("Shai");
            message.setBody(body);
            multiUserChat.sendMessage(message);
        }catch (SmackException.NotConnectedException e){
            Timber.d("xmpp: sendGroupChat: error = %s ",e.getMessage());
        }  catch (Throwable e) {
            Timber.d("xmpp: sendGroupChat: error = %s",e.getMessage());
        }
    }

    public  void getFriends() {
        Timber.d("xmpp: getFriends");
        if (connection == null) {
            Timber.d("xmpp: getFriends: connection == null");
            return;
        }

        try {
            ChatDatabaseHelper chatDatabaseHelper = new ChatDatabaseHelper(context);
            roster = Roster.getInstanceFor(connection);
            for (RosterEntry entry : roster.getEntries()) {
                String[] split = entry.getUser().split("@domainname");
                UserModel friend = new UserModel(split[0], entry.getName());
                chatDatabaseHelper.addFriend(friend);
                chatDatabaseHelper.createDialogTable(friend);
                Timber.d("xmpp: getFriends %s",entry);
            }
        } catch (Throwable e) {
            Timber.d("xmpp: getFriends: error = %s",e.getMessage());
        }
    }

    /**
     * Takes a MessageModel JSON string and encodes it once with MessageCipher. The same body is
     * sent as a chat message to the receiver's address and to the sender's own address, and
     * receiveStanza handles that second copy. After both sends, SendMessageTask gets sender id,
     * receiver id and the unencoded JSON. An exception at any step skips the steps after it.
     */
    public void sendStanza(String message) {
        Timber.d("xmpp: sendStanza");
        if (connection == null) {
            Timber.d("xmpp: sendStanza: connection == null");
            return;
        }
        try {
            MessageModel messageModel = MessageModel.fromJson(message);
            String bodyEncrypted = MessageCipher.encode(message);
            Message toReceiver = new Message(messageModel.getReceiver().getEmail(), Message.Type.chat);
            toReceiver.setSubject("Shai");
            toReceiver.setBody(bodyEncrypted);
            connection.sendStanza(toReceiver);

            Message toSender = new Message(messageModel.getUser().getEmail(), Message.Type.chat);
            toSender.setSubject("Shai");
            toSender.setBody(bodyEncrypted);
            connection.sendStanza(toSender);

            new SendMessageTask(context).execute(messageModel.getUser().getId(), messageModel.getReceiver().getId(), message);


        } catch (SmackException.NotConnectedException e) {
            Timber.d("xmpp: sendStanza: error = %s",e.getMessage());
        }
        catch (Throwable e) {
            Timber.d("xmpp: sendStanza: error = %s",e.getMessage());
        }
    }

    /**
     * A friend counts as online only when the presence is available and its mode is available.
     * Example: available with mode away reports false. FriendsStatus is posted before the roster
     * listener is replaced, so the listener only sees changes after this snapshot.
     */
    public void getFriendsStatus() {
        Timber.d("xmpp: getFriendsStatus");
        if (connection == null) {
            Timber.d("xmpp: getFriendsStatus: connection == null");
            return;
        }
        List<FriendOnlineStatus> statuses = new ArrayList<>();
        try {
            roster = Roster.getInstanceFor(connection);
            for (RosterEntry entry : roster.getEntries()) {
                Presence presence = roster.getPresence(entry.getUser());
                String[] username = entry.getUser().split("@domainname");
                boolean isAvailable = presence.isAvailable() && presence.getMode().equals(Presence.Mode.available);
                statuses.add(new FriendOnlineStatus(username[0], isAvailable));
            }
            EventBus.getDefault().post(new FriendsStatus(statuses));
            removeRosterListener();
            rosterListener = new RosterChangeListener(this);
            roster.addRosterListener(rosterListener);
        }catch (Exception e){
            Timber.d("xmpp: getFriendsStatus: error = %s",e.getMessage());
        }
        catch (Throwable e) {
            Timber.d("xmpp: getFriendsStatus: error = %s",e.getMessage());
        }
    }

    /**
     * For each MUC service, counts its rooms and sums their occupants, sending one info request
     * per room. Example: rooms with 3 and 5 occupants give rooms = 2 and users = 8. A failure
     * while listing one service keeps the counts reached so far for that service and moves on.
     * Services is always posted.
     */
    public void getServicesList() {
       Timber.d("xmpp: getServicesList: started");
        if(connection == null){
            Timber.d("xmpp: getServicesList: connection == null");
            return;
        }
        List<ServiceModel> serviceModels = new ArrayList<>();
        try {
            multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            List<String> services = multiUserChatManager.getServiceNames();
            int roomCount = 0;
            int userCount = 0;
            for (int i = 0; i< services.size(); i++) {
                try {
                    Collection<HostedRoom> hostedRooms = multiUserChatManager.getHostedRooms(services.get(i));
                    if (!hostedRooms.isEmpty()) {
                        for (HostedRoom hostedRoom : hostedRooms) {
                            RoomInfo roomInfo = multiUserChatManager.getRoomInfo(hostedRoom.getJid());
                            roomCount += 1;
                            userCount += roomInfo.getOccupantsCount();
                        }
                    }
                }catch (Exception e){
                    Timber.d("xmpp: getServicesList: error = %s",e.getMessage());
                }
                // The part before ".domainname" is used as both the service title and its image
                // key.
                String[] serviceName = services.get(i).split(".domainname");
                ServiceModel serviceModel = new ServiceModel(services.get(i), serviceName[0], userCount,
                        roomCount, serviceName[0]);
                serviceModels.add(serviceModel);
                Timber.d("xmpp: getServicesList: ServiceModel %n ID = %s %n Title = %s %n users = %s %n rooms = %s %n image = %s",
                        serviceModel.getId(), serviceModel.getTitle(),
                        serviceModel.getUsers(), serviceModel.getRooms(),serviceModel.getImageUrl());

                    // Reset here so that the next service's totals start at zero.
                    roomCount = 0;
                    userCount = 0;

            }
        }catch (Exception e){
            Timber.d("xmpp: getServicesList: error = %s",e.getMessage());
        }
        catch (Throwable e) {
            Timber.d("xmpp: getServicesList: error = %s",e.getMessage());
        }
        EventBus.getDefault().post(new Services(serviceModels));
    }

    /**
     * Detaches only from the roster held in the field, which getFriends or getFriendsStatus sets
     * last.
     */
    public void removeRosterListener(){
        if(roster != null && rosterListener != null)
            roster.removeRosterListener(rosterListener);
    }


    // registration
    public class RegisterConnectionListener implements ConnectionListener {

        /**
         * On a registration connection, account creation starts as soon as the socket connects,
         * before any login.
         */
        @Override
        public void connected(final XMPPConnection connection) {

            Timber.d("xmpp: XMPPConnectionListener(register): Connected");
            register();
        }

        /**
         * If this connection becomes authenticated, login() is run on the current connection
         * field.
         */
        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            if (connection.isAuthenticated()) {
                Timber.d("xmpp: XMPPConnectionListener(register): authenticated");
                login();
            } else {
                Timber.d("xmpp: XMPPConnectionListener(register): authenticated error");
            }
        }

        /**
         * Runs on any close, planned or not, which is why register() detaches this listener before
         * its own disconnect.
         */
        @Override
        public void connectionClosed() {
            Timber.d("xmpp: XMPPConnectionListener(register): ConnectionCLosed");
            ConnectXmpp.connectionState = ConnectionState.DISCONNECTED;
            ConnectXmpp.loginState = LoginState.LOGGED_OUT;
            EventBus.getDefault().post(new ConnectionEvent("BROADCAST_CONNECTION_ERROR"));
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Timber.d("xmpp: XMPPConnectionListener(register): connectionClosedOnError: error = %s",e.getMessage());
            ConnectXmpp.connectionState = ConnectionState.DISCONNECTED;
            ConnectXmpp.loginState = LoginState.LOGGED_OUT;
            EventBus.getDefault().post(new ConnectionEvent("BROADCAST_CONNECTION_ERROR"));
        }

        @Override
        public void reconnectingIn(int seconds) {
            Timber.d("xmpp: XMPPConnectionListener(register): reconnectingIn %s",seconds);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Timber.d("xmpp: XMPPConnectionListener(register): reconnectionFailed: error = %s",e.getMessage());
        }

        /**
         * Marks the connection as up but leaves the user logged out, since a registration
         * connection does not drive a login here.
         */
        @Override
        public void reconnectionSuccessful() {
            Timber.d("xmpp: XMPPConnectionListener(register): reconnectionSuccessful");
            ConnectXmpp.connectionState = ConnectionState.CONNECTED;
            ConnectXmpp.loginState = LoginState.LOGGED_OUT;
        }
    }
    /**
     * Drives everything after connecting on a login connection: authenticating, one-time setup
     * after authentication, and resetting state and the room timer when the connection closes.
     */
    public class LoginConnectionListener implements ConnectionListener {

        /**
         * An unauthenticated connection goes on to login(), whose success triggers
         * authenticated(). An already-authenticated one only marks itself logged in and posts the
         * success and online events, without repeating the setup.
         */
        @Override
        public void connected(final XMPPConnection connection) {
            Timber.d("xmpp: XMPPConnectionListener(login): Connected");
            ConnectXmpp.connectionState = ConnectionState.CONNECTED;
            if (!connection.isAuthenticated()) {
                ConnectXmpp.loginState = LoginState.LOGGED_OUT;
                login();
            } else {
                ConnectXmpp.loginState = LoginState.LOGGED_IN;
                EventBus.getDefault().post(new ConnectionEvent("BROADCAST_LOGIN_SUCCESS", getAccountName()));
                EventBus.getDefault().post(new MyOnlineStatus(true));
            }
        }

        /**
         * Setup runs in this order: carbons, the private-message listener, the block list, the
         * privacy listener, offline messages, first presence, state and events, and queued
         * messages. Queued messages go last, so they are sent on a fully prepared connection. A
         * failed authentication instead marks the user logged out and posts login-error and
         * offline events.
         */
        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            if (connection.isAuthenticated()) {
                Timber.d("xmpp: XMPPConnectionListener(login): authenticated");
                CarbonManager carbonManager = CarbonManager.getInstanceFor(XmppManager.this.connection);
                try {
                    // enableCarbons and the two calls below are tried separately, so an error in
                    // one does not stop the other.
                    carbonManager.enableCarbons();
                } catch (XMPPException | SmackException e) {
                    Timber.d("xmpp: XMPPConnectionListener(login): authenticated: CarbonManager error = %s", e.getMessage());
                }

                try {
                    carbonManager.setCarbonsEnabled(true);
                    carbonManager.sendCarbonsEnabled(true);
                } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException |
                        SmackException.NoResponseException e) {
                    Timber.d("xmpp: XMPPConnectionListener(login): authenticated: CarbonManager error = %s", e.getMessage());
                }

                receiveStanza();
                try {
                    privacyListManager = PrivacyListManager.getInstanceFor(connection);
                    try {

                        // An empty list is created when none is found, so the following
                        // setActiveListName names an existing list. getBlockedUserList then
                        // refreshes the local blocked users.
                        if (privacyListManager.getPrivacyList("BLOCK_LIST_6") == null) {
                            ArrayList<PrivacyItem> privacyItems = new ArrayList<>();
                            privacyListManager.createPrivacyList("BLOCK_LIST_6", privacyItems);
                        }
                        privacyListManager.setActiveListName("BLOCK_LIST_6");
                        getBlockedUserList();
                    } catch (SmackException.NoResponseException | SmackException.NotConnectedException e) {
                        Timber.d("xmpp: XMPPConnectionListener(login): authenticated: PrivacyList error = %s", e.getMessage());
                    }
                } catch (XMPPException e) {
                    Timber.d("xmpp: XMPPConnectionListener(login): authenticated: PrivacyList error = %s", e.getMessage());
                }

                // Removing the previous listener keeps repeated logins from stacking
                // PrivacyChangeListeners.
                if (privacyListManager != null && privacyListListener != null) {
                    privacyListManager.removeListener(privacyListListener);
                }
                privacyListListener = new PrivacyChangeListener(this);
                privacyListManager.addListener(privacyListListener);
                // Offline messages are fetched and then deleted from the server store, but only
                // when the server supports flexible retrieval.
                OfflineMessageManager offlineMessageManager = new OfflineMessageManager(XmppManager.this.connection);
                try {
                    if (offlineMessageManager.supportsFlexibleRetrieval()) {
                        offlineMessageManager.getMessages();
                        offlineMessageManager.deleteMessages();
                    }
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                    Timber.d("xmpp: XMPPConnectionListener(login): authenticated: OfflineMessageManager error = %s", e.getMessage());
                }

                // This is the first presence sent on this connection, because initForLogin turned
                // the initial presence off.
                setStatus(true);
                ConnectXmpp.connectionState = ConnectionState.CONNECTED;
                ConnectXmpp.loginState = LoginState.LOGGED_IN;
                EventBus.getDefault().post(new ConnectionEvent("BROADCAST_LOGIN_SUCCESS", getAccountName()));
                EventBus.getDefault().post(new MyOnlineStatus(true));
                sendPendingMessages();

            } else {
                Timber.d("xmpp: XMPPConnectionListener(login): authenticated error");
                ConnectXmpp.loginState = LoginState.LOGGED_OUT;
                EventBus.getDefault().post(new ConnectionEvent("BROADCAST_LOGIN_ERROR"));
                EventBus.getDefault().post(new MyOnlineStatus(false));
            }
        }

        /**
         * Besides resetting state and posting offline events, it stops the room timer, since the
         * room session ends with the connection.
         */
        @Override
        public void connectionClosed() {
            Timber.d("xmpp: XMPPConnectionListener(login): ConnectionCLosed");
            ConnectXmpp.connectionState = ConnectionState.DISCONNECTED;
            ConnectXmpp.loginState = LoginState.LOGGED_OUT;
            EventBus.getDefault().post(new ConnectionEvent("BROADCAST_CONNECTION_ERROR"));
            EventBus.getDefault().post(new MyOnlineStatus(false));
            if (timer != null) {
                timer.cancel();
            }
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Timber.d("xmpp: XMPPConnectionListener(login): connectionClosedOnError: error = %s",e.getMessage());
            ConnectXmpp.connectionState = ConnectionState.DISCONNECTED;
            ConnectXmpp.loginState = LoginState.LOGGED_OUT;
            EventBus.getDefault().post(new ConnectionEvent("BROADCAST_CONNECTION_ERROR"));
            EventBus.getDefault().post(new MyOnlineStatus(false));
            // Same cleanup as a normal close, including stopping the shared room timer.
            if (timer != null) {
                timer.cancel();
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            Timber.d("xmpp: XMPPConnectionListener(login): reconnectingIn %s",seconds);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Timber.d("xmpp: XMPPConnectionListener(login): reconnectionFailed: error = %s",e.getMessage());
        }


        @Override
        public void reconnectionSuccessful() {
            Timber.d("xmpp: XMPPConnectionListener(login): reconnectionSuccessful");
            // The library logs in again itself after a reconnection; authenticated() has run then.
            if (connection.isAuthenticated()) return;
            // Reached only when the reconnected connection is not yet authenticated. It marks the
            // connection as up and the user logged out, then logs in again. The offline status
            // posted here is followed by an online one when authenticated() succeeds.
            ConnectXmpp.connectionState = ConnectionState.CONNECTED;
            ConnectXmpp.loginState = LoginState.LOGGED_OUT;
            login();
            EventBus.getDefault().post(new MyOnlineStatus(false));
        }
    }
}
