/*
 * Lists the cast message types. getValue gives the exact string that is written to, or compared
 * with, each JSON message's type field.
 */
package com.pelratro.mmc.chromecast;

public enum Method {

    LOADED_USER_MEDIA("loadedUserMedia"),
    PLAY_NEXT("playNext"),
    PROGRESS_UPDATE("progressUpdate"),
    SEEK("seek"),
    PAUSE("pause"),
    RESUME("resume"),
    SHOW_LYRICS("showLyrics"),
    HIDE_LYRICS("hideLyrics"),
    LYRICS_SCROLL_CHANGED("lyricsScrollChanged");

    private String value;

    private Method(String value) {
       this.value = value;
    }

    public String getValue() {
        return value;
    }
}
