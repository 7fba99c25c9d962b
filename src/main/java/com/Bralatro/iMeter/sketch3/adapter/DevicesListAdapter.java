/*
 * Holds Bluetooth devices found by a scan for a list view and drops repeats by address.
 * addNewDevice and clear change the list without redrawing it, so the caller calls
 * notifyDataSetChanged. getDevice returns the device at a tapped position.
 */
package com.Bralatro.iMeter.sketch3.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.R;

import java.util.ArrayList;

/**
 * The devices a scan found (devices_list_item: name and address), each listed once however often
 * it advertises.
 */
public class DevicesListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	public DevicesListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addNewDevice(BluetoothDevice device) {
		// A linear scan on every add compares addresses, so a device reported again as a new
		// object is still ignored.
		for (BluetoothDevice known : devices) {
			if (known.getAddress().equals(device.getAddress())) {
				return;
			}
		}
		devices.add(device);
	}

	public BluetoothDevice getDevice(int position) {
		return devices.get(position);
	}

	public void clear() {
		devices.clear();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent and false takes layout params from the list without
			// attaching the row.
			convertView = inflater.inflate(R.layout.devices_list_item, parent, false);
		}
		BluetoothDevice device = devices.get(position);
		((TextView) convertView.findViewById(R.id.device_name)).setText(device.getName());
		((TextView) convertView.findViewById(R.id.device_address)).setText(device.getAddress());
		return convertView;
	}
}
