/*
 * Holds the data and logic behind the rough-calculation screen. description and fee push fixed
 * help text to mOutput with setValue. cal posts the form to the server and splits the reply on
 * "<json>" markers. It pushes the message to mMsg and keeps the parsed result in m_copy for the
 * fragment's copy button.
 */
package com.syrono.gfacalc.ui.cal;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.net_utils.Async_NetUtils;
import com.syrono.gfacalc.parse_json.ParseJson;
import com.syrono.gfacalc.string.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 粗算页面使用的变量及逻辑处理部分
 */
public class CalViewModel extends ViewModel {
    /**
     * This is static, so it is built once when the class loads from LoginApp's URL at that moment
     * and is shared by all instances.
     */
    private static final String cal_url = LoginApp.getInstance().getUrl() +
            "/function/cal.php";

    /**
     * This is overwritten only by a three-part reply in cal, so a plain-message reply keeps the
     * previous copy text.
     */
    private String m_copy;
    private final MutableLiveData<String> mOutput;
    private final MutableLiveData<StringHelper> mMsg;

    public CalViewModel() {
        m_copy = "";
        mOutput = new MutableLiveData<>();
        mMsg = new MutableLiveData<>();
    }

    /**
     * setValue must run on the main thread, which holds here because the fragment calls this from
     * a click listener.
     */
    public void description() {
        String str = "";
        str += "使用此程序前请登录，所有用户都可以免费注册帐号，登陆后可选择添加邮箱，用来找回密码或接收我的回复邮件\n";
        str += "单成分计算流程为：选择参数——点击[开始]——结果\n";
        str += "批量成分计算流程为：选择参数——点击[开始]——待点数计算完毕——点击[开始正式计算]——待结果计算完毕——下载文件（——删除文件）\n";
        str += "PS：当计算提交后台进行时，可以随时离开，程序已经记录了输入内容，待计算完成时再返回进行后续处理即可\n";
        str += "程序带有验证功能，为方便用户输入，对输入格式和注意事项说明如下：\n";
        str += "-------------------------------------------------------------------------------\n";
        str += "单成分输入只接受元素符号/数字(0,100)（可接受小数），必须以元素符号开始，大小写敏感，中间不留空格，各成分之和必须为100，比如：Zr50Cu50\n";
        str += "-------------------------------------------------------------------------------\n";
        str += "批量成分输入只接受元素符号/成分范围（整数），中间不留空格，可按规则批量生成\n";
        str += "成分范围格式（整数-整数），'-'之前代表最小值，之后代表最大值，可省略数字并按默认值计算[1-99]，若省略'-'则代表此成分固定不变\n";
        str += "比如：Zr-Cu- 代表含量范围都为1-99；Zr20-Cu-20Fe5-10Al10 代表Zr含量范围为20-99，Cu为1-20，Fe为5-10，Al固定为10\n";
        str += "请注意，随着组元数量的增加，批量计算量将迅速增加，点击[开始]会先获取计算量，完成后可以点击[开始正式计算]计算结果\n";
        str += "二元合金全范围计算量为99，三元为4851，四元为156849，五元为3764376，结果计算时间可能长达数十分钟（四元）至十余小时（五元），建议缩小变化范围来减少不需要的计算\n";
        str += "-------------------------------------------------------------------------------\n";
        str += "计算新判据须依赖二元相图数据，而相图数据十分复杂且数量庞大，预置的只是一些常用的数据，其它数据有待逐步完善\n";
        str += "如果提示找不到一些相图数据，你可以联系我，由我来添加\n";
        mOutput.setValue(str);
    }

    public void fee() {
        String str = "";
        str += "计费主要是针对批量计算，因为复杂的批量计算会占用大量服务器资源，如果只是进行简单的计算，每天第一次登陆送的10点就能够满足需求\n";
        str += "新用户注册成功后会一次性赠送30点\n";
        str += "-------------------------------------------------------------------------------\n";
        str += "计费的基本原则是只对成功的计算计费，不成功则不计费，优先扣除一般点数\n";
        str += "为防止滥用点数计算，每次将预扣除1/10（四元）/100（五元）点，若进入正式计算将会抵扣相应的点数，若中途取消计算则不再返还\n";
        str += "每个点数可以进行1次单成分计算或者在批量计算中完成50条计算，每次点数变化都会显示变动详情\n";
        str += "如果需要额外的点数来进行复杂计算，可进行充值操作，成功后显示为充值点数，￥1=10点，或者$1=65点\n";
        str += "-------------------------------------------------------------------------------\n";
        str += "如果你不打算继续使用本程序，可联系我，由我来完成\n";
        mOutput.setValue(str);
    }

    /**
     * The style flag is not sent to the server. It only controls how ParseJson formats the
     * returned JSON on the device.
     */
    public void cal(String function, String melt, String shift, String input, String style) {
        if (LoginApp.getInstance().getLogin()) {
            String src = "function=" + function + "&melt=" + melt + "&shift=" + shift + "&input=" +
                    input + "&pointer=cal";
            Async_NetUtils.post_data(cal_url, LoginApp.getInstance().getSession(), src, buf_data -> {
                // A null body posts nothing, so the result area keeps its previous text.
                if (buf_data.m_content != null) {
                    String str = new String(buf_data.m_content);
                    // The reply is split on "<json>": "A<json>{…}<json>B" gives ["A","{…}","B"],
                    // and the middle part is parsed and placed between A and B. One piece is shown
                    // as plain text. Any other count posts nothing, which includes an empty
                    // trailing part because split drops trailing empty strings.
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(str.split("<json>")));
                    if (list.size() == 1) {
                        mMsg.postValue(new StringHelper(list.get(0)));
                    } else if (list.size() == 3) {
                        m_copy = ParseJson.parse_result_json(list.get(1), style);
                        mMsg.postValue(new StringHelper(list.get(0) + m_copy + list.get(2)));
                    }
                }
            });
        } else {
            // postValue with a resource id lets the fragment's observer resolve the text with its
            // own Context.
            mMsg.postValue(new StringHelper(R.string.not_login));
        }
    }

    public LiveData<String> getOutput() {
        return mOutput;
    }

    public LiveData<StringHelper> getMsg() {
        return mMsg;
    }

    public String getCopy() {
        return m_copy;
    }
}
