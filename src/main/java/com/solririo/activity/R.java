package com.solririo.activity;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int ic_close_button = 2131165285;

    public static final int ic_file = 2131165286;

    public static final int ic_filebrowser_home = 2131165287;

    public static final int ic_folder = 2131165288;

    public static final int oval_shape = 2131165327;

    private drawable() {}
  }

  public static final class id {
    public static final int dateSortButton = 2131230845;

    public static final int deleteCancelButton = 2131230851;

    public static final int deleteDialog = 2131230852;

    public static final int deleteDialogLayout = 2131230853;

    public static final int deleteOkButton = 2131230854;

    public static final int editText = 2131230878;

    public static final int fileDate = 2131230889;

    public static final int fileItemIcon = 2131230890;

    public static final int fileName = 2131230891;

    public static final int fileSize = 2131230892;

    public static final int filepath_indicator = 2131230893;

    public static final int flash_screen_image = 2131230900;

    public static final int flash_screen_view = 2131230901;

    public static final int homeButton = 2131230918;

    public static final int load_indicator1 = 2131230942;

    public static final int load_indicator2 = 2131230943;

    public static final int load_indicator3 = 2131230944;

    public static final int load_indicator4 = 2131230945;

    public static final int load_indicator5 = 2131230946;

    public static final int nameInputField = 2131231001;

    public static final int nameSortButton = 2131231002;

    public static final int outsidePopupArea = 2131231018;

    public static final int popupMenu = 2131231032;

    public static final int recyclerView = 2131231040;

    public static final int renameCancelButton = 2131231041;

    public static final int renameDialog = 2131231042;

    public static final int renameDialogLayout = 2131231043;

    public static final int renameOkButton = 2131231044;

    public static final int rootFilePathText = 2131231050;

    public static final int sizeSortButton = 2131231081;

    private id() {}
  }

  public static final class layout {
    public static final int activity_file_browser = 2131427356;

    public static final int activity_memo = 2131427357;

    public static final int activity_permission = 2131427358;

    public static final int file_browser_list_item = 2131427377;

    public static final int file_browser_popup_menu = 2131427378;

    public static final int file_delete_dialog = 2131427379;

    public static final int file_rename_dialog = 2131427380;

    public static final int view_flash_screen = 2131427449;

    private layout() {}
  }

  public static final class raw {
    public static final int flash_screen = 2131623936;

    private raw() {}
  }

  public static final class style {
    public static final int FullScreen = 2131755241;

    private style() {}
  }

  public static final class xml {
    public static final int fileprovider_def = 2131886080;

    private xml() {}
  }
}
