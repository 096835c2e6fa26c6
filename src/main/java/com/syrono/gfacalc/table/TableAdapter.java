/*
 * Shows rows of strings as a table in a RecyclerView, each row laid out as weighted TextView cells
 * in a horizontal LinearLayout. Row 0 of the data holds column weights and is never shown:
 * getItemCount reports one row fewer, and onBindViewHolder shifts each position by one. When
 * m_has_header is set, row 1 is the header and is styled bold and centred. transfer_header and
 * transfer_data replace key strings with string-resource text in place.
 */
package com.syrono.gfacalc.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrono.gfacalc.R;

import java.util.ArrayList;

public class TableAdapter  extends RecyclerView.Adapter<TableAdapter.TableViewHolder> {
    /**
     * Shared with the caller and edited in place by the transfer methods. Row 0 must hold a
     * float-parseable weight for every column that any row uses.
     */
    private final ArrayList<ArrayList<String>> m_data;
    private int m_header_color = Color.WHITE;
    private int m_body_color = Color.WHITE;
    private int m_divider_color = Color.BLACK;
    private int m_font_size = 16;
    private final boolean m_has_header,m_has_devider;

    public TableAdapter(ArrayList<ArrayList<String>> data,boolean has_header,boolean has_devider) {
        m_data = data;
        m_has_header = has_header;
        m_has_devider = has_devider;
    }

    /**
     * Colour and font setters affect only rows bound after the call.
     */
    public void set_header_color(int color){
        m_header_color = color;
    }

    public void set_body_color(int color){
        m_body_color = color;
    }

    public void set_divider_color(int color){
        m_divider_color = color;
    }

    public void set_font_size(int size){
        m_font_size = size;
    }

    public void transfer_header(Context context) {
        // Replaces each header key with the text of the R.string field of the same name, for
        // example "time" with R.string.time's text. Keys without such a field become "".
        if (m_has_header)
            m_data.get(1).replaceAll(s -> get_transfer(context,s));
    }

    /**
     * Overwrites column 0 of every data row with the resource text for the key in column which.
     * The loop starts at row 2 with a header, or row 1 without, so weight and header rows stay
     * untouched.
     */
    public void transfer_data(Context context, int which) {
        if(m_has_header) {
            for (int i = 2; i < m_data.size(); i++) {
                m_data.get(i).set(0, get_transfer(context,m_data.get(i).get(which)));
            }
        }else{
            for (int i = 1; i < m_data.size(); i++) {
                m_data.get(i).set(0, get_transfer(context,m_data.get(i).get(which)));
            }
        }
    }

    private String get_transfer(Context context,String resAlias) {
        String result = "";
        try {
            // Reflection on the generated R.string class, so resAlias must match a resource name
            // exactly.
            int id = R.string.class.getField(resAlias).getInt(null);
            result = context.getString(id);
            // For "point" and "vip", the last character of the resource text is cut off.
            if(resAlias.equals("point") || resAlias.equals("vip"))
                result = result.substring(0,result.length()-1);
        } catch(Resources.NotFoundException | NoSuchFieldException | IllegalAccessException e) {
        }
        return result;
    }

    @NonNull
    @Override
    public TableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item, parent, false);
        return new TableViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TableViewHolder holder, int position) {
        // Adapter position 0 maps to data row 1, which skips the weight row.
        holder.bind(position+1);
    }

    @Override
    public int getItemCount() {
        // The weight row is excluded from the count, so data must contain at least that row.
        return m_data.size()-1;
    }

    public class TableViewHolder extends RecyclerView.ViewHolder {
        private final View m_itemView;

        public TableViewHolder(View itemView) {
            super(itemView);
            m_itemView = itemView;
        }

        public void bind(int which) {
            LinearLayout row = m_itemView.findViewById(R.id.table_item);

            // Clears the cells left from whatever row this recycled view showed before.
            row.removeAllViews();
            // With dividers on, this background shows through the 3px cell margins set below,
            // drawing grid lines.
            if(m_has_devider)
                row.setBackgroundColor(m_divider_color);

            for (int i = 0; i < m_data.get(which).size(); i++) {
                TextView cell = new TextView(m_itemView.getContext());

                //Set Str
                cell.setText(m_data.get(which).get(i));

                //Set LayoutParams
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, Float.parseFloat(m_data.get(0).get(i)));
                // Width 0 plus a weight splits the row in proportion to row 0. For example,
                // weights 1.5, 1.5, 1, 1, 1.5 give the first column 1.5/6.5 of the width.
                cell.setLayoutParams(p);

                //Set Color,Typeface
                if(m_has_header && which == 1) {
                    cell.setBackgroundColor(m_header_color);
                    cell.setGravity(Gravity.CENTER);

                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                }else
                    cell.setBackgroundColor(m_body_color);
                //Set padding
                cell.setPadding(3,3,3,3);

                //Set Margins
                if(m_has_devider){
                    p.setMargins(3,3,3,3);
                    cell.setLayoutParams(p);
                }

                //Set font size
                cell.setTextSize(m_font_size);

                row.addView(cell);
            }
        }
    }
}
