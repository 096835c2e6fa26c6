/*
 * Holds the status screen's state as LiveData and calls the server: each action posts to an
 * endpoint under the application URL with the current session, and its callback writes the reply
 * into fields that StatusFragment observes. Every network action first checks the LoginApp login
 * flag and otherwise reports not_login through the message LiveData. update parses a JSON status
 * reply into the display fields and records the user name; complete and clear call it after a
 * reply, download and delete after any callback. download hands raw bytes to the file LiveData,
 * which stays set until clear_file.
 */
package com.syrono.gfacalc.ui.status;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.net_utils.Async_NetUtils;
import com.syrono.gfacalc.parse_json.ParseJson;
import com.syrono.gfacalc.parse_json.Status;
import com.syrono.gfacalc.string.StringHelper;

public class StatusViewModel extends ViewModel {

    /**
     * Computed once when the class loads, from the application URL at that moment.
     */
    private static final String cal_url = LoginApp.getInstance().getUrl() + "/function/cal.php";
    private static final String status_url = LoginApp.getInstance().getUrl() + "/function/status.php";
    private static final String download_url = LoginApp.getInstance().getUrl() + "/function/download.php";
    private static final String delete_url = LoginApp.getInstance().getUrl() + "/function/delete.php";
    private static final String logout_url = LoginApp.getInstance().getUrl() + "/reg/logout.php";

    /**
     * Empty until the first successful update; the fragment reads it for the suggested file name.
     */
    private String m_user = "";
    /**
     * Welcome line built from two resources around the user name; an empty name with title_status1
     * is the logged-out form.
     */
    private final MutableLiveData<StringHelper> mTip;
    private final MutableLiveData<String> mPoint;
    private final MutableLiveData<String> mVip;
    private final MutableLiveData<String> mCompm;
    private final MutableLiveData<String> mNo;
    private final MutableLiveData<String> mMelt;
    private final MutableLiveData<String> mShift;
    private final MutableLiveData<String> mCount;
    private final MutableLiveData<String> mStatus;
    private final MutableLiveData<StringHelper> mMsg;
    private final MutableLiveData<byte[]> mFile;

    public StatusViewModel() {
        mTip = new MutableLiveData<>();
        // Starts in the logged-out form so the screen has text before any status reply.
        mTip.setValue(new StringHelper(R.string.title_status0, "", R.string.title_status1));
        mPoint = new MutableLiveData<>();
        mVip = new MutableLiveData<>();
        mCompm = new MutableLiveData<>();
        mNo = new MutableLiveData<>();
        mMelt = new MutableLiveData<>();
        mShift = new MutableLiveData<>();
        mCount = new MutableLiveData<>();
        mStatus = new MutableLiveData<>();
        mMsg = new MutableLiveData<>();
        mFile = new MutableLiveData<>();
    }

    // 注销状态更新
    public void logout() {
        // The flag is cleared before the request, so it stays cleared even if the server never
        // answers; on a reply the server text becomes the message, each field returns to its
        // logged-out value, and setLang runs.
        if(LoginApp.getInstance().getLogin()) {
            LoginApp.getInstance().setLogin(false);
            Async_NetUtils.post_data(logout_url, LoginApp.getInstance().getSession(), "type=raw", data -> {
                if(data.m_content != null) {
                    // Callbacks use postValue, which may be called from any thread, and the
                    // observers receive the value later on the main thread.
                    mMsg.postValue(new StringHelper(new String(data.m_content)));
                    mTip.postValue(new StringHelper(R.string.title_status0, "", R.string.title_status1));
                    mPoint.postValue(null);
                    mVip.postValue(null);
                    mCompm.postValue(null);
                    mNo.postValue(null);
                    mMelt.postValue(null);
                    mShift.postValue(null);
                    mCount.postValue(null);
                    mStatus.postValue(null);
                    LoginApp.getInstance().setLang();
                } else {
                    mMsg.postValue(new StringHelper(R.string.no_response));
                }
            });
        } else {
            mMsg.postValue(new StringHelper(R.string.not_login));
        }
    }

    // 结算重启
    public void complete() {
        if(LoginApp.getInstance().getLogin()) {
            Async_NetUtils.post_data(
                    cal_url, LoginApp.getInstance().getSession(), "pointer=completecal", data -> {
                if(data.m_content != null) {
                    // Newlines are stripped, so a reply "done\n" shows as "done".
                    String msg = new String(data.m_content).replace("\n", "");
                    mMsg.postValue(new StringHelper(msg));
                    update();
                } else {
                    mMsg.postValue(new StringHelper(R.string.no_response));
                }
            });
        } else {
            mMsg.postValue(new StringHelper(R.string.not_login));
        }
    }

    // 清空接收
    public void clear() {
        if(LoginApp.getInstance().getLogin()) {
            Async_NetUtils.post_data(
                    cal_url, LoginApp.getInstance().getSession(), "pointer=clearcal", data -> {
                if(data.m_content != null) {
                    String msg = new String(data.m_content).replace("\n", "");
                    mMsg.postValue(new StringHelper(msg));
                    update();
                } else {
                    mMsg.postValue(new StringHelper(R.string.no_response));
                }
            });
        } else {
            mMsg.postValue(new StringHelper(R.string.not_login));
        }
    }

    // 下载文件
    public void download() {
        if(LoginApp.getInstance().getLogin()) {
            Async_NetUtils.post_data(
                    download_url, LoginApp.getInstance().getSession(), "type=raw", data -> {
                // A reply typed application/octet-stream is a file, so downloading is shown and
                // the body goes to the file LiveData for the fragment to save; any other type
                // carries a server text message. A missing type or body reports no_response.
                if(data.m_type != null) {
                    if(data.m_type.equals("application/octet-stream")) {
                        mMsg.postValue(new StringHelper(R.string.downloading));
                        if(data.m_content != null) {
                            mFile.postValue(data.m_content);
                        } else {
                            mMsg.postValue(new StringHelper(R.string.no_response));
                        }
                    } else {
                        if(data.m_content != null) {
                            mMsg.postValue(new StringHelper(new String(data.m_content)));
                        } else {
                            mMsg.postValue(new StringHelper(R.string.no_response));
                        }
                    }
                } else {
                    mMsg.postValue(new StringHelper(R.string.no_response));
                }
                // Runs after every reply, file or not, so the counts shown reflect the download.
                update();
            });
        } else {
            // setValue needs the main thread, which holds here because this branch runs directly
            // from the fragment's click handler.
            mMsg.setValue(new StringHelper(R.string.not_login));
        }
    }

    // 删除文件
    public void delete() {
        if(LoginApp.getInstance().getLogin()) {
            Async_NetUtils.post_data(
                    delete_url, LoginApp.getInstance().getSession(), "type=raw", data -> {
                if(data.m_content != null) {
                    mMsg.postValue(new StringHelper(new String(data.m_content)));
                } else {
                    mMsg.postValue(new StringHelper(R.string.no_response));
                }
                // Refreshes even when no body came back, so the display matches the server after
                // any delete attempt.
                update();
            });
        } else {
            mMsg.setValue(new StringHelper(R.string.not_login));
        }
    }

    // 状态更新
    public void update() {
        if(LoginApp.getInstance().getLogin()) {
            Async_NetUtils.post_data(
                    status_url, LoginApp.getInstance().getSession(), null, data -> {
                if(data.m_content != null) {
                    Status status = ParseJson.parse_status_json(new String(data.m_content));
                    m_user = status.m_user;
                    // Records the name before building the logged-in tip, so getUser and the tip
                    // agree.
                    mTip.postValue(new StringHelper(R.string.title_status0, m_user, R.string.title_status2));
                    mPoint.postValue(status.m_point);
                    mVip.postValue(status.m_vip);
                    mCompm.postValue(status.m_compm);
                    mNo.postValue(status.m_no);
                    mMelt.postValue(status.m_melt);
                    mShift.postValue(status.m_shift);
                    mCount.postValue(status.m_count);
                    mStatus.postValue(status.m_status);
                }
            });
        } else {
            // Logged out, so no request is made and every field is reset to its logged-out value.
            mTip.postValue(new StringHelper(R.string.title_status0, "", R.string.title_status1));
            mPoint.postValue(null);
            mVip.postValue(null);
            mCompm.postValue(null);
            mNo.postValue(null);
            mMelt.postValue(null);
            mShift.postValue(null);
            mCount.postValue(null);
            mStatus.postValue(null);
        }
    }

    public String getUser() {
        return m_user;
    }

    public LiveData<StringHelper> getTip() {
        return mTip;
    }

    public LiveData<String> getPoint() {
        return mPoint;
    }

    public LiveData<String> getVip() {
        return mVip;
    }

    public LiveData<String> getCompm() {
        return mCompm;
    }

    public LiveData<String> getNo() {
        return mNo;
    }

    public LiveData<String> getMelt() {
        return mMelt;
    }

    public LiveData<String> getShift() {
        return mShift;
    }

    public LiveData<String> getCount() {
        return mCount;
    }

    public LiveData<String> getStatus() {
        return mStatus;
    }

    public LiveData<StringHelper> getMsg() {
        return mMsg;
    }

    public LiveData<byte[]> getFile() {
        return mFile;
    }

    // 文件已保存或放弃保存
    public void clear_file() {
        // Called from the activity result callback on the main thread; null tells the fragment's
        // observer that nothing is pending.
        mFile.setValue(null);
    }
}
