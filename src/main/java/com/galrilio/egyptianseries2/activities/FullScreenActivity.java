/*
 * Shows one image from the "image_url" intent extra full screen, under a transparent status bar
 * with an up-navigating toolbar, and offers saving it to the gallery. onCreate styles the window,
 * sets the layout and toolbar, then starts a Glide load with a fade transition and a placeholder,
 * with FullScreenImageListener attached. The save menu item needs a non-null bitmap; it then asks
 * Dexter for write storage permission and hands the outcome to FullScreenPermissionListener.
 */
package com.galrilio.egyptianseries2.activities;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.karumi.dexter.Dexter;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;

import org.apache.commons.io.FilenameUtils;

public class FullScreenActivity extends AppCompatActivity {

    String imageFileName;
    /**
     * Null means no image is held; the save action shows an error toast while it stays null.
     */
    Bitmap bitmap = null;


    private void applyTransparentStatusBar() {
        final Window window = getWindow();
        // Status and navigation bar colours can only be set from Lollipop on, so older devices get
        // only the background drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        }
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_statusbar));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the toolbar settings are guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Hides the title so the toolbar shows only the up button and menu over the image.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_full_screen__menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    private void requestStoragePermission() {
        // onSameThread makes Dexter call the listener on the thread that ran the check.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new FullScreenPermissionListener(this))
                .onSameThread()
                .check();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save_to_gallery:
                if (bitmap !=null) {
                    requestStoragePermission();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_image_saved_error), Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // Returns true for every item, including unhandled ones, so each selection counts as
        // consumed.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTransparentStatusBar();
        setContentView(R.layout.activity_full_screen);
        setupToolbar();


        ImageView imageView = findViewById(R.id.photo_view);

        // Without the extra, nothing is loaded and the image view stays empty.
        if (getIntent().getStringExtra("image_url") != null) {
            String uri = getIntent().getStringExtra("image_url");

            // The base name drops the folder and extension, so a path ending in /img/photo.jpg
            // gives photo.
            imageFileName = FilenameUtils.getBaseName(uri);



            RequestBuilder<Drawable> glideRequest = Glide.with(this)
                    .load(uri);

            TransitionOptions<DrawableTransitionOptions, Drawable> transitionOptions = new DrawableTransitionOptions();
            transitionOptions.transition(R.anim.fade_in_center);
            glideRequest.transition(transitionOptions);

            // The placeholder comes from ImageUtils for that base name, with ic_image_default
            // passed as the fallback.
            glideRequest = glideRequest.placeholder(ImageUtils.loadDrawable(this, imageFileName, R.drawable.ic_image_default));
            glideRequest.listener(new FullScreenImageListener(this));
            glideRequest.into(imageView);
        }

    }

}
