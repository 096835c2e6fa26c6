/*
 * Holds tip text and an option; is_null reports either unset.
 */
package com.syrono.gfacalc.parse_json;

public class Tip {
    public String m_tip;
    public String m_opt;

    public Boolean is_null(){
        return m_tip == null || m_opt == null;
    }
}
