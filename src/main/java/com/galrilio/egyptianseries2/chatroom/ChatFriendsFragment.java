/*
 * Lists the user's private chat dialogs from the local chat database and opens a
 * PrivateMessagingFragment for a friend on click, by search pick or by name. onResume reads where
 * the fragment was opened from, sets the container and title, and reloads the dialogs. EventBus
 * events received between onStart and onStop then upsert or remove dialogs and apply online
 * statuses on the UI thread. The dialogs list and friendNames are kept in the same order, because
 * the search maps a picked name back to a dialog by index. A long press opens a bottom menu to
 * delete, mute, block or report the friend.
 */
package com.galrilio.egyptianseries2.chatroom;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.orhanobut.dialogplus.ViewHolder;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.activities.LiveActivity;
import com.galrilio.egyptianseries2.chat.model.DialogModel;
import com.galrilio.egyptianseries2.chat.model.UserModel;
import com.galrilio.egyptianseries2.chat.model.event.BlockEvent;
import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;
import com.galrilio.egyptianseries2.chat.model.event.FriendOnlineStatus;
import com.galrilio.egyptianseries2.chat.model.event.FriendsStatus;
import com.galrilio.egyptianseries2.chat.model.event.UpdateDialog;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.chat.ui.DialogViewHolder;
import com.galrilio.egyptianseries2.network.ReportTask;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.ChatDatabaseHelper;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;
import com.galrilio.egyptianseries2.app.xmpp.KeyboardUtils;
import com.galrilio.egyptianseries2.xmpp.NetworkUtils;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class ChatFriendsFragment extends Fragment implements DialogsListAdapter.OnDialogClickListener<DialogModel>, DialogsListAdapter.OnDialogLongClickListener<DialogModel> {

    private DialogsList dialogsList;
    private TextView emptyView;
    private DialogsListAdapter dialogsAdapter;
    private DialogPlus dialogPopup;
    /**
     * Display names of the dialogs' first users, in the same order as dialogs. It backs
     * nameAdapter for the search suggestions.
     */
    private List<String> friendNames;
    private ArrayAdapter<String> nameAdapter;
    /**
     * Id of the view that hosts opened conversations. It is -1 until onResume sets it, and
     * openConversation shows nothing while it is -1.
     */
    private int containerId = -1;
    /**
     * Where the fragment was opened from, read from the "activity" argument. "ACTIVITY_HOME"
     * selects the home activity and any other value selects the live activity.
     */
    private String source = null;
    /**
     * Dialogs read from the database by loadDialogs. The first user of each dialog is taken as the
     * friend.
     */
    private ArrayList<DialogModel> dialogs;
    /**
     * Latest friend statuses received, reapplied after a dialog update. It is null until one
     * arrives and again after onPause.
     */
    private FriendsStatus friendsStatus = null;

    /**
     * Builds the conversation fragment with the friend as JSON, the online flag and the source,
     * then swaps it into the container. Without an activity, a container id or a source, the
     * fragment is built but never shown.
     */
    private void openConversation(String friend, boolean isOnline) {
        Fragment fragment = new PrivateMessagingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ATTR_FRIEND", friend);
        bundle.putBoolean("ATTR_FRIEND_STATUS", isOnline);
        bundle.putString("activity", this.source);
        fragment.setArguments(bundle);
        if (!(getActivity() == null || this.containerId == -1 || this.source == null)) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(this.containerId, fragment);
            // Adding to the back stack lets back return to this list instead of leaving the
            // screen.
            transaction.addToBackStack(ChatFriendsFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    /**
     * Opens the conversation whose friend has exactly this name, as a picked suggestion does.
     * Returns false when no dialog has that name.
     */
    boolean openConversationByName(String friendName) {
        // Needs dialogs from loadDialogs. With duplicate names, the first dialog in list order
        // wins.
        for (DialogModel dialog : this.dialogs) {
            if (dialog.getUsers().get(0).getName().equals(friendName)) {
                KeyboardUtils.hideKeyboard(getActivity());
                HomeActivity.getInstance().resetToolbar();
                openConversation(UserModel.toJson(dialog.getUsers().get(0)), dialog.isOnline());
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_select_private_user, container, false);
        this.friendNames = new ArrayList<>();
        if (getContext() != null) {
            this.nameAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, this.friendNames);
        }
        this.dialogsList = rootView.findViewById(R.id.dialogsList);
        // Image loader for dialog avatars: the url's base name is the user id, so ".../abc.png"
        // gives "abc". The placeholder is the avatar saved for that id or the friend's default
        // avatar. The listener saves each newly loaded bitmap under the same id, so it becomes the
        // next placeholder.
        this.dialogsAdapter = new DialogsListAdapter(R.layout.item_custom_dialog_view_holder, DialogViewHolder.class, (imageView, url, payload) -> {
            if (getActivity() != null && url != null) {
                ChatDatabaseHelper db = new ChatDatabaseHelper(getContext());
                String userId = FilenameUtils.getBaseName(url);
                Timber.d("xmpp: userId = %s", userId);
                // The signature changes on every load, so the avatar is always fetched again
                RequestBuilder<Drawable> request = Glide.with(getActivity()).load(url)
                        .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                        .placeholder(ImageUtils.loadDrawable(getContext(), userId, db.getFriendById(userId).getDefaultAvatarRes()));
                // The listener only saves the bitmap and returns false, so Glide still puts the
                // image into imageView.
                request.listener(new ChatAvatarLoadListener(this, userId));
                request.into(imageView);
            }
        });
        this.dialogsAdapter.setOnDialogClickListener(this);
        this.dialogsAdapter.setOnDialogLongClickListener(this);
        this.emptyView = rootView.findViewById(R.id.startConversationTextView);
        return rootView;
    }

    @Override
    public void onDialogClick(DialogModel dialog) {
        // The dialog's first user is the friend, and the stored online flag goes along as the
        // initial status.
        openConversation(UserModel.toJson(dialog.getUsers().get(0)), dialog.isOnline());
    }

    @Override
    public void onDialogLongClick(DialogModel dialog) {
        showDialogMenu(dialog);
    }

    /**
     * Asks the XMPP service for friend statuses, which come back as a FriendsStatus event. The
     * request is sent even when offline; the toast only tells the user there is no connection.
     */
    private void checkInternet() {
        ConnectXmpp.getFriendsStatus(getContext());
        if (getContext() != null && !NetworkUtils.isConnected(getContext())) {
            Toast.makeText(getContext(), getResources().getString(R.string.message_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only called after setHasOptionsMenu(true), which onResume sets only for the home
        // activity.
        inflater.inflate(R.menu.fragment_chat_friends_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search widget is restyled and its listeners are set again on each tap of the search
        // item.
        if (item.getItemId() == R.id.action_search) {
            SearchView searchView = (SearchView) item.getActionView();
            SearchView.SearchAutoComplete searchAutoCompleteTextView = searchView.findViewById(R.id.search_src_text);
            searchAutoCompleteTextView.setBackground(getResources().getDrawable(R.drawable.background_toolbar));
            searchAutoCompleteTextView.setTextColor(Color.WHITE);
            searchAutoCompleteTextView.setDropDownBackgroundResource(android.R.color.holo_red_dark);
            searchAutoCompleteTextView.setAdapter(this.nameAdapter);
            searchAutoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
                // The suggestion list may be filtered, so the name is read from the clicked row
                // and then looked up in the full friendNames to find the dialog at the same index.
                // With duplicate names, the first match is used.
                String friendName = (String) parent.getItemAtPosition(position);
                KeyboardUtils.hideKeyboard(getActivity());
                HomeActivity.getInstance().resetToolbar();
                openConversation(UserModel.toJson(this.dialogs.get(this.friendNames.indexOf(friendName)).getUsers().get(0)), this.dialogs.get(this.friendNames.indexOf(friendName)).isOnline());
            });
            searchAutoCompleteTextView.setOnFocusChangeListener(new SearchFocusListener(this, searchAutoCompleteTextView));
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
        }
        // Returns true for every item, marking each one as handled here.
        return true;
    }

    /**
     * Rereads all dialogs from the database, shows them newest first and rebuilds the search names
     * in the order of dialogs. Any exception is logged, and the steps after it are skipped.
     */
    private void loadDialogs() {
        try {
            this.dialogs = new ChatDatabaseHelper(getContext()).getDialogs();
            this.dialogsAdapter.setItems(this.dialogs);
            this.dialogsAdapter.sortByLastMessageDate();
            // Shows the empty view (VISIBLE) for an empty list, and hides it otherwise.
            if (this.dialogs == null || this.dialogs.isEmpty()) {
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.GONE);
            }
            this.dialogsList.setAdapter(this.dialogsAdapter);
            // Also requests fresh friend statuses for the loaded list.
            checkInternet();
            this.friendNames.clear();
            int i = 0;
            while (i < this.dialogs.size()) {
                this.friendNames.add(this.dialogs.get(i).getUsers().get(0).getName());
                i++;
            }
            this.nameAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Timber.d("xmpp: ChatFriendsFragment: setupDialogsList: error = %s", e.getMessage());
        }
    }

    /**
     * The search maps names to dialogs by index, so the names follow the dialogs' order after
     * every change of the list.
     */
    private void updateFriendNames() {
        this.friendNames.clear();
        for (DialogModel dialog : this.dialogs) this.friendNames.add(dialog.getUsers().get(0).getName());
        this.nameAdapter.notifyDataSetChanged();
    }

    /**
     * Sets each dialog's online flag from the status whose id matches its friend's id; dialogs
     * with no matching status keep their flag. For example, statuses [b online] applied to dialogs
     * a and b change only b. The whole list is then redrawn.
     */
    private void updateOnlineStatus(List<FriendOnlineStatus> modelList) {
        for (int i = 0; i < this.dialogs.size(); i++) {
            for (int j = 0; j < modelList.size(); j++) {
                if (this.dialogs.get(i).getUsers().get(0).getId().equals(modelList.get(j).getId())) {
                    this.dialogs.get(i).setOnline(modelList.get(j).isOnline());
                    break;
                }
            }
        }
        this.dialogsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds and shows a bottom menu for one dialog with delete, mute, block and report actions.
     * Each action closes the menu. It also installs a back-key listener on the fragment's root
     * view.
     */
    private void showDialogMenu(DialogModel dialog) {
        if (!(getContext() == null || getActivity() == null)) {
            DialogPlusBuilder builder = DialogPlus.newDialog(getActivity());
            builder.setContentHolder(new ViewHolder(R.layout.dialog_friend_dialog_click));
            // With cancelable off, the popup is closed by its own actions or by the back-key
            // handling below.
            builder.setCancelable(false);
            builder.setGravity(Gravity.BOTTOM);
            this.dialogPopup = builder.create();
            View view = this.dialogPopup.getHolderView();
            view.findViewById(R.id.delete_dialog_textView).setOnClickListener(v -> {
                this.dialogPopup.dismiss();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(R.string.message_delete_conversation);
                alertDialog.setMessage(R.string.message_delete_conversation_confirm);
                alertDialog.setIcon(R.drawable.ic_delete_black_24dp);
                alertDialog.setPositiveButton(R.string.message_ok, (dialogInterface, whichButton) -> {
                    // Removes the dialog from the database and the adapter, rebuilds the search
                    // names so indexes still match, and tells the server to delete the friend.
                    new ChatDatabaseHelper(getContext()).deleteDialog(dialog.getUsers().get(0));
                    this.dialogsAdapter.deleteById(dialog.getUsers().get(0).getId());
                    updateFriendNames();
                    ConnectXmpp.deleteFriend(getContext(), UserModel.toJson(dialog.getUsers().get(0)));
                });
                alertDialog.setNegativeButton(R.string.message_cancel, null);
                alertDialog.show();
            });
            TextView muteTextView = view.findViewById(R.id.mute_dialog_textView);
            Drawable img;
            // "0" means notifications are on for this friend
            if (dialog.getMuted().equals("0")) {
                muteTextView.setText(getResources().getString(R.string.message_stop_Notifications));
                img = getContext().getResources().getDrawable(R.drawable.ic_bell_off_black_24dp);
                img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                // Before API 17 there are no relative drawables, so the icon goes on the left with
                // the bounds set above. Later versions place it on the start side and size it from
                // its intrinsic bounds.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    muteTextView.setCompoundDrawables(img, null, null, null);
                } else {
                    muteTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bell_off_black_24dp, 0, 0, 0);
                }
            } else {
                muteTextView.setText(getResources().getString(R.string.message_enable_Notifications));
                img = getContext().getResources().getDrawable(R.drawable.ic_bell_ring_black_24dp);
                img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    muteTextView.setCompoundDrawables(img, null, null, null);
                } else {
                    muteTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bell_ring_black_24dp, 0, 0, 0);
                }
            }
            muteTextView.setOnClickListener(v -> {
                ChatDatabaseHelper db = new ChatDatabaseHelper(getContext());
                // Flips the muted flag between "0" and "1" in both the in-memory dialog and the
                // database so they stay in step, then redraws the list.
                if (dialog.getMuted().equals("0")) {
                    dialog.setMuted("1");
                    db.setFriendMuted(dialog.getUsers().get(0), "1");
                } else {
                    dialog.setMuted("0");
                    db.setFriendMuted(dialog.getUsers().get(0), "0");
                }
                this.dialogsAdapter.notifyDataSetChanged();
                this.dialogPopup.dismiss();
            });
            view.findViewById(R.id.block_friend_textView).setOnClickListener(v -> {
                this.dialogPopup.dismiss();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(R.string.message_block_user);
                alertDialog.setMessage(R.string.message_block_user_confirm);
                alertDialog.setIcon(R.drawable.ic_block_helper_black_24dp);
                // Blocking only sends the request. The result comes back as a BlockEvent, which
                // removes the dialog on success.
                alertDialog.setPositiveButton(R.string.message_ok, (dialogInterface, whichButton) -> ConnectXmpp.blockFriend(getContext(), UserModel.toJson(dialog.getUsers().get(0))));
                alertDialog.setNegativeButton(R.string.message_cancel, null);
                alertDialog.show();
            });
            view.findViewById(R.id.report_friend_textView).setOnClickListener(v -> {
                this.dialogPopup.dismiss();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(R.string.message_report_user);
                alertDialog.setMessage(R.string.message_report_user_confirm);
                alertDialog.setIcon(R.drawable.ic_alert_black_24dp);
                // Sends the report in the background with the account's username and the friend as
                // JSON. The callback shows the returned message.
                alertDialog.setPositiveButton(R.string.message_ok, (dialogInterface, whichButton) -> new ReportTask(getContext(), (status, message) -> Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show()).execute(AccountManager2.getAccount(getContext()).getUsername(), UserModel.toJson(dialog.getUsers().get(0))));
                alertDialog.setNegativeButton(R.string.message_cancel, null);
                alertDialog.show();
            });
            this.dialogPopup.show();
        }
        // The root view takes focus so it receives key events for the listener below. This runs on
        // every long press, even if the menu could not be built.
        if (!(getActivity() == null || getView() == null)) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back key: close the popup first, then pop the back stack, then leave the activity
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Reacts only to back on key-up. Every other key event is still consumed.
                if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                if (this.dialogPopup != null && this.dialogPopup.isShowing()) {
                    this.dialogPopup.dismiss();
                    return true;
                } else if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
                } else {
                    getActivity().onBackPressed();
                    return true;
                }
            });
        }
    }

    /**
     * Reads the source argument to choose the host activity's title, options menu and container
     * id, then reloads the dialogs. Without an "activity" argument, source keeps its earlier
     * value, which is null on the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            Bundle arguments = getArguments();
            if (!(arguments == null || arguments.getString("activity") == null)) {
                this.source = arguments.getString("activity");
                if (this.source.equals("ACTIVITY_HOME")) {
                    HomeActivity.getInstance().setActionBarTitle(getContext().getResources().getString(R.string.fragment_private_chat));
                    setHasOptionsMenu(true);
                    this.containerId = R.id.flContent;
                } else {
                    LiveActivity.getInstance().setActionBarTitle(getContext().getResources().getString(R.string.fragment_private_chat));
                    setHasOptionsMenu(false);
                    this.containerId = R.id.chat_frame;
                }
            }
            // Reloading on each resume picks up database changes made while the fragment was
            // hidden.
            loadDialogs();
        }
    }

    @Override
    public void onPause() {
        // Clearing the cached statuses keeps old ones from being applied to dialog updates after
        // the fragment returns; the next FriendsStatus event sets them again.
        this.friendsStatus = null;
        ConnectXmpp.removeRosterListener(getContext());
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop. Register and unregister must stay paired,
        // since EventBus throws when an already registered subscriber registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onMessageEvent(UpdateDialog event) {
        if (getActivity() != null) {
            // The event may be posted from another thread, so the list is changed on the UI
            // thread.
            getActivity().runOnUiThread(() -> {
                try {
                    // Inserts or replaces the dialog for the event's message, resorts newest first
                    // and rebuilds the names to match.
                    this.dialogsAdapter.upsertItem(new ChatDatabaseHelper(getContext()).getDialog(event.getMessageModel()));
                    this.dialogsAdapter.sortByLastMessageDate();
                    updateFriendNames();
                    // The cached statuses are applied again so the list shows the latest online
                    // flags.
                    if (this.friendsStatus != null) {
                        updateOnlineStatus(this.friendsStatus.getModelList());
                    }
                    // A first message hides the empty view.
                    if (!(this.emptyView == null || this.emptyView.getVisibility() != View.VISIBLE)) {
                        this.emptyView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Timber.d("xmpp: ChatFriendsFragment: setupDialogsList: error = %s", e.getMessage());
                }
            });
        }
    }

    @Subscribe
    public void onMessageEvent(BlockEvent event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (event.isBlocked()) {
                    // On success, the friend's dialog leaves the list and the search names are
                    // rebuilt; otherwise only an error toast is shown.
                    this.dialogsAdapter.deleteById(event.getUserModel().getId());
                    updateFriendNames();
                    Toast.makeText(getContext(), getResources().getString(R.string.message_block_user_success), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(getContext(), getResources().getString(R.string.message_block_user_error), Toast.LENGTH_LONG).show();
            });
        }
    }

    @Subscribe
    public void onMessageEvent(ConnectionEvent event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only login success acts; empty events and every other event are ignored.
                if (!AppUtils.isEmpty(event.getEvent())) {
                    switch (event.getEvent()) {
                        case "BROADCAST_LOGIN_SUCCESS":
                            // Ask for friend statuses again shortly after logging in
                            new Handler().postDelayed(() -> checkInternet(), 1000);
                            return;
                        default:
                            return;
                    }
                }
            });
        }
    }

    @Subscribe
    public void onMessageEvent(FriendsStatus event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Cached so later dialog updates can apply the statuses again.
                this.friendsStatus = event;
                updateOnlineStatus(event.getModelList());
            });
        }
    }
}
