/*
 * Password reset screen in two steps. The send button checks the username, email and image code
 * and calls ResetViewModel.send. The reset button checks the received code, the new password and
 * its confirmation and calls ResetViewModel.reset. Both steps report back through the same tip and
 * opt LiveData. On opt "1" the stored password is blanked, LoginActivity's handler gets message 3
 * and the screen closes; any other value reloads the code image.
 */
package com.syrono.gfacalc.ui.reset;

import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.R;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.string.RegexpHelper;
import com.syrono.gfacalc.ui.login.LoginActivity;

import java.util.Objects;

import static com.syrono.gfacalc.string.RegexpHelper.is_match;

public class ResetActivity extends AppCompatActivity {

    ResetViewModel resetViewModel=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        Objects.requireNonNull(getSupportActionBar()).hide();
        resetViewModel=new ViewModelProvider(this).get(ResetViewModel.class);

        //凭证
        ImageView img=findViewById(R.id.reset_img_code);
        resetViewModel.getPic().observe(this, img::setImageBitmap);
        img.setOnClickListener(v -> resetViewModel.updatePic());

        EditText username=findViewById(R.id.reset_edit_username);
        EditText email=findViewById(R.id.reset_edit_email);
        EditText code=findViewById(R.id.reset_edit_code);
        TextView send=findViewById(R.id.scode_send_reset);
        TextView scode=findViewById(R.id.reset_edit_scode);
        EditText new_p=findViewById(R.id.reset_edit_new_p);
        EditText confirm=findViewById(R.id.reset_edit_confirm);
        Button reset=findViewById(R.id.reset_button_reset);

        // First step: checks stop at the first failing field, which gets a toast and focus. The
        // username uses the same pattern as passwords, while the email and image code each use
        // their own.
        send.setOnClickListener(v -> {
            String username_str=username.getText().toString();
            String email_str=email.getText().toString();
            String code_str=code.getText().toString();

            if (!is_match(username_str, RegexpHelper.reg)) {
                Toast.makeText(ResetActivity.this, R.string.format_username, Toast.LENGTH_SHORT).show();
                username.requestFocus();
            } else if (!is_match(email_str, RegexpHelper.reg_email)) {
                Toast.makeText(ResetActivity.this, R.string.format_email, Toast.LENGTH_SHORT).show();
                email.requestFocus();
            } else if (!is_match(code_str, RegexpHelper.reg_code)) {
                Toast.makeText(ResetActivity.this, R.string.format_code, Toast.LENGTH_SHORT).show();
                code.requestFocus();
            } else {
                resetViewModel.send(username_str,email_str,code_str);
            }
        });

        // Second step: the received code has its own pattern, and the confirmation must equal the
        // new password exactly, so "abc123" against "abc124" stops here with the confirm toast.
        reset.setOnClickListener(v -> {
            String scode_str=scode.getText().toString();
            String newp_str=new_p.getText().toString();
            String confirm_str=confirm.getText().toString();

            if (!is_match(scode_str, RegexpHelper.reg_scode)) {
                Toast.makeText(ResetActivity.this, R.string.format_scode, Toast.LENGTH_SHORT).show();
                scode.requestFocus();
            } else if (!is_match(newp_str, RegexpHelper.reg)) {
                Toast.makeText(ResetActivity.this, R.string.format_new_password, Toast.LENGTH_SHORT).show();
                new_p.requestFocus();
            } else if (!confirm_str.equals(newp_str)) {
                Toast.makeText(ResetActivity.this, R.string.format_confirm, Toast.LENGTH_SHORT).show();
                confirm.requestFocus();
            } else {
                resetViewModel.reset(scode_str,newp_str,confirm_str);
            }
        });

        resetViewModel.getTip().observe(this, i -> {
            if (i != null)
                Toast.makeText(ResetActivity.this, i.obtainString(ResetActivity.this), Toast.LENGTH_SHORT).show();
        });
        // mOpt is written by both send and reset, so a "1" reply to either request reaches this
        // success branch.
        resetViewModel.getOpt().observe(this, i -> {
            if(i.equals("1")) {//成功重设密码，还要修改本地密码为“”
                SharedHelper sharedHelper = new SharedHelper(this);
                sharedHelper.save("user","password","");

                // obtainMessage binds the message to LoginActivity.handler, so sendToTarget
                // delivers code 3 to it. That static handler must be non-null when this runs.
                Message msg=LoginActivity.handler.obtainMessage();
                msg.what=3;
                msg.sendToTarget();
                finish();
            }
            else
                resetViewModel.updatePic();
        });
        // onResume runs after this too, so the image is requested twice on first start.
        resetViewModel.updatePic();

    }

    @Override
    protected void onResume() {
        super.onResume();
        resetViewModel.updatePic();
    }


}
