// Stand-in for ChatKit's ImageLoader, which is not served: the app's callback that loads a URL into an ImageView.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {

    void loadImage(ImageView imageView, String url, Object payload);
}
