/*
 * Binds a list of AppInfo records to checkable rows, showing icon, name, size in megabytes and a
 * no-data label, and greying rows for apps that are not installed. Tapping a row flips its radio
 * button, writes the new state back into that AppInfo and reports the whole list to the
 * OnListChangeListener. setAppInfoList and toggleAll report and redraw the same way. Selection
 * lives in the AppInfo objects themselves, so getSelectedAppInfoList reads it back from the list
 * shared with the caller.
 */
package com.xf.appbackup.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.xf.appbackup.R;
import com.xf.appbackup.bean.AppInfo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so selection changes made here are visible to whoever passed
     * the list in.
     */
    private List<AppInfo> appInfoList;
    private OnListChangeListener listener;
    private NumberFormat format;

    public ListAdapter(List<AppInfo> appInfoList, OnListChangeListener listener) {
        super();
        this.appInfoList = appInfoList;
        this.listener = listener;
        // Formatter for the default locale, capped at two decimals and used only for the size
        // label.
        format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        return appInfoList == null ? 0 : appInfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final AppInfo appInfo = appInfoList.get(position);
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.appIcon = (ImageView) view.findViewById(R.id.appIcon);
            holder.appName = (TextView) view.findViewById(R.id.appName);
            holder.appSize = (TextView) view.findViewById(R.id.appSize);
            holder.noData = (TextView) view.findViewById(R.id.noData);
            holder.selectBtn = (RadioButton) view.findViewById(R.id.selectBtn);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final RadioButton selectBtn = holder.selectBtn;
        // Set on every bind because rows are recycled: the listener must capture this position's
        // AppInfo and button, not the ones from an earlier use of the view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBtn.setChecked(!selectBtn.isChecked());
                appInfo.setSelected(selectBtn.isChecked());
                if (listener != null) {
                    listener.onListChange(appInfoList);
                }
            }
        });
        holder.appIcon.setImageDrawable(appInfo.getAppIcon());
        holder.appName.setText(appInfo.getAppName());
        // Converts bytes to megabytes. 3,000,000 / 1024 / 1024 ≈ 2.861 is shown as "2.86M", and
        // 5,242,880 gives "5M" because trailing zeros are dropped.
        holder.appSize.setText(format.format(appInfo.getAppSize() * 1.0f / 1024 / 1024) + "M");
        // INVISIBLE keeps the label's space so the row layout does not shift. A null dataPath
        // means there is no data for the app.
        holder.noData.setVisibility(appInfo.getDataPath() == null ? View.VISIBLE : View.INVISIBLE);
        // Colors are set in both branches because a recycled view may still carry the other
        // state's colors.
        if (!appInfo.isInstalled()) {
            holder.appName.setTextColor(0xffcccccc);
            holder.appSize.setTextColor(0xffcccccc);
            holder.noData.setTextColor(0xffcccccc);
        } else {
            holder.appName.setTextColor(0xff000000);
            holder.appSize.setTextColor(0xff888888);
            holder.noData.setTextColor(0xff888888);
        }
        // Restores the model's selection onto a button that may be recycled; setting it here does
        // not fire the row click listener.
        holder.selectBtn.setChecked(appInfo.isSelected());
        return view;
    }

    /**
     * A null argument keeps the current list but still notifies the listener and refreshes, which
     * toggleAll relies on.
     */
    public void setAppInfoList(List<AppInfo> appInfoList) {
        if (appInfoList != null) {
            this.appInfoList = appInfoList;
        }
        if (listener != null) {
            listener.onListChange(this.appInfoList);
        }
        notifyDataSetChanged();
    }

    /**
     * Needs a non-null list. It marks every entry, then calls setAppInfoList(null) to notify and
     * redraw without replacing the list.
     */
    public void toggleAll(boolean flag) {
        for (int i = appInfoList.size() - 1; i >= 0; i--) {
            appInfoList.get(i).setSelected(flag);
        }
        setAppInfoList(null);
    }

    /**
     * Returns a new list, in display order, of the same AppInfo objects; needs a non-null list.
     */
    public List<AppInfo> getSelectedAppInfoList() {
        List<AppInfo> selectedAppInfoList = new ArrayList<AppInfo>();
        int size = appInfoList.size();
        for (int i = 0; i < size; i++) {
            AppInfo appInfo = appInfoList.get(i);
            if (appInfo.isSelected()) {
                selectedAppInfoList.add(appInfo);
            }
        }
        return selectedAppInfoList;
    }

    class ViewHolder {
        public ImageView appIcon;
        public TextView appName;
        public TextView appSize;
        public TextView installed;
        public TextView noData;
        public RadioButton selectBtn;
    }

    /**
     * Receives the full list, not only the changed item, after each row tap and each
     * setAppInfoList call.
     */
    public interface OnListChangeListener {
        public void onListChange(List<AppInfo> appInfoList);
    }

}
