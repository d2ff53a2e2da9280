package com.solririo.activity;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

class FilePathUtil {

    private static String appRootFolder;

    private static final String rootFolder = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    private static final String musicFolder;
    static{
        String musicPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC).getAbsolutePath();

        if(!new File(musicPath).exists()){
            musicPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }

        if(!new File(musicPath).exists()){
            musicPath = rootFolder;
        }

        musicFolder = musicPath;
    }

    private static final String androidFolder = rootFolder + File.separator + "Android";

    public static String getRootFolder(){
        return rootFolder;
    }

    public static String getMusicFolder(){
        return musicFolder;
    }

    public static String getAndroidFolder(){
        return androidFolder;
    }

    public static void initAppRootFolder(final Activity appActivity){
        // Builds "<root>/Android/data/<package name>".
        appRootFolder = androidFolder + File.separator + "data"
                + File.separator + appActivity.getPackageName();
    }

    public static String getAppRootFolder(){
        return appRootFolder;
    }

    // whether the path lies under the Android folder but outside of this app's own folder
    public static boolean isPrivateAppFolder(final String targetFilePath){
        // A prefix test on whole folder names. With appRootFolder "<root>/Android/data/<package>",
        // the path "<root>/Android/obb/x" gives true and "<root>/Android/data/<package>/files" and
        // "<root>/AndroidFiles" give false. initAppRootFolder must run first.
        final String path = targetFilePath + File.separator;
        return !path.startsWith(appRootFolder + File.separator) && path.startsWith(androidFolder + File.separator);
    }
}
