/*
 * Flow of a link: init sets the callback and a main-thread handler, and openPort starts
 * connectGatt. When connected, the services are discovered. onServicesDiscovered picks the first
 * characteristic that both notifies and accepts writes, and writes its config descriptor. A
 * successful descriptor write sets channel and reports didOpenPort. Every failure on the way
 * disconnects, which ends in closed and didClosePort. All events pass through report.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

/**
 * The serial link to the meter over Bluetooth LE. openPort connects to the device, discovers its
 * services and takes the characteristic that notifies and can be written; writePort writes bytes
 * to it and each notification comes back as a received package. One link at a time, shared by all
 * screens; the screen that called init last gets the callbacks, always on the main thread.
 */
public class ACSUtility {
	/**
	 * The descriptor written with ENABLE_NOTIFICATION_VALUE so that the device starts sending
	 * notifications.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Made lazily in getInstance, which is synchronized so that two threads cannot make two
	 * instances.
	 */
	private static ACSUtility instance;

	private Context context;
	private IACSUtilityCallback callback;
	private Handler mainHandler;
	private blePort port;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic channel; // set once notifications are on

	public static synchronized ACSUtility getInstance() {
		if (instance == null) {
			instance = new ACSUtility();
		}
		return instance;
	}

	/**
	 * Makes callback the receiver of every later event; an open link stays open.
	 */
	public void init(Context context, IACSUtilityCallback callback) {
		this.context = context;
		this.callback = callback;
		// init must run before openPort and any event, because report posts through mainHandler
		// and connectGatt needs context.
		mainHandler = new Handler(context.getMainLooper());
		// Even the ready event is posted, so it arrives after init returns.
		report(c -> c.utilReadyForUse());
	}

	public void openPort(blePort port) {
		// An earlier link is closed without a didClosePort; if its disconnect still comes in,
		// closed sees it no longer matches gatt and stays silent.
		if (gatt != null) {
			gatt.close();
		}
		this.port = port;
		// Cleared so that writePort fails until the new link's descriptor write succeeds.
		channel = null;
		Trace.i("ACSUtility open " + port.device.getAddress());
		gatt = port.device.connectGatt(context, false, gattCallback);
		if (gatt == null) {
			// A null result from connectGatt is reported as a close of the port just set.
			closed(null);
		}
	}

	/**
	 * Writes data to the open port; didPackageSended tells whether the device took it.
	 */
	public void writePort(byte[] data) {
		// Read once, because closed may clear the field from the Bluetooth thread between the
		// check and the use.
		BluetoothGattCharacteristic ch = channel;
		boolean started = false;
		if (ch != null) {
			ch.setValue(data);
			started = gatt.writeCharacteristic(ch);
		}
		// A write that never starts fails at once, while a started write is reported from
		// onCharacteristicWrite.
		if (!started) {
			report(c -> c.didPackageSended(false));
		}
	}

	/**
	 * Disconnects; didClosePort follows once the link is down.
	 */
	public void closePort() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * Drops the link at once and stops all callbacks.
	 */
	public void closeACSUtility() {
		if (gatt != null) {
			gatt.close();
		}
		gatt = null;
		channel = null;
		port = null;
		// With callback null, report drops every event, including those already posted.
		callback = null;
	}

	private void closed(BluetoothGatt g) {
		if (g != null) {
			g.close();
		}
		// Example: openPort on device B while A is up sets gatt to B's link; A's later disconnect
		// arrives here with g != gatt, so A is closed and nothing is reported.
		if (gatt != g) {
			return; // a link that openPort already replaced
		}
		// The port is captured before it is cleared, so didClosePort still names it.
		final blePort p = port;
		gatt = null;
		channel = null;
		port = null;
		report(c -> c.didClosePort(p));
	}

	private interface Event {
		void send(IACSUtilityCallback c);
	}

	private void report(final Event event) {
		mainHandler.post(() -> {
			// Checked on the main thread when the event runs, not when it was posted.
			if (callback != null) {
				event.send(callback);
			}
		});
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			Trace.i("ACSUtility state " + newState + " status " + status);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// If discovery cannot start, the disconnect leads to closed and then didClosePort.
				if (!g.discoverServices()) {
					g.disconnect();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				closed(g);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// The first match wins. Local notification must turn on before the descriptor write,
			// and if that write fails to start, the search moves on to the next candidate.
			for (BluetoothGattService service : g.getServices()) {
				for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
					int props = ch.getProperties();
					if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
							&& (props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
							&& g.setCharacteristicNotification(ch, true)) {
						BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG);
						config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if (g.writeDescriptor(config)) {
							return;
						}
					}
				}
			}
			Trace.e("ACSUtility: no serial characteristic");
			// The disconnect ends in closed through onConnectionStateChange, so the caller gets
			// didClosePort and no didOpenPort.
			g.disconnect();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// channel is set only now, so writes can go out once didOpenPort arrives.
				opened(descriptor.getCharacteristic());
			} else {
				g.disconnect();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			// One report per started write, true only for GATT_SUCCESS.
			report(c -> c.didPackageSended(status == BluetoothGatt.GATT_SUCCESS));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
			final blePort p = port;
			// Port and value are read when the notification arrives, then handed to the main
			// thread.
			final byte[] data = ch.getValue();
			report(c -> c.didPackageReceived(p, data));
		}
	};

	private void opened(BluetoothGattCharacteristic ch) {
		channel = ch;
		final blePort p = port;
		report(c -> c.didOpenPort(p, true));
	}

	/**
	 * A device that openPort can connect to.
	 */
	public class blePort {
		private final BluetoothDevice device;

		public blePort(BluetoothDevice device) {
			this.device = device;
		}
	}

	public interface IACSUtilityCallback {
		void utilReadyForUse();

		void didFoundPort(blePort port);

		void didFinishedEnumPorts();

		void didOpenPort(blePort port, Boolean result);

		void didClosePort(blePort port);

		void didPackageSended(boolean result);

		void didPackageReceived(blePort port, byte[] buffer);

		void heartbeatDebug();
	}
}
