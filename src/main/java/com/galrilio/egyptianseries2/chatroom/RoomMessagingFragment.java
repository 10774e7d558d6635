package com.galrilio.egyptianseries2.chatroom;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.n;

import b.l.a.B;
import b.l.a.h_2;

import c.b.a.k;
import c.e.a.F;
import c.e.a.g_2;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.LiveActivity;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.CustomIncomingImageMessageViewHolder;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.CustomOutcomingImageMessageViewHolder;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.CustomOutcomingTextMessageViewHolder;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.RoomCustomIncomingTextMessageViewHolder;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.chat.model.RoomModel;
import com.galrilio.egyptianseries2.chat.model.UserModel;
import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;
import com.galrilio.egyptianseries2.chat.model.event.GroupMembers;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.chat.ui.UserListAdapter;
import com.galrilio.egyptianseries2.network.ReportTask;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.NetworkUtils;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

import org.greenrobot.eventbus.e_2;
import org.greenrobot.eventbus.o;

public class RoomMessagingFragment extends h_2
        implements MessagesListAdapter.c_2<MessageModel>, MessagesListAdapter.d_2<MessageModel> {

    private MessageInput messageInput;
    private AVLoadingIndicatorView loadingIndicator;
    private View lineView;

    private MessagesListAdapter<MessageModel> messagesAdapter;
    private UserModel currentUser;
    private RoomModel room;

    private g_2 friendsDialog;
    private g_2 messageDialog;

    private void loadRoom() {
        messagesAdapter.e();
        // Input and divider stay hidden until the join success event shows them again.
        loadingIndicator.setVisibility(View.VISIBLE);
        messageInput.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {

            // Requires the "ATTR_ROOM" argument: room is read without a null check by the message
            // handler and the users menu item.
            room = RoomModel.fromJson(bundle.getString("ATTR_ROOM"));
            LiveActivity.getInstance().setActionBarTitle(room.getName());

            // Rejoins on every call, which happens on each resume and after each login success
            // broadcast.
            ConnectXmpp.joinChatRoom(getContext(), room.getId());
        }

        // Only a warning; the join above has already been requested either way.
        if (getContext() != null && !NetworkUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext()
                    , getResources().getString(R.string.message_no_internet)
                    , Toast.LENGTH_LONG).show();
        }

    }

    private void startPrivateChat(String friend) {

        h_2 fragment = new PrivateMessagingFragment();
        Bundle bundle = new Bundle();
        // The picked user travels as UserModel JSON under "ATTR_FRIEND".
        bundle.putString("ATTR_FRIEND", friend);
        bundle.putString("activity", "ACTIVITY_LIVE");
        fragment.setArguments(bundle);

        // The fragment manager comes from the activity, so nothing is opened while detached.
        if (getActivity() != null) {
            B fragmentTransaction = getActivity().getSupportFragmentManager().a();
            fragmentTransaction.a(R.id.chat_frame, fragment);
            fragmentTransaction.a(RoomMessagingFragment.class.getSimpleName());
            fragmentTransaction.a();
        }
    }

    private void showFriendsPicker(final List<UserModel> users) {

        if (getActivity() != null && getView() != null) {

            UserListAdapter adapter = new UserListAdapter(getActivity()
                    , R.layout.listitem_chat_friends, users);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            // Half the screen height in pixels, e.g. 1920 gives 960.
            int height = displayMetrics.heightPixels / 2;

            c.e.a.h_2 builder = g_2.a(getActivity());

            builder.a(adapter);
            builder.a((dialog, item, view, position) -> {
                dialog.a();
                // The row position indexes the same list given to the adapter.
                startPrivateChat(UserModel.toJson(users.get(position)));
            });

            builder.b(false);
            builder.b(Gravity.TOP);
            builder.a(true);
            builder.a(height);

            friendsDialog = builder.a();
            friendsDialog.d();

            // A view gets key events only while focused, so it is made focusable in touch mode and
            // focused before the listener is set.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back closes the open dialog first, then pops the back stack
            getView().setOnKeyListener((view, keyCode, event) -> {

                if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {

                    if(friendsDialog != null && friendsDialog.c()){
                        friendsDialog.a();
                        return true;
                    }

                    if (getActivity().getSupportFragmentManager().b() != 0) {
                        getActivity().getSupportFragmentManager().e();
                        return true;
                    } else {
                        getActivity().onBackPressed();
                    }
                }
                return true;
            });

        }

    }

    /**
     * Opens the per-message menu. Chat and report are offered only for other users' messages; copy
     * is always offered.
     */
    final void showMessageOptions(MessageModel message){

        if(getActivity() != null && getContext() != null) {

            UserModel replyUser = message.getUser();

            c.e.a.h_2 builder = g_2.a(getActivity());
            builder.a(new F(R.layout.dialog_room_message_click));
            builder.b(false);
            builder.b(Gravity.BOTTOM);

            messageDialog = builder.a();
            View contentView = messageDialog.b();

            LinearLayout startChatLinaerLayout = (LinearLayout) contentView.findViewById(R.id.start_chat_linearlayout);
            TextView reportUserTextView = (TextView) contentView.findViewById(R.id.report_message_textView);

            // Ids from AccountManager2 mark the message as the user's own, the same id handed to
            // the adapter as sender.
            if(message.getUser().getId().equals(currentUser.getId())){
                startChatLinaerLayout.setVisibility(View.GONE);
                reportUserTextView.setVisibility(View.GONE);
            }else{

                ImageView imageView = (ImageView) contentView.findViewById(R.id.imageView);
                // A blank avatar URL falls back to the user's default avatar resource.
                if (!AppUtils.isBlank(replyUser.getAvatarUrl())){
                    k request = (k) c.b.a.c_2.b(getContext()).a(replyUser.getAvatarUrl()).a(replyUser.getDefaultAvatarRes());
                    request.a(imageView);
                } else { imageView.setImageResource(replyUser.getDefaultAvatarRes()); }

                TextView userName = (TextView) contentView.findViewById(R.id.user_name_textview);
                userName.setText(message.getUser().getName());

                startChatLinaerLayout.setOnClickListener((view) -> {
                    messageDialog.a();
                    startPrivateChat(UserModel.toJson(message.getUser()));
                });

                reportUserTextView.setOnClickListener((view) -> {

                    messageDialog.a();

                    n.a_2 dialogBuilder = new n.a_2(getContext());
                    dialogBuilder.c(R.string.message_report_user);
                    dialogBuilder.b(R.string.message_report_user_confirm);
                    dialogBuilder.a(R.drawable.ic_alert_black_24dp);
                    dialogBuilder.b(R.string.message_ok, (dialog, which) -> {
                        // Sends the reporter's id and the whole message as JSON; whatever text
                        // comes back is shown as a toast.
                        new ReportTask(getContext(), (status, message1) -> {
                            Toast.makeText(getContext(), message1, Toast.LENGTH_LONG).show();
                        }).execute(currentUser.getId(), MessageModel.toJson(message));
                    });
                    dialogBuilder.a(R.string.message_cancel, null);
                    dialogBuilder.c();
                });

            }

            final TextView copyMessageTextView = (TextView) contentView.findViewById(R.id.copy_message_textView);
            copyMessageTextView.setOnClickListener((view) -> {
                messageDialog.a();
                Toast.makeText(getContext(), R.string.message_copied, Toast.LENGTH_SHORT).show();
                AppUtils.copyToClipboard(getActivity(), message);
            });

            messageDialog.d();

        }

        // Runs even if the dialog above was skipped, as long as the view still exists.
        if(getActivity() != null && getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back closes the open dialog first, then pops the back stack
            getView().setOnKeyListener((view, keyCode, event) -> {

                if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {

                    if(messageDialog != null && messageDialog.c()){
                        messageDialog.a();
                        return true;
                    }

                    if (getActivity().getSupportFragmentManager().b() != 0) {
                        getActivity().getSupportFragmentManager().e();
                        return true;
                    } else {
                        getActivity().onBackPressed();
                    }
                }
                return true;
            });
        }

    }

    @Override
    public void b(MessageModel message) {

        showMessageOptions(message);

    }

    @Override
    public void a(MessageModel message) {
        Toast.makeText(getContext(), R.string.message_copied, Toast.LENGTH_SHORT).show();
        AppUtils.copyToClipboard(getActivity(), message);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.fragment_room_messaging_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_chat_room_messaging, container, false);

        if (Build.VERSION.SDK_INT >= 19)
            if (getActivity().getWindow() != null)
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Used to hide chat and report for the user's own messages.
        currentUser = new UserModel(AccountManager2.getInstance(getContext()).getId(),
                AccountManager2.getInstance(getContext()).getName(),
                AccountManager2.getInstance(getContext()).getEmail());

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.avi);

        c.f.a.a.a_2 imageLoader = (imageView, url, payload) -> {

            // With a null URL the image view is left as it was.
            if(getActivity() != null && url != null && getContext() != null) {

                ((k) ((k) ((k) c.b.a.c_2
                        .a(getActivity())
                        .a(url)
                        .a(new c.b.a.g.b_2(String.valueOf(System.currentTimeMillis()))))
                        .b())
                        .a(R.drawable.ic_account_default))
                        .a(imageView);
            }
        };

        RoomCustomIncomingTextMessageViewHolder.RoomListenerHolder holder = new RoomCustomIncomingTextMessageViewHolder.RoomListenerHolder();
        // The room text holder gets a listener tied to this fragment.
        holder.listener = new MessageViewHolderListener(this);

        MessageHolders holders = new MessageHolders();
        holders.a(RoomCustomIncomingTextMessageViewHolder.class, R.layout.item_custom_incoming_text_message_room, holder);
        holders.d(CustomOutcomingTextMessageViewHolder.class, R.layout.item_custom_outcoming_text_message);

        holders.a(CustomIncomingImageMessageViewHolder.class, R.layout.item_custom_incoming_image_message);
        holders.a(R.layout.item_date_header);
        holders.c(CustomOutcomingImageMessageViewHolder.class, R.layout.item_custom_outcoming_image_message);

        MessagesList messagesList = (MessagesList) view.findViewById(R.id.messagesList);

        // ChatKit uses this sender id to pick outgoing holders for the user's own messages.
        messagesAdapter = new MessagesListAdapter<>(AccountManager2
                .getInstance(getContext()).getId(), holders, imageLoader);

        messagesAdapter.a((MessagesListAdapter.c_2) this);
        messagesAdapter.a((MessagesListAdapter.d_2) this);

        messagesList.setAdapter(messagesAdapter);

        messageInput = (MessageInput) view.findViewById(R.id.input);
        messageInput.setInputListener(input -> {

            // Trimmed, so input of only spaces counts as blank and is not sent.
            String message = input.toString().trim();

            if (!AppUtils.isBlank(message)) {

                MessageModel messageModel = new MessageModel(
                        AppUtils.generateId(), currentUser, message, room);
                // Shown in the list at once, before it is handed to ConnectXmpp.
                messagesAdapter.a(messageModel, true);

                ConnectXmpp.sendGroupMessage(getContext(), MessageModel.toJson(messageModel));
                h.a.b_2.a("xmpp: off = %s", MessageModel.toJson(messageModel));

            }

            // Returning true tells ChatKit to clear the input, also when nothing was sent.
            return true;
        });

        lineView = view.findViewById(R.id.line_view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @o
    public void onMessageEvent(MessageModel event) {

        if(getActivity() != null) {

            // Only messages for the open room are shown; messages without a room are dropped.
            if (event.getRoomModel() != null
                    && event.getRoomModel().getId().equals(room.getId())) {

                // The adapter is touched only on the UI thread.
                getActivity().runOnUiThread(
                        () -> {

                        if(!messagesAdapter.a(event))
                            messagesAdapter.a(event, true);

                        });
            }
        }

    }

    @o
    public void onMessageEvent(ConnectionEvent event) {

        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                if (!AppUtils.isBlank(event.getEvent())) {
                    // These strings must match the broadcast names exactly, including the double
                    // underscore in the room events.
                    switch (event.getEvent()){
                        case "BROADCAST_LOGIN_SUCCESS":
                            // A new login means the room must be joined again.
                            loadRoom();
                            break;
                        case "BROADCAST__JOIN_ROOMS_SUCCESS":
                            loadingIndicator.setVisibility(View.GONE);
                            messageInput.setVisibility(View.VISIBLE);
                            lineView.setVisibility(View.VISIBLE);
                            break;
                        case "BROADCAST__JOIN_ROOMS_ERROR":
                            Toast.makeText(getContext()
                                    , getResources().getString(R.string.message_try_again)
                                    , Toast.LENGTH_LONG).show();
                            break;
                        case "BROADCAST__ROOM_OCCUPANTS_UPDATED":
                            // Deliberately ignored.
                            break;
                    }
                }

            });
        }

    }

    @o
    public void onMessageEvent(GroupMembers event) {

        if(getActivity() != null) {
            // Replies to the users request from the menu.
            getActivity().runOnUiThread(() -> showFriendsPicker(event.getModelList()));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_users){
            // The list comes back later as a GroupMembers event.
            ConnectXmpp.getRoomUsers(getContext(), room.getId());
        }
        // Reports every item as handled, not only the users action.
        return true;
    }

    @Override
    public void onPause() {
        // Paired with the rejoin in onResume through loadRoom.
        ConnectXmpp.exitChatRoom(getContext());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() != null) { loadRoom(); }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the call in onStop, which runs before super.onStop.
        e_2.a().c(this);
    }

    @Override
    public void onStop() {
        e_2.a().d(this);
        super.onStop();
    }

}
