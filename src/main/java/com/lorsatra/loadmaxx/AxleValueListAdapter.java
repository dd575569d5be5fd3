/*
 * Binds axle readings to list rows, showing each axle's name, a weight converted and rounded for
 * display, and an alarm bell. getView reuses recycled rows through a ViewHolder stored in the
 * row's tag. It then picks one of two conversions by the axle's display name, and both round to
 * multiples of 20 in pounds or 10 in metric.
 */
package com.lorsatra.loadmaxx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AxleValueListAdapter extends ArrayAdapter<AxleData> {
    public final String logTag = AxleValueListAdapter.class.getSimpleName();

    public int layoutResourceId;
    public boolean usingMetric = false;
    public int activeCommunicationProtocol = 1;
    public Context context;

    public ArrayList<AxleData> data = null;


    /**
     * The list passed in must be an ArrayList, since it is cast to one here. The context must be
     * an Activity, because getView casts it to get a layout inflater.
     */
    public AxleValueListAdapter(Context context, int layoutResourceId, List<AxleData> data, boolean usingMetricIn, int activeCommunicationProtocolIn) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = (ArrayList) data;

        this.usingMetric = usingMetricIn;
        this.activeCommunicationProtocol = activeCommunicationProtocolIn;

    }

    /**
     * Multiplies the raw value by 4, and in metric then scales it by 4536/10000, adding 5000 so
     * integer division rounds to nearest. For raw 250 that gives 1000; metric gives
     * (1000*4536+5000)/10000 = 454, which rounds to 450, while imperial 1000 stays 1000 and 1013
     * would become 1020.
     */
    private long convertForDisplay(int valPounds) {
        int divideBy = 20;
        long valToRet;
        long valInLbs = valPounds * 4;
        if (usingMetric) {
            divideBy = 10;
            long lbsPerKilo = 4536;

            valToRet = ((valInLbs * lbsPerKilo) + 5000) / 10000;
        } else {
            valToRet = valInLbs;
        }

        // round to the nearest multiple of divideBy
        return (valToRet + (divideBy / 2)) - ((valToRet + (divideBy / 2)) % divideBy);

    }


    /**
     * Same conversion as convertForDisplay but without the ×4 step, so the raw value is used as
     * is; raw 1000 in metric gives 454, shown as 450.
     */
    private long convertForDisplayKV2(int valPounds) {
        int divideBy = 20;
        long valToRet;
        if (usingMetric) {
            divideBy = 10;
            long lbsPerKilo = 4536;
            valToRet = ((valPounds * lbsPerKilo) + 5000) / 10000;
        } else {
            valToRet = valPounds;
        }

        // round to the nearest multiple of divideBy
        return (valToRet + (divideBy / 2)) - ((valToRet + (divideBy / 2)) % divideBy);

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.nameView = row.findViewById(R.id.axleName);
            holder.valueView = row.findViewById(R.id.axleValue);
            holder.bellView = row.findViewById(R.id.bellIconWhite);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        long currentDisplayValue;
        AxleData axleToDisplay = data.get(position);

        holder.nameView.setText(axleToDisplay.showDisplayName(this.context));
        holder.nameView.setTextColor(Color.WHITE);

        // Only an axle whose display name is exactly "Trailer" skips the ×4 scaling.
        if (axleToDisplay.displayName.equals("Trailer")) {
            currentDisplayValue = convertForDisplayKV2(axleToDisplay.value);
        } else {
            currentDisplayValue = convertForDisplay(axleToDisplay.value);

        }

        holder.valueView.setText(String.valueOf(currentDisplayValue));
        holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        holder.valueView.setTextColor(Color.WHITE);

        // Both branches set visibility because a recycled row may still show the bell from an
        // earlier axle; INVISIBLE keeps the icon's space so the row layout does not shift.
        if (axleToDisplay.getAlarmStatus()) {
            holder.bellView.setVisibility(View.VISIBLE);
        } else {
            holder.bellView.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    public class ViewHolder {

        public TextView nameView;
        public TextView valueView;
        public ImageView bellView;
    }

}
