/*
 * Stand-in for the laser meter, a Bluetooth LE device, played on Robolectric's Bluetooth shadows
 * (tests only). Switched on and not linked, it advertises each second to every running LE scan.
 * It accepts a GATT connection and offers a serial service (a characteristic that notifies and can
 * be written) beside a battery service. Once the client has turned the serial notifications on,
 * each "dt" command written to it is answered by a notification with a reading of the distance
 * given to setDistance: from a device whose name holds "D8", four bytes big-endian in thousandths
 * of a metre, or 'e', 'r' and a two-byte error code; from others, text such as "1.234m" and a
 * carriage return, or "error" and the code. A distance over 100 m gives error 255.
 * Connecting to it while it is off fails after 30 s (status 133), as a phone reports it.
 */
package com.Bralatro.iMeter.sketch3.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class LaserMeter {
	private static final UUID SERIAL = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID SERIAL_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	/** Every command written to the serial characteristic, as text. */
	public final List<String> commands = new ArrayList<>();
	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private double distance = 1;
	private boolean on;
	private BluetoothGatt link; // the connected client

	public LaserMeter(String name, String address) {
		adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	public void setDistance(double metres) {
		distance = metres;
	}

	public void switchOn() {
		on = true;
		handler.removeCallbacks(advertise);
		handler.post(advertise);
	}

	/** Stops advertising; a link in place is lost. */
	public void switchOff() {
		on = false;
		handler.removeCallbacks(advertise);
		if (link != null) {
			shadowOf(link).notifyDisconnection(device.getAddress());
		}
	}

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (link == null) {
				byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
				// advertising data: flags (LE only), then the complete local name
				byte[] record = ByteBuffer.allocate(5 + name.length).put(new byte[] { 2, 1, 6, (byte) (name.length + 1), 9 })
						.put(name).array();
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					scan.onLeScan(device, -60, record);
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	private void accept(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		final BluetoothGattCharacteristic data = characteristic(SERIAL, SERIAL_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic level = characteristic(BATTERY, BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		shadow.addDiscoverableService(level.getService());
		shadow.addDiscoverableService(data.getService());
		shadow.allowCharacteristicNotification(level);
		shadow.allowCharacteristicNotification(data);
		final BluetoothGattCallback client = shadow.getGattCallback();
		final boolean[] notifying = { false };
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				link = state == BluetoothProfile.STATE_CONNECTED ? g : null;
				client.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				client.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				if (d.getCharacteristic() == data) {
					notifying[0] = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
				client.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
				client.onCharacteristicWrite(g, ch, status);
				if (ch != data) {
					return;
				}
				String command = new String(ch.getValue(), StandardCharsets.US_ASCII);
				commands.add(command);
				if (command.startsWith("dt") && notifying[0]) {
					final byte[] answer = reading();
					handler.post(() -> {
						if (link == g) {
							data.setValue(answer);
							client.onCharacteristicChanged(g, data, answer);
						}
					});
				}
			}
		});
		if (on) {
			handler.post(() -> shadow.notifyConnection(device.getAddress()));
		} else {
			handler.postDelayed(() -> {
				if (!shadow.isClosed()) {
					client.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
				}
			}, 30000);
		}
	}

	private static BluetoothGattCharacteristic characteristic(UUID service, UUID uuid, int properties) {
		BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties, 0);
		ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(ch);
		return ch;
	}

	private byte[] reading() {
		int error = distance > 100 ? 255 : 0;
		if (device.getName().contains("D8")) {
			ByteBuffer answer = ByteBuffer.allocate(4);
			if (error != 0) {
				return answer.put((byte) 'e').put((byte) 'r').putShort((short) error).array();
			}
			return answer.putInt((int) Math.round(distance * 1000)).array();
		}
		String text = error != 0 ? "error" + error : String.format(Locale.US, "%.3fm", distance);
		return (text + "\r").getBytes(StandardCharsets.US_ASCII);
	}
}
