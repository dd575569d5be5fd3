/*
 * Binds scanned Bluetooth entries to list rows, showing a name and a signal-strength icon. Rows
 * are reused through a ViewHolder kept in the row tag, so every bind must set both the text and
 * the icon. A real device shows the name reported by its Bluetooth device, and an entry without
 * one shows its stored display name.
 */
package com.lorsatra.loadmaxx;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BtListAdapter extends ArrayAdapter<BtDevice> {

    public int layoutResourceId;
    public Context context;

    public ArrayList<BtDevice> data = null;

    /**
     * The list must be an ArrayList because of the cast, and the context an Activity because
     * getView casts it for its inflater.
     */
    public BtListAdapter(Context context, int layoutResourceId, List<BtDevice> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = (ArrayList) data;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.nameView = row.findViewById(R.id.devicename);
            holder.signalView = row.findViewById(R.id.barsIcon);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        BtDevice currentDevice = data.get(position);

        // the demo entry has no underlying device, so fall back to its display name
        if (currentDevice.device != null) {
            holder.nameView.setText(currentDevice.device.getBluetoothDevice().getName());
        } else {
            holder.nameView.setText(currentDevice.displayName);
        }
        // Strict comparisons pick the icon: above -50 gives signal03, -79 to -50 gives signal02,
        // -109 to -80 gives signal01, and -110 or below gives signal00. The demo entry's -50
        // therefore shows signal02.
        if (currentDevice.powerLevel > -50) {
            holder.signalView.setImageDrawable(context.getResources().getDrawable(R.drawable.signal03));
        } else if (currentDevice.powerLevel > -80) {
            holder.signalView.setImageDrawable(context.getResources().getDrawable(R.drawable.signal02));
        } else if (currentDevice.powerLevel > -110) {
            holder.signalView.setImageDrawable(context.getResources().getDrawable(R.drawable.signal01));
        } else {
            holder.signalView.setImageDrawable(context.getResources().getDrawable(R.drawable.signal00));
        }

        return row;
    }

    public class ViewHolder {
        public TextView nameView;
        public ImageView signalView;
    }

}
