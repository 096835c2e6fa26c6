/*
 * Converts JSON strings into the app's model objects, display text and table rows. Each parse
 * method treats a null input as nothing to parse. Each one also catches JSONException, so a
 * missing key or malformed text stops parsing early and returns whatever was filled in so far. The
 * two list parsers build rows in the shape TableAdapter expects: a column-weight row, then a
 * header-key row, then one row per JSON array element.
 */
package com.syrono.gfacalc.parse_json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ParseJson {
    private ParseJson(){}

    /**
     * The Tip's fields stay null for null input or when "str" is absent. If "str" is read but
     * "opt" is missing, m_tip is set and m_opt stays null, so is_null still reports true.
     */
    static public Tip parse_tip_json(String tip_json){
        Tip tip = new Tip();
        try {
            if (tip_json != null) {
                JSONObject jsonObject = new JSONObject(tip_json);
                tip.m_tip = jsonObject.getString("str");
                tip.m_opt = jsonObject.getString("opt");
            }
        } catch (JSONException jsonException) {
            Logger.getLogger(jsonException.toString());
        }
        return tip;
    }

    /**
     * Returns null for null input, for text that isn't JSON, or when the "token" key is missing.
     */
    static public String parse_token(String token_json){
        String token = null;
        try {
            if (token_json != null) {
                JSONObject jsonObject = new JSONObject(token_json);
                token = jsonObject.getString("token");
            }
        } catch (JSONException jsonException) {
            Logger.getLogger(jsonException.toString());
        }
        return token;
    }

    /**
     * Keys are read in field order, and the first missing one skips the rest. For example, with no
     * "melt" key, m_user through m_no are kept and m_melt through m_status stay null.
     */
    static public Status parse_status_json(String status_json){
        Status status = new Status();
        try {
            if (status_json != null) {
                JSONObject jsonObject = new JSONObject(status_json);
                status.m_user = jsonObject.getString("user");
                status.m_point = jsonObject.getString("point");
                status.m_vip = jsonObject.getString("vip");
                status.m_compm = jsonObject.getString("compm");
                status.m_no = jsonObject.getString("no");
                status.m_melt = jsonObject.getString("melt");
                status.m_shift = jsonObject.getString("shift");
                status.m_count = jsonObject.getString("count");
                status.m_status = jsonObject.getString("status");
            }
        } catch (JSONException jsonException) {
            Logger.getLogger(jsonException.toString());
        }
        return status;
    }

    /**
     * Type "0" builds one line of tab-separated names and one line of tab-separated values. Type
     * "1" builds one "name: value" line per entry, with a dash rule after the comp and cri
     * sections. Any other type yields an empty string.
     */
    static public String parse_result_json(String result_json, String type){
        StringBuilder strings = new StringBuilder();
        StringBuilder prints = new StringBuilder();
        StringBuilder copies = new StringBuilder();
        try {
            if(result_json != null) {
                JSONObject jsonObject = new JSONObject(result_json);

                // The comp, cri and local arrays must all be present. A missing array stops
                // parsing there, and the text built so far is returned.
                JSONArray compArray = jsonObject.getJSONArray("comp");
                for (int i = 0; i < compArray.length(); i++) {
                    JSONObject item = (JSONObject) compArray.get(i);
                    if(type.equals("0")) {
                        strings.append(item.getString("name")).append("\t");
                        prints.append(item.getString("content")).append("\t");
                    }else if(type.equals("1")){
                        copies.append(item.getString("name")).append(": ").append(item.getString("content")).append("\n");
                    }
                }
                if(type.equals("1"))
                    copies.append("------------------------------\n");

                JSONArray criArray = jsonObject.getJSONArray("cri");
                for (int i = 0; i < criArray.length(); i++) {
                    JSONObject item = (JSONObject) criArray.get(i);
                    if(type.equals("0")) {
                        strings.append(item.getString("name")).append("\t");
                        prints.append(item.getString("value")).append("\t");
                    }else if(type.equals("1")){
                        copies.append(item.getString("name")).append(": ").append(item.getString("value")).append("\n");
                    }
                }
                if(type.equals("1"))
                    copies.append("------------------------------\n");

                JSONArray localArray = jsonObject.getJSONArray("local");
                for (int i = 0; i < localArray.length(); i++) {
                    JSONObject item = (JSONObject) localArray.get(i);
                    if(type.equals("0")) {
                        // Each local item adds its two names as one bracketed cell but its two
                        // values as two cells.
                        strings.append("[").append(item.getString("name1")).append("\t").append(item.getString("name2")).append("]").append("\t");
                        prints.append(item.getString("content1")).append("\t").append(item.getString("content2")).append("\t");
                    }else if(type.equals("1")){
                        copies.append("[").append(item.getString("name1")).append(": ").append(item.getString("content1")).append(", ").append(item.getString("name2")).append(": ").append(item.getString("content2")).append("]\n");
                    }
                }
            }
        } catch (JSONException jsonException) {
            Logger.getLogger(jsonException.toString());
        }
        // Checked after the try so that null input returns "" rather than the "\n\n" that type "0"
        // would otherwise produce.
        if(result_json == null)
            return "";
        // Example: comp [{name A, content 1}], cri [{name B, value 2}] and local [{name1 C, name2
        // D, content1 3, content2 4}]. Type "0" gives "A\tB\t[C\tD]\t\n1\t2\t3\t4\t\n". Type "1"
        // gives the lines "A: 1", rule, "B: 2", rule, "[C: 3, D: 4]".
        if(type.equals("0"))
            return strings + "\n" + prints + "\n";
        else if(type.equals("1"))
            return copies.toString();
        return "";
    }

    static public ArrayList<ArrayList<String>> parse_history_json(String history_json){
        if(history_json != null){
            ArrayList<ArrayList<String>> data = new ArrayList<>();
            // Row 0 holds the column layout weights. Row 1 holds header keys that
            // TableAdapter.transfer_header can turn into resource text.
            data.add(new ArrayList<>(Arrays.asList("1.5", "1.5", "1", "1", "1.5")));
            data.add(new ArrayList<>(Arrays.asList("action", "plus", "point", "vip", "time")));
            try {
                // A parse error leaves the two fixed rows plus any item rows read before the
                // error.
                JSONArray jsonArray = new JSONArray(history_json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = (JSONObject)jsonArray.get(i);
                    data.add(new ArrayList<>(Arrays.asList(item.getString("action"), item.getString("plus"), item.getString("point"), item.getString("vip"), item.getString("time"))));
                }
            } catch (JSONException jsonException) {
                Logger.getLogger(jsonException.toString());
            }
            return data;
        }
        // Null input gives null rather than an empty table.
        return null;
    }

    static public ArrayList<ArrayList<String>> parse_charge_json(String charge_json){
        if(charge_json != null){
            ArrayList<ArrayList<String>> data = new ArrayList<>();
            data.add(new ArrayList<>(Arrays.asList("1.5", "1", "1", "1.5")));
            // The "method" column is filled from each item's "plus" value.
            data.add(new ArrayList<>(Arrays.asList("method", "point", "vip", "time")));
            try {
                JSONArray jsonArray = new JSONArray(charge_json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = (JSONObject)jsonArray.get(i);
                    data.add(new ArrayList<>(Arrays.asList(item.getString("plus"), item.getString("point"), item.getString("vip"), item.getString("time"))));
                }
            } catch (JSONException jsonException) {
                Logger.getLogger(jsonException.toString());
            }
            return data;
        }
        return null;
    }
}
