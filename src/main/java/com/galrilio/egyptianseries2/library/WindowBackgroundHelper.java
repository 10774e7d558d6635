/*
 * Sets a window's background from the stored background preference, which holds either a drawable
 * name starting with background or a color as a decimal integer string. A blank value falls back
 * to background_app.
 */
package com.galrilio.egyptianseries2.library;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;

import timber.log.Timber;

public class WindowBackgroundHelper {

    public static void applyBackground(Context context, Window window){
        String color = AppPrefs.getBackground(context);

        if(!StringUtils.isBlank(color)){
            if(color.startsWith("background")){
                window.setBackgroundDrawable(ImageUtils.loadDrawable(context,AppPrefs.getBackground(context),R.drawable.background_app));
            } else{
                try {
                    // For example, -16777216 parses to 0xFF000000, opaque black; a value that does
                    // not parse is logged and the window keeps its current background.
                    window.setBackgroundDrawable(new ColorDrawable(Integer.parseInt(color)));
                } catch (Exception e){
                    Timber.d("Lana_test: setupStatusBar: error %s", e.getMessage());
                }
            }
        } else{
            window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_app));
        }
    }

    public static void applyBlackBackground(Context context, Window window){
        window.setBackgroundDrawable(context.getResources().getDrawable(R.color.black));
    }
}
