/*
 * Holds a message as two string resource IDs around a literal string, and builds the final text
 * only when given a Context. Each setter resets the parts it doesn't take to R.string.empty or "".
 */
package com.syrono.gfacalc.string;

import android.content.Context;

import com.syrono.gfacalc.R;

public class StringHelper {
    private String m_str;
    private int m_res1 = R.string.empty,m_res2 = R.string.empty;

    public StringHelper(String str){
        m_str = str;
    }

    public StringHelper(int res1){
        m_str = "";
        m_res1 = res1;
    }

    public StringHelper(int res1, String str, int res2){
        m_res1 = res1;
        m_str = str;
        m_res2 = res2;
    }

    public void setString(int res1){
        m_res1 = res1;
        m_str = "";
        m_res2 = R.string.empty;
    }

    public void setString(String str){
        m_res1 = R.string.empty;
        m_str = str;
        m_res2 = R.string.empty;
    }

    public void setString(int res1, String str, int res2){
        m_res1 = res1;
        m_str = str;
        m_res2 = res2;
    }

    public String obtainString(Context context){
        // The result is the res1 text, then m_str, then the res2 text. For example,
        // (R.string.empty, "5", R.string.x) gives "5" followed by x's text.
        return String.format("%s"+m_str+"%s", context.getString(m_res1),context.getString(m_res2));
    }
}
