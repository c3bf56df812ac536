// Stand-in for Adobe media-core's ProfileChangeEventListener (com.adobe.mediacore.ProfileChangeEventListener): a player event listener.
package com.adobe.mediacore;

public interface ProfileChangeEventListener extends EventListener {
    void onProfileChanged(ProfileEvent event);
}
