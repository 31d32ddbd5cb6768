/*
 * Main screen that lists installed apps or stored backups and lets the user pick some to back up,
 * restore, or delete. It is the view for HomePresenterImpl. Clicks, the type radio group,
 * pull-to-refresh and list changes go to the presenter, which calls back through the IHomeView and
 * IDataView methods to show loading, progress, messages and data. The parity of the currentWork
 * counter sets the mode: even means backup and odd means restore, and every mode-dependent branch
 * reads it. ListAdapter holds the rows and the selection, and onSelectedCountChange drives the
 * toggle colour and the sliding finish button.
 */
package com.xf.appbackup;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xf.appbackup.adapter.ListAdapter;
import com.xf.appbackup.bean.AppInfo;
import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.presenter.IHomePresenter;
import com.xf.appbackup.presenter.impl.HomePresenterImpl;
import com.xf.appbackup.util.RootUtil;
import com.xf.appbackup.util.ShowMessageUtil;
import com.xf.appbackup.view.IDataView;
import com.xf.appbackup.view.IHomeView;

import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, IHomeView, IDataView, RadioGroup.OnCheckedChangeListener, ListAdapter.OnListChangeListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView txtToggle;
    private TextView txtShowType;
    private ViewFlipper titleSwitcher;
    private Button btnFinish;

    /**
     * Filter for the backup list. Only the type dialog changes it, and it is reused on refresh and
     * when switching back to backup mode.
     */
    private int currentShowType = Flags.TYPE_USER;
    private SwipeRefreshLayout refreshLayout;
    private ListView appList;

    private IHomePresenter homePresenter;
    private ListAdapter adapter;
    /**
     * Built once on first use and kept for reuse.
     */
    private Dialog typeDialog;
    /**
     * Its dismiss listener sets it to null, so it is rebuilt on each show with labels for the
     * current mode and root state.
     */
    private Dialog bottomDialog;
    /**
     * Counts taps on the title, and only its parity matters. It is never reset, so three taps give
     * 3, which is odd and means restore mode.
     */
    private int currentWork = 0;

    /**
     * Created on the first progress report and then reused. It is not cancelable, so only
     * onCloseProgress removes it.
     */
    private AlertDialog progressDialog;
    private TextView txtProgress;
    private TextView txtTaskName;

    private TextView txtAppOnly;
    private TextView txtAppWithData;
    private TextView txtDeleteBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views must exist before initEvent registers listeners. The presenter must exist before
        // requestPermission, which may ask it to load the user app list.
        initView();
        initActionBar();
        initEvent();
        initPresenter();
        setAdapter();

        requestPermission();
    }

    /* 请求读写sd卡的权限，获取root权限 */
    private void requestPermission() {
        // If the permission is already held, the list loads at once. Otherwise loading waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            homePresenter.onShowAppToBackup(Flags.TYPE_USER);
        }

        // Root is requested whatever happens with storage. RootUtil.root is read later to enable
        // data backup and to choose how apps are installed.
        RootUtil.requestRoot(this);
    }

    /**
     * 请求权限的回调，有权限后显示用户应用
     * @param requestCode 请求代码
     * @param permissions 权限列表
     * @param grantResults 对应的授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is not checked. Only the first result is read, since exactly one
        // permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            homePresenter.onShowAppToBackup(Flags.TYPE_USER);
        } else {
            onShowToast("没有存储权限无法正常运行!");
            finish();
        }
    }

    /**
     * 初始化界面组件
     */
    private void initView() {
        btnFinish = (Button) findViewById(R.id.finish);

        // With a duration of zero the button moves 200 pixels down at once and stays there until a
        // selection slides it back.
        translationY(btnFinish, 200, 0);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        appList = (ListView) findViewById(R.id.appList);
    }

    /**
     * 初始化actionBar,加载自定义view,设置成actionBar的custom view
     */
    private void initActionBar() {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_view, null);

        ActionBar actionBar = getSupportActionBar();
        titleSwitcher = (ViewFlipper) view.findViewById(R.id.titleSwitcher);

        TextView txtBackup = new TextView(this);
        TextView txtRestore = new TextView(this);

        txtBackup.setText("备份");
        txtRestore.setText("还原");

        txtBackup.setTextColor(Color.WHITE);
        txtRestore.setTextColor(Color.WHITE);

        txtBackup.setTextSize(20);
        txtRestore.setTextSize(20);

        // Child 0 reads backup and child 1 reads restore. With exactly two children, showNext
        // alternates them in step with the parity of currentWork.
        titleSwitcher.addView(txtBackup);
        titleSwitcher.addView(txtRestore);

        txtToggle = (TextView) view.findViewById(R.id.toggle);
        txtShowType = (TextView) view.findViewById(R.id.showType);

        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Showing only the custom view hides the default title and home parts of the bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * 注册事件监听器
     */
    private void initEvent() {
        txtToggle.setOnClickListener(this);
        txtShowType.setOnClickListener(this);
        titleSwitcher.setOnClickListener(this);
        btnFinish.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * 初始化presenter
     */
    private void initPresenter() {
        homePresenter = new HomePresenterImpl(this, this);
    }

    /**
     * 给listView设置适配器
     */
    private void setAdapter() {
        adapter = new ListAdapter(null, this);
        appList.setAdapter(adapter);
    }

    /**
     * 统一的点击监听器
     * @param view 被点击的view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish:
                showBottomDialog();
                break;

            case R.id.titleSwitcher:
                // The flipper and the counter advance together so the title and the mode stay
                // matched, then the list for the new mode is loaded.
                titleSwitcher.showNext();
                currentWork++;
                showCurrentList();
                break;

            case R.id.toggle:
                // The toggle turns accent-coloured only when every row is selected. A tap then
                // clears the selection; any other colour means the tap selects all.
                homePresenter.onToggleAll(txtToggle.getCurrentTextColor() != Color.parseColor("#FF4081"));
                break;

            case R.id.showType:
                showTypeDialog();
                break;

            case R.id.appOnly:
                // Dismissing first runs the dismiss listener, which clears the dialog fields
                // before the presenter starts work.
                bottomDialog.dismiss();
                if (currentWork % 2 == 0) {
                    homePresenter.onBackup(false);
                } else {
                    homePresenter.onRestore(this, false);
                }
                break;

            case R.id.appWithData:
                bottomDialog.dismiss();
                if (currentWork % 2 == 0) {
                    homePresenter.onBackup(true);
                } else {
                    homePresenter.onRestore(this, true);
                }
                break;

            case R.id.deleteBackup:
                bottomDialog.dismiss();
                homePresenter.onDeleteBackup();
                break;

            default:
                break;
        }
    }

    /**
     * 显示底部的dialog
     */
    private void showBottomDialog() {
        if (bottomDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_layout, null);

            txtAppOnly = (TextView) view.findViewById(R.id.appOnly);
            txtAppWithData = (TextView) view.findViewById(R.id.appWithData);
            txtDeleteBackup = (TextView) view.findViewById(R.id.deleteBackup);

            txtAppOnly.setOnClickListener(this);
            txtAppWithData.setOnClickListener(this);
            txtDeleteBackup.setOnClickListener(this);

            bottomDialog = new Dialog(this, R.style.BottomDialogStyle);
            bottomDialog.setContentView(view);

            // Labels are fixed when the dialog is built, which is why it is rebuilt on every show.
            // Restore mode also makes the delete option visible.
            if (currentWork % 2 == 1) {
                txtAppOnly.setText("仅还原应用");
                txtAppWithData.setText("还原应用和数据");
                txtDeleteBackup.setVisibility(View.VISIBLE);
            }

            // Copying data needs root, so without it the with-data option is greyed out and cannot
            // be clicked.
            txtAppWithData.setEnabled(RootUtil.root);
            txtAppWithData.setTextColor(RootUtil.root ? Color.BLACK : Color.LTGRAY);

            bottomDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    txtAppOnly = null;
                    txtAppWithData = null;
                    txtDeleteBackup = null;
                    bottomDialog = null;
                }
            });

            Window dialogWindow = bottomDialog.getWindow();

            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            // Lifts the dialog 20 pixels above the bottom edge its gravity pins it to.
            lp.y = 20;

            dialogWindow.setAttributes(lp);
        }

        bottomDialog.show();
    }

    /**
     * 显示类型选择dialog
     */
    public void showTypeDialog() {
        if (typeDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_type_layout, null);

            RadioGroup group = (RadioGroup) view.findViewById(R.id.radios);

            group.setOnCheckedChangeListener(this);

            typeDialog = new Dialog(this, R.style.TypeDialogStyle);
            typeDialog.setContentView(view);

            Window dialogWindow = typeDialog.getWindow();

            dialogWindow.setGravity(Gravity.TOP);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            // Places the dialog 400 pixels below the top edge.
            lp.y = 400;

            dialogWindow.setAttributes(lp);
        }

        typeDialog.show();
    }

    /**
     * 界面效果，显示接口
     */
    @Override
    public void onShowLoading() {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onCloseLoading() {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onShowProgress(String title, int currentProgress, int maxProgress) {
        showProgressDialog(title, currentProgress, maxProgress);
    }

    /**
     * 用来显示进度的dialog
     * @param taskName 需要注明是在备份还是还原
     * @param currentProgress 当前的进度
     * @param maxProgress 最大的进度
     */
    private void showProgressDialog(String taskName, int currentProgress, int maxProgress) {
        if (progressDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress_layout, null);

            txtProgress = (TextView) view.findViewById(R.id.progressText);
            txtTaskName = (TextView) view.findViewById(R.id.taskName);

            progressDialog = new AlertDialog.Builder(this, R.style.TypeDialogStyle).setView(view)
                    .setCancelable(false)
                    .create();
        }

        // Shows an integer percentage: 3 of 8 gives 300 / 8 = 37%. A progress of zero shows no
        // text.
        txtProgress.setText(currentProgress == 0 ? "" : currentProgress * 100 / maxProgress + "%");
        txtTaskName.setText(taskName);
        progressDialog.show();
    }

    @Override
    public void onCloseProgress() {
        // Expects showProgressDialog to have run, since progressDialog is created there.
        progressDialog.dismiss();
    }

    @Override
    public void onShowSnackbar(String content) {
        ShowMessageUtil.showSnackbar(getWindow().getDecorView(), content);
    }

    @Override
    public void onShowToast(String content) {
        ShowMessageUtil.showToast(this, content);
    }

    @Override
    public void onSelectedCountChange(int selectedCount, int sumCount) {
        // An empty list never counts as fully selected, so 0 of 0 leaves the toggle white.
        txtToggle.setTextColor(selectedCount == sumCount && sumCount != 0 ? 0xffff4081 : 0xffffffff);

        // The button hides when nothing is selected. It shows on the first pick, or when
        // select-all jumps straight from 0 to the total, such as 0 to 10. Counts in between leave
        // it where it is.
        if (selectedCount == 0) {
            translationY(btnFinish, 200, 500);
        } else if (selectedCount == 1 || selectedCount == sumCount) {
            translationY(btnFinish, 0, 500);
        }

        btnFinish.setText("已选择" + selectedCount + "项");
    }

    private void translationY(View view, float y, long duration) {
        view.animate()
                .translationY(y)
                .setDuration(duration)
                .start();
    }

    /**
     * 返回当前view的实例化给presenter层
     * @return 当前的view
     */
    @Override
    public IDataView onGetViewToShowData() {
        return this;
    }

    /**
     * 当dialog的单选按钮被点击，获取被点击的类型
     * @param radioGroup 存放单选按钮的组
     * @param id 被选中的按钮id
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
        switch (id) {
            case R.id.showUser:
                currentShowType = Flags.TYPE_USER;
                break;

            case R.id.showSystem:
                currentShowType = Flags.TYPE_SYSTEM;
                break;

            case R.id.showAll:
                currentShowType = Flags.TYPE_ALL;
                break;

            default:
                break;
        }

        // An unrecognised id keeps the previous type, but the list still reloads.
        typeDialog.dismiss();
        homePresenter.onShowAppToBackup(currentShowType);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown runs.
        homePresenter.onDestroy();

        super.onDestroy();
    }

    /**
     * 更新列表的内容
     * @param appInfoList 列表的数据
     */
    @Override
    public void onShowData(List<AppInfo> appInfoList) {
        adapter.setAppInfoList(appInfoList);
    }

    /**
     * 向界面索要当前选中的项目
     * @return 当前选中项
     */
    @Override
    public List<AppInfo> onGetData() {
        return adapter.getSelectedAppInfoList();
    }

    @Override
    public void onToggleAll(boolean selectAll) {
        adapter.toggleAll(selectAll);
    }

    /**
     * 当列表内容发生变化, adapter会回调,再由该类回调实现该方法的presenter层
     * @param currentData 当前列表
     */
    @Override
    public void onListChange(List<AppInfo> currentData) {
        homePresenter.onListChange(currentData);
    }

    /**
     * 下拉刷新时调用, 重新加载当前列表
     */
    @Override
    public void onRefresh() {
        showCurrentList();
    }

    private void showCurrentList() {
        // Backup mode reloads with the chosen type filter. Restore mode lists backups, where the
        // filter does not apply, so the type button is disabled and dimmed.
        if (currentWork % 2 == 0) {
            homePresenter.onShowAppToBackup(currentShowType);

            txtShowType.setEnabled(true);
            txtShowType.setTextColor(Color.WHITE);
        } else {
            homePresenter.onShowAppToRestore();

            txtShowType.setEnabled(false);
            txtShowType.setTextColor(Color.parseColor("#55f1eeee"));
        }
    }
}
