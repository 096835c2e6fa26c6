/*
 * Runs the login screen. It checks the username, password and picture code, passes them to
 * LoginViewModel.login, and reacts to the LiveData results. Remembered credentials sit in
 * SharedHelper under group "user", encrypted with AES_CBC under one fixed key, and are decrypted
 * back into the fields when "remember" is "1". When the result is "1" it saves or clears those
 * credentials according to the checkbox, then finishes; any other result fetches a new picture
 * code. Each non-null token is stored in LoginApp and saved encrypted. The public static handler
 * clears the password field when it gets a message whose what is 3.
 */
package com.syrono.gfacalc.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.encrypt.AES_CBC;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.string.RegexpHelper;
import com.syrono.gfacalc.ui.reg.RegActivity;
import com.syrono.gfacalc.ui.reset.ResetActivity;

import java.security.GeneralSecurityException;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {
    /**
     * onCreate replaces this with a handler bound to its own password field, and because the field
     * is static it refers to the handler of the most recently created activity.
     */
    public static Handler handler = new Handler(); // 用于密码清除
    // 登录模块引用
    LoginViewModel loginViewModel = null;
    // 操作成功变量（存入本地存储）
    String save_username = "";
    String save_password = "";
    /**
     * The same key both encrypts and decrypts, so values saved under an earlier key would no
     * longer decrypt with a different one.
     */
    final String key = "YOUR_AES_KEY_PLACEHOLDER"; // 存储加密密钥

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Objects.requireNonNull(getSupportActionBar()).hide();

        // 登录模块绑定
        loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        // 图片更新观察
        ImageView img = findViewById(R.id.login_img_code); // 获取验证码图像
        loginViewModel.getPic().observe(this, bitmap -> img.setImageBitmap(bitmap)); // 显示验证码图形
        // 图片更新监听
        img.setOnClickListener(view -> loginViewModel.updatePic());

        // 监听器变量
        EditText edit_username = findViewById(R.id.login_edit_username);
        EditText edit_password = findViewById(R.id.login_edit_password);
        // 匿名线程消息处理
        handler = new Handler(msg -> {
            if(msg.what == 3) {
                edit_password.setText("");
            }
            return false;
        });
        EditText edit_code = findViewById(R.id.login_edit_code);
        Button login_button = findViewById(R.id.login_button_login);
        CheckBox check_save = findViewById(R.id.login_check_remember); // 记住用户名密码

        // 本地存储访问绑定
        SharedHelper sp = new SharedHelper(this); // 存放登录信息
        // Only a stored "1" restores the fields; a stored "0" leaves them empty with the box
        // unchecked.
        if (sp.read("user", "remember").equals("1")) {
            check_save.setChecked(true); // 设置记住复选框
            String en_username = sp.read("user", "username");
            String en_password = sp.read("user", "password");
            try {
                // 经加密后存入Shared的密码，通过解密后拿出还原
                if (!en_username.isEmpty()) {
                    edit_username.setText(AES_CBC.decrypt(key, en_username)); // 显示username
                }
                if (!en_password.isEmpty()) {
                    edit_password.setText(AES_CBC.decrypt(key, en_password)); // 显示password
                }
            } catch (GeneralSecurityException e) {
                java.util.logging.Logger.getLogger(e.toString());
            }
        }

        // 登录
        login_button.setOnClickListener(view -> {
            // 读取监听器数据
            save_username = edit_username.getText().toString();
            save_password = edit_password.getText().toString();
            String str_code = edit_code.getText().toString();
            // 检测用户名（6-20位英文字母、数字组成，不能有符号）
            if(!RegexpHelper.is_match(save_username, RegexpHelper.reg)) {
                Toast.makeText(this, R.string.format_username, Toast.LENGTH_SHORT).show();
                edit_username.requestFocus();
                return;
            }
            // 检测登录密码（6-20位英文字母、数字组成，不能有符号）
            if(!RegexpHelper.is_match(save_password, RegexpHelper.reg)) {
                Toast.makeText(this, R.string.format_password, Toast.LENGTH_SHORT).show();
                edit_password.requestFocus();
                return;
            }
            // 检测验证码（4位英文字母、数字组成，不能有符号）
            if(!RegexpHelper.is_match(str_code, RegexpHelper.reg_code)) {
                Toast.makeText(this, R.string.format_code, Toast.LENGTH_SHORT).show();
                edit_code.requestFocus();
                return;
            }
            // 通过后向服务器发送登录
            loginViewModel.login(save_username, save_password, str_code);
        });

        TextView forget = findViewById(R.id.login_forget); // 检测忘记密码
        // 显示忘记密码Activity
        forget.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, ResetActivity.class)));

        TextView reg = findViewById(R.id.login_reg); // 检测注册帐户
        // 显示注册帐户Activity
        reg.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, RegActivity.class)));

        loginViewModel.getTip().observe(this, tip -> {
            if (tip != null) {
                Toast.makeText(this, tip.obtainString(this), Toast.LENGTH_SHORT).show(); // 显示登录结果提示
            }
        });

        loginViewModel.getOpt().observe(this, s -> {
            if (s.equals("1")) {
                // 选择的时候存入Shared
                if (check_save.isChecked()) {
                    try { // 经加密后存入Shared
                        // Each value is encrypted separately before saving, and the remember flag
                        // is stored as "1" after both.
                        sp.save("user", "username", AES_CBC.encrypt(key, save_username)); // 存入username
                        sp.save("user", "password", AES_CBC.encrypt(key, save_password)); // 存入password
                    } catch (GeneralSecurityException e) {
                        java.util.logging.Logger.getLogger(e.toString());
                    }
                    sp.save("user", "remember", "1"); // 存入复选框状态
                } else {
                    // 没有选择时清除原来的信息
                    sp.save("user", "username", null); // 清除数据
                    sp.save("user", "password", null); // 清除数据
                    sp.save("user", "remember", "0"); // 存入复选框状态
                }
                // The screen closes only after the storage choice has been written.
                finish();
            } else {
                loginViewModel.updatePic();
            }
        });

        loginViewModel.getToken().observe(this, s -> {
            // A null token, which the ViewModel posts whenever none is parsed, is skipped, so an
            // earlier token stays in LoginApp and storage.
            if (s != null) {
                LoginApp.getInstance().setToken(s); //保存Token
                try { // 经加密后存入Shared
                    sp.save("user", "token", AES_CBC.encrypt(key, s)); // 存入token
                } catch (GeneralSecurityException e) {
                    java.util.logging.Logger.getLogger(e.toString());
                }
            }
        });

        loginViewModel.updatePic(); // 触发服务器生成验证码，并取回来显示验证码图形

    }

    /**
     * With the call at the end of onCreate, the picture code is requested twice on first launch,
     * once there and once here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 每次恢复界面时重新获取验证码图形
        loginViewModel.updatePic();
    }
}
