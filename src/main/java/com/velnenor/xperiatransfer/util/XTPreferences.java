package com.velnenor.xperiatransfer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers around the private preferences file named by PREFS_NAME.
 */
public class XTPreferences {
	
    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    public static void setDisclaimerVerified(Context context) {
        SharedPreferences settings = getSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(XTConstants.PREFS_DISCLAIMER_VERIFED, true);

        // commit writes synchronously, so a later isDisclaimerVerified call sees the flag.
        editor.commit();
    }
    
    
    /**
     * Checks if disclaimer and agreement has already been verified.
     * 
     * @param context
     *            App context.
     * @return {@code true} if disclaimer and agreement has been verified, {@code false} otherwise.
     */
    public static boolean isDisclaimerVerified(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // False when the flag has never been written.
        return settings.getBoolean(XTConstants.PREFS_DISCLAIMER_VERIFED, false);
    }
	
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(XTConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

}
