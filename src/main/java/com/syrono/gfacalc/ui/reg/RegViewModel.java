/*
 * Backs the registration screen by posting requests over the session held by LoginApp and
 * publishing the results as LiveData. updatePic loads the code image into mPic. reg sends the form
 * and turns the reply into a tip in mTip and an outcome flag in mOpt. Without a session, neither
 * method sends anything or posts any value.
 */
package com.syrono.gfacalc.ui.reg;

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

public class RegViewModel extends ViewModel {

    /**
     * Built once when the class loads, from the base URL LoginApp holds at that moment.
     */
    private final static String pic_url= LoginApp.getInstance().getUrl()+"/function/pic.php";
    private final static String reg_url=LoginApp.getInstance().getUrl()+"/reg/regcheck.php";

    private final MutableLiveData<Bitmap> mPic=new MutableLiveData<>();

    /**
     * Keeps the last raw reply text from reg; it is written only there.
     */
    private String m_result =null;
    private final MutableLiveData<StringHelper> mTip=new MutableLiveData<>();
    private final MutableLiveData<String> mOpt=new MutableLiveData<>();

    /**
     * The random nocache value makes each request body differ, so a fresh image comes back.
     * postValue is used because the callback may run off the main thread.
     */
    public void updatePic(){
        if(LoginApp.getInstance().getSession()!=null)
            Async_NetUtils.post_data(pic_url, LoginApp.getInstance().getSession(), "nocache=" + Math.random(), httpData -> {
                if (httpData.m_content != null)
                    mPic.postValue(BitmapFactory.decodeByteArray(httpData.m_content, 0, httpData.m_content.length));
                else
                    mTip.postValue(new StringHelper(R.string.no_response));
            });
    }

    public void reg(String username_str,String password_str,String confirm_str,String code_str){
        if(LoginApp.getInstance().getSession()!=null) {
            // Values are joined into the form body exactly as typed, e.g. user "ab12" with code
            // "x9" gives "username=ab12&userpwd=...&confirm=...&code=x9&type=app".
            String cmd = "username=" + username_str + "&userpwd=" + password_str + "&confirm=" + confirm_str + "&code=" + code_str + "&type=app";
            Async_NetUtils.post_data(reg_url, LoginApp.getInstance().getSession(), cmd, httpData -> {
                if (httpData.m_content != null) {
                    m_result = new String(httpData.m_content);
                    Tip tip = ParseJson.parse_tip_json(m_result);
                    mTip.postValue(new StringHelper(tip.m_tip));
                    mOpt.postValue(tip.m_opt);
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response));
                    // Posting "0" makes the activity treat a missing reply like a failed attempt
                    // and reload the image.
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
