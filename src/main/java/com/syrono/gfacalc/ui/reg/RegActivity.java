/*
 * Registration screen: it loads a code image through RegViewModel, checks the username, password,
 * confirmation and code fields locally, and only then hands them to RegViewModel.reg. Results come
 * back through two LiveData streams. The tip is shown as a toast, and the opt flag either closes
 * the screen on "1" or reloads the code image for another try.
 */
package com.syrono.gfacalc.ui.reg;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.R;
import com.syrono.gfacalc.string.RegexpHelper;

import java.util.Objects;

import static com.syrono.gfacalc.string.RegexpHelper.is_match;

public class RegActivity extends AppCompatActivity {


    RegViewModel regViewModel=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // ViewModelProvider scopes the model to this activity, so the same RegViewModel and its
        // LiveData survive a configuration change such as rotation.
        regViewModel=new ViewModelProvider(this).get(RegViewModel.class);

        //凭证
        regViewModel.updatePic();
        ImageView img = findViewById(R.id.reg_img_code);
        regViewModel.getPic().observe(this, img::setImageBitmap);
        img.setOnClickListener(v -> regViewModel.updatePic());

        EditText username = findViewById(R.id.reg_edit_username);
        EditText password = findViewById(R.id.reg_edit_password);
        EditText confirm = findViewById(R.id.reg_edit_confirm);
        EditText code = findViewById(R.id.reg_edit_code);

        Button reg = findViewById(R.id.reg_button_reg);

        // Checks run in a fixed order and stop at the first failure, which gets a toast and input
        // focus; the server is called only when every check passes. Username and password are
        // tested against the same pattern, and the code against its own.
        reg.setOnClickListener(v -> {
            String username_str = username.getText().toString();
            String password_str = password.getText().toString();
            String confirm_str=confirm.getText().toString();
            String code_str = code.getText().toString();


            if (!is_match(username_str, RegexpHelper.reg)) {
                Toast.makeText(RegActivity.this, R.string.format_username, Toast.LENGTH_SHORT).show();
                username.requestFocus();
            } else if (!is_match(password_str, RegexpHelper.reg)) {
                Toast.makeText(RegActivity.this, R.string.format_password, Toast.LENGTH_SHORT).show();
                password.requestFocus();
            } else if (!password_str.equals(confirm_str)) {
                Toast.makeText(RegActivity.this, R.string.format_confirm, Toast.LENGTH_SHORT).show();
                confirm.requestFocus();
            } else if (!is_match(code_str, RegexpHelper.reg_code)) {
                Toast.makeText(RegActivity.this, R.string.format_code, Toast.LENGTH_SHORT).show();
                code.requestFocus();
            } else {
                regViewModel.reg(username_str,password_str,confirm_str,code_str);
            }
        });
        regViewModel.getTip().observe(this, i -> {
            if (i != null)
                Toast.makeText(RegActivity.this, i.obtainString(RegActivity.this), Toast.LENGTH_SHORT).show();
        });
        // Any opt other than "1" fetches a new image, including the "0" posted when the server
        // gives no reply.
        regViewModel.getOpt().observe(this, i -> {
            if(i.equals("1"))
                finish();
            else
                regViewModel.updatePic();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        regViewModel.updatePic();
    }
}
