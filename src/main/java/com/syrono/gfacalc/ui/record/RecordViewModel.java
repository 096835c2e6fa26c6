/*
 * Fetches two kinds of account records from one server endpoint, chosen by the pointer form field,
 * and publishes them for RecordFragment. history() and charge() follow the same flow. Each checks
 * login, posts with the session cookie, reports through the tip LiveData, and parses the body into
 * rows for its own list LiveData.
 */
package com.syrono.gfacalc.ui.record;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.net_utils.Async_NetUtils;
import com.syrono.gfacalc.parse_json.ParseJson;
import com.syrono.gfacalc.string.StringHelper;

import java.util.ArrayList;

public class RecordViewModel extends ViewModel {
    private static final String record_url = LoginApp.getInstance().getUrl() + "/reg/record.php";

    /**
     * Holds the tip text for the output view; every path through history() and charge() posts
     * exactly one tip.
     */
    private final MutableLiveData<StringHelper> mTip;
    /**
     * Rows of cell strings as produced by ParseJson; keeping one list per record kind means the
     * two tables never share a value.
     */
    private final MutableLiveData<ArrayList<ArrayList<String>>> mHistory;
    private final MutableLiveData<ArrayList<ArrayList<String>>> mCharge;


    public RecordViewModel() {
        mTip = new MutableLiveData<>();
        mHistory = new MutableLiveData<>();
        mCharge = new MutableLiveData<>();
    }

    public void history() {
        if (LoginApp.getInstance().getLogin()) {
            String cookie = LoginApp.getInstance().getSession();
            String data = "pointer=history&type=app";
            Async_NetUtils.post_data(record_url, cookie, data, httpData -> {
                if (httpData.m_content != null) {
                    // A reply that decodes to an empty string posts tip_none and leaves mHistory
                    // unchanged. Otherwise the tip is posted before the parsed rows.
                    if (!new String(httpData.m_content).isEmpty()) {
                        mTip.postValue(new StringHelper(R.string.tip_history));
                        String history = new String(httpData.m_content);
                        mHistory.postValue(ParseJson.parse_history_json(history));
                    } else
                        mTip.postValue(new StringHelper(R.string.tip_none));
                } else
                    mTip.postValue(new StringHelper(R.string.no_response));
            });
        } else
            mTip.postValue(new StringHelper(R.string.not_login));
    }

    public void charge() {
        if (LoginApp.getInstance().getLogin()) {
            String cookie = LoginApp.getInstance().getSession();
            String data = "pointer=charge&type=app";
            Async_NetUtils.post_data(record_url, cookie, data, httpData -> {
                if (httpData.m_content != null) {
                    // Same branching as history(), using the charge parser and mCharge.
                    if (!new String(httpData.m_content).isEmpty()) {
                        mTip.postValue(new StringHelper(R.string.tip_charge));
                        String charge = new String(httpData.m_content);
                        mCharge.postValue(ParseJson.parse_charge_json(charge));
                    } else
                        mTip.postValue(new StringHelper(R.string.tip_none));
                } else
                    mTip.postValue(new StringHelper(R.string.no_response));
            });
        } else
            mTip.postValue(new StringHelper(R.string.not_login));
    }

    public LiveData<StringHelper> getTip() {
        return mTip;
    }

    public LiveData<ArrayList<ArrayList<String>>> getHistory() {
        return mHistory;
    }

    public void clearTip() {
        // postValue delivers on a later main-thread pass; if another tip is posted before then,
        // only the later one reaches the observer.
        mTip.postValue(new StringHelper(""));
    }

    public LiveData<ArrayList<ArrayList<String>>> getCharge() {
        return mCharge;
    }
}
