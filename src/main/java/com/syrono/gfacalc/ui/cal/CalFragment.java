/*
 * Builds the rough-calculation screen and connects its widgets to a CalViewModel scoped to this
 * fragment. The start button reads the melt and input fields and checks login, then the melt
 * format, then the input format. It turns the checked radio buttons into "1"/"0" flags and passes
 * them, with the spinner's text, to CalViewModel.cal. Help text and server replies arrive through
 * two separate LiveData streams that both write into the same result TextView, so the one posted
 * last is shown. The copy button puts the model's last parsed result on the clipboard.
 */
package com.syrono.gfacalc.ui.cal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.string.RegexpHelper;

/**
 * 粗算页面管理类
 */
public class CalFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProvider(this) ties the model to this fragment, so it survives configuration
        // changes and keeps its last result and copy text when the view is rebuilt.
        CalViewModel model = new ViewModelProvider(this).get(CalViewModel.class);
        View root = inflater.inflate(R.layout.fragment_cal, container, false);

        // 初始化由R文件指定的组件
        final RadioGroup function_group = root.findViewById(R.id.cal_radioGroup_function);
        final EditText melt_edit = root.findViewById(R.id.cal_edit_melt);

        // The spinner entries come from the R.array.shift string array, and the selected entry's
        // text is later sent as-is as the shift parameter.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(), R.array.shift, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = root.findViewById(R.id.cal_spinner);
        spinner.setAdapter(adapter);

        final RadioGroup style_group = root.findViewById(R.id.cal_radioGroup_style);
        final EditText input_edit = root.findViewById(R.id.cal_edit_input);
        TextView result_text = root.findViewById(R.id.cal_result);
        // Observing with the view lifecycle owner stops updates once this view is destroyed, so a
        // rebuilt view gets its own observer and the old TextView is not kept.
        model.getOutput().observe(getViewLifecycleOwner(), result_text::setText);
        Button obj = root.findViewById(R.id.cal_button_description);
        obj.setOnClickListener(v -> model.description());
        obj = root.findViewById(R.id.cal_button_fee);
        obj.setOnClickListener(v -> model.fee());
        obj = root.findViewById(R.id.cal_button_cal);
        // The checks run in a fixed order and stop at the first failure. A failure shows a toast,
        // a format failure also moves focus to the rejected field, and cal is not called.
        obj.setOnClickListener(v -> {
            String melt = melt_edit.getText().toString();
            String input = input_edit.getText().toString();
            if (LoginApp.getInstance().getLogin()) {
                if (RegexpHelper.is_match(melt, RegexpHelper.reg_melt)) {
                    if (RegexpHelper.is_match(input, RegexpHelper.reg_input)) {
                        // Each group needs a checked button at this point: with none, the id is
                        // -1, so no view is found.
                        RadioButton button = root.findViewById(function_group.getCheckedRadioButtonId());
                        RadioButton button_style = root.findViewById(style_group.getCheckedRadioButtonId());
                        String function = button.getText().toString();
                        // The flag is chosen by comparing the visible label with the localized
                        // string. A button showing the function_mult text gives "1", and any other
                        // label gives "0". The style flag on the next lines works the same way
                        // against style_vertical.
                        function = function.equals(getString(R.string.function_mult)) ? "1" : "0";
                        String shift = spinner.getSelectedItem().toString();
                        String style = button_style.getText().toString();
                        style = style.equals(getString(R.string.style_vertical)) ? "1" : "0";
                        model.cal(function, melt, shift, input, style);
                    } else {
                        Toast.makeText(requireContext(), R.string.format_input, Toast.LENGTH_SHORT).show();
                        input_edit.requestFocus();
                    }
                } else {
                    Toast.makeText(requireContext(), R.string.format_melt, Toast.LENGTH_SHORT).show();
                    melt_edit.requestFocus();
                }
            } else {
                Toast.makeText(requireContext(), R.string.not_login, Toast.LENGTH_SHORT).show();
            }
        });

        // 计算结果消息显示在结果文本框中
        model.getMsg().observe(getViewLifecycleOwner(), helper -> {
            // StringHelper resolves its text with a Context, so this observer covers both raw
            // server text and resource-id messages such as not_login.
            result_text.setText(helper.obtainString(requireContext()));
        });

        // 复制按钮监听器
        ClipboardManager cmb = (ClipboardManager) requireContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        obj = root.findViewById(R.id.cal_button_copy);
        // Copying needs a login, like calculating. The clipboard manager is fetched once per view,
        // outside the listener.
        obj.setOnClickListener(v -> {
            if (LoginApp.getInstance().getLogin()) {
                // getCopy holds the result parsed from the last three-part reply, or its initial
                // empty value if no such reply has arrived yet.
                ClipData clipData = ClipData.newPlainText("copy", model.getCopy());
                cmb.setPrimaryClip(clipData);
                Toast.makeText(requireContext(), R.string.copied, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), R.string.not_login, Toast.LENGTH_SHORT).show();
            }
        });

        return root;
    }
}
