/*
 * Lists discovered ConnectableDevice entries in an Android list, one row per device. Rows are
 * inflated once and then recycled, with their child views cached in a ViewHolder kept as the row's
 * tag. Each row shows the device's display name and its model name.
 */
package com.jallaza.ssremotec.discovery;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.google.common.base.Strings;
import com.jallaza.ssremotec.R;

public class DiscoveryAdapter extends ArrayAdapter {

    /**
     * Routes through getDeviceAt, so getItem returns the same cast device; a stored object of
     * another type fails with a ClassCastException.
     */
    @Override
    public Object getItem(int position) {
        return getDeviceAt(position);
    }

    public DiscoveryAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ConnectableDevice getDeviceAt(int position) {
        return (ConnectableDevice) super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row: inflate one and cache its views in
        // the tag so that later reuse skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.connectable_listitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.brand = convertView.findViewById(R.id.brand);
            viewHolder.serviceName = (TextView) convertView.findViewById(R.id.service_name);
            viewHolder.friendlyName = (TextView) convertView.findViewById(R.id.friendly_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ConnectableDevice device = getDeviceAt(position);
        String deviceName = device.getFriendlyName();
        // Falls back to the model name when the friendly name is null or empty. For example,
        // friendly name "" with model "X" shows "X" on both lines.
        if (Strings.isNullOrEmpty(deviceName)) {
            deviceName = device.getModelName();
        }
        viewHolder.friendlyName.setText(deviceName);
        viewHolder.serviceName.setText(device.getModelName());

        String log = String.format("friendlyName [%s], serviceName[%s]", deviceName, device.getModelName());
        Log.d("SS.Main", log);
        return convertView;
    }

    static class ViewHolder {
        public View brand;
        public TextView serviceName;
        public TextView friendlyName;
    }
}
