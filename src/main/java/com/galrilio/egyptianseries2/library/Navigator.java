/*
 * Starts the app's screens from any context: two methods launch an activity with one string extra,
 * and one swaps in an episodes fragment. Each method does nothing when the context is null.
 */
package com.galrilio.egyptianseries2.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.LiveActivity;
import com.galrilio.egyptianseries2.activities.ShowActivity;
import com.galrilio.egyptianseries2.fragments.EpisodesFragment;
import com.galrilio.egyptianseries2.models.data.LiveModel;

public class Navigator {

    public static void openLiveActivity(Context context, LiveModel liveModel){
        if(context!=null){
            Intent intent = new Intent(context,LiveActivity.class);
            // The model travels as JSON under LIVE_MODEL, the same key
            // MyNotificationManager.liveModelIntent uses for StartActivity.
            intent.putExtra("LIVE_MODEL",LiveModel.toJson(liveModel));
            context.startActivity(intent);
        }
    }

    public static void openShowActivity(Context context, String url){
        if(context!=null){
            Intent intent = new Intent(context,ShowActivity.class);
            intent.putExtra("url",url);
            context.startActivity(intent);
        }
    }

    public static void openEpisodesFragment(Context context, String id, String img, String name){
        if(context!=null){
            // The context must be a FragmentActivity, or the cast below throws ClassCastException;
            // its layout is expected to contain flContent.
            Fragment fragment = new EpisodesFragment();
            Bundle args = new Bundle();
            args.putString("id",id);
            args.putString("img",img);
            args.putString("name",name);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flContent,fragment);
            // The back-stack entry is named after the fragment class, so Back returns to the
            // fragment it replaced.
            fragmentTransaction.addToBackStack(EpisodesFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

}
