/*
 * Contract for a list view of AppInfo items: callers push a list in, read it back, and check or
 * uncheck every item at once.
 */
package com.xf.appbackup.view;

import com.xf.appbackup.bean.AppInfo;

import java.util.List;

/**
 * 负责展示应用数据列表的视图接口，
 * 提供获取数据、展示数据以及全选/全不选的操作。
 */

public interface IDataView {

    List<AppInfo> onGetData();
    // 接口方法：获取当前展示的数据

    void onToggleAll(boolean checked);
    // 接口方法：切换全部选中

    void onShowData(List<AppInfo> list);
    // 接口方法：展示
}
