/*
 * Stores and reads single string values in private SharedPreferences files named by the caller,
 * through the Context given at construction.
 */
package com.syrono.gfacalc.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedHelper {
    private final Context m_Context;
    public SharedHelper(Context context){
        m_Context = context;
    }

    public void save(String path_name, String key, String value){
        SharedPreferences sharedPreferences = m_Context.getSharedPreferences(path_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but reads made later in this process already see
        // the new value.
        editor.apply();
    }

    public String read(String path_name, String key){
        SharedPreferences sharedPreferences = m_Context.getSharedPreferences(path_name, Context.MODE_PRIVATE);
        // A missing key returns "" rather than null.
        return sharedPreferences.getString(key, "");
    }
}
