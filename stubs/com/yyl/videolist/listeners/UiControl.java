/*
 * Stand-in for the VLC video view library's UiControl (no registry serves that library): the
 * callbacks through which the video view talks to its screen.
 */
package com.yyl.videolist.listeners;

public interface UiControl {
    /** The media has played to its end. */
    void onBack();

    /** The user left the player through the view's own back control. */
    void realBack();
}
