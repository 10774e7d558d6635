/*
 * Android service that turns start intents into calls on one XmppManager: each intent carries a
 * SERVICE_CODE extra naming the action plus argument extras, and onStartCommand switches on that
 * code and forwards the extras. The static helpers below build these intents and call
 * startService, so callers issue commands without a reference to the manager. The manager and the
 * login and connection states are static, shared by every instance of the service and read through
 * getters that treat null as LOGGED_OUT and DISCONNECTED. Most commands need LOGGED_IN and
 * otherwise return with no effect, so a login intent must be handled first.
 */
package com.galrilio.egyptianseries2.chat.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.WeakBinder;
import com.galrilio.egyptianseries2.xmpp.XmppManager;

import timber.log.Timber;

public class ConnectXmpp extends Service {
    /**
     * Public and static, so it is shared by all service instances and writable outside this class;
     * within this class it is only set, to LOGGED_OUT, by the disconnect command.
     */
    public static XmppManager.LoginState loginState;
    /**
     * Never assigned in this class; while null, getConnectionState reports DISCONNECTED.
     */
    public static XmppManager.ConnectionState connectionState;
    /**
     * One manager for the process, created lazily by getConnection and never reset here, not even
     * in onDestroy or on disconnect, so later service instances and logins reuse it.
     */
    @SuppressLint("StaticFieldLeak")
    private static XmppManager connection;

    /**
     * The first call constructs the manager with the current service instance; every later call
     * returns that same object, even from a service created afterwards.
     */
    private XmppManager getConnection() {
        if (connection == null) {
            connection = new XmppManager(this);
        }
        return connection;
    }

    public static XmppManager.ConnectionState getConnectionState() {
        return connectionState == null ? XmppManager.ConnectionState.DISCONNECTED : connectionState;
    }

    /**
     * The guards in onStartCommand go through this getter, so a never-set state counts as logged
     * out and blocks those commands.
     */
    public static XmppManager.LoginState getLoginState() {
        return loginState == null ? XmppManager.LoginState.LOGGED_OUT : loginState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new WeakBinder around this service; onBind itself neither creates the
        // manager nor connects, which only start intents do.
        return new WeakBinder<>(this);
    }

    /**
     * Left empty: removing the app's task neither disconnects nor stops this service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Does not disconnect or clear the static manager, so a connection and its state outlast
        // this service instance.
        super.onDestroy();
    }

    /**
     * Every path returns START_STICKY. Only login and register break out of the switch and reach
     * connectConnection(); all other codes return inside their case. A null intent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Ensures the shared manager exists before any case below calls it.
            connection = getConnection();
            // Codes not listed fall to default and return with no effect.
            switch (intent.getStringExtra("SERVICE_CODE")) {
                case "SERVICE_CODE_LOGIN":
                    Timber.d("xmpp: SERVICE_CODE_LOGIN");

                    // Already logged in: return before connectConnection(), so a repeated login intent does
                    // not open the connection again.
                    if (getLoginState().equals(XmppManager.LoginState.LOGGED_IN)) {
                        return START_STICKY;
                    }

                    String email = intent.getStringExtra("ATTR_EMAIL");
                    String pass = intent.getStringExtra("ATTR_PASSWORD");
                    // The connection is opened after the switch by connectConnection, the same
                    // path registration takes.
                    connection.initForLogin(email, pass);
                    break;
                case "SERVICE_CODE_REGISTER":
                    Timber.d("xmpp: SERVICE_CODE_REGISTER");

                    String reg_email = intent.getStringExtra("ATTR_EMAIL");
                    String username = intent.getStringExtra("ATTR_NAME");
                    String reg_pass = intent.getStringExtra("ATTR_PASSWORD");

                    // Unlike login, registration has no LOGGED_IN check, so it reaches
                    // connectConnection in any state.
                    connection.initForRegistration(reg_email, username, reg_pass);
                    break;
                case "SERVICE_CODE_GET_SERVICES":
                    Timber.d("xmpp: SERVICE_CODE_GET_SERVICES");

                    // Same guard as most cases below: before login the request is dropped and
                    // nothing is reported back to the sender.
                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    connection.getServicesList();
                    return START_STICKY;
                case "SERVICE_CODE_GET_ROOMS":
                    Timber.d("xmpp: SERVICE_CODE_GET_ROOMS");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    // The extra key is read as ATTR_SERIVCE, spelled exactly so; a sender must use
                    // this spelling or service is null.
                    String service = intent.getStringExtra("ATTR_SERIVCE");
                    connection.getRoomsList(service);
                    return START_STICKY;
                case "SERVICE_CODE_JOIN_ROOM":
                    Timber.d("xmpp: SERVICE_CODE_JOIN_ROOM");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    String roomJoinId = intent.getStringExtra("ATTR_ROOM");
                    connection.joinChatRoom(roomJoinId);
                    return START_STICKY;
                case "SERVICE_CODE_GET_ROOM_USERS":
                    Timber.d("xmpp: SERVICE_CODE_GET_ROOM_USERS");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    String roomGetUserId = intent.getStringExtra("ATTR_ROOM");
                    connection.getRoomMembers(roomGetUserId);
                    return START_STICKY;
                case "SERVICE_CODE_SEND_GROUP_MESSAGE":
                    Timber.d("xmpp: SERVICE_CODE_SEND_GROUP_MESSAGE");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    String groupMessage = intent.getStringExtra("ATTR_MESSAGE");
                    connection.sendGroupChat(groupMessage);
                    return START_STICKY;
                case "SERVICE_CODE_EXIT_ROOM":
                    Timber.d("xmpp: SERVICE_CODE_EXIT_ROOM");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    connection.exitFromRoom();
                    return START_STICKY;
                case "SERVICE_CODE_SEND_PRIVATE_MESSAGE":
                    Timber.d("xmpp: SERVICE_CODE_SEND_PRIVATE_MESSAGE");

                    // No LOGGED_IN guard here, unlike the group message case; the string goes
                    // straight to sendStanza.
                    String privateMessage = intent.getStringExtra("ATTR_MESSAGE");
                    connection.sendStanza(privateMessage);
                    return START_STICKY;
                case "SERVICE_CODE_GET_FRIENDS":
                    Timber.d("xmpp: SERVICE_CODE_GET_FRIENDS");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    connection.getFriends();
                    return START_STICKY;
                case "SERVICE_CODE_GET_FRIENDS_STATUS":
                    Timber.d("xmpp: SERVICE_CODE_GET_FRIENDS_STATUS");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    connection.getFriendsStatus();
                    return START_STICKY;
                case "SERVICE_CODE_SET_STATUS":
                    Timber.d("xmpp: SERVICE_CODE_SET_STATUS");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    // Defaults to true when the intent lacks the extra.
                    boolean myStatus = intent.getBooleanExtra("ATTR_MY_STATUS", true);
                    connection.setStatus(myStatus);
                    return START_STICKY;
                case "SERVICE_CODE_REMOVE_ROSTER_LISTENER":
                    Timber.d("xmpp: SERVICE_CODE_REMOVE_ROSTER_LISTENER");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    connection.removeRosterListener();
                    return START_STICKY;
                case "SERVICE_CODE_GET_FRIEND_MESSAGES":
                    Timber.d("xmpp: SERVICE_CODE_GET_FRIEND_MESSAGES");

                    // Only logs; no manager call is made for this code.
                    return START_STICKY;
                case "SERVICE_CODE_BLOCK_FRIEND":
                    Timber.d("xmpp: SERVICE_CODE_BLOCK_FRIEND");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    String blockFriend = intent.getStringExtra("ATTR_FRIEND");
                    connection.blockFriend(blockFriend);
                    return START_STICKY;
                case "SERVICE_CODE_DELETE_FRIEND":
                    Timber.d("xmpp: SERVICE_CODE_DELETE_FRIEND");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    String deleteFriend = intent.getStringExtra("ATTR_FRIEND");
                    connection.deleteFriend(deleteFriend);
                    return START_STICKY;
                case "SERVICE_CODE_GET_BLOCKED_FRIENDS":
                    Timber.d("xmpp: SERVICE_CODE_GET_BLOCKED_FRIENDS");

                    if (!getLoginState().equals(XmppManager.LoginState.LOGGED_IN))
                        return START_STICKY;

                    connection.getBlockedUserList();
                    return START_STICKY;
                case "SERVICE_CODE_DISCONNECT_CONNECTION":
                    Timber.d("xmpp: SERVICE_CODE_DISCONNECT_CONNECTION");

                    // Runs in any login state. Disconnect first, then clear enabled and set
                    // LOGGED_OUT so later commands hit the login guards and a new login is not
                    // skipped as already logged in, then stop the service.
                    connection.disconnectConnection();
                    connection.enabled = false;
                    loginState = XmppManager.LoginState.LOGGED_OUT;
                    stopSelf();

                    return START_STICKY;
                case "SERVICE_CODE_CHECK_CONNECTION":
                    Timber.d("xmpp: SERVICE_CODE_CHECK_CONNECTION");

                    // No login guard, so the manager's check runs whether or not the user is
                    // logged in.
                    connection.checkConnection();

                    return START_STICKY;
                default:
                    return START_STICKY;
            }
            // Only login and register get here, to open the connection
            connection.enabled = true;
            // enabled was set true just above, before connecting; only the disconnect case sets it
            // back to false.
            connection.connectConnection();
        }
        // START_STICKY asks the system to restart the service after it is killed; such a restart
        // may deliver a null intent, which the check above skips.
        return START_STICKY;
    }

    /**
     * Sends a login intent with the stored email and password. It returns quietly on a null
     * context, and any exception while building or starting the intent is only logged.
     */
    public static void xmppLogin(Context context) {
        if (context == null)
            return;
        // without a stored account the login would fail on an empty user name
        if (!AccountManager2.isLoggedIn(context))
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_EMAIL", AccountManager2.getInstance(context).getEmail());
            intent.putExtra("ATTR_PASSWORD", AccountManager2.getInstance(context).getPassword());
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_LOGIN");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: xmppLogin: error = %s", e.getMessage());
        }
    }

    /**
     * Sends a disconnect intent, then a login intent. The disconnect case sets LOGGED_OUT, which
     * keeps the following login from being skipped by its already-logged-in check; if no account
     * is stored, only the disconnect is sent.
     */
    public static void reconnect(Context context) {
        if (context == null)
            return;

        try {
            ConnectXmpp.disconnect(context);
            ConnectXmpp.xmppLogin(context);
        } catch (Exception e) {
            Timber.d("xmpp: reconnectConnection: error = %s", e.getMessage());
        }
    }

    /**
     * Queues the disconnect code; the service handles it without a login check and stops itself
     * afterwards.
     */
    public static void disconnect(Context context) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_DISCONNECT_CONNECTION");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: disconnectConnection: error = %s", e.getMessage());
        }
    }

    /**
     * As with every helper here, a null context returns at once and a failure to start the service
     * is logged by message, never thrown to the caller.
     */
    public static void checkConnection(Context context) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_CHECK_CONNECTION");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: checkConnection: error = %s", e.getMessage());
        }
    }

    /**
     * The service drops this message unless LOGGED_IN, and nothing tells the caller it was
     * dropped.
     */
    public static void sendGroupMessage(Context context, String message) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_MESSAGE", message);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_SEND_GROUP_MESSAGE");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: sendGroupMessage: error = %s", e.getMessage());
        }
    }

    /**
     * The text is passed unchanged to the manager's sendStanza, which is reached even before
     * login.
     */
    public static void sendPrivateMessage(Context context, String message) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_MESSAGE", message);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_SEND_PRIVATE_MESSAGE");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: sendPrivateMessage: error = %s", e.getMessage());
        }
    }

    /**
     * Has effect only while LOGGED_IN.
     */
    public static void removeRosterListener(Context context) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_REMOVE_ROSTER_LISTENER");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: removeRosterListener: error = %s", e.getMessage());
        }
    }

    /**
     * roomId travels as ATTR_ROOM, the same key getRoomUsers uses; joining requires LOGGED_IN.
     */
    public static void joinChatRoom(Context context, String roomId) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_ROOM", roomId);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_JOIN_ROOM");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: joinChatRoom: error = %s", e.getMessage());
        }
    }

    /**
     * Dropped by the service unless LOGGED_IN.
     */
    public static void getFriendsStatus(Context context) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_GET_FRIENDS_STATUS");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: getFriendsStatus: error = %s", e.getMessage());
        }
    }

    /**
     * Sends roomId as ATTR_ROOM; the service passes it to getRoomMembers only when LOGGED_IN.
     */
    public static void getRoomUsers(Context context, String roomId) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_ROOM", roomId);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_GET_ROOM_USERS");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: getRoomUsers: error = %s", e.getMessage());
        }
    }

    /**
     * Carries no room id; the intent holds only the code, and the service calls exitFromRoom when
     * LOGGED_IN.
     */
    public static void exitChatRoom(Context context) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_EXIT_ROOM");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: exitChatRoom: error = %s", e.getMessage());
        }
    }

    /**
     * friend is sent as ATTR_FRIEND, the key deleteFriend also uses; the service acts only when
     * LOGGED_IN.
     */
    public static void blockFriend(Context context, String friend) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_FRIEND", friend);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_BLOCK_FRIEND");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: blockFriend: error = %s", e.getMessage());
        }
    }

    /**
     * Same ATTR_FRIEND key as blockFriend; the service routes this code to deleteFriend only when
     * LOGGED_IN.
     */
    public static void deleteFriend(Context context, String friend) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_FRIEND", friend);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_DELETE_FRIEND");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: deleteFriend: error = %s", e.getMessage());
        }
    }

    /**
     * isOnline is always put, so the service's default of true applies only to intents from
     * elsewhere.
     */
    public static void setStatus(Context context, boolean isOnline) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, ConnectXmpp.class);
            intent.putExtra("ATTR_MY_STATUS", isOnline);
            intent.putExtra("SERVICE_CODE", "SERVICE_CODE_SET_STATUS");
            context.startService(intent);
        } catch (Exception e) {
            Timber.d("xmpp: getFriendStatus: error = %s", e.getMessage());
        }
    }
}
