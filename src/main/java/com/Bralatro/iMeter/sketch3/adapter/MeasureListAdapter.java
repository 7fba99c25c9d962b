/*
 * Backs the measurement list with a list of string maps, one map per row, drawn into four text
 * fields. The caller adds rows with addDataList, replaces one in place with updateDataListIndex,
 * reads one back with getHashMap and empties the list with clear. None of these redraws the list,
 * so notifyDataSetChanged is the caller's step.
 */
package com.Bralatro.iMeter.sketch3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the measurement list (measure_list_item): a sketch's data rows, each a map with the keys
 * that MeasureListActivity fills (measure_name, measure_data, inlince, description, ...).
 */
public class MeasureListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

	public MeasureListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addDataList(HashMap<String, String> data) {
		dataList.add(data);
	}

	public HashMap<String, String> getHashMap(int position) {
		return dataList.get(position);
	}

	/**
	 * The position must lie in 0..size-1, because set replaces an entry and never appends one.
	 */
	public void updateDataListIndex(HashMap<String, String> data, int position) {
		dataList.set(position, data);
	}

	public void clear() {
		dataList.clear();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.measure_list_item, parent, false);
		}
		// A key missing from the map gives null, which is passed straight to setText.
		HashMap<String, String> data = dataList.get(position);
		((TextView) convertView.findViewById(R.id.measure_item_name)).setText(data.get("measure_name"));
		((TextView) convertView.findViewById(R.id.measure_item_data)).setText(data.get("measure_data"));
		((TextView) convertView.findViewById(R.id.measure_item_gradient)).setText(data.get("inlince"));
		((TextView) convertView.findViewById(R.id.measure_item_description)).setText(data.get("description"));
		return convertView;
	}
}
