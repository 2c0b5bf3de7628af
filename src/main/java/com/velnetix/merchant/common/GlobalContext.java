/*
 * Shared process state: a lazily created singleton holds a TextToSpeech engine that one caller
 * stores and others fetch. The static token and uid strings start empty and are read and written
 * directly. A static helper maps feature keys to the runtime permission names to request.
 */
package com.velnetix.merchant.common;

import android.os.Build;
import android.speech.tts.TextToSpeech;

public class GlobalContext {
    private static GlobalContext instance = null;

    private TextToSpeech tts;

    public static String token = "";

    public static String uid = "";

    private GlobalContext(){

    }
    /**
     * Synchronized so that concurrent first calls get one instance.
     */
    public static synchronized GlobalContext getInstance(){
        if(instance == null){
            instance = new GlobalContext();
        }
        return instance;
    }

    //动态权限
    public static String[] getPermissions(String input) {
        // Unknown or null keys yield an empty array; imagePick asks for READ_MEDIA_IMAGES from API
        // 33 and for the two storage permissions below that.
        String[] permissionList = new String[0];
        if ("location".equals(input)) {
            permissionList = new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};
        } else if ("camera".equals(input)) {
            permissionList = new String[]{"android.permission.CAMERA"};
        } else if ("imagePick".equals(input)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionList = new String[]{"android.permission.READ_MEDIA_IMAGES"};
            }else {
                permissionList = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            }
        }
        return permissionList;
    }



    public void setTTs(TextToSpeech tts){
        this.tts = tts;
    }

    public TextToSpeech getTTs() {
        return tts;
    }
}
