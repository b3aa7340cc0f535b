/*
 * Static helpers: join concatenates strings with "&", and resolveStrings turns a ragged array of
 * string resource ids into the matching strings. ctrlPassword is a shared static value.
 */
package com.peldato.ms1;

import android.content.Context;

public class StringUtils {

    public static String ctrlPassword = "";
    
    /**
     * A null array gives null. A null element adds nothing but still gets its separator, so {"a",
     * null, "b"} gives "a&&b". The flag turns true after the first element, so only later elements
     * get "&".
     */
    public static String join(String[] args){
        String result = null;
        if(args != null){
            StringBuilder sb = new StringBuilder();
            boolean first = false;
            for(String s:args){
                if(first){
                    sb.append("&");
                }else{
                    first = true;
                }
                if(s!=null) sb.append(s);
            }
            result = sb.toString(); 
        }
        return result;
    }
    
    /**
     * The result has the same shape as keys, and a null row in keys stays null in the result.
     */
    public static String[][] resolveStrings(Context context, int[][] keys){
        String[][] strings = new String[keys.length][];
        for(int i=0; i<keys.length; i++){
            if(keys[i] == null) continue;
            strings[i] = new String[keys[i].length];
            for(int j=0; j<keys[i].length; j++){
                strings[i][j] = context.getString(keys[i][j]);
            }
        }
        return strings;
    }
}
