/*
 * Checks the calculation and record tabs of the main screen. The calculation tests show the help
 * texts, run a composition in vertical and horizontal layouts, and copy only the table part to the
 * clipboard. They also refuse a calculation when logged out or when the melt or input is
 * malformed. The record test lays out the table by hand to read its rows, and checks the history
 * entries and the charges, including one added on the server during the test.
 */
package com.syrono.gfacalc;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalRecordTest extends AppTest {
    /** MainActivity on the given tab, once that tab's view with this id is shown. */
    private static AppCompatActivity tab(int item, int view) {
        AppCompatActivity main = main();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(item);
        // until runs the main looper, which the tab switch needs before its view exists.
        until(() -> main.findViewById(view) != null);
        return main;
    }

    @Test
    public void cal_shows_texts_results_and_copies() {
        sign_in();
        AppCompatActivity main = tab(R.id.navigation_cal, R.id.cal_result);
        click(main, R.id.cal_button_description);
        assertTrue(text(main, R.id.cal_result).contains("单成分输入只接受元素符号"));
        click(main, R.id.cal_button_fee);
        assertTrue(text(main, R.id.cal_result).contains("新用户注册成功后会一次性赠送30点"));

        type(main, R.id.cal_edit_melt, "1500");
        type(main, R.id.cal_edit_input, "Zr50Cu50");
        click(main, R.id.cal_button_cal);
        // The result arrives asynchronously; Zr50Cu50 splits into 50 and 50.
        until(() -> text(main, R.id.cal_result).contains("Zr: 50\nCu: 50\n"));
        // The header reports one point used for a single composition.
        assertTrue(text(main, R.id.cal_result).startsWith("Zr50Cu50 calculated, 1 point used"));
        assertTrue(text(main, R.id.cal_result).contains("N: 2\n"));

        ((RadioButton) main.findViewById(R.id.cal_radio_horizontal)).setChecked(true);
        click(main, R.id.cal_button_cal);
        until(() -> text(main, R.id.cal_result).contains("Zr\tCu\tN\t"));
        String result = text(main, R.id.cal_result);
        // The horizontal layout puts the values in one tab-separated row under the element names.
        assertTrue(result.contains("\n50\t50\t2\t"));

        click(main, R.id.cal_button_copy);
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String copy = String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
        assertTrue(copy.startsWith("Zr\tCu\tN\t"));
        assertTrue(result.contains(copy));
        // The copy holds the table only, without the summary line that starts the shown result.
        assertFalse(copy.contains("calculated"));
    }

    @Test
    public void cal_checks_login_melt_and_input() {
        AppCompatActivity main = tab(R.id.navigation_cal, R.id.cal_result);
        type(main, R.id.cal_edit_melt, "1500");
        type(main, R.id.cal_edit_input, "Zr50Cu50");
        click(main, R.id.cal_button_cal);
        // When logged out, the refusal comes before any request, so the toast is already there
        // right after the click.
        assertEquals(string(R.string.not_login), toast());

        sign_in();
        type(main, R.id.cal_edit_input, "Zr 50");
        click(main, R.id.cal_button_cal);
        assertEquals(string(R.string.format_input), toast());
        assertTrue(main.findViewById(R.id.cal_edit_input).isFocused());

        // The input is still malformed, so seeing the melt refusal shows that melt is checked
        // before input.
        type(main, R.id.cal_edit_melt, "");
        click(main, R.id.cal_button_cal);
        assertEquals(string(R.string.format_melt), toast());
        assertTrue(main.findViewById(R.id.cal_edit_melt).isFocused());
    }

    /** The cells of the table's shown rows, laid out on a 1000x2000 area. */
    private static List<List<String>> rows(AppCompatActivity main) {
        RecyclerView table = main.findViewById(R.id.record_table);
        // Measuring and laying out by hand makes the RecyclerView create its row views, which
        // would not exist here without a layout pass.
        table.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 1000, 2000);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = table.getChildAt(i).findViewById(R.id.table_item);
            List<String> cells = new ArrayList<>();
            for (int k = 0; k < row.getChildCount(); k++)
                cells.add(String.valueOf(((TextView) row.getChildAt(k)).getText()));
            rows.add(cells);
        }
        return rows;
    }

    @Test
    public void records_show_history_and_charges() {
        String user = sign_in();
        AppCompatActivity main = tab(R.id.navigation_record, R.id.record_table);
        RecyclerView table = main.findViewById(R.id.record_table);
        click(main, R.id.record_button_history);
        until(() -> table.getAdapter() != null);
        assertEquals(string(R.string.tip_history), text(main, R.id.record_output));
        List<List<String>> rows = rows(main);
        // A header plus two rows: the registration gift of 30 and the login gift of 10, making 40
        // points.
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList(string(R.string.action), string(R.string.plus), trim(R.string.point),
                trim(R.string.vip), string(R.string.time)), rows.get(0));
        // Only the first four cells are compared, because the time cell varies.
        assertEquals(Arrays.asList(string(R.string.reg_gift), "+30", "30", "0"), rows.get(1).subList(0, 4));
        assertEquals(Arrays.asList(string(R.string.login_gift), "+10", "40", "0"), rows.get(2).subList(0, 4));

        click(main, R.id.record_button_recharge);
        until(() -> text(main, R.id.record_output).equals(string(R.string.tip_none)));
        // With no charges, the adapter is removed instead of showing an empty table.
        assertNull(table.getAdapter());

        // Adds a charge on the server, so the next request returns one row.
        server.add_charge(user, "card", 100);
        click(main, R.id.record_button_recharge);
        until(() -> table.getAdapter() != null);
        assertEquals(string(R.string.tip_charge), text(main, R.id.record_output));
        rows = rows(main);
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList(string(R.string.method), trim(R.string.point), trim(R.string.vip),
                string(R.string.time)), rows.get(0));
        // The charge row shows card, the user's 40 points, and the 100 passed to add_charge.
        assertEquals(Arrays.asList("card", "40", "100"), rows.get(1).subList(0, 3));
    }
}
