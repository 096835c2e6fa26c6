/*
 * Runs the screen for changing the logged-in account's password, guarded by a code image fetched
 * from the server. The four fields are checked locally in a fixed order and only then passed to
 * ModiViewModel.modi. The view model answers through three LiveData streams: the code image, a tip
 * message and an outcome flag. An outcome of "1" clears the stored token and saved password, sends
 * a message to StatusFragment's handler and closes the screen; any other outcome reloads the
 * image.
 */
package com.syrono.gfacalc.ui.modi;

import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.string.RegexpHelper;
import com.syrono.gfacalc.ui.status.StatusFragment;

import java.util.Objects;

public class ModiActivity extends AppCompatActivity {
    ModiViewModel modiViewModel = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modi);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // The view model is scoped to this activity, so it and its LiveData survive configuration
        // changes.
        modiViewModel = new ViewModelProvider(this).get(ModiViewModel.class);

        modiViewModel.updatePic();
        final ImageView imageView = findViewById(R.id.modi_img_code);
        modiViewModel.getPic().observe(this, imageView::setImageBitmap);
        // Tapping the image requests a new one, and the observer above swaps it in when the bitmap
        // is posted.
        imageView.setOnClickListener(v -> modiViewModel.updatePic());
        final EditText edit_oldpass = findViewById(R.id.modi_edit_old_p);
        final EditText edit_newpass = findViewById(R.id.modi_edit_new_p);
        final EditText edit_confirm = findViewById(R.id.modi_edit_confirm);
        final EditText edit_code = findViewById(R.id.modi_edit_code);
        final Button button = findViewById(R.id.modi_button_modi);
        button.setOnClickListener(v -> {
            String oldpass = edit_oldpass.getText().toString();
            String newpass = edit_newpass.getText().toString();
            String confirm = edit_confirm.getText().toString();
            String code = edit_code.getText().toString();
            // The checks run in this order: old password, new password, confirmation, code. The
            // first failure shows a toast, focuses that field and returns without sending
            // anything. The confirmation only has to equal the new password, which has already
            // passed the format check.
            if (!RegexpHelper.is_match(oldpass, RegexpHelper.reg)) {
                Toast.makeText(ModiActivity.this, R.string.format_old_password, Toast.LENGTH_SHORT).show();
                edit_oldpass.requestFocus();
                return;
            }
            if (!RegexpHelper.is_match(newpass, RegexpHelper.reg)) {
                Toast.makeText(ModiActivity.this, R.string.format_new_password, Toast.LENGTH_SHORT).show();
                edit_newpass.requestFocus();
                return;
            }
            if (!newpass.equals(confirm)) {
                Toast.makeText(ModiActivity.this, R.string.format_confirm, Toast.LENGTH_SHORT).show();
                edit_confirm.requestFocus();
                return;
            }
            if (!RegexpHelper.is_match(code, RegexpHelper.reg_code)) {
                Toast.makeText(ModiActivity.this, R.string.format_code, Toast.LENGTH_SHORT).show();
                edit_code.requestFocus();
                return;
            }

            modiViewModel.modi(oldpass, newpass, confirm, code);
        });

        modiViewModel.getTip().observe(this, stringHelper -> {
            if (stringHelper != null)
                Toast.makeText(ModiActivity.this, stringHelper.obtainString(this), Toast.LENGTH_SHORT).show();
        });

        modiViewModel.getOpt().observe(this, opt -> {
            if (opt.equals("1")) {
                LoginApp.getInstance().setToken("");
                SharedHelper sharedHelper = new SharedHelper(this);
                sharedHelper.save("user", "password", "");
                // The message goes to StatusFragment's static handler before this activity
                // finishes.
                Message msg = StatusFragment.handler.obtainMessage();
                msg.what = 2;//已退出登录
                msg.sendToTarget();//发送消息
                finish();
            } else {
                modiViewModel.updatePic();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so an image is requested on first display and
        // on every return to the foreground.
        modiViewModel.updatePic();
    }
}
