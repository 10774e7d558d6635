/*
 * Shows one XMPP group chat room and lets the user post to it, inspect or report other senders,
 * and open private chats. The room comes as JSON in the fragment arguments. loadRoom clears the
 * list, shows the spinner and asks ConnectXmpp to join. Replies arrive as EventBus events, which
 * are accepted only between onStart and onStop. A join-success event reveals the input. Room
 * messages whose room id matches are merged into the adapter. A GroupMembers event opens the
 * member picker. The room is left in onPause and joined again in onResume, so opening a private
 * chat also leaves the room.
 */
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

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.orhanobut.dialogplus.ViewHolder;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;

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
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * The fragment is its own click and long-click listener for the messages adapter, so both
 * callbacks receive the tapped MessageModel directly.
 */
public class RoomMessagingFragment extends Fragment
        implements MessagesListAdapter.OnMessageClickListener<MessageModel>, MessagesListAdapter.OnMessageLongClickListener<MessageModel> {

    /**
     * The input, spinner and divider are toggled together: loadRoom hides the input and divider
     * and shows the spinner, and only the join-success event reverses that.
     */
    private MessageInput messageInput;
    private AVLoadingIndicatorView loadingIndicator;
    private View lineView;

    /**
     * Built with the signed-in account id, so messages from that id use the outcoming holders.
     */
    private MessagesListAdapter<MessageModel> messagesAdapter;
    private UserModel currentUser;
    /**
     * Parsed in loadRoom from the arguments, then used to filter incoming events, to tag outgoing
     * messages and to request the member list.
     */
    private RoomModel room;

    /**
     * Both dialogs are kept as fields so the back-key listeners can test isShowing and dismiss the
     * open one before leaving the screen.
     */
    private DialogPlus friendsDialog;
    private DialogPlus messageDialog;

    /**
     * Runs on every resume and on each login-success event, so a reconnect rejoins the room.
     * Without arguments, room keeps its previous value and no join is requested.
     */
    private void loadRoom() {
        messagesAdapter.clear();
        loadingIndicator.setVisibility(View.VISIBLE);
        messageInput.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {

            // The title is set from the parsed room before the join is requested, so it shows
            // during loading.
            room = RoomModel.fromJson(bundle.getString("ATTR_ROOM"));
            LiveActivity.getInstance().setActionBarTitle(room.getName());

            ConnectXmpp.joinChatRoom(getContext(), room.getId());
        }

        // The offline toast is only a warning; the join request above has already been sent either
        // way.
        if (getContext() != null && !NetworkUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext()
                    , getResources().getString(R.string.message_no_internet)
                    , Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Takes a UserModel as JSON and swaps PrivateMessagingFragment into chat_frame. The back-stack
     * entry lets back return to this room, which then rejoins through onResume.
     */
    private void startPrivateChat(String friend) {

        Fragment fragment = new PrivateMessagingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ATTR_FRIEND", friend);
        bundle.putString("activity", "ACTIVITY_LIVE");
        fragment.setArguments(bundle);

        // A detached fragment has no activity, so nothing is committed then.
        if (getActivity() != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.chat_frame, fragment);
            fragmentTransaction.addToBackStack(RoomMessagingFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Reached only from the GroupMembers event on the UI thread; users backs both the list adapter
     * and the click lookup.
     */
    private void showFriendsPicker(final List<UserModel> users) {

        if (getActivity() != null && getView() != null) {

            UserListAdapter adapter = new UserListAdapter(getActivity()
                    , R.layout.listitem_chat_friends, users);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            // The picker takes half the screen height; a 1920-pixel display gives 960.
            int height = displayMetrics.heightPixels / 2;

            DialogPlusBuilder builder = DialogPlus.newDialog(getActivity());

            builder.setAdapter(adapter);
            // position indexes the same users list passed to the adapter, so the tapped row maps
            // to its UserModel.
            builder.setOnItemClickListener((dialog, item, view, position) -> {
                dialog.dismiss();
                startPrivateChat(UserModel.toJson(users.get(position)));
            });

            // Outside taps don't close the picker; the back key is handled by the view key
            // listener set below.
            builder.setCancelable(false);
            builder.setGravity(Gravity.TOP);
            builder.setExpanded(true);
            builder.setContentHeight(height);

            friendsDialog = builder.create();
            friendsDialog.show();

            // The root view must be focusable and focused, or its key listener never receives the
            // back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back closes the open dialog first, then pops the back stack
            getView().setOnKeyListener((view, keyCode, event) -> {

                if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {

                    if(friendsDialog != null && friendsDialog.isShowing()){
                        friendsDialog.dismiss();
                        return true;
                    }

                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    } else {
                        getActivity().onBackPressed();
                    }
                }
                // Every key event is consumed, including ACTION_DOWN and keys other than back.
                return true;
            });

        }

    }

    /**
     * Builds a bottom sheet for a tapped message. Copy is always offered; chatting with and
     * reporting the sender are offered only for other users' messages.
     */
    final void showMessageOptions(MessageModel message){

        if(getActivity() != null && getContext() != null) {

            UserModel replyUser = message.getUser();

            DialogPlusBuilder builder = DialogPlus.newDialog(getActivity());
            builder.setContentHolder(new ViewHolder(R.layout.dialog_room_message_click));
            builder.setCancelable(false);
            builder.setGravity(Gravity.BOTTOM);

            messageDialog = builder.create();
            View contentView = messageDialog.getHolderView();

            LinearLayout startChatLinearLayout = contentView.findViewById(R.id.start_chat_linearlayout);
            TextView reportUserTextView = contentView.findViewById(R.id.report_message_textView);

            // Ownership is decided by comparing the sender id with the signed-in account id.
            if(message.getUser().getId().equals(currentUser.getId())){
                startChatLinearLayout.setVisibility(View.GONE);
                reportUserTextView.setVisibility(View.GONE);
            }else{

                ImageView imageView = contentView.findViewById(R.id.imageView);
                // A blank avatar URL skips Glide and shows the user's default avatar resource.
                if (!AppUtils.isBlank(replyUser.getAvatar())){
                    Glide.with(getContext()).load(replyUser.getAvatar()).placeholder(replyUser.getDefaultAvatarRes()).into(imageView);
                } else { imageView.setImageResource(replyUser.getDefaultAvatarRes()); }

                TextView userName = contentView.findViewById(R.id.user_name_textview);
                userName.setText(message.getUser().getName());

                startChatLinearLayout.setOnClickListener((view) -> {
                    messageDialog.dismiss();
                    startPrivateChat(UserModel.toJson(message.getUser()));
                });

                reportUserTextView.setOnClickListener((view) -> {

                    messageDialog.dismiss();

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setTitle(R.string.message_report_user);
                    dialogBuilder.setMessage(R.string.message_report_user_confirm);
                    dialogBuilder.setIcon(R.drawable.ic_alert_black_24dp);
                    dialogBuilder.setPositiveButton(R.string.message_ok, (dialog, which) -> {
                        // The report is sent only after confirmation, carrying the reporter id and
                        // the whole message as JSON; the callback shows whatever result message
                        // comes back.
                        new ReportTask(getContext(), (status, resultMessage) -> {
                            Toast.makeText(getContext(), resultMessage, Toast.LENGTH_LONG).show();
                        }).execute(currentUser.getId(), MessageModel.toJson(message));
                    });
                    dialogBuilder.setNegativeButton(R.string.message_cancel, null);
                    dialogBuilder.show();
                });

            }

            final TextView copyMessageTextView = contentView.findViewById(R.id.copy_message_textView);
            copyMessageTextView.setOnClickListener((view) -> {
                messageDialog.dismiss();
                Toast.makeText(getContext(), R.string.message_copied, Toast.LENGTH_SHORT).show();
                AppUtils.copyToClipboard(getActivity(), message);
            });

            messageDialog.show();

        }

        // A view holds one key listener, so this replaces the picker's listener and back now
        // targets messageDialog.
        if(getActivity() != null && getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back closes the open dialog first, then pops the back stack
            getView().setOnKeyListener((view, keyCode, event) -> {

                if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {

                    if(messageDialog != null && messageDialog.isShowing()){
                        messageDialog.dismiss();
                        return true;
                    }

                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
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
     * There is no profile screen: a long press on a room message opens the private chat with its
     * sender, whose UserModel JSON startPrivateChat takes as it is.
     */
    final void showProfile(String userJson) {
        startPrivateChat(userJson);
    }

    @Override
    public void onMessageClick(MessageModel message) {

        // A tap opens the options sheet, not the profile path.
        showMessageOptions(message);

    }

    @Override
    public void onMessageLongClick(MessageModel message) {
        // A long press copies at once with no dialog, reusing the copy used in the options sheet.
        Toast.makeText(getContext(), R.string.message_copied, Toast.LENGTH_SHORT).show();
        AppUtils.copyToClipboard(getActivity(), message);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The inflated menu supplies action_users, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.fragment_room_messaging_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_chat_room_messaging, container, false);
        // Without this call the fragment's options menu callbacks are never invoked.
        setHasOptionsMenu(true);

        // The keep-screen-on flag goes on the activity window, and nothing here clears it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            if (getActivity().getWindow() != null)
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // currentUser is built from the stored account; its id must match the adapter's sender id
        // for ownership checks to agree.
        currentUser = new UserModel(AccountManager2.getInstance(getContext()).getId(),
                AccountManager2.getInstance(getContext()).getName(),
                AccountManager2.getInstance(getContext()).getEmail());

        loadingIndicator = view.findViewById(R.id.avi);

        // The time-based signature gives each load a fresh cache key, so avatars are fetched again
        // instead of served from Glide's cache.
        ImageLoader imageLoader = (imageView, url, payload) -> {

            if(getActivity() != null && url != null && getContext() != null) {

                Glide
                        .with(getActivity())
                        .load(url)
                        .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                        .circleCrop()
                        .placeholder(R.drawable.ic_account_default)
                        .into(imageView);
            }
        };

        // The incoming text holder gets a listener wrapping this fragment, which lets room rows
        // call back into it.
        RoomCustomIncomingTextMessageViewHolder.RoomListenerHolder holder = new RoomCustomIncomingTextMessageViewHolder.RoomListenerHolder();
        holder.listener = new MessageViewHolderListener(this);

        MessageHolders holders = new MessageHolders();
        holders.setIncomingTextConfig(RoomCustomIncomingTextMessageViewHolder.class, R.layout.item_custom_incoming_text_message_room, holder);
        holders.setOutcomingTextConfig(CustomOutcomingTextMessageViewHolder.class, R.layout.item_custom_outcoming_text_message);

        holders.setIncomingImageConfig(CustomIncomingImageMessageViewHolder.class, R.layout.item_custom_incoming_image_message);
        holders.setDateHeaderLayout(R.layout.item_date_header);
        holders.setOutcomingImageConfig(CustomOutcomingImageMessageViewHolder.class, R.layout.item_custom_outcoming_image_message);

        MessagesList messagesList = view.findViewById(R.id.messagesList);

        // The sender id handed to the adapter decides which messages use the outcoming holders
        // configured above.
        messagesAdapter = new MessagesListAdapter<>(AccountManager2
                .getInstance(getContext()).getId(), holders, imageLoader);

        messagesAdapter.setOnMessageClickListener(this);
        messagesAdapter.setOnMessageLongClickListener(this);

        messagesList.setAdapter(messagesAdapter);

        messageInput = view.findViewById(R.id.input);
        // The text is trimmed, and whitespace-only input is not sent. True is returned either way,
        // so MessageInput treats each submit as accepted.
        messageInput.setInputListener(input -> {

            String message = input.toString().trim();

            if (!AppUtils.isBlank(message)) {

                // A locally generated id lets the server echo of this message be matched by update
                // in onMessageEvent.
                MessageModel messageModel = new MessageModel(
                        AppUtils.generateId(), currentUser, message, room);
                // The message is shown before it is sent, so it appears even if delivery later
                // fails.
                messagesAdapter.addToStart(messageModel, true);

                ConnectXmpp.sendGroupMessage(getContext(), MessageModel.toJson(messageModel));
                Timber.d("xmpp: off = %s", MessageModel.toJson(messageModel));

            }

            return true;
        });

        lineView = view.findViewById(R.id.line_view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Events can be posted from a worker thread, so the adapter is touched only inside
     * runOnUiThread. Messages from other rooms or with no room are dropped.
     */
    @Subscribe
    public void onMessageEvent(MessageModel event) {

        if(getActivity() != null) {

            if (event.getRoomModel() != null
                    && event.getRoomModel().getId().equals(room.getId())) {

                getActivity().runOnUiThread(
                        () -> {

                        // update returns true when a message with the same id is already listed,
                        // such as an echo of our own send; otherwise the event is new and goes to
                        // the top.
                        if(!messagesAdapter.update(event))
                            messagesAdapter.addToStart(event, true);

                        });
            }
        }

    }

    @Subscribe
    public void onMessageEvent(ConnectionEvent event) {

        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                if (!AppUtils.isBlank(event.getEvent())) {
                    // Login success restarts loadRoom, join success ends loading, and join error
                    // only toasts. Occupant updates and unknown event names change nothing.
                    switch (event.getEvent()){
                        case "BROADCAST_LOGIN_SUCCESS":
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
                            break;
                    }
                }

            });
        }

    }

    @Subscribe
    public void onMessageEvent(GroupMembers event) {

        if(getActivity() != null) {
            // This answers the member request made from the menu and opens the picker on the UI
            // thread.
            getActivity().runOnUiThread(() -> showFriendsPicker(event.getModelList()));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item reports as handled, including any item other than action_users.
        if(item.getItemId() == R.id.action_users){
            ConnectXmpp.getRoomUsers(getContext(), room.getId());
        }
        return true;
    }

    @Override
    public void onPause() {
        // Leaving the room on pause pairs with loadRoom in onResume, so the room is joined only
        // while this fragment is resumed.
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
        // Registration is kept between onStart and onStop, so events posted while stopped never
        // reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
