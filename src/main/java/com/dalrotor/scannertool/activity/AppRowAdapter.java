/*
 * Binds ItemInfo rows into layout_tool_app_item for the tool screens. Each row's icon and name
 * come from the package held in item.name. The value column shows either a formatted memory size
 * or a percent, and the check box appears only in checkable mode. ArrayAdapter keeps the list it
 * is given rather than a copy, so the owning screen edits that list and then calls
 * notifyDataSetChanged to redraw the rows.
 */
package com.dalrotor.scannertool.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.AppInfoManager;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IconUtils;

import java.util.List;

/**
 * App rows of the tool screens (name = package). With checkable, a row shows the app's memory and
 * whether it will be stopped (checked); otherwise it shows count as a percent.
 */
class AppRowAdapter extends ArrayAdapter<ItemInfo> {
    private final boolean checkable;

    AppRowAdapter(Context context, List<ItemInfo> items, boolean checkable) {
        // Resource 0 is never used for inflation because getView is overridden and inflates its
        // own layout.
        super(context, 0, items);
        this.checkable = checkable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.layout_tool_app_item, parent, false);
        // Every view of a recycled row is rewritten below, so nothing from a previous item
        // survives. In checkable mode item.size is formatted as a memory size; otherwise a count
        // of 37 shows as 37%.
        ItemInfo item = getItem(position);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(IconUtils.getPackageIcon(item.name));
        ((TextView) view.findViewById(R.id.tv_name)).setText(AppInfoManager.getInstance().getAppNameFromCache(item.name));
        ((TextView) view.findViewById(R.id.tv_value)).setText(checkable
                ? FileSizeUtil.formatFileSize(getContext(), item.size, "") : item.count + "%");
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_keep);
        checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        // The checked state is set even while the box is hidden, so the box always mirrors
        // item.checked.
        checkBox.setChecked(item.checked);
        return view;
    }
}
