/*
 * Searches for nearby Bluetooth LE devices with startLeScan and returns the one the user picks.
 * Each onStart starts a scan and posts a stop on mHandler for SCAN_PERIOD later. Scan hits are
 * moved onto the UI thread and added to DevicesListAdapter. When the timer fires, the progress bar
 * is hidden, the refresh button is shown, and the title reports either that nothing was found or
 * that a device can be chosen. Picking a row stops any running scan and finishes with
 * RESULT_SUCCESS_CODE and the device under BluetoothDevice.EXTRA_DEVICE. The back text and the
 * back key finish with RESULT_FIAL_CODE and no data.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.adapter.DevicesListAdapter;

public class BloothActivity extends ListActivity {
	/**
	 * The caller receives 1 together with a device extra, or -1 with no intent data.
	 */
	private final static int RESULT_SUCCESS_CODE = 1;
	private final static int RESULT_FIAL_CODE = -1;

	private BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothManager bluetoothManager;
	private Handler mHandler;
	/**
	 * True between startLeScan and the next stop; onListItemClick reads it to decide whether a
	 * scan must be stopped before returning.
	 */
	private boolean mScanning;
	/**
	 * In milliseconds, so each scan lasts 10 seconds unless something stops it earlier.
	 */
	private static final long SCAN_PERIOD = 10000;
	private DevicesListAdapter device_list;
	private ProgressBar progress;
	private TextView sketchNameView;
	private ImageView refleshBtn;
	private ImageView shareBtn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.blooth_main_activity);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Created on the UI thread, so the delayed stop runs there and can change the progress
		// bar, buttons and title.
		mHandler = new Handler();

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		device_list = new DevicesListAdapter(this);

		TextView backView = (TextView) this
				.findViewById(R.id.backId);
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				BloothActivity.this.setResult(RESULT_FIAL_CODE);
				BloothActivity.this.finish();
			}
		});

		sketchNameView = (TextView) this
				.findViewById(R.id.sketchNameView);
		sketchNameView.setText(getString(R.string.search_device));

		refleshBtn = (ImageView) this.findViewById(R.id.refreshs);
		shareBtn = (ImageView) this.findViewById(R.id.share);

		refleshBtn.setBackgroundResource(R.drawable.refresh_main);

		// Both start hidden; refresh appears only after a scan has timed out.
		refleshBtn.setVisibility(View.GONE);
		shareBtn.setVisibility(View.GONE);

		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);

		refleshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar comes back and refresh hides again until the new timeout shows
				// it; the device list is not cleared here, so earlier entries stay.
				scanBLEDevices(true);
				refleshBtn.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
		});
	}

	public void onStart() {
		super.onStart();
		// Because the scan starts in onStart, it runs again each time the screen becomes visible,
		// not only on first creation.
		this.setListAdapter(device_list);
		scanBLEDevices(true);
	}

	public void onDestroy() {
		super.onDestroy();
		// Stopping through scanBLEDevices(false) also drops the pending timeout, so it cannot
		// touch this screen's views after destruction.
		device_list.clear();
		scanBLEDevices(false);
	}

	/**
	 * true starts a scan and schedules its stop SCAN_PERIOD later. false stops scanning at once.
	 * Either way a stop still pending from an earlier scan is dropped.
	 */
	private void scanBLEDevices(boolean enable) {
		// A null token removes every callback and message queued on this handler.
		mHandler.removeCallbacksAndMessages(null);
		if (enable) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					progress.setVisibility(View.GONE);
					refleshBtn.setVisibility(View.VISIBLE);
					// For example, if no device has been added after 10 seconds, the title
					// switches to search_deivce_failed.
					if (device_list.getCount() == 0) {
						sketchNameView
								.setText(getString(R.string.search_deivce_failed));
					} else {
						sketchNameView
								.setText(getString(R.string.choose_deivce));
					}
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back press is handled, with repeat count 0; held repeats and other keys
		// return false and are left to the system.
		if (keyCode == KeyEvent.KEYCODE_BACK && (0 == event.getRepeatCount())) {
			this.setResult(RESULT_FIAL_CODE);
			this.finish();
			result = true;
		}
		return result;
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// onLeScan is not guaranteed to run on the main thread, and the adapter and its notify
			// call must run on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					device_list.addNewDevice(device);
					device_list.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// When getDevice gives null for this position, the click is ignored and the screen stays
		// open.
		BluetoothDevice device = device_list.getDevice(position);
		if (device != null) {
			if (mScanning) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mScanning = false;
			}
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
			data.putExtras(bundle);
			this.setResult(RESULT_SUCCESS_CODE, data);
			this.finish();
		}
	}
}
