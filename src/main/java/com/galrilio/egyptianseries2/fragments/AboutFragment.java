/*
 * Builds the About screen and wires each row to an outside action: configured developer, Facebook,
 * YouTube and Instagram links, the store listing for this package, an email chooser and a share
 * action. The social URLs are read from AppPrefs settings at tap time, and a row whose URL is
 * empty does nothing. YouTube and Instagram first target their own apps and fall back to any
 * handler of the same URL.
 */
package com.galrilio.egyptianseries2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.ShareHelper;
import com.galrilio.egyptianseries2.xmpp.AppUtils;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_about, container, false);

        // Without an attached context the layout is returned with no listeners set, so none of the
        // rows respond to taps.
        if(getContext()==null)
            return view;
        FrameLayout developerLink=  view.findViewById(R.id.developer_FrameLayout);
        LinearLayout facebookLink=  view.findViewById(R.id.facebook_LinearLayout);
        LinearLayout youtubeLink=  view.findViewById(R.id.youtube_LinearLayout);
        LinearLayout instagramLink=  view.findViewById(R.id.instagram_LinearLayout);
        LinearLayout rateLink=  view.findViewById(R.id.rate_LinearLayout);
        LinearLayout emailLink=  view.findViewById(R.id.email_LinearLayout);
        LinearLayout shareLink=  view.findViewById(R.id.share_LinearLayout);


        developerLink.setOnClickListener(v -> {
            // The URL is read at tap time, so it reflects the settings current then. An empty URL
            // makes the tap do nothing, as for Instagram and YouTube.
            String url = AppPrefs.getSettings(getContext()).getDeveloperUrl();
            if (!AppUtils.isEmpty(url))
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        facebookLink.setOnClickListener(v -> {
            String url = AppPrefs.getSettings(getContext()).getFacebookUrl();
            if (!AppUtils.isEmpty(url))
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });


        youtubeLink.setOnClickListener(v -> openYoutube());

        instagramLink.setOnClickListener(v -> openInstagram());

        // The listing link is built by appending this app's own package name after the id= query
        // key, so it follows whatever package the app is installed under.
        rateLink.setOnClickListener(v  ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName()))));


        emailLink.setOnClickListener(v  -> {
            Intent intent=new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a mailto URI built from the address string resource offers only
            // apps that handle mailto; the null third part means the URI has no fragment.
            intent.setData(Uri.fromParts("mailto", getResources().getString(R.string.about_message_email),null));
            startActivity(Intent.createChooser(intent, "Send Email"));

        });


        shareLink.setOnClickListener(v  -> ShareHelper.share(getContext()));

        return view;
    }

    /**
     * Pinning the intent to the Instagram package makes startActivity throw
     * ActivityNotFoundException when that app is missing; the catch then retries with an unpinned
     * intent, so a browser or other handler opens the same URL.
     */
    private void openInstagram()
    {
        String url= AppPrefs.getSettings(getContext()).getInstagramUrl();
        if(!AppUtils.isEmpty(url))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.instagram.android");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }

    }

    /**
     * Same pattern as openInstagram, pinned to the YouTube app package, with an unpinned retry on
     * ActivityNotFoundException.
     */
    private void openYoutube()
    {
        String url= AppPrefs.getSettings(getContext()).getYoutubeUrl();
        if(!AppUtils.isEmpty(url))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.google.android.youtube");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }
}
