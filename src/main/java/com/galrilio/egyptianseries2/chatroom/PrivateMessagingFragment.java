/*
 * Shows one private conversation with a friend, backed by a local chat database and an XMPP
 * connection. Each resume rebuilds it: initConversation reads the friend from the arguments.
 * loadMessages then pages older messages from the database into the chatkit adapter, 20 at a time,
 * as the list scrolls. Outgoing text is shown at once, then stored and sent on a worker thread.
 * Images are compressed and uploaded over HTTP, and only then announced over XMPP. Incoming
 * messages, block results, login and friend presence arrive as EventBus events between onStart and
 * onStop, and the options menu, requested only under the Home host, drives selection, mute, block,
 * report and clearing.
 */
package com.galrilio.egyptianseries2.chatroom;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.FullScreenActivity;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.activities.LiveActivity;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.CustomIncomingImageMessageViewHolder;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.CustomIncomingTextMessageViewHolder;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.CustomOutcomingImageMessageViewHolder;
import com.galrilio.egyptianseries2.chat.adapter.holders.messages.CustomOutcomingTextMessageViewHolder;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.chat.model.UserModel;
import com.galrilio.egyptianseries2.chat.model.event.BlockEvent;
import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;
import com.galrilio.egyptianseries2.chat.model.event.FriendOnlineStatus;
import com.galrilio.egyptianseries2.chat.model.event.FriendsStatus;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.network.ReportTask;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.ChatDatabaseHelper;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.MyNotificationManager;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the adapter's selection, click and load-more listener, all registered in onCreateView.
 */
public class PrivateMessagingFragment extends Fragment implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnMessageClickListener<MessageModel>, MessagesListAdapter.OnLoadMoreListener {

    /**
     * Last page read by loadMessages; it is replaced on each call and read back on the UI thread
     * to fill the adapter.
     */
    ArrayList<MessageModel> messages;
    private MessagesListAdapter<MessageModel> adapter;
    /**
     * Set in onCreateOptionsMenu; it stays null under the Live host, where no options menu is
     * requested.
     */
    private Menu menu;
    private UserModel currentUser;
    private UserModel friend;
    /**
     * Seeded from the arguments and kept current by presence events, so the icon is right when the
     * menu is built later.
     */
    private boolean friendOnline;
    private TextView startConversationText;
    /**
     * Latest count from onSelectionChanged; the back key handler uses it to choose between
     * clearing the selection and leaving.
     */
    private int selectedCount;
    /**
     * Elapsed-realtime of the last accepted attachment tap, used for the one-second debounce.
     */
    private long lastAttachmentClickTime = 0L;
    JSONObject uploadPayload;

    RequestQueue requestQueue;

    /**
     * Highest database id of the next page to load; 0 means it has not been read yet, and each
     * load lowers it by 20.
     */
    private int  dbMessagesCount = 0;

    /**
     * Shows the picked image at once and stores it locally, then uploads it and sends the XMPP
     * message only once the server accepts the upload; a failed upload is only logged, and the
     * message stays local.
     */
    private void sendImage(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream;
        int quality = 90;
        // Lower the JPEG quality step by step until the image fits in about 100 KB
        do {
            byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            // Trace: quality runs 90, 80, down to 10; after the pass at 10 it becomes 0 and the
            // loop ends, so there are at most nine passes, and the last output is kept even if it
            // is still over the limit.
            quality -= 10;
        } while (byteArrayOutputStream.size() > 100000 && quality >= 10);
        // The message id is the user id followed by a generated id.
        final String userId = AccountManager2.getAccount(getContext()).getUserId();
        final String messageId = userId + AppUtils.generateId();
        // The local file, the image reference and the uploaded name all use this one message id.
        ImageUtils.saveImageToPrivateStorage(getContext(), bitmap, messageId);
        final MessageModel messageModel = new MessageModel(messageId, currentUser, "photo", friend);
        messageModel.setImage(new MessageModel.Image(messageId));
        // Added before any network work so the sender sees it immediately.
        adapter.addToStart(messageModel, true);
        new Thread(() -> {
            AccountManager2.storeMessage(getContext(), messageModel);
            new ChatDatabaseHelper(getContext()).addMessage(messageModel, friend, "1");
        }).start();

        Timber.d("xmpp: messageModel = %s", MessageModel.toJson(messageModel));

        // Encodes the bytes of the last compression pass.
        String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        try {
            uploadPayload = new JSONObject();
            uploadPayload.put("name", messageId);
            uploadPayload.put("image", encodedImage);
            uploadPayload.put("type", "post");
        } catch (JSONException e) {
            Timber.d("xmpp: uploadImage: error %s", e.getMessage());
        }
        String url = AppPrefs.getSettings(getContext()).getBaseUrl() + "uploadImage";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, uploadPayload, jsonObject -> {
            // Runs in the success callback, so the friend is told of the image only after the
            // server has it.
            ConnectXmpp.sendPrivateMessage(getContext(), MessageModel.toJson(messageModel));
            requestQueue.getCache().clear();
        }, volleyError -> Timber.d("xmpp: uploadImage: volleyError %s", volleyError.getMessage()));
        // Without a context no queue can be made and the upload is skipped, though the message is
        // already shown and handed to the storage thread.
        if (getContext() != null) {
            // One queue for every upload, so no worker threads pile up.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());
            requestQueue.add(request);
        }
    }

    /**
     * Applies presence to the friend only; other ids in the list are ignored, and if the friend
     * appears more than once the last entry wins.
     */
    private void updateFriendStatus(List<FriendOnlineStatus> modelList) {
        for (int i = 0; i < modelList.size(); i++) {
            if (friend.getId().equals(modelList.get(i).getId())) {
                updateOnlineIcon(modelList.get(i).isOnline());
                friendOnline = modelList.get(i).isOnline();
            }
        }
    }

    /**
     * notificationsOn is true when the stored mute flag is "0", and the item then offers to stop
     * notifications. Needs the menu from onCreateOptionsMenu.
     */
    private void updateNotificationItem(boolean notificationsOn) {
        MenuItem item;
        if (notificationsOn) {
            item = menu.findItem(R.id.action_notification);
            item.setTitle(getResources().getString(R.string.message_stop_Notifications));
        } else {
            item = menu.findItem(R.id.action_notification);
            item.setTitle(getResources().getString(R.string.message_enable_Notifications));
        }
    }

    /**
     * Assumes the online status item is the first item of the menu. Without a menu (the Live
     * host has none) there is no icon to update.
     */
    private void updateOnlineIcon(boolean onlineStatus) {
        if (menu == null) return;
        MenuItem item;
        if (onlineStatus) {
            item = menu.getItem(0);
            item.setIcon(getResources().getDrawable(R.drawable.shape_bubble_online));
        } else {
            item = menu.getItem(0);
            item.setIcon(getResources().getDrawable(R.drawable.shape_bubble_offline));
        }
    }

    /**
     * Resets paging and reloads from the newest page; it runs on every resume, so the adapter is
     * cleared first to avoid showing messages twice.
     */
    private void initConversation() {
        adapter.clear();
        dbMessagesCount=0;
        Bundle arg = getArguments();
        // Friend and host come from the arguments; without an "activity" key the friend field
        // keeps its earlier value and must already be set, since the lines below use it.
        if (arg != null && arg.getString("activity") != null) {
            friend = UserModel.fromJson(arg.getString("ATTR_FRIEND"));
            friendOnline = arg.getBoolean("ATTR_FRIEND_STATUS");
            if (arg.getString("activity").equals("ACTIVITY_HOME")) {
                HomeActivity.getInstance().setActionBarTitle(friend.getName());
                setHasOptionsMenu(true);
                ConnectXmpp.getFriendsStatus(getContext());
            } else {
                LiveActivity.getInstance().setActionBarTitle(friend.getName());
                setHasOptionsMenu(false);
                adapter.disableSelectionMode();
            }
        }

        // Clears this friend's pending notification, which is tagged with the friend's name.
        MyNotificationManager.cancelNotificationByTag(getContext(), friend.getName(), 5);
        // Marks this chat as open; onPause sets it back to null.
        MyApplication.openChatUserId = friend.getId();
        loadMessages();
    }

    /**
     * Formats each copied message as sender name, the text (or "[attachment]" when the text is
     * null), and the send time in the default locale.
     */
    private MessagesListAdapter.Formatter<MessageModel> createMessageFormatter() {
        return (message -> {
            String sentAt = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
                    .format(message.getCreatedAt());
            String text = message.getText();
            if (text == null) text = "[attachment]";
            return String.format(Locale.getDefault(), "%s: %s (%s)",
                    message.getUser().getName(), text, sentAt);
        });
    }

    /**
     * Opens a chooser for an image; onActivityResult matches the request code 2 used here.
     */
    final void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);

        // On KitKat and later, the picker is narrowed to JPEG and PNG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        }
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.message_pick_image)),
                2);
    }

    /**
     * Asks for storage write permission through Dexter on the calling thread; the outcome goes to
     * a PermissionResponseListener built with this fragment.
     */
    private void requestStoragePermission() {
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionResponseListener(this))
                .onSameThread()
                .check();
    }

    /**
     * Needs the menu; onCreateOptionsMenu calls this with 0, which also installs the back key
     * handler before anything is selected.
     */
    @Override
    public void onSelectionChanged(int selectionCount) {
        selectedCount = selectionCount;
        // Delete and copy show only while something is selected, and the other items only while
        // nothing is.
        menu.findItem(R.id.action_delete).setVisible(selectionCount > 0);
        menu.findItem(R.id.action_copy).setVisible(selectionCount > 0);
        menu.findItem(R.id.user_status).setVisible(selectionCount < 1);
        menu.findItem(R.id.action_clear_chat).setVisible(selectionCount < 1);
        menu.findItem(R.id.action_notification).setVisible(selectionCount < 1);
        menu.findItem(R.id.action_block_user).setVisible(selectionCount < 1);
        menu.findItem(R.id.action_report_user).setVisible(selectionCount < 1);
        if (getActivity() == null || getView() == null) {
            return;
        }
        // The root view must be focusable and focused to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // On release of back, it first clears a selection, then pops the fragment back stack, and
        // only when that stack is empty hands back to the activity; every key, back or not, is
        // reported as handled.
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                if (selectedCount > 0) {
                    adapter.unselectAllItems();
                    return true;
                }
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
                }
                getActivity().onBackPressed();
            }
            return true;
        });
    }

    /**
     * page and totalItemsCount are only logged. Paging follows dbMessagesCount; at 0 or below
     * every page is loaded (0 would re-read the newest page).
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        Timber.d("xmpp: onLoadMore: page = %s totalItemsCount = %s", page, totalItemsCount);
        if (dbMessagesCount > 0) loadMessages();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showPermissionRationale(final PermissionToken token) {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.message_permission_title);
            builder.setMessage(R.string.message_permission_desc);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
                token.cancelPermissionRequest();
            });
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                token.continuePermissionRequest();
            });
            builder.setOnCancelListener(dialog -> {
                dialog.dismiss();
                token.cancelPermissionRequest();
            });
            builder.show();
        }
    }

    @Override
    public void onMessageClick(MessageModel message) {
        if (message.getImageUrl() != null) {
            Intent intent = new Intent(getContext(), FullScreenActivity.class);
            intent.putExtra("image_url", message.getImageUrl());
            startActivity(intent);
        }
    }

    // Loads the next older page of up to 20 messages from the local database
    protected void loadMessages() {
        // Reads the database on a worker thread and posts adapter changes back to the UI thread.
        new Thread(() -> {
                // The first call after a reset reads the newest message id for this friend.
                if (dbMessagesCount == 0) {
                    dbMessagesCount = new ChatDatabaseHelper(getContext()).getLastMessageId(friend);
                }

                // Trace: with 45 as the newest id the range is 26 to 45, then 6 to 25, then 1 to 5
                // once start is clamped; the count is then -15, and onLoadMore loads no more.
                int start = dbMessagesCount - 19;

                if (start < 1) start = 1;

                Timber.d("xmpp: onLoadMore: start = %s dbMessagesCount = %s", start, dbMessagesCount);

                messages = new ChatDatabaseHelper(getContext()).getMessagesRange(friend, start, dbMessagesCount);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Timber.d("Mira_test:" + " list.size(): %s", messages.size());
                        if (messages.size() > 0) {
                            // addToEnd is the chatkit side for older messages, so each page lands
                            // behind those already shown.
                            adapter.addToEnd(messages, true);
                        }
                        // When the list holds nothing at all, a hint naming the friend invites the
                        // user to start the conversation.
                        if (adapter.isEmpty()) {
                            startConversationText.setVisibility(View.VISIBLE);

                            if (getContext() != null) {
                                String startConversationHint = String.format("%1$s %2$s. %3$s %4$s %5$s.",
                                        getContext().getResources().getString(R.string.message_start_private_conversation_label),
                                        friend.getName(),
                                        getContext().getResources().getString(R.string.message_start_private_conversation_label_2),
                                        friend.getName(),
                                        getContext().getResources().getString(R.string.message_start_private_conversation_label_3));
                                startConversationText.setText(startConversationHint);
                            }
                        }
                    });
                }

                // Lowered after the UI update has been queued, ready for the next older page.
                dbMessagesCount -= 20;


        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful result for the image request code 2; other codes and
        // cancellations are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    try {
                        if (getContext() != null) {
                            // Loads the full image through the content resolver; a read error is
                            // logged and nothing is sent.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(),
                                    selectedImage);
                            sendImage(bitmap);
                        }
                    } catch (IOException e) {
                        Timber.d("xmpp: onActivityResult: error %s", e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored first, because the helpers called below read this field.
        this.menu = menu;
        inflater.inflate(R.menu.fragment_private_messaging_menu, menu);
        updateOnlineIcon(friendOnline);
        // A stored mute flag of "0" means notifications are on.
        updateNotificationItem(new ChatDatabaseHelper(getContext()).isFriendMuted(friend).equals("0"));
        // Resets item visibility and installs the back handler.
        onSelectionChanged(0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_private_messaging, container, false);

        // Keeps the screen on while the chat is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (getActivity().getWindow() != null) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Own user, set as the author of outgoing messages.
        currentUser = new UserModel(
                AccountManager2.getAccount(getContext()).getUserId(),
                AccountManager2.getAccount(getContext()).getUserName(),
                AccountManager2.getAccount(getContext()).getUserAvatar()
        );
        // Avatar loader for the list; it does nothing when detached or when there is no URL.
        ImageLoader imageLoader = (imageView, url, payload) -> {
            if ((getActivity() == null) || (url == null)) return;
            if(getContext() != null) {

                String imageName =  FilenameUtils.getBaseName(url);
                Timber.d("xmpp: imageName = %s", imageName);
                // The signature changes on every call, so Glide reuses no cached copy and fetches
                // the avatar each time; the placeholder is a local image looked up by the URL's
                // base name, with the default account icon passed in.
                RequestBuilder<Drawable> glideRequest = Glide.with(getActivity()).load(url)
                        .signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))).circleCrop()
                        .placeholder(ImageUtils.loadDrawable(getContext(), imageName, R.drawable.ic_account_default));
                glideRequest.listener(new PrivateChatAvatarLoadListener(this, imageName));
                glideRequest.into(imageView);
            }
        };

        MessageHolders holders = new MessageHolders();
        holders.setIncomingTextConfig(CustomIncomingTextMessageViewHolder.class, R.layout.item_custom_incoming_text_message);
        holders.setOutcomingTextConfig(CustomOutcomingTextMessageViewHolder.class, R.layout.item_custom_outcoming_text_message);
        holders.setIncomingImageConfig(CustomIncomingImageMessageViewHolder.class, R.layout.item_custom_incoming_image_message);
        holders.setDateHeaderLayout(R.layout.item_date_header);
        holders.setOutcomingImageConfig(CustomOutcomingImageMessageViewHolder.class, R.layout.item_custom_outcoming_image_message);
        MessagesList messagesList = view.findViewById(R.id.messagesList);
        // The sender id is the own user id, which chatkit compares with each message's user to
        // pick the outgoing or incoming holders.
        adapter = new MessagesListAdapter<>(AccountManager2.getAccount(getContext()).getUserId(), holders, imageLoader);
        adapter.enableSelectionMode(this);
        adapter.setOnMessageClickListener(this);
        adapter.setLoadMoreListener(this);

        messagesList.setAdapter(adapter);


        MessageInput fragmentChatInput = view.findViewById(R.id.input);

        // Blank input is swallowed; otherwise the message is shown first, then stored, sent over
        // XMPP and saved on a worker thread, and returning true lets chatkit clear the input.
        fragmentChatInput.setInputListener(input -> {
            String inputText = input.toString().trim();
            if (AppUtils.isEmpty(inputText)) return true;
            // Text message ids are generated ids alone, unlike image ids, which carry the user id
            // in front.
            final MessageModel messageModel = new MessageModel(AppUtils.generateId(), currentUser, inputText, friend);
            adapter.addToStart(messageModel, true);

            if (startConversationText != null) {
                if (startConversationText.getVisibility() == View.VISIBLE) {
                    startConversationText.setVisibility(View.GONE);
                }
            }

            new Thread(() -> {
                AccountManager2.storeMessage(getContext(), messageModel);
                ConnectXmpp.sendPrivateMessage(getContext(), MessageModel.toJson(messageModel));

                new ChatDatabaseHelper(getContext()).saveMessage(messageModel);
            }).start();

            Timber.d("xmpp: messageModel = %s", MessageModel.toJson(messageModel));
            return true;
        });

        fragmentChatInput.setAttachmentsListener(() -> {
            // Ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - lastAttachmentClickTime < 1000) {
                return;
            }
            lastAttachmentClickTime = SystemClock.elapsedRealtime();
            // Permission is requested on each accepted tap; what follows is up to
            // PermissionResponseListener.
            requestStoragePermission();
        });
        fragmentChatInput.setTypingListener(new EmptyMessageInputListener(this));

        // Used by loadMessages for the empty-chat hint, and hidden once a message is sent or
        // received.
        startConversationText = view.findViewById(R.id.startConversationTextView);

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onMessageEvent(final MessageModel messageModel) {
        if (getActivity() != null) {
            if (messageModel.getReceiver().getId().equals(friend.getId()) ||
                    messageModel.getUser().getId().equals(friend.getId())) {
                getActivity().runOnUiThread(() -> {
                    if (!adapter.update(messageModel)) {
                        adapter.addToStart(messageModel, true);
                    }
                    if (startConversationText != null) {
                        if (startConversationText.getVisibility() == View.VISIBLE) {
                            startConversationText.setVisibility(View.GONE);
                        }
                    }
                });
                new Thread(() ->
                        new ChatDatabaseHelper(getContext()).clearUnreadMessages(friend)).start();
            }
        }
    }

    @Subscribe
    public void onMessageEvent(final BlockEvent blockEvent) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() ->

                    Toast.makeText(getContext(), blockEvent.isBlocked() ?
                            getResources().getString(R.string.message_block_user_success) :
                            getResources().getString(R.string.message_block_user_error), Toast.LENGTH_LONG).show());
        }
    }

    @Subscribe
    public void onMessageEvent(final ConnectionEvent connEvent) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only a login success is acted on; one second later, friend presence is asked for
                // again.
                if (!AppUtils.isEmpty(connEvent.getEvent())) {
                    switch (connEvent.getEvent()) {
                        case "BROADCAST_LOGIN_SUCCESS":
                            // Created inside runOnUiThread, so this Handler uses the main thread's
                            // looper.
                            new Handler().postDelayed(() ->
                                    ConnectXmpp.getFriendsStatus(getContext()), 1000);
                            break;
                    }
                }
            });
        }
    }

    @Subscribe
    public void onMessageEvent(FriendsStatus friendsStatus) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() ->
                    updateFriendStatus(friendsStatus.getModelList()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder messageDialogBuilder;
        switch (item.getItemId()) {
            case R.id.action_clear_chat:
                // The list is emptied at once; each stored message is then removed from the
                // database and the account store on a worker thread.
                adapter.clear();
                new Thread(() -> {
                    ChatDatabaseHelper chatDatabaseHelper = new ChatDatabaseHelper(getContext());
                    ArrayList<MessageModel> list = chatDatabaseHelper.getMessages(friend);
                    for (int i = 0; i < list.size(); i++) {
                        chatDatabaseHelper.deleteMessage(list.get(i), friend);

                        AccountManager2.removeMessage(getContext(), list.get(i));
                    }
                }).start();

                return true;

            case R.id.action_report_user:
                if (getContext() != null) {
                    messageDialogBuilder = new AlertDialog.Builder(getContext());
                    messageDialogBuilder.setTitle(R.string.message_report_user);
                    messageDialogBuilder.setMessage(R.string.message_report_user_confirm);
                    messageDialogBuilder.setIcon(R.drawable.ic_alert_black_24dp);
                    messageDialogBuilder.setPositiveButton(R.string.message_ok, (dialog, which) ->
                            new ReportTask(getContext(), (status, message) ->
                                    Toast.makeText(getContext(),
                                            message, Toast.LENGTH_LONG).show())
                                    .execute(currentUser.getId(), UserModel.toJson(friend)));
                    messageDialogBuilder.setNegativeButton(R.string.message_cancel, null);
                    messageDialogBuilder.show();
                }
                return true;

            case R.id.action_block_user:
                if (getContext() != null) {
                    messageDialogBuilder = new AlertDialog.Builder(getContext());
                    messageDialogBuilder.setTitle(R.string.message_block_user);
                    messageDialogBuilder.setMessage(R.string.message_block_user_confirm);
                    messageDialogBuilder.setIcon(R.drawable.ic_block_helper_black_24dp);
                    messageDialogBuilder.setPositiveButton(R.string.message_ok, (dialog, which) ->
                            ConnectXmpp.blockFriend(getContext(), UserModel.toJson(friend)));
                    messageDialogBuilder.setNegativeButton(R.string.message_cancel, null);
                    messageDialogBuilder.show();
                }
                return true;

            // Flips the mute flag; trace: a stored "0" means notifications are on, so it becomes
            // "1" and the item is retitled to enable notifications, while any other value becomes
            // "0".
            case R.id.action_notification:
                if (getContext() != null) {
                    ChatDatabaseHelper chatDatabaseHelper = new ChatDatabaseHelper(getContext());
                    boolean freezeNotification = chatDatabaseHelper.isFriendMuted(friend).equals("0");
                    if (freezeNotification) {
                        chatDatabaseHelper.setFriendMuted(friend, "1");
                    } else {
                        chatDatabaseHelper.setFriendMuted(friend, "0");
                    }
                    updateNotificationItem(!freezeNotification);
                }
                return true;

            case R.id.action_delete:
                // The selection is copied before deletion, since the worker thread needs the list
                // after the adapter has dropped it.
                final ArrayList<MessageModel> messageModels = adapter.getSelectedMessages();
                adapter.deleteSelectedMessages();
                new Thread(() -> {
                    for (int i = 0; i < messageModels.size(); i++) {
                        new ChatDatabaseHelper(getContext())
                                .deleteMessage(messageModels.get(i), friend);

                        AccountManager2.removeMessage(getContext(), messageModels.get(i));
                    }
                }).start();

                return true;

            case R.id.action_copy:
                if (getContext() != null) {

                    // Copies the selected messages with createMessageFormatter, then leaves
                    // selection mode.
                    adapter.copySelectedMessagesText(getContext(), createMessageFormatter(), true);
                    Toast.makeText(getContext(), R.string.message_copied, Toast.LENGTH_SHORT).show();
                }
                return true;

            // Any other item is reported as handled too, with no action.
            default:
                return true;
        }
    }

    @Override
    public void onPause() {
        // Stops roster updates and marks no chat as open while paused.
        ConnectXmpp.removeRosterListener(getContext());
        MyApplication.openChatUserId = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            // Each resume reloads the whole conversation.
            initConversation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
