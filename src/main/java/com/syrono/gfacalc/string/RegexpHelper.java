/*
 * Static wrappers over java.util.regex that compile the given pattern on every call. Shared
 * constants match 6–20 word characters, general input text, 6- or 4-character alphanumeric codes,
 * emails, and unsigned decimal numbers.
 */
package com.syrono.gfacalc.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpHelper {
    private RegexpHelper(){}

    public final static String reg = "^[\\w]{6,20}$", reg_input = "^[0-9a-zA-Z-.]+$", reg_scode = "^[0-9a-zA-Z]{6}$", reg_code = "^[0-9a-zA-Z]{4}$", reg_email = "^[\\w-]+@[\\w-]+(\\.[\\w-]+)+$",reg_melt = "^[0-9]+[.]?[0-9]*$";

    static public boolean is_match(String string, String regex){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        // matches() requires the whole string to fit the pattern.
        return matcher.matches();
    }

    static public String[] find(String string, String regex){
        Pattern pattern = Pattern.compile(regex);
        // Returns the text between matches, not the matches; trailing empty pieces are dropped.
        return pattern.split(string);
    }

    static public String replace(String src, String regex, String value){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(src);
        return matcher.replaceAll(value);
    }
}
