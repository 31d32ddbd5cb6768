package com.xf.appbackup.view;

/**
 * 首页视图接口：展示进度、加载状态、选中数量和提示信息。
 */

public interface IHomeView {

    /**
     * Progress is given as current out of total, for example 3 of 10 while backing up apps.
     */
    void onShowProgress(String operationName, int current, int total);
    // 展示进度条：操作名称+ 当前进度 + 总进度

    void onCloseProgress();
    // 关闭进度条

    void onShowLoading();
    // 显示加载中

    void onCloseLoading();
    // 关闭加载中

    void onSelectedCountChange(int selectedCount, int sumCount);
    // 选中数量发生变化

    void onShowToast(String message);
    // 显示toast

    void onShowSnackbar(String message);
    // 显示Snackbar

    IDataView onGetViewToShowData();
    // 获取用于展示列表信息的view
}
