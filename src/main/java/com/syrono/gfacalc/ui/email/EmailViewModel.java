/*
 * Handles the network side of the email-change screen, posting form data to four endpoints through
 * Async_NetUtils with the app session. Each result is published with postValue, which may be
 * called from any thread and delivers the value on the main thread. mPic carries the decoded
 * picture code, mEmail the current address, mTip a StringHelper built from either a resource id or
 * server text, and mOpt the result code string. send_code and modi_email handle responses the same
 * way: the body is parsed by ParseJson.parse_tip_json into a tip and an opt. An empty body gives
 * the no_response tip and opt "0".
 */
package com.syrono.gfacalc.ui.email;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.net_utils.Async_NetUtils;
import com.syrono.gfacalc.parse_json.ParseJson;
import com.syrono.gfacalc.parse_json.Tip;
import com.syrono.gfacalc.string.StringHelper;

public class EmailViewModel extends ViewModel {
    /**
     * Static finals are evaluated once, when the class is initialised, so the base URL is read at
     * that moment and later changes to it are not picked up.
     */
    private static final String pic_url = LoginApp.getInstance().getUrl() + "/function/pic.php"; // 验证码图形地址
    private static final String email_get_url = LoginApp.getInstance().getUrl() + "/function/get_email.php"; // 获取邮箱地址
    private static final String email_send_url = LoginApp.getInstance().getUrl() + "/reg/sendcode_email.php"; // 邮件验证地址
    private static final String email_modi_url = LoginApp.getInstance().getUrl() + "/reg/emailcheck.php"; // 修改邮箱地址

    private final MutableLiveData<Bitmap> mPic = new MutableLiveData<>(); // 验证码图形索引
    /**
     * Holds the raw text of the latest send or modify response and is overwritten by each one.
     */
    private String m_result = null; // 服务器请求字符串

    private final MutableLiveData<StringHelper> mTip = new MutableLiveData<>(); // 信息提示
    private final MutableLiveData<String> mOpt = new MutableLiveData<>(); // 操作结果字符串
    private final MutableLiveData<String> mEmail = new MutableLiveData<>(); // 邮箱地址索引

    // 触发服务器更新验证码图形
    public void updatePic(){
        // Without a session this does nothing and posts no tip.
        if(LoginApp.getInstance().getSession() != null) {
            // A random number makes each request body differ, so every call asks for a new image.
            String str_data = "nocache=" + Math.random();
            Async_NetUtils.post_data(pic_url, LoginApp.getInstance().getSession(), str_data, data -> {
                if (data.m_content != null) {
                    // decodeByteArray returns null when the bytes are not an image, and that null
                    // is posted and clears the ImageView.
                    mPic.postValue(BitmapFactory.decodeByteArray(data.m_content, 0, data.m_content.length));
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response)); // 无响应提示
                }
            });
        }
    }

    // 向服务器获取当前邮箱地址
    public void get_email() {
        // Unlike updatePic this checks the login flag, not the session, and sends no body.
        if(LoginApp.getInstance().getLogin()) {
            Async_NetUtils.post_data(email_get_url, LoginApp.getInstance().getSession(), null, data -> {
                if (data.m_content != null) {
                    // The whole body, decoded with the platform default charset, is shown as the
                    // current address.
                    mEmail.postValue(new String(data.m_content)); // 更新旧邮箱显示
                }
            });
        }else {
            mTip.postValue(new StringHelper(R.string.not_login)); // 未登录提示
        }
    }

    // 向服务器发送邮件验证码申请
    public void send_code(String str_pwd, String str_email, String str_code){
        if(LoginApp.getInstance().getLogin()) {
            String str_data = "userpwd=" + str_pwd + "&email=" + str_email + "&code=" + str_code + "&type=app";
            Async_NetUtils.post_data(email_send_url, LoginApp.getInstance().getSession(), str_data, data -> {
                if (data.m_content != null) {
                    m_result = new String(data.m_content);
                    Tip tip = ParseJson.parse_tip_json(m_result);
                    mTip.postValue(new StringHelper(tip.m_tip)); // 邮件验证提示信息
                    // The tip is posted before the opt, and both reach the activity's observers.
                    mOpt.postValue(tip.m_opt); // 设置操作结果
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response)); // 无响应提示
                    // Posting "0" makes the activity fetch a new picture code.
                    mOpt.postValue("0"); // 置操作码为失败
                }
            });
        }else {
            mTip.postValue(new StringHelper(R.string.not_login)); // 未登录提示
        }
    }

    // 向服务器发送邮箱修改请求
    public void modi_email(String str_scode){
        if(LoginApp.getInstance().getLogin()) {
            // Only the emailed code and the type are sent, e.g. scode=ab12cd&type=app.
            String str_data = "scode=" + str_scode + "&type=app";
            Async_NetUtils.post_data(email_modi_url, LoginApp.getInstance().getSession(), str_data, data -> {
                if (data.m_content != null) {
                    m_result = new String(data.m_content);
                    Tip tip = ParseJson.parse_tip_json(m_result);
                    mTip.postValue(new StringHelper(tip.m_tip)); // 邮件验证提示
                    mOpt.postValue(tip.m_opt); // 设置验证结果
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response)); // 无响应提示
                    mOpt.postValue("0"); // 置操作码为失败
                }
            });
        }else {
            mTip.postValue(new StringHelper(R.string.not_login)); // 未登录提示
        }
    }

    // 获取验证码图片
    public MutableLiveData<Bitmap> getPic() {
        return mPic;
    }

    // 获取信息提示
    public MutableLiveData<StringHelper> getTip() {
        return mTip;
    }

    // 获取操作结果字符串
    public MutableLiveData<String> getOpt() {
        return mOpt;
    }

    // 获取邮箱地址索引
    public MutableLiveData<String> getEmail() {
        return mEmail;
    }

}
