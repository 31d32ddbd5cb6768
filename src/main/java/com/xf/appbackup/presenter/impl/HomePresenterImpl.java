/*
 * Connects the home view to a DataManagerImpl that it creates. User actions go to the data
 * manager. The manager's load and operation callbacks come back as loading, progress, toast and
 * snackbar calls on the view. The list view is not supplied up front: it is fetched from the home
 * view when a load ends, and backup, restore and delete read their items from it. onDestroy
 * detaches both listeners and drops the view and context references.
 */
package com.xf.appbackup.presenter.impl;

import android.content.Context;

import com.xf.appbackup.bean.AppInfo;
import com.xf.appbackup.bean.Flags;
import com.xf.appbackup.model.IDataManager;
import com.xf.appbackup.model.impl.DataManagerImpl;
import com.xf.appbackup.presenter.IHomePresenter;
import com.xf.appbackup.view.IDataView;
import com.xf.appbackup.view.IHomeView;

import java.util.List;

/**
 * Receives load and operation callbacks from DataManagerImpl; action codes are the Flags for backup,
 * restore and delete.
 */
public class HomePresenterImpl implements IHomePresenter, DataManagerImpl.OnDataLoadListener, DataManagerImpl.OnDataOperateListener {

	private IHomeView homeView;
	/**
	 * Null until the first onLoadEnd. onToggleAll, onBackup, onRestore and onDeleteBackup
	 * dereference it, so each of them needs a load to have finished first.
	 */
	private IDataView dataView;
	private IDataManager dataManager;
	private Context context;

	/**
	 * Registers this instance as both the load listener and the operation listener, so every
	 * callback from this data manager comes back here.
	 */
	public HomePresenterImpl(Context context, IHomeView homeView) {
		this.context = context;
		this.homeView = homeView;
		this.dataManager = new DataManagerImpl();
		((DataManagerImpl)this.dataManager).setDataLoadListener(this);
		((DataManagerImpl)this.dataManager).setDataOperateListener(this);
	}

	@Override
	public void onShowAppToBackup(int showType) {
		dataManager.onLoadAppInfoListToBackup(context, showType);
	}

	@Override
	public void onShowAppToRestore() {
		dataManager.onLoadAppInfoListToRestore(context);
	}
	
	@Override
	public void onToggleAll(boolean isChecked) {
		dataView.onToggleAll(isChecked);
	}

	@Override
	public void onListChange(List<AppInfo> appInfoList) {
		// Counts the selected entries and reports them with the list size. For five apps with two
		// selected, the view gets (2, 5); an empty list reports (0, 0).
		int count = 0;
		for(int i=appInfoList.size()-1;i>=0;i--) {
			AppInfo appInfo = appInfoList.get(i);
			if(appInfo.isSelected()) {
				count++;
			}
		}
		homeView.onSelectedCountChange(count, appInfoList.size());
	}
	

	@Override
	public void onBackup(boolean backupData) {
		// The items handed to the backup are whatever the list view currently returns from
		// onGetData.
		dataManager.onBackup(dataView.onGetData(), Flags.BACKUP_DIR, Flags.BACKUP_DIR, backupData);
	}

	@Override
	public void onRestore(Context context, boolean restoreData) {
		dataManager.onRestore(context, dataView.onGetData(), restoreData);
	}

	@Override
	public void onDeleteBackup() {
		dataManager.onDeleteBackup(dataView.onGetData());
	}

	@Override
	public void onDestroy() {
		// Unregistered first, so load and progress callbacks that still arrive reach no cleared
		// field.
		((DataManagerImpl)this.dataManager).setDataLoadListener(null);
		((DataManagerImpl)this.dataManager).setDataOperateListener(null);
		homeView = null;
		dataView = null;
		context = null;
	}

	/** loading data list start **/
	@Override
	public void onLoadStart() {
		homeView.onShowLoading();
	}

	@Override
	public void onLoadEnd(List<AppInfo> appInfoList) {
		// dataView is replaced on every load end, so later operations work on the list from the
		// most recent load.
		dataView = homeView.onGetViewToShowData();
		dataView.onShowData(appInfoList);
		homeView.onCloseLoading();
	}

	@Override
	public void onNoData() {
		homeView.onShowToast("没有任何数据");
	}
	/** loading data list end **/

	/** data operation progress **/
	@Override
	public void onStart(int action) {
		// Progress starts at 0 of 1 until the first count arrives through onCountChange.
		if(action == Flags.BACKUP_APP) {
			homeView.onShowProgress("备份中", 0, 1);
		} else if(action == Flags.RESTORE_APP) {
			homeView.onShowProgress("还原中", 0, 1);
		} else if(action == Flags.DELETE_BACKUP) {
			homeView.onShowProgress("删除中", 0, 1);
		}
	}

	@Override
	public void onCountChange(int action, Integer finishedCount, int totalCount) {
		if(action == Flags.BACKUP_APP) {
			homeView.onShowProgress("备份中", finishedCount, totalCount);
		} else if(action == Flags.RESTORE_APP) {
			homeView.onShowProgress("还原中", finishedCount, totalCount);
		} else if(action == Flags.DELETE_BACKUP) {
			homeView.onShowProgress("删除中", finishedCount, totalCount);
		}
	}

	@Override
	public void onEnd(int action) {
		// The progress dialog is closed for any action, including codes other than these three.
		homeView.onCloseProgress();
		if(action == Flags.BACKUP_APP) {
			homeView.onShowSnackbar("备份完成!");
		} else if(action == Flags.RESTORE_APP) {
			homeView.onShowSnackbar("还原完成!");
		} else if(action == Flags.DELETE_BACKUP) {
			homeView.onShowSnackbar("删除完成!");
			// After a delete the restore list is loaded again. That goes back through onLoadStart
			// and onLoadEnd and replaces dataView.
			dataManager.onLoadAppInfoListToRestore(context);
		} 
	}


}
