/*
 * Drives the account screens end to end against the server the tests start, reading the picture
 * and mail codes it prints in order to fill the forms. The tests cover login with remembered,
 * encrypted credentials, registration with a wrong and then a right picture code, password reset
 * by mail code, password change, e-mail change, and the local checks that refuse empty first
 * fields before any request. Each test uses fresh user names because accounts persist across
 * tests. Each also waits with until while requests run on their own threads.
 */
package com.syrono.gfacalc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syrono.gfacalc.encrypt.AES_CBC;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.ui.email.EmailActivity;
import com.syrono.gfacalc.ui.login.LoginActivity;
import com.syrono.gfacalc.ui.modi.ModiActivity;
import com.syrono.gfacalc.ui.reg.RegActivity;
import com.syrono.gfacalc.ui.reset.ResetActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AccountTest extends AppTest {
    /**
     * These are prefixes of the server's printed lines; MAIL is followed by the address and a
     * colon.
     */
    private static final String PIC = "pic code: ", MAIL = "mail code for ";

    private static String saved(String key) {
        return new SharedHelper(app()).read("user", key);
    }

    /** Clicks the view and waits for the picture that the reply (opt not "1") renews. */
    private static void click_and_renew(Activity a, int id) {
        // The count is taken before the click, so code waits for exactly one new picture instead
        // of matching an older one.
        int pics = printed(PIC);
        click(a, id);
        code(PIC, pics + 1);
    }

    /** Sets the logged-in user's e-mail through EmailActivity, as job 7. */
    private static void set_email(String address) {
        EmailActivity email = open(EmailActivity.class, 2);
        type(email, R.id.email_edit_password, "secret1");
        type(email, R.id.email_edit_new, address);
        type(email, R.id.email_edit_code, pic());
        click_and_renew(email, R.id.scode_send_email);
        // Sending the mail code must leave the screen open, because the code is typed next.
        assertFalse(email.isFinishing());
        // Count 1 for this address: every caller passes a fresh address, so this is its first mail
        // code.
        type(email, R.id.email_edit_scode, code(MAIL + address + ": ", 1));
        click(email, R.id.email_button_email);
        until(email::isFinishing);
    }

    @Test
    public void login_saves_the_token_and_remembers_the_user() throws Exception {
        String user = new_user();
        register(user, "secret1");
        LoginActivity login = login(user, "secret1", true);
        until(() -> !app().getToken().isEmpty());
        // The activity's private key field is read so that the stored values can be decrypted the
        // same way the app wrote them.
        String key = ReflectionHelpers.getField(login, "key");
        // The stored token must differ from the plain one, so it was encrypted, yet it must
        // decrypt back to it.
        assertNotEquals(app().getToken(), saved("token"));
        assertEquals(app().getToken(), AES_CBC.decrypt(key, saved("token")));
        assertEquals(user, AES_CBC.decrypt(key, saved("username")));
        assertEquals("secret1", AES_CBC.decrypt(key, saved("password")));
        assertEquals("1", saved("remember"));

        // A second login screen loads the remembered name and password back into its fields.
        LoginActivity again = open(LoginActivity.class, 2);
        assertEquals(user, text(again, R.id.login_edit_username));
        assertEquals("secret1", text(again, R.id.login_edit_password));
        // Tapping the picture itself asks for a new code.
        click_and_renew(again, R.id.login_img_code);
        click(again, R.id.login_forget);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), next.getComponent().getClassName());
        click(again, R.id.login_reg);
        next = shadowOf(again).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void reg_renews_a_wrong_picture_and_closes_on_success() {
        String user = new_user();
        RegActivity reg = open(RegActivity.class, 2);
        type(reg, R.id.reg_edit_username, user);
        type(reg, R.id.reg_edit_password, "secret1");
        type(reg, R.id.reg_edit_confirm, "secret1");
        // The guess is chosen to differ from the current code in its first letter, so the server
        // must reject it.
        type(reg, R.id.reg_edit_code, pic().startsWith("Z") ? "Y000" : "Z000");
        click_and_renew(reg, R.id.reg_button_reg);
        assertEquals("Wrong picture code", toast());
        assertFalse(reg.isFinishing());
        type(reg, R.id.reg_edit_code, pic());
        click(reg, R.id.reg_button_reg);
        until(reg::isFinishing);
        assertEquals("Registered " + user + ": 30 points given", toast());
    }

    @Test
    public void reset_by_mail_code_clears_the_saved_password() {
        // Remember is set so that a password is saved, which lets the test see the reset clear it.
        String user = sign_in(true), address = user + "@mail.org";
        set_email(address);
        Activity main = main();
        click(main, R.id.dashboard_welcome);
        until(() -> toast().equals("Logged out"));
        assertFalse(app().getLogin());

        LoginActivity login = open(LoginActivity.class, 2);
        // Before the reset, the remembered password is still filled in.
        assertEquals("secret1", text(login, R.id.login_edit_password));
        ResetActivity reset = open(ResetActivity.class, 2);
        type(reset, R.id.reset_edit_username, user);
        type(reset, R.id.reset_edit_email, address);
        type(reset, R.id.reset_edit_code, pic());
        click_and_renew(reset, R.id.scode_send_reset);
        assertFalse(reset.isFinishing());
        // This is the second mail code for this address, because set_email used the first.
        type(reset, R.id.reset_edit_scode, code(MAIL + address + ": ", 2));
        type(reset, R.id.reset_edit_new_p, "secret2");
        type(reset, R.id.reset_edit_confirm, "secret2");
        click(reset, R.id.reset_button_reset);
        until(reset::isFinishing);
        assertEquals("", saved("password"));
        // The login screen that is already open must also drop the password once the reset clears
        // it from storage.
        until(() -> text(login, R.id.login_edit_password).isEmpty());

        // Logging in with the new password shows that the server accepted the reset.
        login(user, "secret2", false);
        assertTrue(app().getLogin());
    }

    @Test
    public void modi_changes_the_password_and_logs_out() {
        sign_in(true);
        main();
        ModiActivity modi = open(ModiActivity.class, 2);
        type(modi, R.id.modi_edit_old_p, "secret1");
        type(modi, R.id.modi_edit_new_p, "secret2");
        type(modi, R.id.modi_edit_confirm, "secret2");
        type(modi, R.id.modi_edit_code, pic());
        click(modi, R.id.modi_button_modi);
        until(modi::isFinishing);
        // A password change clears both the token and the saved password, while the login flag
        // follows asynchronously.
        assertEquals("", app().getToken());
        assertEquals("", saved("password"));
        until(() -> !app().getLogin());
    }

    @Test
    public void email_shows_the_address_and_changes_it() {
        String address = sign_in() + "@mail.org";
        set_email(address);
        EmailActivity email = open(EmailActivity.class, 2);
        // A newly opened screen must show the new address as the current one.
        until(() -> text(email, R.id.email_old_content).equals(address));
    }

    /** Fills the fields (id, text pairs; the last keeps the focus), clicks and expects field's refusal. */
    private static void refused(Activity a, int button, int field, int format, Object... fields) {
        // Arguments alternate view id and text; e.g. (idA, "x", idB, "y") types x into idA and y
        // into idB, and idB then takes the focus.
        for (int i = 0; i < fields.length; i += 2) type(a, (Integer) fields[i], (String) fields[i + 1]);
        a.findViewById((Integer) fields[fields.length - 2]).requestFocus();
        // Resetting toasts first means the assertion can only see the refusal from this click.
        ShadowToast.reset();
        click(a, button);
        assertEquals(string(format), toast());
        // The refused field must take the focus from the last typed field, which held it before
        // the click.
        assertTrue(a.findViewById(field).isFocused());
    }

    @Test
    public void empty_first_fields_are_refused_without_a_request() {
        sign_in(); // so that Modi and Email would send their requests
        Activity login = open(LoginActivity.class, 2), reg = open(RegActivity.class, 2),
                reset = open(ResetActivity.class, 2), modi = open(ModiActivity.class, 2),
                email = open(EmailActivity.class, 2);
        // This is the baseline for the final check that none of the refusals reached the server.
        int pics = printed(PIC);
        refused(login, R.id.login_button_login, R.id.login_edit_username, R.string.format_username,
                R.id.login_edit_password, "secret1", R.id.login_edit_code, "ABCD");
        refused(reg, R.id.reg_button_reg, R.id.reg_edit_username, R.string.format_username,
                R.id.reg_edit_password, "secret1", R.id.reg_edit_confirm, "secret1", R.id.reg_edit_code, "ABCD");
        refused(reset, R.id.scode_send_reset, R.id.reset_edit_username, R.string.format_username,
                R.id.reset_edit_email, "a@mail.org", R.id.reset_edit_code, "ABCD");
        // On the same reset screen, the reset button is refused because its mail-code field is
        // empty.
        refused(reset, R.id.reset_button_reset, R.id.reset_edit_scode, R.string.format_scode,
                R.id.reset_edit_new_p, "secret2", R.id.reset_edit_confirm, "secret2");
        refused(modi, R.id.modi_button_modi, R.id.modi_edit_old_p, R.string.format_old_password,
                R.id.modi_edit_new_p, "secret2", R.id.modi_edit_confirm, "secret2", R.id.modi_edit_code, "ABCD");
        refused(email, R.id.scode_send_email, R.id.email_edit_password, R.string.format_password,
                R.id.email_edit_new, "a@mail.org", R.id.email_edit_code, "ABCD");
        // Only the picture field is typed here, so the still-empty mail-code field is the one
        // refused.
        refused(email, R.id.email_button_email, R.id.email_edit_scode, R.string.format_scode,
                R.id.email_edit_code, "ABCD");
        // A request would be answered and renew the picture: give it time, then none came.
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(pics, printed(PIC));
        // No screen may close, since every click was refused.
        for (Activity a : new Activity[] {login, reg, reset, modi, email}) assertFalse(a.isFinishing());
    }
}
