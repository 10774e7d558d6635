/*
 * Plays a live TV or radio stream with ExoPlayer, either in a portrait frame or in a fullscreen
 * dialog, next to a chat pane and a horizontal strip of channels that share its type and topic. A
 * channel arrives as JSON in the intent extra "LIVE_MODEL". restoreFromIntent parses it and builds
 * a chat room for it, then loadCurrentLive rebuilds the player, toolbar, chat and controls and
 * asks for a fresh channel list. Picking a channel from the strip writes it back into that extra,
 * so a later restore reloads the same channel. EventBus events arrive between onStart and onStop
 * and update the online count, the channel strip and the stream URL. The lifecycle work is split
 * at SDK 23: older devices restore in onResume and pause in onPause, and newer ones do it in
 * onStart and onStop.
 */
package com.galrilio.egyptianseries2.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdView;
import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.ads.admob.AdHelper;
import com.galrilio.egyptianseries2.adapters.LiveRecyclerAdapter;
import com.galrilio.egyptianseries2.billing.PurchaseChecker;
import com.galrilio.egyptianseries2.billing.stub.BillingStub;
import com.galrilio.egyptianseries2.chat.model.RoomModel;
import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.chatroom.ChatFriendsFragment;
import com.galrilio.egyptianseries2.chatroom.RoomMessagingFragment;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.helpers.AppSetup;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.MyNotificationManager;
import com.galrilio.egyptianseries2.library.FavouriteChannelDbHelper;
import com.galrilio.egyptianseries2.library.WindowBackgroundHelper;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.models.event.RefreshChannels;
import com.galrilio.egyptianseries2.models.event.RefreshFavouriteLive;
import com.galrilio.egyptianseries2.services.NetworkService;
import com.galrilio.egyptianseries2.services.SwipOutService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Listens for audio focus changes so the stream pauses when another app takes focus and resumes
 * when focus returns.
 */
public class LiveActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Set in onCreate and returned by getInstance, so other code can reach the most recently
     * created LiveActivity.
     */
    @SuppressLint("StaticFieldLeak")
    private static LiveActivity instance;
    /**
     * Flipped by enterFullscreen and exitFullscreen, and read by the fullscreen button to decide
     * which of the two to call.
     */
    Boolean isFullscreen = false;
    /**
     * Reset to null by playStream each time a new player is built.
     */
    TrackGroupArray lastTrackGroups;
    ProgressBar progressBar;
    LinearLayout buttonsLayout;
    private FavouriteChannelDbHelper favouriteStore;
    /**
     * Null before the first playStream and after releasePlayer, which is why handlePause,
     * onAudioFocusChange and restoreFromIntent test it first.
     */
    private SimpleExoPlayer player;
    PlayerView playerView;
    View errorView;
    /**
     * Built once in setupPlayerControls; enterFullscreen moves playerView into it, and
     * exitFullscreen dismisses it.
     */
    private Dialog fullscreenDialog;
    private ImageButton fullscreenButton;
    private RecyclerView channelsList;
    /**
     * Portrait container that exitFullscreen puts playerView back into.
     */
    private ConstraintLayout mediaFrame;
    private TextView titleView;
    private TextView onlineUsersView;
    /**
     * currentLive is the channel now playing, and currentRoom is the chat room built from it. A
     * pick or a restore replaces both, but the refresh handlers replace only currentLive.
     */
    private LiveModel currentLive;
    private RoomModel currentRoom;
    private AudioManager audioManager;
    private LinearLayoutManager channelsLayoutManager;
    private LiveRecyclerAdapter channelsAdapter;
    private AdView adView;
    private DefaultTrackSelector trackSelector;
    /**
     * Guards the one-time lookup and wiring of the controller views in setupPlayerControls.
     */
    private boolean firstLaunch = true;
    /**
     * Tracks which chat pane is shown; the swap menu item reads it to switch to the other pane.
     */
    private boolean roomChatShown = true;
    /**
     * Written on a worker thread by the RefreshChannels handler and read on the UI thread to
     * scroll the strip.
     */
    private int selectedIndex = 0;
    public boolean active = false;

    public static LiveActivity getInstance() {
        return instance;
    }

    /**
     * On the first call it finds the controller's child views, wires the quality and fullscreen
     * buttons and builds the channel strip; isRadio is read only on that call. Every call sets the
     * title and tints the spinner. It needs currentLive set, because setupChannelList reads it.
     */
    private void setupPlayerControls(Boolean isRadio, String title) {
        if (firstLaunch) {
            fullscreenDialog = new LiveExitDialog(this, this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            PlayerControlView controlView = playerView.findViewById(R.id.exo_controller);
            titleView = controlView.findViewById(R.id.exo_title);
            onlineUsersView = controlView.findViewById(R.id.exo_online_users);
            fullscreenButton = controlView.findViewById(R.id.exo_fullscreen_icon);
            ImageButton qualityButton = controlView.findViewById(R.id.exo_quality_icon);

            qualityButton.setOnClickListener(v -> showQualityDialog());
            progressBar = controlView.findViewById(R.id.indeterminateBar);
            buttonsLayout = controlView.findViewById(R.id.buttons_linearlayout);
            channelsList = controlView.findViewById(R.id.recycleview);
            if (isRadio) {
                fullscreenButton.setVisibility(View.GONE);
            } else {
                fullscreenButton.setOnClickListener(view -> {
                    if (!isFullscreen) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                });
            }
            setupChannelList();
            firstLaunch = false;
        }
        titleView.setText(title);
        // MULTIPLY blends the spinner drawable with this light grey, so it shows grey on the dark
        // controller.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFBEBEBE, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Builds a new track selector and player on each call and does not release an older player
     * itself, so callers call releasePlayer first. The listener is added last and reports failures
     * back through onPlaybackError.
     */
    private void playStream(String uri, String agent) {
        Uri videoUri = Uri.parse(uri);
        // The default connect timeout bounds the wait for a dead stream. A read timeout of 0 means
        // no read timeout, and true allows redirects between http and https.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(agent, null /* listener */,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                0, true);
        DefaultTrackSelector.Parameters trackSelectionParameters = new DefaultTrackSelector.ParametersBuilder().build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        trackSelector.setParameters(trackSelectionParameters);
        lastTrackGroups = null;
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        // pick the source type from the stream's extension
        MediaSource source;
        if (uri.toLowerCase().contains(".m3u8".toLowerCase()) || uri.toLowerCase().contains(".m3u".toLowerCase())) {
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            source = factory.createMediaSource(videoUri);
        } else if (uri.toLowerCase().contains(".isml".toLowerCase()) || uri.toLowerCase().contains(".ism".toLowerCase())) {
            SsMediaSource.Factory factory = new SsMediaSource.Factory(dataSourceFactory);
            source = factory.createMediaSource(videoUri);
        } else if (uri.toLowerCase().contains(".mpd".toLowerCase())) {
            DashMediaSource.Factory factory = new DashMediaSource.Factory(dataSourceFactory);
            source = factory.createMediaSource(videoUri);
        } else {
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            source = factory.createMediaSource(videoUri);
        }

        // Both false flags keep the position and state of the new player, which is empty anyway
        // since it was just built.
        player.prepare(source, false, false);
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        player.addListener(new LivePlayerListener(this, uri, agent));
    }

    /**
     * Clears the fragment back stack, then replaces chat_frame with a RoomMessagingFragment that
     * gets the room JSON under "ATTR_ROOM". commit throws IllegalStateException once the activity
     * state is saved; that exception is swallowed, so the pane is simply left as it was.
     */
    private void showRoomChat(String room) {
        roomChatShown = true;
        popAllFragments();
        Fragment fragment = new RoomMessagingFragment();
        Bundle args = new Bundle();
        args.putString("ATTR_ROOM", room);
        fragment.setArguments(args);
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.chat_frame, fragment);
            transaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Does nothing until the player has mapped tracks, which happens only after the source is
     * prepared. The dialog lists the tracks of renderer index 0, and its disable option lets the
     * user turn that renderer off.
     */
    private void showQualityDialog() {
        if (trackSelector.getCurrentMappedTrackInfo() != null) {
            TrackSelectionDialogBuilder dialogBuilder = new TrackSelectionDialogBuilder(this, getResources().getString(R.string.message_quality), trackSelector, 0);
            dialogBuilder.setShowDisableOption(true);
            dialogBuilder.build().show();
        }
    }

    /**
     * Acts only when the back stack has entries, then pops all of them in one inclusive call.
     */
    private void popAllFragments() {
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment fragment : fm.getFragments()) {
                if (fragment != null) {
                    ft.remove(fragment);
                }
            }
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }
    }

    /**
     * Forces portrait, detaches playerView from the dialog's content and adds it back to
     * mediaFrame. The new ConstraintSet holds only video_view's constraints, pinning it at 16:9 to
     * the frame's top, start and end. The dialog is dismissed only after the view has left it.
     */
    final void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        mediaFrame.addView(playerView);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.setDimensionRatio(R.id.video_view, "16:9");
        constraintSet.connect(R.id.video_view, ConstraintSet.TOP, R.id.main_media_frame, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.video_view, ConstraintSet.START, R.id.main_media_frame, ConstraintSet.START, 0);
        constraintSet.connect(R.id.video_view, ConstraintSet.END, R.id.main_media_frame, ConstraintSet.END, 0);
        constraintSet.applyTo(mediaFrame);
        isFullscreen = false;
        fullscreenDialog.dismiss();
        fullscreenButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_white_36dp));
    }

    // Activity events

     private void handlePause(){
        // Keeps playback alive only when the player is both set to play and ready. In that case it
        // shows an ongoing notification with the channel name and starts SwipOutService, which
        // onResume stops again. Any other state, such as buffering, paused or failed, releases the
        // player.
        if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
            MyNotificationManager.showOngoingNotification(getApplicationContext(), currentLive.getName());
            this.startService(new Intent(getBaseContext(), SwipOutService.class));


        } else {
            releasePlayer();
        }
    }

    /**
     * Mirrors showRoomChat but shows ChatFriendsFragment, tagged with "ACTIVITY_LIVE", and marks
     * the room pane as hidden.
     */
    private void showActivityChat() {
        this.roomChatShown = false;

        this.popAllFragments();
        Fragment fragment = new ChatFriendsFragment();
        Bundle args = new Bundle();
        args.putString("activity", "ACTIVITY_LIVE");

        fragment.setArguments(args);
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.chat_frame, fragment);
            transaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Needs currentLive and currentRoom set. Releasing before playStream leaves only one player
     * alive. The selected live id is saved to preferences, and setupPlayerControls runs after
     * playStream, when the player and view are in place.
     */
    private void loadCurrentLive() {
        releasePlayer();
        playStream(currentLive.getUrl(), currentLive.getAgent());
        setupToolbar(currentLive.getName());
        showRoomChat(RoomModel.toJson(currentRoom));
        AppPrefs.setSelectedLive(getApplicationContext(), currentLive.getIdLive());
        setupPlayerControls(currentLive.getType().equals("radio"), currentLive.getName());
        // The strip's channels of this type and topic come from the backend through RefreshChannels.
        NetworkService.startGetLiveByTopic(getApplicationContext(), currentLive.getType(), currentLive.getTopic().getId());
    }

    /**
     * The view is removed from mediaFrame before it is added to the dialog, because a view can
     * have only one parent. It fills the dialog, and landscape is requested after the dialog is
     * shown.
     */
    private void enterFullscreen() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        isFullscreen = true;
        fullscreenDialog.show();
        fullscreenButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_exit_white_36dp));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Nulls the field so later null checks see no player; a second call does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Channels come from the cache that AppPrefs.findLives reads. position ends as the index of
     * the last entry whose id matches the current channel, or 0 if none does. Scrolling to one
     * item before the selected one leaves it second from the edge: position 5 scrolls to 4, and
     * position 0 stays 0.
     */
    private void setupChannelList() {
        int position = 0;
        channelsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        channelsList.setLayoutManager(channelsLayoutManager);

        ArrayList<LiveModel> allLives = AppPrefs.findLives(getApplicationContext(), currentLive.getType(), currentLive.getTopic().getId());
        for(int i=0; i< allLives.size(); i++){
            if(allLives.get(i).getIdLive().equals(currentLive.getIdLive())){
                position = i;
            }
        }
        channelsAdapter = new LiveRecyclerAdapter(getApplicationContext(), allLives, live -> {
            AdsManager.showInterstitial(LiveActivity.this);
            // Storing the picked channel in the intent makes a later restoreFromIntent reload this
            // channel rather than the one that opened the activity.
            if (getIntent() != null)
                getIntent().putExtra("LIVE_MODEL", LiveModel.toJson(live));

            currentLive = live;
            currentRoom = new RoomModel(currentLive.getIdLive() + "@conference.domainname", currentLive.getName(), currentLive.getName(), currentLive.getName(), 30, 1, false, currentLive.getIdLive());
            loadCurrentLive();
        });


        channelsList.setAdapter(channelsAdapter);
        channelsLayoutManager.scrollToPositionWithOffset(position != 0 ? position-1 : 0, 0);
    }

    /**
     * Runs before setContentView in onCreate. On Lollipop and later it lets the window draw the
     * system bar backgrounds, clears translucency so the colours apply, and then lets
     * WindowBackgroundHelper set the background.
     */
    private void setupWindow() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorStatusbar_trans));
            window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        }
        WindowBackgroundHelper.applyBackground(getApplicationContext(), window);

    }

    /**
     * Skips loading while a player is already playing and ready, for example one kept alive by
     * handlePause, so returning to the screen does not restart the stream. If the "LIVE_MODEL"
     * extra is missing, nothing loads.
     */
    private void restoreFromIntent() {
        if (this.player == null || !this.player.getPlayWhenReady() || this.player.getPlaybackState() != Player.STATE_READY) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getString("LIVE_MODEL", null) != null) {
                currentLive = LiveModel.fromJson(extras.getString("LIVE_MODEL"));
                currentRoom = new RoomModel(currentLive.getIdLive() + "@conference.domainname", currentLive.getName(), currentLive.getName(), currentLive.getName(), 30, 1, false, currentLive.getIdLive());
                loadCurrentLive();
                Timber.d("testt %n data = %s ", LiveModel.toJson(currentLive));
            }
        }

    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Called by LivePlayerListener once the error view is shown. The same stream is tried again
     * after a pause, unless the player was released or rebuilt meanwhile (a failed player stays in
     * STATE_IDLE) or another channel was picked.
     */
    void onPlaybackError(String url, String agent) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (player != null && player.getPlaybackState() == Player.STATE_IDLE && currentLive != null && url.equals(currentLive.getUrl())) {
                releasePlayer();
                playStream(url, agent);
            }
        }, 5000);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus losses are negative constants (loss, transient loss, can-duck) and gains are
        // positive, so every kind of loss pauses and every gain resumes.
        if (focusChange <= 0) {
            if (player == null) return;
            player.setPlayWhenReady(false);
        } else {
            if (player == null) return;
            player.setPlayWhenReady(true);
        }
    }


    // Live Activity Events
    @Override
    public void onBackPressed() {
        // With no fragment entries left, back finishes the activity, so the player is released
        // first. Otherwise back only pops a fragment and playback goes on.
        if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            releasePlayer();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_live);
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        instance = this;
        favouriteStore = new FavouriteChannelDbHelper(getApplicationContext());

        adView = AdHelper.setupBanner(this, this, "ACTIVITY_LIVE");
        // Loads an interstitial early so one can be ready when a channel is picked from the strip.
        AdsManager.loadInterstitial(this);
        playerView = findViewById(R.id.video_view);
        mediaFrame = findViewById(R.id.main_media_frame);
        errorView = findViewById(R.id.error_view);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Asks for lasting focus on the music stream; the result is not checked, and onDestroy
            // abandons the request.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.live_activity_actionbarmenu, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (adView != null) adView.destroy();
        MyNotificationManager.cancelNotification(getApplicationContext(), 1);
        audioManager.abandonAudioFocus(this);
        super.onDestroy();

    }

    @Subscribe
    public void onMessageEvent(BillingStub event) {
        runOnUiThread(() -> {
            Timber.d("Nora_test: NewPurchase:");
            if (PurchaseChecker.isPurchased(getApplicationContext())) {
                if (adView != null) {
                    adView.setVisibility(View.GONE);

                }
            }
        });
    }

    @Subscribe
    public void onMessageEvent(ConnectionEvent event) {
        Thread thread = new Thread(() -> {
            if ((!AppUtils.isEmpty(event.getEvent()))) {

                switch (event.getEvent()) {
                    case "BROADCAST__ROOM_OCCUPANTS_UPDATED":
                        runOnUiThread(() -> {
                            if (onlineUsersView != null)
                                onlineUsersView.setText(AppUtils.formatNumber(Long.parseLong(event.getValue())));
                        });
                        break;
                }
            }
        });

        thread.start();
    }

    @Subscribe
    public void onMessageEvent(RefreshChannels refreshChannels) {
        Thread thread = new Thread(() -> {
            if (refreshChannels.getType().equals(currentLive.getType())&& refreshChannels.getTopic().equals(AppPrefs.getTopic(getApplicationContext(), currentLive.getType()).getId())  ) {
                Timber.d("Nora_test: RefreshChannels(Activity)");

                ArrayList<LiveModel> lives = AppPrefs.findLives(getApplicationContext(), currentLive.getType(), currentLive.getTopic().getId());
                for(int i=0; i< lives.size(); i++){
                    if(lives.get(i).getIdLive().equals(currentLive.getIdLive())){
                        selectedIndex = i;
                        if (!currentLive.getUrl().equals(lives.get(i).getUrl())) {
                            currentLive = lives.get(i);
                            Timber.d("Nora_test: RefreshChannels(Activity): url changed");
                            runOnUiThread(() -> {
                                releasePlayer();
                                playStream(currentLive.getUrl(), currentLive.getAgent());
                            });
                        }
                    }
                }


                // The adapter's items are replaced, the view refreshed and scrolled on the UI thread.
                runOnUiThread(() -> {
                    channelsAdapter.replaceItems(lives);
                     channelsAdapter.notifyDataSetChanged();
                    channelsLayoutManager.scrollToPositionWithOffset(selectedIndex != 0 ? selectedIndex-1 : 0, 0);
                });
            }
        });
        thread.start();
    }


    @Subscribe
    public void onMessageEvent(RefreshFavouriteLive event) {
        Thread thread = new Thread(() -> {

            Timber.d("Nora_test: RefreshFavouriteLive(Activity)");


            ArrayList<LiveModel> lives = favouriteStore.getFavouriteChannels();
            for(int i=0; i< lives.size(); i++){
                if(lives.get(i).getIdLive().equals(currentLive.getIdLive())){
                    if (!currentLive.getUrl().equals(lives.get(i).getUrl())) {
                        currentLive = lives.get(i);
                        Timber.d("Nora_test: RefreshFavouriteLive(Activity): url changed");
                        runOnUiThread(() -> {
                            releasePlayer();
                            playStream(currentLive.getUrl(), currentLive.getAgent());
                        });
                    }
                }
            }

        });
        thread.start();

    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {    // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.action_swap:
                if (this.roomChatShown) {
                    showActivityChat();
                } else {
                    showRoomChat(RoomModel.toJson(currentRoom));
                }
                break;
            case R.id.action_menu:
                AppSetup.showLiveOptions(LiveActivity.this, currentLive, getWindow());
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (Util.SDK_INT <= 23) {
            handlePause();
        }

        if (adView != null) adView.pause();
        MyApplication.inForeground = false;
        ConnectXmpp.setStatus(getApplicationContext(), false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23 || player == null) {
            restoreFromIntent();
        }

        if (adView != null) adView.resume();
        stopService(new Intent(getBaseContext(), SwipOutService.class));
        MyApplication.inForeground = true;
        ConnectXmpp.setStatus(getApplicationContext(), true);
        ConnectXmpp.checkConnection(getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (Util.SDK_INT > 23) {
            restoreFromIntent();
        }
    }

    @Override
    public void onStop() {
        // On API 24 and above this is where a playing stream is kept alive or the player released.
        EventBus.getDefault().unregister(this);
        if (Util.SDK_INT > 23) {
            handlePause();
        }
        super.onStop();
    }
}
