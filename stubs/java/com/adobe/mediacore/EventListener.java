// Stand-in for Adobe media-core's EventListener (com.adobe.mediacore.EventListener): what every player listener is.
package com.adobe.mediacore;

public interface EventListener {
}
