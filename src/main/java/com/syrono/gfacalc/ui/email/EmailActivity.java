/*
 * Runs the two-step screen for changing the account's email address. First the user enters the
 * login password, the new address and the picture code to ask for an emailed code, then enters
 * that emailed code to confirm the change. Each input is checked locally against a RegexpHelper
 * pattern before EmailViewModel does any network work, and results come back through LiveData.
 * Tips appear as toasts and the old address fills a text view. A result of "1" closes the screen,
 * and any other result requests a fresh picture code.
 */
package com.syrono.gfacalc.ui.email;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.R;
import com.syrono.gfacalc.string.RegexpHelper;

import java.util.Objects;

public class EmailActivity extends AppCompatActivity {
    EmailViewModel emailViewModel = null;

    // 重写onCreate方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        // requireNonNull throws if the theme gives no action bar, so this screen needs one.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // 建立模块实例化
        emailViewModel = new ViewModelProvider(this).get(EmailViewModel.class);
        // These requests start before any observer is attached, and their results still show
        // because LiveData hands its latest value to an observer once it becomes active.
        emailViewModel.updatePic(); // 触发服务器更新验证码图形
        emailViewModel.get_email(); // 向服务器获取当前邮箱地址

        // 图片更新观察
        ImageView img = findViewById(R.id.email_img_code); // 获取验证码图像
        // The observer runs on the main thread, so the posted Bitmap can be set on the view
        // directly.
        emailViewModel.getPic().observe(this, bitmap -> img.setImageBitmap(bitmap)); // 显示验证码图形
        // 图片更新监听
        img.setOnClickListener(v -> emailViewModel.updatePic());

        // 旧邮箱地址观察
        TextView txt = findViewById(R.id.email_old_content); // 旧邮箱地址
        emailViewModel.getEmail().observe(this, txt::setText); // 更新旧邮箱地址显示

        // 监听器变量
        EditText edit_pwd = findViewById(R.id.email_edit_password);
        EditText edit_email = findViewById(R.id.email_edit_new);
        EditText edit_code = findViewById(R.id.email_edit_code);
        TextView text_button = findViewById(R.id.scode_send_email);
        // 发送邮件
        text_button.setOnClickListener(view -> {
            // 读取监听器数据
            String str_pwd = edit_pwd.getText().toString();
            String str_email = edit_email.getText().toString();
            String str_code = edit_code.getText().toString();
            // 检查登录密码（6-20位英文字母、数字组成，不能有符号）
            if (!RegexpHelper.is_match(str_pwd, RegexpHelper.reg)) {
                Toast.makeText(this, R.string.format_password, Toast.LENGTH_SHORT).show();
                edit_pwd.requestFocus();
                return;
            }
            // 检查邮箱地址（×@×.×）
            if (!RegexpHelper.is_match(str_email, RegexpHelper.reg_email)) {
                Toast.makeText(this, R.string.format_email, Toast.LENGTH_SHORT).show();
                edit_email.requestFocus();
                return;
            }
            // 检测验证码（4位英文字母、数字组成，不能有符号）
            if (!RegexpHelper.is_match(str_code, RegexpHelper.reg_code)) {
                Toast.makeText(this, R.string.format_code, Toast.LENGTH_SHORT).show();
                edit_code.requestFocus();
                return;
            }
            // 发送邮件验证码
            emailViewModel.send_code(str_pwd, str_email, str_code);
        });

        // 监听器变量
        EditText edit_scode = findViewById(R.id.email_edit_scode);
        // The confirm step reads only the emailed code and does not read the password, email or
        // picture fields again.
        Button btn_email = findViewById(R.id.email_button_email);
        // 修改邮箱
        btn_email.setOnClickListener(view -> {
            // 读取监听器数据
            String str_scode = edit_scode.getText().toString();
            // 验证邮件验证码（6位英文字母、数字组成，不能有符号）
            if (!RegexpHelper.is_match(str_scode, RegexpHelper.reg_scode)) {
                Toast.makeText(this, R.string.format_scode, Toast.LENGTH_SHORT).show();
                edit_scode.requestFocus();
                return;
            }
            // 修改邮箱
            emailViewModel.modi_email(str_scode);
        });

        // Each non-null tip is turned into text through StringHelper with this activity as
        // context.
        emailViewModel.getTip().observe(this, tip -> {
            if (tip != null) {
                Toast.makeText(this, tip.obtainString(this), Toast.LENGTH_SHORT).show(); // 显示提示信息
            }
        });

        // Any value other than "1", including the "0" posted when there is no response, fetches a
        // new picture code for the next attempt.
        emailViewModel.getOpt().observe(this, s -> {
            if (s.equals("1")) {
                finish(); // 操作成功
            } else {
                emailViewModel.updatePic(); // 触发服务器更新验证码图形
            }
        });

    }

    /**
     * onResume also runs right after onCreate, so on first launch updatePic is called twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        emailViewModel.updatePic(); // 图片更新
    }

}
