// Stand-in for Adobe media-core's DefaultMediaPlayer (com.adobe.mediacore.DefaultMediaPlayer): the player the app
// creates; all of it is in MediaPlayer.
package com.adobe.mediacore;

import android.content.Context;

public class DefaultMediaPlayer extends MediaPlayer {

    public DefaultMediaPlayer(Context context) {
        super(context);
    }
}
