/*
 * Handles the network side of login by fetching the picture code and posting the login form
 * through Async_NetUtils with the app session. Results go out as LiveData: picture, tip, opt and
 * token. Both methods do nothing when LoginApp has no session. A result of "1" sets LoginApp's
 * login flag, which the email screen's get_email, send_code and modi_email check before sending.
 */
package com.syrono.gfacalc.ui.login;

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

public class LoginViewModel extends ViewModel {
    private static final String pic_url = LoginApp.getInstance().getUrl() + "/function/pic.php"; // 登录验证码图形地址
    /**
     * Built once, when the class is initialised, from the base URL at that moment.
     */
    private static final String login_url = LoginApp.getInstance().getUrl() + "/reg/logincheck.php"; // 登录地址

    private final MutableLiveData<Bitmap> mPic = new MutableLiveData<>(); // 验证码图形索引
    /**
     * Keeps the raw text of the latest login response.
     */
    private String m_result = null; // 服务器请求字符串

    private final MutableLiveData<StringHelper> mTip = new MutableLiveData<>(); // 信息提示
    private final MutableLiveData<String> mOpt = new MutableLiveData<>(); // 操作结果字符串
    private final MutableLiveData<String> mToken = new MutableLiveData<>(); // gfacalc token

    // 触发服务器更新验证码图形
    public void updatePic(){
        if(LoginApp.getInstance().getSession() != null) {
            String str_data = "nocache=" + Math.random();
            Async_NetUtils.post_data(pic_url, LoginApp.getInstance().getSession(), str_data, data -> {
                if (data.m_content != null) {
                    mPic.postValue(BitmapFactory.decodeByteArray(data.m_content, 0, data.m_content.length));
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response)); // 无响应提示
                }
            });
        }
    }

    // 登录请求
    public void login(String str_user, String str_pwd, String str_code){
        // This checks the session rather than the login flag, since the user is not logged in yet.
        if(LoginApp.getInstance().getSession() != null) {
            // E.g. user alice1, password abc123 and code x7k2 give
            // username=alice1&userpwd=abc123&code=x7k2&type=app.
            String str_data = "username=" + str_user + "&userpwd=" + str_pwd + "&code=" + str_code + "&type=app";
            Async_NetUtils.post_data(login_url, LoginApp.getInstance().getSession(), str_data, data -> {
                if (data.m_content != null) {
                    m_result = new String(data.m_content);
                    Tip tip = ParseJson.parse_tip_json(m_result); // 解析得到tip
                    mTip.postValue(new StringHelper(tip.m_tip));
                    mOpt.postValue(tip.m_opt);
                    // The token is parsed from the same response whatever the opt value, and is
                    // posted even when it is null.
                    mToken.postValue(ParseJson.parse_token(m_result)); // 得到token串
                    // The login flag is only ever set to true here, never back to false.
                    if (tip.m_opt.equals("1")) {
                        LoginApp.getInstance().setLogin(true); // 置登录标志
                    }
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response)); // 无响应提示
                    // No token is posted when the body is empty, so the activity's token observer
                    // does not fire.
                    mOpt.postValue("0"); // 置操作码为失败
                }
            });
        }
    }

    public MutableLiveData<Bitmap> getPic() {
        return mPic;
    }

    public MutableLiveData<StringHelper> getTip() {
        return mTip;
    }

    public MutableLiveData<String> getOpt() {
        return mOpt;
    }

    public MutableLiveData<String> getToken() {
        return mToken;
    }
}
