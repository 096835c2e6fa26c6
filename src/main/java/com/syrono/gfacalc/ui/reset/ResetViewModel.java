/*
 * Backs the password reset screen with three requests over LoginApp's session. updatePic loads the
 * code image into mPic. send posts the username, email and image code, and reset posts the
 * received code with the new password. Both parse the reply into a tip for mTip and a flag for
 * mOpt, so the screen reads both steps from the same streams. With no session, none of the three
 * sends anything.
 */
package com.syrono.gfacalc.ui.reset;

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

public class ResetViewModel extends ViewModel {
    /**
     * The three URLs are fixed when the class loads, from LoginApp's base URL, so a later change
     * to that base does not reach them.
     */
    private final static String pic_url= LoginApp.getInstance().getUrl()+"/function/pic.php";
    private final static String send_url= LoginApp.getInstance().getUrl()+"/reg/sendcode_reset.php";
    private final static String reset_url=LoginApp.getInstance().getUrl()+"/reg/resetcheck.php";

    private final MutableLiveData<Bitmap> mPic=new MutableLiveData<>();

    private String m_result =null;
    private final MutableLiveData<StringHelper> mTip=new MutableLiveData<>();
    private final MutableLiveData<String> mOpt=new MutableLiveData<>();

    public void updatePic(){
        if(LoginApp.getInstance().getSession()!=null)
            Async_NetUtils.post_data(pic_url, LoginApp.getInstance().getSession(), "nocache=" + Math.random(), httpData -> {
                if (httpData.m_content != null)
                    mPic.postValue(BitmapFactory.decodeByteArray(httpData.m_content, 0, httpData.m_content.length));
                else
                    mTip.postValue(new StringHelper(R.string.no_response));
            });
    }

    public void send(String username_str,String email_str,String code_str){
        if(LoginApp.getInstance().getSession()!=null) {
            String cmd = "username=" + username_str + "&email=" + email_str + "&code=" + code_str + "&type=app";
            Async_NetUtils.post_data(send_url, LoginApp.getInstance().getSession(), cmd, httpData -> {
                if (httpData.m_content != null) {
                    // new String decodes the reply bytes with the platform default charset.
                    m_result = new String(httpData.m_content);
                    Tip tip = ParseJson.parse_tip_json(m_result);
                    mTip.postValue(new StringHelper(tip.m_tip));
                    mOpt.postValue(tip.m_opt);
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response));
                    // "0" together with the no_response tip makes the screen reload the image, as
                    // for any failed step.
                    mOpt.postValue("0");
                }
            });
        }
    }

    public void reset(String scode_str,String newp_str,String confirm_str){
        if(LoginApp.getInstance().getSession()!=null) {
            // Fields are joined as typed; e.g. scode "1234" and new password "pw" give
            // "scode=1234&new=pw&confirm=pw&type=app".
            String cmd = "scode=" + scode_str + "&new=" + newp_str + "&confirm=" + confirm_str + "&type=app";
            Async_NetUtils.post_data(reset_url, LoginApp.getInstance().getSession(), cmd, httpData -> {
                if (httpData.m_content != null) {
                    m_result = new String(httpData.m_content);
                    Tip tip = ParseJson.parse_tip_json(m_result);
                    mTip.postValue(new StringHelper(tip.m_tip));
                    mOpt.postValue(tip.m_opt);
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response));
                    mOpt.postValue("0");
                }
            });
        }
    }

    public MutableLiveData<Bitmap> getPic() {
        return mPic;
    }

    public MutableLiveData<StringHelper> getTip(){return mTip;}

    public MutableLiveData<String> getOpt() {
        return mOpt;
    }

}
