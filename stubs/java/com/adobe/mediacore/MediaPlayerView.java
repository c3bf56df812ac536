// Stand-in for Adobe media-core's MediaPlayerView (com.adobe.mediacore.MediaPlayerView): the view the player hands
// out. A renderer is not rebuilt, so it is a plain view that draws nothing.
package com.adobe.mediacore;

import android.content.Context;
import android.view.View;

public class MediaPlayerView extends View {

    public MediaPlayerView(Context context) {
        super(context);
    }
}
