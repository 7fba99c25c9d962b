/*
 * Shows the app's main menu and opens the matching screen for each of five image buttons, with the
 * CAD button only showing a toast. On creation it takes the shared ACSUtility instance and
 * registers a callback. That callback reacts only to a port closing, by recording through
 * SketchXmlTools that Bluetooth is off. onDestroy closes the port and the utility and clears the
 * same flag. onStart makes sure the icon and picture folders exist under Constant.SDCARD, and an
 * OK activity result empties them and closes the menu.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.Bralatro.iMeter.sketch3.util.ACSUtility;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.ServerNetTools;
import com.Bralatro.iMeter.sketch3.util.SketchXmlTools;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.io.File;

public class ActivityStart extends Activity implements View.OnClickListener {

	private ImageView[] mainMenuViews;
	private SketchXmlTools tools;
	private ACSUtility util;

	/**
	 * Handed to util.init; every hook except didClosePort has an empty body, so port enumeration,
	 * opening and received packets are ignored on this screen.
	 */
	private ACSUtility.IACSUtilityCallback userCallback = new ACSUtility.IACSUtilityCallback() {

		@Override
		public void didFinishedEnumPorts() {

		}

		@Override
		public void didFoundPort(ACSUtility.blePort port) {

		}

		@Override
		public void didClosePort(ACSUtility.blePort port) {
			tools.set_bluetooth_status(false);
		}

		@Override
		public void didOpenPort(ACSUtility.blePort port, Boolean result) {

		}

		@Override
		public void didPackageReceived(ACSUtility.blePort port, byte[] buffer) {

		}

		@Override
		public void heartbeatDebug() {

		}

		@Override
		public void utilReadyForUse() {
		}

		@Override
		public void didPackageSended(boolean send) {

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Trace.i("ActivityStart onCreate!");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		util = ACSUtility.getInstance();
		util.init(this.getApplicationContext(), userCallback);

		// Slot order does not drive dispatch, because onClick switches on the view id; each slot
		// only needs this activity as its listener.
		mainMenuViews = new ImageView[5];
		mainMenuViews[0] = (ImageView) this.findViewById(R.id.mainmenu_skectch);
		mainMenuViews[1] = (ImageView) this.findViewById(R.id.mainmenu_camera);
		mainMenuViews[2] = (ImageView) this.findViewById(R.id.mainmenu_excel);
		mainMenuViews[3] = (ImageView) this.findViewById(R.id.mainmenu_cad);
		mainMenuViews[4] = (ImageView) this.findViewById(R.id.mainmenu_service);

		mainMenuViews[0].setOnClickListener(this);
		mainMenuViews[1].setOnClickListener(this);
		mainMenuViews[2].setOnClickListener(this);
		mainMenuViews[3].setOnClickListener(this);
		mainMenuViews[4].setOnClickListener(this);
		
		// tools is the object that didClosePort and onDestroy use to store the Bluetooth status.
		tools = new SketchXmlTools(this);

		util = ACSUtility.getInstance();
		util.init(this.getApplicationContext(), userCallback);

		Trace.i("ActivityStart onCreate End!");
	}

	@Override
	public void onStart() {
		Trace.i("ActivityStart onStart!");
		super.onStart();
		// The folders are created only when checkSDCard reports a card; mkdirs also builds missing
		// parent folders, and its boolean result is ignored.
		if (ServerNetTools.checkSDCard()) {
			File iconFile = new File(Constant.SDCARD + "icon");
			if (!iconFile.exists()) {
				iconFile.mkdirs();
			}
			File pictureFile = new File(Constant.SDCARD + "picture");
			if (!pictureFile.exists()) {
				pictureFile.mkdirs();
			}
		}
	}

	@Override
	public void onDestroy() {
		Trace.i("ActivityStart onDestroy!");
		super.onDestroy();
		// The port is closed before the utility itself is shut down, and then the stored status is
		// set to off.
		util.closePort();
		util.closeACSUtility();
		tools.set_bluetooth_status(false);
	}

	// click event
	@Override
	public void onClick(View v) {
		// The sketch and camera entries open the same SketchGridViewActivity, and only the
		// isBmpSketch extra tells them apart: false for a sketch, true for a photo.
		switch (v.getId()) {
		case R.id.mainmenu_skectch:
			Intent sketchIntent = new Intent(this, SketchGridViewActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("isBmpSketch", false);
			sketchIntent.putExtras(b);
			this.startActivity(sketchIntent);
			break;
		case R.id.mainmenu_excel:
			Intent excelIntent = new Intent(this, ExcelModelListActivity.class);
			this.startActivity(excelIntent);
			break;
		case R.id.mainmenu_camera:
			Intent photoIntent = new Intent(this, SketchGridViewActivity.class);
			Bundle b2 = new Bundle();
			b2.putBoolean("isBmpSketch", true);
			photoIntent.putExtras(b2);
			this.startActivity(photoIntent);
			break;
		case R.id.mainmenu_cad:
			// CAD has no screen to open, so this entry only shows the cad_wait message.
			Toast.makeText(ActivityStart.this, R.string.cad_wait, Toast.LENGTH_SHORT).show();
			break;
		case R.id.mainmenu_service:
			Intent serviceIntent=new Intent(this, ServiceMainActivity.class);
			this.startActivity(serviceIntent);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any result of RESULT_OK clears the folders and
		// finishes this screen; other result codes do nothing.
		if (resultCode == RESULT_OK) {
			if (ServerNetTools.checkSDCard()) {
				File iconFile = new File(Constant.SDCARD + "icon");
				if (iconFile.exists() && iconFile.isDirectory()) {
					// list() returns bare names, so each full path is rebuilt under the same
					// SDCARD prefix; delete results are ignored, and a subfolder that still holds
					// entries stays in place.
					String[] arrFile = iconFile.list();
					for (String arrFileStr : arrFile) {
						File file = new File(Constant.SDCARD + "icon/" + arrFileStr);
						file.delete();
					}
				}
				File pictureFile = new File(Constant.SDCARD + "picture");
				if (pictureFile.exists() && pictureFile.isDirectory()) {
					String[] arrFile = pictureFile.list();
					for (String arrFileStr : arrFile) {
						File file = new File(Constant.SDCARD + "picture/" + arrFileStr);
						file.delete();
					}
				}
			}
			// This finish runs even when no SD card was found and nothing was deleted.
			finish();
		}
	}

	/**
	 * Builds a tips dialog that shows the service_exception message; its OK button dismisses the
	 * dialog and closes this activity.
	 */
	protected void confirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityStart.this);
		Trace.i("in confirm");
		dialog.setMessage(this.getString(R.string.service_exception));
		dialog.setTitle(this.getString(R.string.tips));
		dialog.setPositiveButton(this.getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		dialog.create().show();
	}
}
