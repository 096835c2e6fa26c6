/*
 * Plain holder for the nine strings parse_status_json copies; any not reached stay null.
 */
package com.syrono.gfacalc.parse_json;

public class Status {
    public String m_user;
    public String m_point;
    public String m_vip;
    public String m_compm;
    public String m_no;
    public String m_melt;
    public String m_shift;
    public String m_count;
    public String m_status;
}
