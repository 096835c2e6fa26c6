/*
 * Runs the account status screen: it binds each text view to a LiveData from StatusViewModel and
 * sends button taps to view-model calls, to other activities, or to start and stop
 * LongRunningService. Login state is read from LoginApp at tap time, and button_hide shows the
 * password and email buttons only while logged in. A downloaded file arrives through the view
 * model's file LiveData, which opens a save-as document picker; the result callback writes the
 * bytes to the chosen Uri and then clears the LiveData. Messages posted to the static handler with
 * what 1 refresh the screen, and with what 2 log out.
 */
package com.syrono.gfacalc.ui.status;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.background.LongRunningService;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.ui.email.EmailActivity;
import com.syrono.gfacalc.ui.login.LoginActivity;
import com.syrono.gfacalc.ui.modi.ModiActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

public class StatusFragment extends Fragment {

    /**
     * Public and static so messages can be posted without a fragment reference; onCreateView
     * replaces it with a handler bound to the current view model, and until then this initial
     * handler has no callback, so posted messages do nothing here.
     */
    public static Handler handler = new Handler();
    private StatusViewModel statusViewModel = null;

    private Button button_modi = null;
    private Button button_email = null;

    // 登录/注销后处理
    private void button_hide() {
        // Dereferences button_modi and button_email, so it may only run after onCreateView has
        // assigned them; it runs on creation, on resume, after each handler message and after
        // logout.
        if(LoginApp.getInstance().getLogin()) {
            button_modi.setVisibility(View.VISIBLE);
            button_email.setVisibility(View.VISIBLE);
        } else {
            button_modi.setVisibility(View.GONE);
            button_email.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View root = inflater.inflate(R.layout.fragment_status, container, false);
        // Scoped to this fragment, so the view model and its LiveData values, including a pending
        // file, outlive a rebuilt view such as after rotation.
        statusViewModel = new ViewModelProvider(this).get(StatusViewModel.class);

        // The callback reads statusViewModel when a message arrives, which is why it is created
        // only after the view model exists; returning false leaves the message unmarked as
        // handled.
        handler = new Handler(message -> {
            if(message.what == 1) {
                statusViewModel.update();
                button_hide();
            }
            if(message.what == 2) {
                statusViewModel.logout();
                button_hide();
            }
            return false;
        });

        final TextView dashboard_tip = root.findViewById(R.id.dashboard_welcome);
        final TextView dashboard_point = root.findViewById(R.id.dashboard_echo_point);
        final TextView dashboard_vip = root.findViewById(R.id.dashboard_echo_vip);
        final TextView dashboard_compm = root.findViewById(R.id.dashboard_echo_compm);
        final TextView dashboard_no = root.findViewById(R.id.dashboard_echo_no);
        final TextView dashboard_melt = root.findViewById(R.id.dashboard_echo_melt);
        final TextView dashboard_shift = root.findViewById(R.id.dashboard_echo_shift);
        final TextView dashboard_count = root.findViewById(R.id.dashboard_echo_count);
        final TextView dashboard_status = root.findViewById(R.id.dashboard_echo_status);

        // The tip is a StringHelper rather than a String, so its resource parts are resolved with
        // the fragment's context at display time and follow the current language.
        statusViewModel.getTip().observe(getViewLifecycleOwner(), s -> dashboard_tip.setText(s.obtainString(requireContext())));
        // Every observer is tied to the view lifecycle, so it is removed when the view is
        // destroyed; the null values the view model posts on logout show as empty text.
        statusViewModel.getPoint().observe(getViewLifecycleOwner(), dashboard_point::setText);
        statusViewModel.getVip().observe(getViewLifecycleOwner(), dashboard_vip::setText);
        statusViewModel.getCompm().observe(getViewLifecycleOwner(), dashboard_compm::setText);
        statusViewModel.getNo().observe(getViewLifecycleOwner(), dashboard_no::setText);
        statusViewModel.getMelt().observe(getViewLifecycleOwner(), dashboard_melt::setText);
        statusViewModel.getShift().observe(getViewLifecycleOwner(), dashboard_shift::setText);
        statusViewModel.getCount().observe(getViewLifecycleOwner(), dashboard_count::setText);
        statusViewModel.getStatus().observe(getViewLifecycleOwner(), dashboard_status::setText);

        // 登录或注销
        dashboard_tip.setOnClickListener(view -> {
            // Tapping the welcome text opens the login screen when logged out and logs out
            // otherwise.
            if(!LoginApp.getInstance().getLogin()) {
                startActivity(new Intent(requireContext(), LoginActivity.class));
            } else {
                // logout() clears the login flag before its network request, so the button_hide
                // posted 100 ms later already sees the logged-out state; the token is emptied both
                // in memory and in shared storage.
                statusViewModel.logout();
                LoginApp.getInstance().setToken("");
                new SharedHelper(requireContext()).save("user", "token", "");
                new Handler().postDelayed(this::button_hide, 100);
            }
        });

        // 密码修改 邮箱设置
        button_modi = root.findViewById(R.id.dashboard_button_modi);
        button_email = root.findViewById(R.id.dashboard_button_email);
        // First visibility pass; it must follow the two findViewById calls above.
        button_hide();
        button_modi.setOnClickListener(view -> {
            if(LoginApp.getInstance().getLogin()) {
                startActivity(new Intent(requireContext(), ModiActivity.class));
            }
        });
        button_email.setOnClickListener(view -> {
            if(LoginApp.getInstance().getLogin()) {
                startActivity(new Intent(requireContext(), EmailActivity.class));
            }
        });

        // 结算重启 清空接收
        final Button button_complete = root.findViewById(R.id.dashboard_button_complete);
        // complete and clear check the login flag themselves and report not_login through the
        // message LiveData, so no check is needed here.
        button_complete.setOnClickListener(view -> statusViewModel.complete());
        final Button button_clear = root.findViewById(R.id.dashboard_button_clear);
        button_clear.setOnClickListener(view -> statusViewModel.clear());

        // 操作状态 消息提示
        statusViewModel.getMsg().observe(getViewLifecycleOwner(), s -> {
            String msg = s.obtainString(requireContext());
            // An empty resolved message shows no toast.
            if(!msg.isEmpty()) {
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });

        // 文件接收 文件写入文件地址（已处理的文件为null，视图重建时不再弹出）
        statusViewModel.getFile().observe(getViewLifecycleOwner(), s -> {
            // Null means no file is pending; because LiveData hands its latest value to each new
            // observer, a file still set when the view is rebuilt would open the picker again,
            // which clear_file prevents. Otherwise a path hint toast and the picker follow one
            // second later.
            if(s != null)
                new Handler().postDelayed(() -> {
                    Toast.makeText(requireContext(), R.string.path, Toast.LENGTH_SHORT)
                            .show();
                    createFile();
                }, 1000);
        });

        // 下载 删除 更新 启动监测
        final Button button_download = root.findViewById(R.id.dashboard_button_download);
        button_download.setOnClickListener(view -> {
            if(LoginApp.getInstance().getLogin()) {
                // Unlike complete or clear, download gets a login check here as well, so a
                // logged-out tap shows the toast directly.
                statusViewModel.download();
            } else {
                Toast.makeText(requireContext(), R.string.not_login, Toast.LENGTH_SHORT).show();
            }
        });
        final Button button_delete = root.findViewById(R.id.dashboard_button_delete);
        button_delete.setOnClickListener(view -> statusViewModel.delete());
        final Button button_update = root.findViewById(R.id.dashboard_button_update);
        button_update.setOnClickListener(view -> statusViewModel.update());
        final Button button_start = root.findViewById(R.id.dashboard_button_start);
        // Registered inside onCreateView, before the fragment is started, as the activity result
        // API requires; a grant starts the service and a denial shows require_notification.
        final ActivityResultLauncher<String> launcher = registerForActivityResult
                (new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if(isGranted) {
                        requireContext().startForegroundService
                                (new Intent(requireContext(), LongRunningService.class));
                    } else {
                        Toast.makeText
                                (requireContext(), R.string.require_notification, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        button_start.setOnClickListener(view -> {
            if(LoginApp.getInstance().getLogin()) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions
                // start the service without asking.
                if(Build.VERSION.SDK_INT >= 33) {
                    if(ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        requireContext().startForegroundService
                                (new Intent(requireContext(), LongRunningService.class));
                    } else {
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                } else {
                    requireContext().startForegroundService
                            (new Intent(requireContext(), LongRunningService.class));
                }
            } else {
                Toast.makeText(requireContext(), R.string.not_login, Toast.LENGTH_SHORT).show();
            }
        });
        final Button button_stop = root.findViewById(R.id.dashboard_button_stop);
        // Stopping needs no login, so the service can be stopped after logout.
        button_stop.setOnClickListener(view -> requireContext().stopService
                (new Intent(requireContext(), LongRunningService.class)));

        // 当中/英文切换
        final Button button_en = root.findViewById(R.id.dashboard_button_en);
        final Button button_zh = root.findViewById(R.id.dashboard_button_zh);
        // Each language button sets the locale on the application object, stores its code under
        // the locale key, recreates the activity so resources reload in that language, and stops
        // the service.
        button_en.setOnClickListener(view -> {
            LoginApp.getInstance().setLocale(Locale.ENGLISH);
            try {
                LoginApp.getInstance().setLang();
            } catch(InterruptedException e) {
                Logger.getLogger(e.toString());
            }
            new SharedHelper(requireContext()).save("locale", "locale", "en");
            requireActivity().recreate();
            requireContext().stopService(new Intent(requireContext(), LongRunningService.class));
        });
        button_zh.setOnClickListener(view -> {
            LoginApp.getInstance().setLocale(Locale.CHINESE);
            try {
                LoginApp.getInstance().setLang();
            } catch(InterruptedException e) {
                Logger.getLogger(e.toString());
            }
            new SharedHelper(requireContext()).save("locale", "locale", "zh");
            requireActivity().recreate();
            requireContext().stopService(new Intent(requireContext(), LongRunningService.class));
        });
        return root;
    }

    // 文件写入函数
    private final ActivityResultLauncher<Intent> mStartForResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent resultData = result.getData();
                            if(resultData != null) {
                                boolean saved = alterDocument(
                                        resultData.getData(),
                                        statusViewModel.getFile().getValue());
                                Toast.makeText(requireContext(),
                                        saved ? R.string.saved : R.string.not_saved, Toast.LENGTH_SHORT).show();
                            }
                        }
                        statusViewModel.clear_file();
                    });

    // 创建文件
    private void createFile() {
        // Asks the system document picker to create a new openable document, suggesting the user
        // name from the last status update plus .txt; a user abc gives abc.txt, and before any
        // update the name is just .txt.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/txt");
        intent.putExtra(Intent.EXTRA_TITLE, statusViewModel.getUser() + ".txt");
        mStartForResult.launch(intent);
    }

    // 写入文件，写入成功时返回true
    private boolean alterDocument(Uri uri, byte[] content) {
        try {
            // Opens in write mode; a null descriptor or an IOException from opening or writing
            // makes the method return false.
            ParcelFileDescriptor pfd = requireContext().getContentResolver().openFileDescriptor(uri, "w");
            if(pfd != null) {
                // 关闭输出流时同时关闭文件描述符，出错时也一样
                try(FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
                    fileOutputStream.write(content);
                }
                // Reached only after the stream, and with it the descriptor, has been closed
                // without error.
                return true;
            }
        } catch(IOException e) {
            Logger.getLogger(StatusFragment.class.getName()).warning(e.toString());
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the screen comes back, for example after LoginActivity, ModiActivity or
        // EmailActivity finish, so the fields and buttons match the current login state.
        statusViewModel.update();
        button_hide();
    }
}
