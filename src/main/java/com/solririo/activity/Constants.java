/*
 * Holds shared constants: a default array of lowercase file-name extensions and a set of string
 * keys whose values are their own names without the INTENT_ prefix.
 */
package com.solririo.activity;

public class Constants {
    /**
     * Each entry keeps its leading dot, so matching a file name means comparing its suffix dot
     * included; final fixes only the array reference, so any code can still change its elements.
     */
    public static final String[] DEFAULT_EXTENSIONS_TO_SHOW = { ".aiff", ".asf", ".asx", ".dls", ".flac", ".fsb", ".it", ".m3u", ".midi", ".mod", ".mp2", ".mp3", ".ogg", ".pls", ".s3m", ".vag", ".wav", ".wax", ".wma", ".xm", ".xma", ".wav" };
    public static final String INTENT_EXTENSIONS = "EXTENSIONS";
    public static final String INTENT_ITEMS_TO_HIDE = "ITEMS_TO_HIDE";
    public static final String INTENT_HOME_PATH = "HOME_PATH";
    public static final String INTENT_SHOW_FOLDERS = "SHOW_FOLDERS";
    public static final String INTENT_STARTING_SCROLL_POS = "STARTING_SCROLL_POS";
    public static final String INTENT_MEMO_DATA = "MEMO_DATA";
    public static final String INTENT_STARTING_FILE_PATH = "STARTING_FILE_PATH";
    public static final String INTENT_STARTING_FILE_SORT = "STARTING_FILE_SORT";
    public static final String INTENT_RECENT_FILENAME = "RECENT_FILENAME";
    public static final String INTENT_SHOW_WHEN_LOCKED = "SHOW_WHEN_LOCKED";
    public static final String INTENT_ALLOW_NAVIGATION = "ALLOW_NAVIGATION";
    public static final String INTENT_USE_POPUP_MENU = "USE_POPUP_MENU";
}
