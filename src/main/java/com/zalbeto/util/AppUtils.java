package com.zalbeto.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppUtils {

    /**
     * Reads the application's meta-data from the manifest; def when the key is absent.
     */
    public static String getMeta(Context context, String key, String def){
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if(meta!=null&&meta.containsKey(key))
                return meta.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }

}
