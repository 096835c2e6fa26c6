package com.syrono.gfacalc;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import com.syrono.gfacalc.encrypt.AES_CBC;
import com.syrono.gfacalc.net_utils.Async_NetUtils;
import com.syrono.gfacalc.parse_json.ParseJson;
import com.syrono.gfacalc.parse_json.Status;
import com.syrono.gfacalc.parse_json.Tip;
import com.syrono.gfacalc.storage.FileHelper;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.string.RegexpHelper;
import com.syrono.gfacalc.string.StringHelper;
import com.syrono.gfacalc.table.TableAdapter;
import com.syrono.gfacalc.table.TableItemDecoration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpersTest extends AppTest {
    private static final String KEY = "YOUR_AES_KEY_PLACEHOLDER";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void parse_json_keeps_what_it_read() {
        assertTrue(ParseJson.parse_tip_json(null).is_null());
        assertTrue(ParseJson.parse_tip_json("{bad").is_null());
        Tip tip = ParseJson.parse_tip_json("{\"str\":\"hi\"}");
        assertTrue(tip.is_null());
        assertEquals("hi", tip.m_tip);
        assertNull(ParseJson.parse_token("{\"str\":\"hi\",\"opt\":\"1\"}"));
        Status st = ParseJson.parse_status_json("{\"user\":\"u\",\"point\":\"5\",\"compm\":\"c\"}");
        assertEquals("u", st.m_user);
        assertEquals("5", st.m_point);
        assertNull(st.m_vip);
        assertNull(st.m_compm);

        String res = "{\"comp\":[{\"name\":\"Zr\",\"content\":\"60\"}],\"cri\":[{\"name\":\"N\",\"value\":\"2\"}],"
                + "\"local\":[{\"name1\":\"Zr\",\"content1\":\"60\",\"name2\":\"Cu\",\"content2\":\"40\"}]}";
        assertEquals("Zr\tN\t[Zr\tCu]\t\n60\t2\t60\t40\t\n", ParseJson.parse_result_json(res, "0"));
        String line = "------------------------------\n";
        assertEquals("Zr: 60\n" + line + "N: 2\n" + line + "[Zr: 60, Cu: 40]\n", ParseJson.parse_result_json(res, "1"));
        assertEquals("", ParseJson.parse_result_json(null, "0"));
        assertEquals("", ParseJson.parse_result_json(null, "1"));

        assertNull(ParseJson.parse_history_json(null));
        assertNull(ParseJson.parse_charge_json(null));
        List<ArrayList<String>> h = ParseJson.parse_history_json("[{\"action\":\"reg_gift\",\"plus\":\"+30\","
                + "\"point\":\"30\",\"vip\":\"0\",\"time\":\"t\"},{\"action\":\"x\"},{\"action\":\"login_gift\","
                + "\"plus\":\"+10\",\"point\":\"40\",\"vip\":\"0\",\"time\":\"t\"}]");
        assertEquals(Arrays.asList(Arrays.asList("1.5", "1.5", "1", "1", "1.5"),
                Arrays.asList("action", "plus", "point", "vip", "time"),
                Arrays.asList("reg_gift", "+30", "30", "0", "t")), h);
        List<ArrayList<String>> c = ParseJson.parse_charge_json("[{\"plus\":\"card\",\"point\":\"1\",\"vip\":\"2\","
                + "\"time\":\"t\"},{}]");
        assertEquals(Arrays.asList(Arrays.asList("1.5", "1", "1", "1.5"),
                Arrays.asList("method", "point", "vip", "time"), Arrays.asList("card", "1", "2", "t")), c);
    }

    @Test
    public void regexps_accept_and_reject() {
        String[][] cases = { // pattern, accepted, "|", rejected
                {RegexpHelper.reg, "abc_12", "A1234567890123456789", "|", "abc12", "abc-12", "A12345678901234567890"},
                {RegexpHelper.reg_code, "A1b2", "|", "A1b", "A1b2c", "A1_2"},
                {RegexpHelper.reg_scode, "AB12cd", "|", "AB12c", "AB12c_", "AB12cd3"},
                {RegexpHelper.reg_email, "a_b@x-y.com", "n@a.b.cn", "|", "n@example", "a b@x.com", "@x.com"},
                {RegexpHelper.reg_melt, "1500", "1500.", "12.5", "|", ".5", "", "1,5", "1.2.3"},
                {RegexpHelper.reg_input, "Zr50Cu50", "Zr20-Cu-20Fe5-10Al10", "Zr50.5Cu49.5", "|", "Zr 50", "", "Zr50,Cu50"}};
        for (String[] c : cases) {
            boolean accept = true;
            for (int i = 1; i < c.length; i++) {
                if (c[i].equals("|")) accept = false;
                else assertEquals(c[0] + " on '" + c[i] + "'", accept, RegexpHelper.is_match(c[i], c[0]));
            }
        }
        assertArrayEquals(new String[]{"Zr", "Cu"}, RegexpHelper.find("Zr50Cu50", "[0-9.]+"));
        assertEquals("Zr#Cu#", RegexpHelper.replace("Zr50Cu50", "[0-9]+", "#"));
    }

    @Test
    public void string_helper_joins_and_resets_parts() {
        StringHelper h = new StringHelper(R.string.title_status0, "bob", R.string.title_status2);
        assertEquals("Hello, bob, tap here to log out", h.obtainString(ctx));
        h.setString(R.string.not_login);
        assertEquals(string(R.string.not_login), h.obtainString(ctx));
        h.setString(R.string.title_status0, "ann", R.string.title_status2);
        assertEquals("Hello, ann, tap here to log out", h.obtainString(ctx));
        h.setString("raw");
        assertEquals("raw", h.obtainString(ctx));
    }

    @Test
    public void table_adapter_translates_header_and_first_column() {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        for (String[] r : new String[][]{{"1", "1", "1", "1"}, {"action", "point", "vip", "nope"},
                {"reg_gift", "a", "b", "c"}, {"login_gift", "a", "b", "c"}})
            data.add(new ArrayList<>(Arrays.asList(r)));
        TableAdapter adapter = new TableAdapter(data, true, true);
        adapter.transfer_data(ctx, 0);
        assertEquals(Arrays.asList("1", "1", "1", "1"), data.get(0));
        assertEquals("action", data.get(1).get(0));
        assertEquals(Arrays.asList(string(R.string.reg_gift), "a", "b", "c"), data.get(2));
        assertEquals(string(R.string.login_gift), data.get(3).get(0));
        adapter.transfer_header(ctx);
        assertEquals(Arrays.asList(string(R.string.action), trim(R.string.point), trim(R.string.vip), ""),
                data.get(1));
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void aes_round_trips_and_refuses_wrong_key_or_text() throws Exception {
        String a = AES_CBC.encrypt(KEY, "token123"), b = AES_CBC.encrypt(KEY, "token123");
        assertNotEquals(a, b);
        assertEquals("token123", AES_CBC.decrypt(KEY, a));
        // IV "0123456789abcdef" followed by the cipher text, in Base64
        String fixed = "MDEyMzQ1Njc4OWFiY2RlZtEOsqhW8NgZcWImoLQgeE8=";
        assertEquals("token123", AES_CBC.decrypt(KEY, fixed));
        for (String[] c : new String[][]{{"YOUR_AES_KEY_PLACEHOLDEX", fixed}, {KEY, fixed.replace("E8=", "E4=")},
                {KEY, "MDEyMzQ1Njc4OWFiY2Rl"}, {KEY, "!!not base64!!"}})
            assertThrows(GeneralSecurityException.class, () -> AES_CBC.decrypt(c[0], c[1]));
    }

    @Test
    public void net_utils_no_reply_and_known_cookie() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Async_NetUtils.HttpData[] got = new Async_NetUtils.HttpData[1];
        Async_NetUtils.post_data_locked("http://127.0.0.1:" + port + "/x", null, "a=b", d -> got[0] = d);
        assertNotNull(got[0]);
        assertNull(got[0].m_content);

        String session = app().getSession();
        Async_NetUtils.post_cookie(app().getUrl() + "/function/setlang.php", session, d -> got[0] = d);
        assertEquals(session, new String(got[0].m_content));
    }

    @Test
    public void storage_reads_missing_as_empty_or_throws() throws IOException {
        assertEquals("", new SharedHelper(ctx).read("user", "nothing"));
        FileHelper files = new FileHelper(ctx);
        assertThrows(IOException.class, () -> files.read("missing.txt"));
        files.save("f.txt", "a\nb");
        assertEquals("a\nb\n", files.read("f.txt"));
        files.save("f.txt", "c");
        assertEquals("c\n", files.read("f.txt"));
    }

    @Test
    public void decoration_keeps_orientation_on_bad_value() {
        TableItemDecoration d = new TableItemDecoration(ctx, TableItemDecoration.VERTICAL);
        GradientDrawable line = new GradientDrawable();
        line.setSize(7, 4);
        d.setDrawable(line);
        assertThrows(IllegalArgumentException.class, () -> d.setOrientation(2));
        Rect r = new Rect();
        d.getItemOffsets(r, null, null, null);
        assertEquals(new Rect(0, 0, 0, 4), r);
        d.setOrientation(TableItemDecoration.HORIZONTAL);
        d.getItemOffsets(r, null, null, null);
        assertEquals(new Rect(0, 0, 7, 0), r);
    }
}
