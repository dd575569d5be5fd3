/*
 * Binds axles to calibration input rows, pairing each axle by position with an entry in a parallel
 * list of new values. Rows are recycled through a ViewHolder in the row tag. Each bind sets the
 * axle name, then either the new value or an empty field.
 */
package com.lorsatra.loadmaxx;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EnterCalibrationListAdapter extends ArrayAdapter<AxleData> {
    public final String logTag = EnterCalibrationListAdapter.class.getSimpleName();

    public int layoutResourceId;
    public boolean usingMetric = false;
    public Context context;
    public ArrayList<Number> newValues;

    public ArrayList<AxleData> data = null;


    /**
     * newValues must hold an entry for every axle position, since getView reads it by the same
     * index. The list must be an ArrayList and the context an Activity because of the casts.
     */
    public EnterCalibrationListAdapter(Context context, int layoutResourceId, List<AxleData> data, boolean usingMetricIn, ArrayList<Number> newValuesIn) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = (ArrayList) data;

        this.usingMetric = usingMetricIn;
        this.newValues = newValuesIn;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.nameView = row.findViewById(R.id.axleNameCalibrationInput);
            holder.valueView = row.findViewById(R.id.calibrationValue);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        AxleData axleToDisplay = data.get(position);
        holder.nameView.setText(axleToDisplay.showDisplayName(this.context));

        // Objects.equals against the literal 0 is true only for an Integer zero; a Long or Double
        // zero counts as set and is shown as "0" or "0.0".
        if (!Objects.equals(newValues.get(position), 0)){

            holder.valueView.setText(String.valueOf(newValues.get(position)));
        } else {

            holder.valueView.setText("");
        }

        holder.valueView.setVisibility(View.VISIBLE);

        return row;
    }

    public class ViewHolder {

        public TextView nameView;
        public TextView valueView;

    }
}
