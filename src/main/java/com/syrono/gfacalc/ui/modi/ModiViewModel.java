/*
 * Handles the network side of the password change: fetching code images and submitting the change.
 * It reports back only through LiveData. Both requests go through Async_NetUtils.post_data with
 * the session cookie from LoginApp. Their callbacks use postValue, so results reach observers on
 * the main thread.
 */
package com.syrono.gfacalc.ui.modi;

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

import java.nio.charset.StandardCharsets;

public class ModiViewModel extends ViewModel {
    /**
     * Both URLs are built once, when the class first loads, from the base URL that LoginApp
     * reports at that moment.
     */
    private static final String pic_url = LoginApp.getInstance().getUrl() + "/function/pic.php";
    private static final String modi_url = LoginApp.getInstance().getUrl() + "/reg/modicheck.php";

    private final MutableLiveData<Bitmap> mPic;
    private String m_result = null;
    private final MutableLiveData<StringHelper> mTip = new MutableLiveData<>();
    private final MutableLiveData<String> mOpt = new MutableLiveData<>();

    public ModiViewModel() {
        mPic = new MutableLiveData<>();
    }

    public void updatePic() {
        String cookie = LoginApp.getInstance().getSession();
        // Without a session cookie, no request is made and nothing is posted.
        if (cookie != null) {
            // The random number makes each request body differ, for example nocache=0.42 on one
            // call and a new value on the next.
            String data = "nocache=" + Math.random();
            Async_NetUtils.post_data(pic_url, cookie, data, httpData -> {
                // If the bytes are not a decodable image, decodeByteArray yields null and the
                // ImageView is cleared.
                if (httpData.m_content != null)
                    mPic.postValue(BitmapFactory.decodeByteArray(httpData.m_content, 0, httpData.m_content.length));
                else
                    mTip.postValue(new StringHelper(R.string.no_response));
            });
        }
    }

    public void modi(String oldpass, String newpass, String confirm, String code) {
        if (LoginApp.getInstance().getLogin()) {
            String cookie = LoginApp.getInstance().getSession();
            // The fields are joined into a form-style body, and every change request also sends
            // type=app.
            String data = "old=" + oldpass + "&new=" + newpass + "&confirm=" + confirm + "&code=" + code + "&type=app";
            Async_NetUtils.post_data(modi_url, cookie, data, httpData -> {
                if (httpData.m_content != null) {
                    // The reply is decoded as UTF-8 and parsed into a tip text and an outcome
                    // code, and both are forwarded unchanged.
                    m_result = new String(httpData.m_content, StandardCharsets.UTF_8);
                    Tip tip = ParseJson.parse_tip_json(m_result);
                    mTip.postValue(new StringHelper(tip.m_tip));
                    mOpt.postValue(tip.m_opt);
                } else {
                    mTip.postValue(new StringHelper(R.string.no_response));
                    // A missing reply counts as outcome "0", so the activity reloads the code
                    // image.
                    mOpt.postValue("0");
                }
            });
        } else
            mTip.postValue(new StringHelper(R.string.not_login));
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
}
