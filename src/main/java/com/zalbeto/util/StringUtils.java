/*
 * Null-safe test for a string that is null or has zero length.
 */
package com.zalbeto.util;

public class StringUtils {

    public static boolean isEmpty(String str){
        if(str==null||str.length()==0)
            return true;
        return false;
    }

}
