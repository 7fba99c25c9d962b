/*
 * Runs the editing screen for one stored sketch. It reads the sketch id and the bitmap/vector flag
 * from the launching intent, loads the sketch's name and background path from sketchInfoTable or
 * sketchInfoTable2, and gives the database and a reference to itself to the SketchPadView. A
 * Bluetooth LE meter is reached through the shared ACSUtility; userCallback decodes its packets
 * into mReceivedData, and updateUiObject then shows them in the MeasureData box on the UI thread.
 * The device search, picture picker, camera and background screens all report back through
 * onActivityResult, which scales images to the pad size and stores their paths. Leaving or
 * stopping the screen saves a screenshot of it.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Bralatro.iMeter.sketch3.bean.ArcInfo;
import com.Bralatro.iMeter.sketch3.bean.LineInfo;
import com.Bralatro.iMeter.sketch3.bean.NoteInfo;
import com.Bralatro.iMeter.sketch3.bean.SketchDataInfo;
import com.Bralatro.iMeter.sketch3.bean.SketchInfo;
import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.ACSUtility;
import com.Bralatro.iMeter.sketch3.util.ACSUtility.IACSUtilityCallback;
import com.Bralatro.iMeter.sketch3.util.ACSUtility.blePort;
import com.Bralatro.iMeter.sketch3.util.BitmapUtil;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.MeasureData;
import com.Bralatro.iMeter.sketch3.util.PDFWriterDemo;
import com.Bralatro.iMeter.sketch3.util.SketchXmlTools;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements OnClickListener itself, so the tool, undo, measure, share and title views all go
 * through one onClick dispatch keyed by view id.
 */
public class MeasureActivity extends Activity implements  OnClickListener {
	
	/**
	 * 记录从搜索设备页面返回的结果
	 */
	private static final int REQUEST_SEARCH_DEVICE    = 0;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which screen has returned.
	 */
	private static final int REQUEST_ENABLE_BT        = 1;
	private static final int REQUEST_SELECT_NO        = 2;
	private static final int REQUEST_SELECT_PHOTO     = 3;
	private static final int REQUEST_SELECT_CAMERA    = 4;
	private static final int REQUEST_CHANGE_BACKGROUND= 5;
	private static final int REQUEST_PATH_PHOTO       = 6;
	private static final int REQUEST_PATH_CAMERA      = 7;
	/**
	 * Result codes exchanged with the device search screen. -1 has the same value as
	 * Activity.RESULT_OK.
	 */
	private static final int RESULT_SUCCESS_CODE      =1;
	/**
	 * Also sent back to this screen's caller as its own result when the screen is left by the back
	 * view or the Back key.
	 */
	private static final int RESULT_FIAL_CODE         =-1;
	/**
	 * Port wrapper for the device picked on the search screen; it is built in onActivityResult and
	 * passed to util.openPort.
	 */
	private ACSUtility.blePort mSelectedPort;    
	private ImageView blueToothView=null;           //蓝牙Imageview对象
	private MeasureData measure_text=null;          //测量数据文本显示框
	/**
	 * Written on the Bluetooth callback in didPackageReceived and read by updateUiObject once that
	 * is posted to the UI thread; holds the last decoded packet.
	 */
	private String mReceivedData = "";              //返回的数据
	
	private ACSUtility util;    //协议对象
	/**
	 * Seeded from the stored status in onCreate and onResume, and updated by didOpenPort and
	 * didClosePort. Together with blueToothFlag it decides whether a tap on the Bluetooth icon
	 * disconnects or opens the search screen.
	 */
	private boolean isPortOpen = false; //蓝牙是否打开了
		
	private SketchPadView m_sketchPad = null;  //手绘草图视图
		
	private TextView   sketchNameView = null; //标题草图名称
	
	private ImageButton eyeBtn   = null;           //EYE,素描界面
	private ImageButton eye1Btn  = null;           //EYE1,测量界面
	private ImageButton lineBtn  = null;           //Line,素描界面
	private ImageButton line1Btn = null;           //Line1,测量界面
	private ImageButton roundBtn = null;           //Round,素描界面
	private ImageButton round1Btn= null;           //Round1,测量界面
	private ImageButton noteBtn  = null;           //Note,素描界面
	private ImageButton note1Btn = null;           //Note1,测量界面
	private ImageButton undoBtn  = null;           //Undo按钮
	private ImageButton shareBtn = null;           //Share按钮
	private Button      measBtn  = null;               //测量按钮
	
	private ImageView headPenView= null;           //手绘工具条
	
	private ImageView deletePathView = null;       //删除路径ImageView
	private ImageView editPathView = null;         //编辑路径ImageView
	private ImageView photoPathView = null;        //相册路径ImageView
	private ImageView cameraPathView = null;       //照相路径ImageView
	private ImageView pathImageView = null;        //路径图像
	
	private BluetoothAdapter adapter;              // 定义Bluetooth适配器
	private BluetoothManager bluetoothManager;     // 蓝牙管理器
	private DBOpenHelper dbOpenHelp;
	/**
	 * Both stay 0 until onWindowFocusChanged first runs; picked and captured images are sampled
	 * and scaled to this size.
	 */
	int mWidth;  //绘图层宽度
	int mHeight; //绘图层高度
		
	/**
	 * Set when a connect is started or an open connection is restored, and cleared by a requested
	 * disconnect or an empty device pick; didClosePort uses it to choose between the time-out text
	 * and the disconnect text.
	 */
	private boolean blueToothFlag=false;
	private boolean receiverRegistered=false;//刷新广播是否已注册
	private boolean isBmpSketch=true;  //true表示位图草图，false表示矢量草图
	
	private String sketchName="";//草图名称
	private String sketch_id="";//草图ID
	private SketchInfo sketchInfo;//草图信息
		
	/**
	 * File target handed to the camera app. The camera result cases read the picture back from it,
	 * so it must be set before REQUEST_SELECT_CAMERA or REQUEST_PATH_CAMERA is started.
	 */
	private Uri picOutPutUri=Uri.parse("");//用于拍照功能，摄像头输出的URI 
	private SketchXmlTools sketchXmlTool;
	/**
	 * Shown while a port is being opened and cancelled in updateUiObject; onResume reads isShowing
	 * to tell whether a connect is still pending.
	 */
	private ProgressDialog progressDialog;//进度对话框
	
	 public static final String TOAST = "toast";
	 public static final int MESSAGE_STATE_CHANGE = 1;
	 public static final int MESSAGE_READ = 2;
	 public static final int MESSAGE_WRITE = 3;
	 public static final int MESSAGE_DEVICE_NAME = 4;
	 public static final int MESSAGE_TOAST = 5;
		
	 public static final String DEVICE_NAME = "device_name";
	 public static final String DEVICE_ADDRESS = "device_address";
		
	 /**
	  * Meter name, restored from sketchXmlTool or taken from the picked device; didPackageReceived
	  * picks its decoding by whether this name contains "D8".
	  */
	 private String device_name;
		
	public SketchPadView getM_sketchPad() {
		return m_sketchPad;
	}
	
	public void setM_sketchPad(SketchPadView m_sketchPad) {
		this.m_sketchPad = m_sketchPad;
	}
	
	/**
	 * 用于收到蓝牙硬件返回来的数据后更新UI
	 */
	private void updateUiObject()
	{
		Trace.i("蓝牙是否连上++++++++++"+isPortOpen);
		// progressDialog is cancelled in both branches, so a pending connect dialog closes
		// whatever the outcome. When connected, a reading is shown only if it holds "error" or one
		// of the unit texts; otherwise the box keeps its previous value.
		if(isPortOpen){
			progressDialog.cancel();
			blueToothView.setImageResource(R.drawable.bluetooth_a);
			blueToothView.setVisibility(View.VISIBLE);
			if(mReceivedData.contains("error")){
				measure_text.put(mReceivedData);				
			}else if(mReceivedData.contains("ft")||mReceivedData.contains("m")||mReceivedData.contains("in")||mReceivedData.contains("mm")){
				measure_text.put(mReceivedData);				
			}
			measBtn.setEnabled(true);
		}
		else
		{
			progressDialog.cancel();
			// Disconnected: the flag is cleared so the next icon tap opens the search screen, and
			// the measure button is disabled because there is no port to write to.
			blueToothFlag=false;
			blueToothView.setImageResource(R.drawable.bluetooth);
			blueToothView.setVisibility(View.VISIBLE);
			measure_text.setText("");
			measBtn.setEnabled(false);
		}
	}
		
	/**
	 * 用于监听蓝牙连接状态
	 */
	private IACSUtilityCallback userCallback = new ACSUtility.IACSUtilityCallback()
	{
		// The enumeration, heartbeat and send callbacks are left empty; connection state and data
		// arrive only through didOpenPort, didClosePort and didPackageReceived.
		@Override
		public void utilReadyForUse() {
		}
		@Override
		public void didFinishedEnumPorts() {
		}
		@Override
		public void didFoundPort(blePort port) {
		}
		@Override
		public void didOpenPort(blePort port,Boolean result) {
			// The status and device name are stored through sketchXmlTool so onCreate and onResume
			// can restore the connected state. A failed open (result false) stays closed and is
			// told as a time-out.
			isPortOpen=result;
			sketchXmlTool.set_bluetooth_status(result);
			if(result){
				sketchXmlTool.set_remote_address(device_name);
				Toast.makeText(MeasureActivity.this, getString(R.string.connetive)+device_name, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(MeasureActivity.this, getString(R.string.conect_outtime), Toast.LENGTH_SHORT).show();
			}
			// The view changes in updateUiObject are posted with runOnUiThread because this
			// callback is not tied to the UI thread.
			runOnUiThread(new Runnable() {												//切换到UI线程
				public void run() 
				{
					updateUiObject();													//进行UI更新
				}
			});
		}

		@Override
		public void didClosePort(blePort port) {
			// Clears both the field and the stored status, so a later onCreate or onResume does
			// not show the connected icon.
			isPortOpen=false;  
			sketchXmlTool.set_bluetooth_status(false);
			// As in didOpenPort, the toast and the UI update are posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run()
				{
					// switchBluetoothDevice clears blueToothFlag before it closes the port, so a
					// close with the flag still set was not asked for and is reported with the
					// time-out text.
					if(blueToothFlag){
						Toast.makeText(MeasureActivity.this, getString(R.string.conect_outtime), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(MeasureActivity.this, getString(R.string.disconnetive)+device_name, Toast.LENGTH_SHORT).show();
					}
					updateUiObject();
				}
			});
		}

		@Override
		public void heartbeatDebug() {
		}
		
		@Override
		public void didPackageSended(boolean result) {
		}

		@Override
		public void didPackageReceived(blePort port, byte[] buffer) {
			// Devices whose name lacks "D8" send readable text, which is taken as is; "D8" devices
			// send binary packets that are decoded below and need at least four bytes.
			if(!(device_name.contains("D8"))){ 
				mReceivedData = new String(buffer);
			}else{
				// Error packet: when the first two bytes equal the pair tested here, bytes 2 and 3
				// form a big-endian 16-bit code. For example, bytes 0x01 and 0x2C give 300 and the
				// text "error300".
				if(buffer[0]==0x65&&buffer[1]==0x72){  
					mReceivedData = "error";
					int errorCode=(buffer[3] & 0xff)|((buffer[2]<<8) & 0xff00);
					mReceivedData += String.valueOf(errorCode);
				}else{
				    float meters;   
			        // Otherwise bytes 0 to 3 are a big-endian 32-bit count of thousandths of a
			        // metre, and each byte is masked so that sign extension cannot spill into the
			        // higher bits. For example, 00 00 04 D2 gives 1234, which is shown as
			        // "1.234m".
			        int thousandths =   (buffer[3] & 0xff)|((buffer[2] << 8) & 0xff00)|((buffer[1] << 16) & 0xff0000)|((buffer[0]<< 24) & 0xff000000);   
			        meters = thousandths/1000f;
			        mReceivedData = String.valueOf(meters);
			        mReceivedData += "m";
				}
			}
			Trace.i("接收数据为++++++++++++++++++"+mReceivedData);
			runOnUiThread(new Runnable() {												//切换到UI线程
				public void run() 
				{
					updateUiObject();													//进行UI更新
				}
			});
		}
	};

	/**
	 * 收到刷新广播后重绘草图
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the action "action.refreshData" makes the pad redraw from its
			// stored data through firstDraw.
			if(intent.getAction().equals("action.refreshData")){
				m_sketchPad.firstDraw();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measure_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
		
		Trace.i("onCreate");
		/* 获取传入的草图参数 */
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras. "isBmpSketch" defaults to false when it is
		// absent, which selects the vector tables.
		sketch_id = bundle.getString("sketch_id");
		isBmpSketch=bundle.getBoolean("isBmpSketch");
		
		/* 初始化蓝牙设备相关参数 */
		sketchXmlTool=new SketchXmlTools(this);
		// The connection status and device name persist through sketchXmlTool, so a port that is
		// still open from an earlier visit shows as connected here.
		isPortOpen = sketchXmlTool.get_bluetooth_status();
		device_name=sketchXmlTool.get_remote_address();
		// ACSUtility is a shared instance; init registers userCallback so that port events reach
		// this activity, and onResume repeats it.
		util=ACSUtility.getInstance();
		util.init(getApplicationContext(), userCallback);//初始化
		progressDialog=new ProgressDialog(this);//实例化进度对话
	    
		m_sketchPad = (SketchPadView) findViewById(R.id.sketchpad);	
		dbOpenHelp= new DBOpenHelper(this);
		
		// The pad gets the same helper and database as this activity, so rows written here are
		// seen by its reads.
		m_sketchPad.setDbOpenHelp(dbOpenHelp);  //将创建的数据库对象传递给手绘视图
		m_sketchPad.setDb(dbOpenHelp.getDB());
		  
		/* 获取界面上的组件 */
		headPenView   = (ImageView) findViewById(R.id.pen); //手绘工具视图
		eyeBtn        = (ImageButton) findViewById(R.id.EyeBtn);
		eye1Btn       = (ImageButton) findViewById(R.id.Eye1Btn);
		lineBtn       = (ImageButton) findViewById(R.id.LineBtn);
		line1Btn      = (ImageButton) findViewById(R.id.Line1Btn);
		roundBtn      = (ImageButton) findViewById(R.id.roundBtn);
		round1Btn     = (ImageButton) findViewById(R.id.round1Btn);
		noteBtn       = (ImageButton) findViewById(R.id.noteBtn);
		note1Btn      = (ImageButton) findViewById(R.id.note1Btn);
		undoBtn       = (ImageButton) findViewById(R.id.undoBtn);
		measBtn       = (Button) findViewById(R.id.measBtn);
		shareBtn      = (ImageButton) findViewById(R.id.share);
		
		headPenView.setVisibility(View.VISIBLE);
		eyeBtn.setOnClickListener(this);
		eye1Btn.setOnClickListener(this);
		lineBtn.setOnClickListener(this);
		line1Btn.setOnClickListener(this);
		roundBtn.setOnClickListener(this);
		round1Btn.setOnClickListener(this);
		noteBtn.setOnClickListener(this);
		note1Btn.setOnClickListener(this);
		undoBtn.setOnClickListener(this);
		measBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		
		// The measure button stays disabled until a port is known to be open, either from the
		// restored state below or from didOpenPort.
		measBtn.setEnabled(false);
		undoBtn.setEnabled(true);
		
		measure_text=(MeasureData) super.findViewById(R.id.editMeasure);    //将测量显示控件传给手绘视图
		m_sketchPad.setMeasure_text(measure_text);
		measure_text.setOnTouchListener(new measureOnTouch());  //可以上下拖动测量框
		
		/* 判断是否支持蓝牙 */
		bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothManager.getAdapter(); // 使用BluetoothManager获取BluetoothAdapter
		// With no adapter or no BLE support the screen finishes, and the else branch never runs,
		// so the back view, Bluetooth icon and refresh receiver are never set up.
		if (adapter == null)
		{														//若为null，则表明不支持
			Toast.makeText(this, "手机不支持蓝牙", Toast.LENGTH_LONG).show();
			finish();
		}
		else if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{									//蓝牙设备是否支持BLE
			Toast.makeText(this, "手机不支持BLE设备", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			m_sketchPad.setMeasureActivity(this);
			
			/* 草图名称 */
			sketchNameView = (TextView)findViewById(R.id.sketchNameView);
			
			String bmp_url="";
			String sql="";
			// Bitmap sketches live in sketchInfoTable and vector sketches in sketchInfoTable2;
			// every later update in this class follows the same split.
			if(isBmpSketch){
				sql="select * from sketchInfoTable where sketch_id='"+sketch_id+"'";
			}else{
				sql="select * from sketchInfoTable2 where sketch_id='"+sketch_id+"'";
			}
			Cursor cs=dbOpenHelp.rawQuery(sql,null);
			// Only the first matching row is used, with column 2 read as the name and column 3 as
			// the background path; when no row matches, both stay empty.
			if(cs.moveToNext()){
				sketchName = cs.getString(2);
				bmp_url=cs.getString(3);
			}
			cs.close();
			// sketchInfo mirrors the current row; the background and rename handlers update it and
			// replace the matching entry in the pad's sketch list.
			sketchInfo=new SketchInfo();//重新实体化一个对象
			sketchInfo.setSketchId(sketch_id);//存入草图编号
			sketchInfo.setSketchName(sketchName);//存入草图名称
			sketchInfo.setBmpUrl(bmp_url);
			sketchInfo.setChosen(true);//当前选中
			
			m_sketchPad.setSketchId(sketch_id);
			m_sketchPad.setIsBmpSketch(isBmpSketch);
			
			sketchNameView.setText(sketchName);
			sketchNameView.setOnClickListener(this);
			/* 返回按钮 */
			TextView backView=(TextView)findViewById(R.id.backId);
			// Leaving by this view or by the Back key hands the caller RESULT_FIAL_CODE with the
			// current name under "name", and saves a screenshot before finishing.
			backView.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					Intent intent=new Intent(); 
					intent.putExtra("name",sketchName); 
					MeasureActivity.this.setResult(RESULT_FIAL_CODE, intent); 
					saveShotToFile();//保存当前界面截图，以便用于画廊快捷查看
					finish(); //结束当前界面，返回调用方
				}
			});
			/* 获取蓝牙控件 */
			blueToothView=(ImageView)findViewById(R.id.blooth);
			blueToothView.setVisibility(View.VISIBLE);
			blueToothView.setOnClickListener(new OnClickListener()  //跳入蓝牙搜索设备界面
					{
						public void onClick(View v) 
						{	
							//读取手机蓝牙开启状态
							if (!adapter.isEnabled())
							{
								// When the adapter is off, the system enable dialog is shown first
								// and the toggle continues in onActivityResult under
								// REQUEST_ENABLE_BT.
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
							}else{
								switchBluetoothDevice();
							}
						}
					});
			
			// A connection restored from the stored status also sets blueToothFlag, so the first
			// tap on the icon disconnects instead of searching.
			if(isPortOpen)
			{		
				blueToothView.setImageResource(R.drawable.bluetooth_a);
				blueToothView.setVisibility(View.VISIBLE);
				measBtn.setEnabled(true);
				blueToothFlag = true;
			}
			
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("action.refreshData");
			//注册广播Register the BroadcastReceiver  
			registerReceiver(mRefreshBroadcastReceiver, intentFilter);
			receiverRegistered = true;
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Trace.i("onResume");
		// The stored status is re-read on each return, so the icon and measure button match
		// connections made or lost while the screen was hidden. A connect still in progress
		// (its dialog showing) keeps its flag, so its outcome is told and shown as such.
		isPortOpen = sketchXmlTool.get_bluetooth_status();
		util.init(getApplicationContext(), userCallback);//初始化
		if(isPortOpen)
		{		
			blueToothView.setImageResource(R.drawable.bluetooth_a);
			blueToothView.setVisibility(View.VISIBLE);
			measBtn.setEnabled(true);
			blueToothFlag = true;
		}else
		{
			blueToothView.setImageResource(R.drawable.bluetooth);
			blueToothView.setVisibility(View.VISIBLE);
			measBtn.setEnabled(false);
			blueToothFlag = progressDialog.isShowing();
		}
	}
	
	@Override
	protected void onDestroy() {
		Trace.i("onDestroy");
		super.onDestroy();
		// A screen that finished in onCreate (no Bluetooth LE) never registered it.
		if(receiverRegistered)
			unregisterReceiver(mRefreshBroadcastReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A screenshot is taken each time the screen stops, as well as on the back paths, so the
		// saved image follows the last visible state.
		saveShotToFile();//保存当前界面截图，以便用于画廊快捷查看
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{	
			// After finish the event is still passed to super.onKeyDown below; other keys go there
			// directly.
			case KeyEvent.KEYCODE_BACK:  //点击了返回键
			Intent intent=new Intent(); 
			intent.putExtra("name",sketchName); 
			MeasureActivity.this.setResult(RESULT_FIAL_CODE, intent); 
			saveShotToFile();//保存当前界面截图，以便用于画廊快捷查看
			finish(); //结束当前界面，返回调用方
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The pad has its size only after layout, so it is read here rather than in onCreate; the
		// image scaling in onActivityResult relies on these values.
		mWidth=m_sketchPad.getWidth();
		mHeight=m_sketchPad.getHeight();
		Trace.i("mWidth====="+mWidth);
		Trace.i("mHeight====="+mHeight);
	}
	
	  @Override
	  public void onActivityResult(int requestCode, int resultCode,Intent data)
	  {
		super.onActivityResult(requestCode, resultCode, data);
		
	    switch (requestCode)
		  {
		  	// Once Bluetooth has been enabled, the flow goes straight on into the
		  	// connect/disconnect toggle.
		  	case REQUEST_ENABLE_BT://打开蓝牙设备
			  	if(resultCode==RESULT_OK)
			  	{
			  		Toast.makeText(this, getString(R.string.open_bluetooth_success), Toast.LENGTH_SHORT).show();
			  		/* 开启蓝牙适配器，同时跳入搜索设备窗口 */
		  		   	switchBluetoothDevice();
			  	}else if(resultCode==RESULT_CANCELED)
			  	{
			  		Toast.makeText(this, getString(R.string.open_bluetooth_failed), Toast.LENGTH_SHORT).show();
			  	}
			  break;
		  	case REQUEST_SEARCH_DEVICE://搜索蓝牙设备
		  		// RESULT_SUCCESS_CODE from the search screen carries the chosen BluetoothDevice.
		  		// The dialog cannot be cancelled and stays up until updateUiObject runs from
		  		// didOpenPort.
		  		if (resultCode == RESULT_SUCCESS_CODE)
				{
		  			progressDialog.setMessage(getText(R.string.in_process).toString());
					progressDialog.setCancelable(false);
					progressDialog.show();
						 
			   	   	//处理选择结果
		  			BluetoothDevice device = data.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
		  			device_name=device.getName();
		  			mSelectedPort=util.new blePort(device);  //将选中的蓝牙设备实例化
		  			util.openPort(mSelectedPort);
				}
				else if (resultCode == RESULT_FIAL_CODE)
			   	{
			   		// No device was chosen, so the flag that switchBluetoothDevice set before
			   		// opening the search is cleared, and the next tap searches again.
			   		blueToothFlag = false;
			   		Toast.makeText(this, getString(R.string.no_device_selection), Toast.LENGTH_SHORT).show();
			   	}	   	   
			   break;
		  	case REQUEST_SELECT_PHOTO://从相册中选取照片
		  		if(RESULT_OK==resultCode){
		  			try{
		  				Uri datas=data.getData();
		  				
		  	 	  		String strFilePath=getBackGroundPath()+".jpg";
		  				ContentResolver cr=this.getContentResolver();
		  				
		  	 	  	    BitmapFactory.Options options = new BitmapFactory.Options(); 
		  	 	  	    // Two decode passes: decodeBounds fills only the image size into options,
		  	 	  	    // and the full decode is then sampled down by calculateInSampleSize to
		  	 	  	    // near the pad size.
		  	 	  	    BitmapUtil.decodeBounds(cr, datas, options);
		  	 		    options.inSampleSize = calculateInSampleSize(options, mWidth, mHeight);
		  	 		    options.inJustDecodeBounds = false;
		  	 		    // rotateIfNeeded turns landscape pictures by 90 degrees before scaling; a
		  	 		    // null decode result throws there and ends in the catch below.
		  	 		    Bitmap bmp=rotateIfNeeded(BitmapFactory.decodeStream(cr.openInputStream(datas), null, options));
		  	 			
		  				if(bmp!=null){	  	 		    
			  				int width=bmp.getWidth();
			  	 			int height=bmp.getHeight();
			  	 			int newWidth=mWidth;
			  	 			int newHeight=mHeight;
			  	 			// Each axis is scaled on its own to exactly mWidth by mHeight, so the
			  	 			// aspect ratio is not kept. For example, a 1000x2000 bitmap on a
			  	 			// 1080x1920 pad is scaled by 1.08 and 0.96.
			  	 			float scaleWidth=((float)newWidth)/width;
			  	 			float scaleHeight=((float)newHeight)/height;
			  	 			Matrix matrix = new Matrix();  
			  	 			matrix.postScale(scaleWidth, scaleHeight);
			  	 			Bitmap resizedBitmap=Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
			  	 			
			  	 			// The file is named after the sketch id in the icon directory, so a
			  	 			// new background, whether picked or taken by camera, overwrites the
			  	 			// previous one.
			  	 			BitmapUtil.saveBitmapToSDCard(resizedBitmap,strFilePath);
			  	 			
			  	 			ContentValues values=new ContentValues();
			  	 			values.put("bmp_url", strFilePath);
			  	 			
			  	 			ArrayList<SketchInfo> sketchList=m_sketchPad.getSketchList();
			  	 			int size=sketchList.size();
			  	 			int index=-1;
			  	 			// Looks up the pad's list entry for this sketch; if several match, the
			  	 			// last one wins, and with no match only sketchInfo and the database
			  	 			// change.
			  	 			for(int i=0;i<size;i++){
			  	 				if(sketchList.get(i).getSketchId().equals(sketchInfo.getSketchId())){
			  	 					index=i;
			  	 				}
			  	 			}
			  	 			sketchInfo.setBmpUrl(strFilePath);
			  	 			if(index!=-1){
			  	 				m_sketchPad.getSketchList().set(index, sketchInfo);
			  	 			}
			  	 			if(isBmpSketch){
			  	 				dbOpenHelp.update("sketchInfoTable", values, "sketch_id='" + sketch_id + "'", null);
			  	 			}else{
			  	 				dbOpenHelp.update("sketchInfoTable2", values, "sketch_id='" + sketch_id + "'", null);
			  	 			}
			  	 			// Type 1 with a bitmap gives the pad an image background; the
			  	 			// REQUEST_CHANGE_BACKGROUND case uses type 0 with null to clear it.
			  	 			m_sketchPad.setBackGroundType(1);
			  	 			m_sketchPad.setBkBitmap(resizedBitmap);
		  	 			}
		  			}catch(Exception e){
		  				// Any exception while reading, decoding, saving or updating is caught and
		  				// reported with the load-failure toast.
		  				e.printStackTrace();
		  				Trace.e("XX33异常+++++"+e.getMessage());
		  				Toast.makeText(this, getString(R.string.load_picture_failed), Toast.LENGTH_SHORT).show();
		  			}
		  	 	}
		  		break;
		  	case REQUEST_SELECT_CAMERA://照相后
		  		if(RESULT_OK==resultCode){
		  			try{
		  				ContentResolver cr=this.getContentResolver();
		  	 	  		// The camera wrote the picture to picOutPutUri, which was set when it was
		  	 	  		// started, rather than returning it in data, so the picture is read back
		  	 	  		// from there.
		  	 	  		Trace.i("picOutPutUri====="+picOutPutUri.toString());
			  	 	    BitmapFactory.Options options = new BitmapFactory.Options(); 
			  	 	    BitmapUtil.decodeBounds(cr, picOutPutUri, options);
			  	 		options.inSampleSize = calculateInSampleSize(options, mWidth, mHeight);
			  	 		options.inJustDecodeBounds = false;
		  	 			Bitmap bmp=rotateIfNeeded(BitmapFactory.decodeStream(cr.openInputStream(picOutPutUri), null, options));
			  	 		// Same file as in the photo case; here the camera output is decoded,
			  	 		// scaled and written back over itself.
			  	 		String strFilePath=getBackGroundPath()+".jpg";//背景图片保存路径
			  	 	    if(bmp!=null){
			  	 	    	
				  	 		int width=bmp.getWidth();
				  	 		int height=bmp.getHeight();
				  	 		int newWidth=mWidth;
				  	 		int newHeight=mHeight;
				  	 		float scaleWidth=((float)newWidth)/width;
				  	 		float scaleHeight=((float)newHeight)/height;
				  	 		Matrix matrix = new Matrix();  
				  	 		matrix.postScale(scaleWidth, scaleHeight);
				  	 		Bitmap resizedBitmap=Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
				  	 		BitmapUtil.saveBitmapToSDCard(resizedBitmap,strFilePath);
				  	 		
				  	 		ContentValues values=new ContentValues();
				  	 		values.put("bmp_url", strFilePath);
				  	 		
				  	 		ArrayList<SketchInfo> sketchList=m_sketchPad.getSketchList();
				  	 		int size=sketchList.size();
				  	 		int index=-1;
				  	 		for(int i=0;i<size;i++){
				  	 			if(sketchList.get(i).getSketchId().equals(sketchInfo.getSketchId())){
				  	 				index=i;
				  	 			}
				  	 		}
				  	 		sketchInfo.setBmpUrl(strFilePath);
				  	 		if(index!=-1){
				  	 			m_sketchPad.getSketchList().set(index, sketchInfo);
				  	 		}
				  	 		if(isBmpSketch){
				  	 			dbOpenHelp.update("sketchInfoTable", values, "sketch_id='" + sketch_id + "'", null);
				  	 		}else{
				  	 			dbOpenHelp.update("sketchInfoTable2", values, "sketch_id='" + sketch_id + "'", null);
				  	 		}
				  	 		m_sketchPad.setBackGroundType(1);
						  	m_sketchPad.setBkBitmap(resizedBitmap);
			  	 	    }
		  			}catch(Exception e){
		  				e.printStackTrace();
		  				Trace.e("XX34异常+++++"+e.getMessage());
		  				Toast.makeText(this, getString(R.string.load_picture_failed), Toast.LENGTH_SHORT).show();
		  			}
		  	 	}
		  		break;
		  	case REQUEST_CHANGE_BACKGROUND://更换背景
		  		// The background screen's result code picks the action: 1 clears the background, 2
		  		// starts the camera and 3 opens the gallery picker. The last two come back as
		  		// REQUEST_SELECT_CAMERA and REQUEST_SELECT_PHOTO.
		  		if(1==resultCode)
		  		{
		  			ContentValues values=new ContentValues();
		  			// An empty bmp_url marks a sketch with no background, both in the database and
		  			// in sketchInfo.
		  			values.put("bmp_url","");
		  			
		  			ArrayList<SketchInfo> sketchList=m_sketchPad.getSketchList();
		  			int size=sketchList.size();
		  			int index=-1;
		  			for(int i=0;i<size;i++){
		  				if(sketchList.get(i).getSketchId().equals(sketchInfo.getSketchId())){
		  					index=i;
		  				}
		  			}
		  			sketchInfo.setBmpUrl("");
		  			if(index!=-1){
		  				m_sketchPad.getSketchList().set(index,sketchInfo);
		  			}
		  			if(isBmpSketch){
		  				dbOpenHelp.update("sketchInfoTable", values, "sketch_id='" + sketch_id + "'", null);
		  			}else{
		  				dbOpenHelp.update("sketchInfoTable2", values, "sketch_id='" + sketch_id + "'", null);
		  			}
		  			m_sketchPad.setBackGroundType(0);
		  			m_sketchPad.setBkBitmap(null);
		  			m_sketchPad.redo();
		  		}
	           	if(2==resultCode)
	           	{
	           		Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  //构造一个摄像头的意图
	           	 	// The camera output goes straight to the background file path, which
	           	 	// REQUEST_SELECT_CAMERA later decodes from.
	           	 	picOutPutUri = Uri.fromFile(new File(getBackGroundPath()+".jpg"));
			  		i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, picOutPutUri);
			  		startActivityForResult(i, REQUEST_SELECT_CAMERA);        	 
	           	}
	           	if(3==resultCode)
	           	{
	           		Intent i = new Intent();  
	              	i.setType("image/*");
	            	i.setAction(Intent.ACTION_GET_CONTENT);
	            	Intent customChooserIntent = Intent.createChooser(i, "Pick an icon");
	            	startActivityForResult(customChooserIntent, REQUEST_SELECT_PHOTO);   
	           	}
		  		break;
		  	case REQUEST_PATH_PHOTO://更换路径图片
		  		if(RESULT_OK==resultCode){
		  			try{
		  				Uri datas=data.getData();
		  				// The file name includes the selected line or arc id (see
		  				// getPathImageName), so each path has its own picture.
		  				String strFilePath=getPathImagePath()+".jpg";
		  				ContentResolver cr=this.getContentResolver();
		  				
		  	 	  	    BitmapFactory.Options options = new BitmapFactory.Options(); 
		  	 	  	    BitmapUtil.decodeBounds(cr, datas, options);
		  	 		    // Path images are sampled down like backgrounds but, unlike them, are not
		  	 		    // rotated.
		  	 		    options.inSampleSize = calculateInSampleSize(options, mWidth, mHeight);
		  	 		    options.inJustDecodeBounds = false;
		  	 		    Bitmap bmp=BitmapFactory.decodeStream(cr.openInputStream(datas), null, options);
		  	 			
		  				if(bmp!=null){	  	 		    
			  				int width=bmp.getWidth();
			  	 			int height=bmp.getHeight();
			  	 			int newWidth=mWidth;
			  	 			int newHeight=mHeight;
			  	 			float scaleWidth=((float)newWidth)/width;
			  	 			float scaleHeight=((float)newHeight)/height;
			  	 			Matrix matrix = new Matrix();  
			  	 			matrix.postScale(scaleWidth, scaleHeight);
			  	 			Bitmap resizedBitmap=Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
			  	 			
			  	 			BitmapUtil.saveBitmapToSDCard(resizedBitmap,strFilePath);
			  	 			
			  	 			// getSelectPathIndex indexes the line list in "Edit Delete Line"
			  	 			// status and the arc list otherwise; getPathImageName makes the same
			  	 			// test, so the file name and the updated path agree.
			  	 			int index=m_sketchPad.getSelectPathIndex();
			  	 			String line_id;
			  	 			String arc_id;
			  	 			ContentValues values=new ContentValues();
			  	 			values.put("bmp_url", strFilePath);
			  	 			
			  	 			if(m_sketchPad.getOperateStatus()=="Edit Delete Line"){
			  	 				line_id=m_sketchPad.getLineList().get(index).getLineId();
			  	 				m_sketchPad.getLineList().get(index).setBmpUrl(strFilePath);
			  	 				if(isBmpSketch){
			  	 					// Arc pictures are stored in the same sketchDataInfo tables,
			  	 					// keyed by the line_id column, which also holds arc ids.
			  	 					dbOpenHelp.update("sketchDataInfoTable", values, "line_id='" + line_id + "'", null);
			  	 				}else{
			  	 					dbOpenHelp.update("sketchDataInfoTable2", values, "line_id='" + line_id + "'", null);
			  	 				}
			  					
			  					// The pad's icon rectangle and its cached data row are updated
			  					// too, so the icon appears without reloading; only the first data
			  					// row with that id is changed.
			  					m_sketchPad.updateOneIconRect(line_id, strFilePath);
			  					
			  					for(int i=0;i<m_sketchPad.getDataList().size();i++){
			  						SketchDataInfo dataInfo=m_sketchPad.getDataList().get(i);
			  						if(line_id.equals(dataInfo.getLineId())){
			  							m_sketchPad.getDataList().get(i).setBmpUrl(strFilePath);
			  							break;
			  						}
			  					}
			  	 			}else{
			  	 				arc_id=m_sketchPad.getArcList().get(index).getArcId();
			  	 				m_sketchPad.getArcList().get(index).setBmpUrl(strFilePath);
			  	 				if(isBmpSketch){
			  	 					dbOpenHelp.update("sketchDataInfoTable", values, "line_id='" + arc_id + "'", null);
			  	 				}else{
			  	 					dbOpenHelp.update("sketchDataInfoTable2", values, "line_id='" + arc_id + "'", null);
			  	 				}
			  					
			  					m_sketchPad.updateOneIconRect(arc_id, strFilePath);
			  					
			  					for(int i=0;i<m_sketchPad.getDataList().size();i++){
			  						SketchDataInfo dataInfo=m_sketchPad.getDataList().get(i);
			  						if(arc_id.equals(dataInfo.getLineId())){
			  							m_sketchPad.getDataList().get(i).setBmpUrl(strFilePath);
			  							break;
			  						}
			  					}
			  	 			}
			  	 			m_sketchPad.redo();
		  	 			}
		  			}catch(Exception e){
		  				e.printStackTrace();
		  				Trace.e("XX33异常+++++"+e.getMessage());
		  				Toast.makeText(this, getString(R.string.load_picture_failed), Toast.LENGTH_SHORT).show();
		  			}
		  	 	}
		  		break;
		  	case REQUEST_PATH_CAMERA://照相后
		  		if(RESULT_OK==resultCode){
		  			try{
		  				ContentResolver cr=this.getContentResolver();
		  	 	  	    
		  	 	  		String strFilePath=getPathImagePath()+".jpg";//路径图片保存路径
			  	 	    BitmapFactory.Options options = new BitmapFactory.Options(); 
			  	 	    // Reads the photo that the camera wrote to picOutPutUri, which the line
			  	 	    // menu had set to this path's picture file.
			  	 	    BitmapUtil.decodeBounds(cr, picOutPutUri, options);
			  	 		options.inSampleSize = calculateInSampleSize(options, mWidth, mHeight);
			  	 		options.inJustDecodeBounds = false;
		  	 			Bitmap bmp=BitmapFactory.decodeStream(cr.openInputStream(picOutPutUri), null, options);
			  	 	    if(bmp!=null){
			  	 	    	
				  	 		int width=bmp.getWidth();
				  	 		int height=bmp.getHeight();
				  	 		int newWidth=mWidth;
				  	 		int newHeight=mHeight;
				  	 		float scaleWidth=((float)newWidth)/width;
				  	 		float scaleHeight=((float)newHeight)/height;
				  	 		Matrix matrix = new Matrix();  
				  	 		matrix.postScale(scaleWidth, scaleHeight);
				  	 		Bitmap resizedBitmap=Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
				  	 		BitmapUtil.saveBitmapToSDCard(resizedBitmap,strFilePath);
				  	 		
				  	 		int index=m_sketchPad.getSelectPathIndex();
				  	 	    String line_id;
				  	 	    String arc_id;
				  	 	    
				  	 	    ContentValues values=new ContentValues();
				  	 	    values.put("bmp_url", strFilePath);
				  	 	    
				  	 	    if(m_sketchPad.getOperateStatus()=="Edit Delete Line"){
				  	 	    	line_id=m_sketchPad.getLineList().get(index).getLineId();
				  	 	    	m_sketchPad.getLineList().get(index).setBmpUrl(strFilePath);
				  	 	    	if(isBmpSketch){
				  	 	    		dbOpenHelp.update("sketchDataInfoTable", values, "line_id='" + line_id + "'", null);
				  	 	    	}else{
				  	 	    		dbOpenHelp.update("sketchDataInfoTable2", values, "line_id='" + line_id + "'", null);
				  	 	    	}
				  				
				  				m_sketchPad.updateOneIconRect(line_id, strFilePath);
				  				
				  				for(int i=0;i<m_sketchPad.getDataList().size();i++){
				  					SketchDataInfo dataInfo=m_sketchPad.getDataList().get(i);
				  					if(line_id.equals(dataInfo.getLineId())){
				  						m_sketchPad.getDataList().get(i).setBmpUrl(strFilePath);
				  						break;
				  					}
				  				}
				  	 	    }else{
				  	 	    	arc_id=m_sketchPad.getArcList().get(index).getArcId();
				  	 	    	m_sketchPad.getArcList().get(index).setBmpUrl(strFilePath);
				  	 	    	if(isBmpSketch){
				  	 	    		dbOpenHelp.update("sketchDataInfoTable", values, "line_id='" + arc_id + "'", null);
				  	 	    	}else{
				  	 	    		dbOpenHelp.update("sketchDataInfoTable2", values, "line_id='" + arc_id + "'", null);
				  	 	    	}
				  				
				  				m_sketchPad.updateOneIconRect(arc_id, strFilePath);
				  				
				  				for(int i=0;i<m_sketchPad.getDataList().size();i++){
				  					SketchDataInfo dataInfo=m_sketchPad.getDataList().get(i);
				  					if(arc_id.equals(dataInfo.getLineId())){
				  						m_sketchPad.getDataList().get(i).setBmpUrl(strFilePath);
				  						break;
				  					}
				  				}
				  	 	    }
				  	 	    m_sketchPad.redo();
			  	 	    }
		  	 		}catch(Exception e){
		  				e.printStackTrace();
		  				Trace.e("XX34异常+++++"+e.getMessage());
		  				Toast.makeText(this, getString(R.string.load_picture_failed), Toast.LENGTH_SHORT).show();
		  			}
		  		}
		  		break;
	  }
	}	

	/**
	 * The background file name is the bare sketch id; getBackGroundPath adds the directory and
	 * callers add ".jpg".
	 */
	public String getSketchFileName(){
		return m_sketchPad.getSketchId();
	}
	
	/**
	 * Builds "camera_<sketch id>_<path id>" for bitmap sketches and "sketch_<sketch id>_<path id>"
	 * for vector ones; for example, sketch id 12 with line id 7 gives camera_12_7. The selected
	 * index must be valid for the list chosen by the operate status.
	 */
	public String getPathImageName(){
		String strFileName="";
		if(isBmpSketch){
			strFileName="camera_"+m_sketchPad.getSketchId();
		}else{
			strFileName="sketch_"+m_sketchPad.getSketchId();
		}
		int index=m_sketchPad.getSelectPathIndex();
		if(m_sketchPad.getOperateStatus()=="Edit Delete Line"){
			LineInfo lineInfo=m_sketchPad.getLineList().get(index);
			strFileName+="_";
			strFileName+=lineInfo.getLineId();
		}else{
			ArcInfo arcInfo=m_sketchPad.getArcList().get(index);
			strFileName+="_";
			strFileName+=arcInfo.getArcId();
		}
		
		return strFileName;
	}
	
	/**
	 * 获取背景图片路径
	 * @return
	 */
	public String getBackGroundPath(){
		// The icon directory is created on first use; backgrounds and path pictures share it and
		// are kept apart only by their file names.
		String strDir=Constant.SDCARD+"icon/";
		String strFileName = getSketchFileName();
		File file = new File(strDir);
		if(!file.exists()){
			file.mkdirs();
		}
		return strDir+strFileName;
	}
	
	/**
	 * 获取路径图片路径
	 * @return
	 */
	public String getPathImagePath(){
		String strDir=Constant.SDCARD+"icon/";
		String strFileName = getPathImageName();
		File file = new File(strDir);
		if(!file.exists()){
			file.mkdirs();
		}
		return strDir+strFileName;
	}
	 
	public DBOpenHelper getDbOpenHelp() {
		return dbOpenHelp;
	}

	public void setDbOpenHelp(DBOpenHelper dbOpenHelp) {
		this.dbOpenHelp = dbOpenHelp;
	}
	/**
	 * 切换是否连上蓝牙设备。即若已连上，则断开；如果没连上，则启动扫描浮窗
	 */
	private void switchBluetoothDevice()
	{
		// Three cases. Open and flagged: close the port and clear the flag, so didClosePort shows
		// the disconnect text. Not flagged: set the flag and open the search screen. Flagged but
		// not open, as while a connect is pending: nothing happens.
		if (isPortOpen&&blueToothFlag)
		{
			Trace.i("click close blue tooth");
    		util.closePort();
    		blueToothFlag = false;
		}
		else if(!blueToothFlag)
		{
			Trace.i("click open blue tooth");
			blueToothFlag = true;
    		Intent bloIntent = new Intent(MeasureActivity.this,BloothActivity.class);//跳到蓝牙连接界面
    		startActivityForResult(bloIntent, REQUEST_SEARCH_DEVICE);
		}
	}
	/**
	 * Returns 1 when the image fits, otherwise the smaller of the two rounded ratios. For example,
	 * a 3000 high by 4000 wide image against 1920 by 1080 gives round(1.56)=2 and round(3.70)=4,
	 * so 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// 取宽、高缩放比例中较小的一个作为inSampleSize
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	@Override
	public void onClick(View v) {//点击按钮的响应方法
		// Each tool has two buttons, a plain one that switches it on and a "1" one that switches
		// it off; both ids reach the same handler, which tells them apart by id.
		switch(v.getId()){
		case R.id.EyeBtn:
		case R.id.Eye1Btn:
			onEyeBtnClick(v);
			break;
		case R.id.LineBtn:
		case R.id.Line1Btn:
			onLineBtnClick(v);
			break;
		case R.id.roundBtn:
		case R.id.round1Btn:
			onRoundBtnClick(v); 
			break;
		case R.id.noteBtn:
		case R.id.note1Btn:
			onNoteBtnClick(v);
			break;
		case R.id.measBtn:					 //进行测量
			onMeasureClick(v);
			break;
		case R.id.undoBtn:					//撤销
			onUndoClick(v);
			break;
		case R.id.sketchNameView:
			onSketchNameClick(v);
			break;
		case R.id.share:
			onExportPdfClick(v);
			break;	
		}
	}

	/**
	 * The dialog's EditText is handed to DlgNameClickOk, which reads it only when OK is pressed.
	 */
	private void onSketchNameClick(View v) {
		final EditText nameEditText=new EditText(this);
		nameEditText.setText("");
		AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(R.string.new_sketchname).setView(nameEditText);
		builder.setPositiveButton(R.string.alert_dialog_ok, new DlgNameClickOk(nameEditText));//点击确定按钮
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DlgNameClickCancel());//点击取消按钮,无事发生
		builder.show();
	}
	
	public class DlgNameClickOk implements DialogInterface.OnClickListener {
		private EditText editText;
		
		public DlgNameClickOk(EditText editText){
			this.editText=editText;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			String Name=editText.getText().toString();
			// An empty name is ignored; otherwise the database, the field, sketchInfo and the
			// title change together.
			if (!Name.equals("")) {
				changeSketchName(Name);
				sketchName=Name;
				sketchInfo.setSketchName(Name);
				sketchNameView.setText(sketchName);
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * 取消更改草图名称
	 */
	public class DlgNameClickCancel implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Writes through the raw database from getDB rather than the helper's update; only the current
	 * sketch_id's row in the table for this sketch kind changes.
	 */
	public void changeSketchName(String name) {
		ContentValues values = new ContentValues();
		values.put("sketch_name", name);
		if (isBmpSketch) {
			dbOpenHelp.getDB().update("sketchInfoTable", values, "sketch_id='" + sketch_id + "'", null);
		} else {
			dbOpenHelp.getDB().update("sketchInfoTable2", values, "sketch_id='" + sketch_id + "'", null);
		}
	}

	protected void onEyeBtnClick(View v) {
		// EyeBtn and Eye1Btn replace each other on screen, so the visible one shows the current
		// eye state, which is passed to the pad before it redraws.
		if(v.getId()==R.id.EyeBtn)
		{
			eyeBtn.setVisibility(View.GONE);
			eye1Btn.setVisibility(View.VISIBLE);
			m_sketchPad.setEyeFlag(false);  //测量状态中，眼睛去掉
			m_sketchPad.redo();
		}else if(v.getId()==R.id.Eye1Btn)
		{
			eye1Btn.setVisibility(View.GONE);
			eyeBtn.setVisibility(View.VISIBLE);
			m_sketchPad.setEyeFlag(true);
			m_sketchPad.redo();
		}
	}

	protected void onLineBtnClick(View v) {
		
		if(v.getId()==R.id.LineBtn)
		{
			switchPenMode(SketchPadView.DRAW_LINE);
		}else if(v.getId()==R.id.Line1Btn)
		{
			switchPenMode(SketchPadView.DRAW_NONE);
		}
	}

	protected void onRoundBtnClick(View v) {
		
		if(v.getId()==R.id.roundBtn)
		{
			switchPenMode(SketchPadView.DRAW_ARC);
		}else if(v.getId()==R.id.round1Btn)
		{	
			switchPenMode(SketchPadView.DRAW_NONE);         //笔功能关闭
		}
	}

	protected void onNoteBtnClick(View v) {
		if(v.getId()==R.id.noteBtn)
		{
			switchPenMode(SketchPadView.DRAW_TEXT);
		}else if(v.getId()==R.id.note1Btn)
		{
			switchPenMode(SketchPadView.DRAW_NONE);  //关闭
		}
	}
	
	/**
	 * 切换笔的状态
	 * @param status  1：line；2:round;3:note;0：all off
	 */
	public void switchPenMode(int status) {
		// At most one tool shows its active "1" button: the chosen one, or none for DRAW_NONE. Any
		// other status leaves both the buttons and the pad unchanged.
		if (status==SketchPadView.DRAW_LINE) {
			line1Btn.setVisibility(View.VISIBLE);
			lineBtn.setVisibility(View.GONE);
			roundBtn.setVisibility(View.VISIBLE);
			round1Btn.setVisibility(View.GONE);
			noteBtn.setVisibility(View.VISIBLE);
			note1Btn.setVisibility(View.GONE);
			m_sketchPad.setPaintSwitch(status);
		}else if(status==SketchPadView.DRAW_ARC) {
			round1Btn.setVisibility(View.VISIBLE);
			roundBtn.setVisibility(View.GONE);
			lineBtn.setVisibility(View.VISIBLE);
			line1Btn.setVisibility(View.GONE);
			noteBtn.setVisibility(View.VISIBLE);
			note1Btn.setVisibility(View.GONE);
			m_sketchPad.setPaintSwitch(status);
		}else if(status==SketchPadView.DRAW_TEXT) {
			note1Btn.setVisibility(View.VISIBLE);
			noteBtn.setVisibility(View.GONE);
			lineBtn.setVisibility(View.VISIBLE);
			line1Btn.setVisibility(View.GONE);
			roundBtn.setVisibility(View.VISIBLE);
			round1Btn.setVisibility(View.GONE);
			m_sketchPad.setPaintSwitch(status);
		}else if(status==SketchPadView.DRAW_NONE) {
			lineBtn.setVisibility(View.VISIBLE);
			line1Btn.setVisibility(View.GONE);
			roundBtn.setVisibility(View.VISIBLE);
			round1Btn.setVisibility(View.GONE);
			noteBtn.setVisibility(View.VISIBLE);
			note1Btn.setVisibility(View.GONE);
			m_sketchPad.setPaintSwitch(status);
		}
	}
	
	/**
	 * 切换UNDO按钮状态
	 * @param flag true为可用
	 */
	public void switchUndoBtnMode(boolean flag) {
		undoBtn.setEnabled(flag);
	}
	
	/**
	 * Opens the measurement list for this sketch, passing its id as "sketchid" together with the
	 * sketch kind.
	 */
	public void onListClick(View v) {
		Intent measureIntent = new Intent(this,MeasureListActivity.class);
		String id=m_sketchPad.getSketchId();
		measureIntent.putExtra("sketchid",id);
		measureIntent.putExtra("isBmpSketch",isBmpSketch);
		startActivity(measureIntent);
	}
	
	/**
	 * The chosen action comes back as a result code and is handled under
	 * REQUEST_CHANGE_BACKGROUND.
	 */
	public void onBackgroundClick(View v) {
		startActivityForResult(new Intent(this,SketchBackgroundActivity.class), REQUEST_CHANGE_BACKGROUND);
	}
	
	protected void onlineDeleteClick(View v) {
		int index=m_sketchPad.getSelectPathIndex();
		// -1 means no path is selected, so nothing is deleted.
		if(index!=-1){
			m_sketchPad.delete(index);
		}
	}
	
	/**
	 * Confirms an edit: redraws the pad, then restores the title bar and the pad layout through
	 * hiddenEditBar.
	 */
	protected void onlineGouClick(View v) {
		m_sketchPad.redo();
		hiddenEditBar(this);
	}
	
	/**
	 * 编辑路径
	 * @param v
	 */
	protected void onlineEditClick(View v) {
		String  name="";
        String  length="";
		String  gradient="";
		String  description="";

		// The selected index refers to the pad's line or arc list, while the matching data row is
		// found separately by id in the data list.
		final int     selectLineIndex = m_sketchPad.getSelectPathIndex();
        final String  pathId=m_sketchPad.getSelectPathId();
		
		SketchDataInfo dataInfo=null;
		int index=0;
		final ArrayList<SketchDataInfo> dataList=m_sketchPad.getDataList();
		
		// Finds the data row whose line_id equals the selected path id and takes the dialog's
		// starting values and its index from it.
		for(int i=0;i<dataList.size();i++){
			dataInfo  =dataList.get(i);
			String line_id=dataInfo.getLineId();
			if(pathId.equals(line_id)){
			    name=dataInfo.getItemName();
			    length=dataInfo.getMeasureData();
			    gradient=dataInfo.getGradient();
			    description=dataInfo.getDescription();
			    index=i;
			    break;
			}
		}
		final int selectedDataIndex=index;
		final SketchDataInfo dataInfo2=dataInfo;
		
		final Dialog d = new Dialog(this);
		// Closing by either button redraws the pad and restores the normal layout.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				m_sketchPad.redo();
				hiddenEditBar(MeasureActivity.this);
			}
		});
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dl_line_edit);
		final EditText lineEditName = (EditText) d.findViewById(R.id.lineEditName);
		final EditText lineEditLength = (EditText) d.findViewById(R.id.lineEditLength);
		final EditText lineEditGradient = (EditText) d.findViewById(R.id.lineEditGradient);
		final EditText lineEditDescription = (EditText) d.findViewById(R.id.lineEditDescription);
		lineEditName.setText(name);
		lineEditLength.setText(length);
		lineEditGradient.setText(gradient);
		lineEditDescription.setText(description);
		
		Button cancelButton = (Button) d.findViewById(R.id.lineEditCancel);
		Button okButton = (Button) d.findViewById(R.id.lineEditOk);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {
						d.dismiss();
					}
				});
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {
						String pathName=lineEditName.getText().toString();
						String pathLength=lineEditLength.getText().toString();
						String pathGradient=lineEditGradient.getText().toString();
						String pathDescription=lineEditDescription.getText().toString();
						
						// values go to the shared data table, and values2 carries only the length
						// to the line or arc table; both are keyed by the selected path id.
						ContentValues values=new ContentValues();
						values.put("item_name", pathName);
						values.put("measure_data", pathLength);
						values.put("gradient",pathGradient);
						values.put("description", pathDescription);
						
						ContentValues values2=new ContentValues();
						values2.put("length", pathLength);
						
						// The cached data row and the matching LineInfo or ArcInfo are also
						// updated in memory, so the pad shows the edit without reloading.
						dataInfo2.setItemName(pathName);
						dataInfo2.setMeasureData(pathLength);
						dataInfo2.setGradient(pathGradient);
						dataInfo2.setDescription(pathDescription);
						dataList.set(selectedDataIndex, dataInfo2);
						
						// The operate status decides whether the path is a line or an arc, the
						// same test that the picture handlers use.
						if(m_sketchPad.getOperateStatus()=="Edit Delete Line"){
							if(isBmpSketch){
								dbOpenHelp.update("sketchDataInfoTable", values, "line_id='" + pathId + "'", null);
								dbOpenHelp.update("lineInfoTable", values2, "line_id='" + pathId + "'", null);
							}else{
								dbOpenHelp.update("sketchDataInfoTable2", values, "line_id='" + pathId + "'", null);
								dbOpenHelp.update("lineInfoTable2", values2, "line_id='" + pathId + "'", null);
							}
							
							LineInfo lineInfo = m_sketchPad.getLineList().get(selectLineIndex);
							lineInfo.setName(pathName);
							lineInfo.setLength(pathLength);
							lineInfo.setGradient(pathGradient);
							lineInfo.setDescription(pathDescription);
							m_sketchPad.getLineList().set(selectLineIndex, lineInfo);
						}else{
							if(isBmpSketch){
								dbOpenHelp.update("sketchDataInfoTable", values, "line_id='" + pathId + "'", null);
								dbOpenHelp.update("arcInfoTable", values2, "arc_id='" + pathId + "'", null);
							}else{
								dbOpenHelp.update("sketchDataInfoTable2", values, "line_id='" + pathId + "'", null);
								dbOpenHelp.update("arcInfoTable2", values2, "arc_id='" + pathId + "'", null);
							}
							
							ArcInfo arcInfo = m_sketchPad.getArcList().get(selectLineIndex);
							arcInfo.setName(pathName);
							arcInfo.setLength(pathLength);
							arcInfo.setGradient(pathGradient);
							arcInfo.setDescription(pathDescription);
							m_sketchPad.getArcList().set(selectLineIndex, arcInfo);
						}
						d.dismiss();
					}
				});
		d.show();
	}
	
	/**
	 * 点击线路的响应方法
	 */
	protected void onLineClick() {
		// Menu for the selected path, offering delete, edit, pick a picture or take one; each
		// choice closes the menu, and its dismiss listener redraws the pad.
		final Dialog dialog = new Dialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { //退出对话框的处理
			public void onDismiss(DialogInterface dialog) {
				m_sketchPad.redo();
			}
		});

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);				//设置无标题
		dialog.setContentView(R.layout.line_menu_dialog);				//设置Contentview
		deletePathView=(ImageView)dialog.findViewById(R.id.line_menu_delete);
		editPathView=(ImageView)dialog.findViewById(R.id.line_menu_edit);
		photoPathView=(ImageView)dialog.findViewById(R.id.line_menu_photo);
		cameraPathView=(ImageView)dialog.findViewById(R.id.line_menu_camera);
		deletePathView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onlineDeleteClick(v);
				dialog.dismiss();
			}
		});
		editPathView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onlineEditClick(v);
				dialog.dismiss();
			}
		});
		photoPathView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent();  
            	i.setType("image/*");
            	i.setAction(Intent.ACTION_GET_CONTENT);
            	Intent wrapperIntent=Intent.createChooser(i, null);
            	// The picked image returns under REQUEST_PATH_PHOTO, which reads the pad's
            	// selection at that moment, so the selection must not change meanwhile.
            	startActivityForResult(wrapperIntent, REQUEST_PATH_PHOTO);
            	dialog.dismiss();
			}
		});
		cameraPathView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  //构造一个摄像头的意图
   	           	// The camera writes straight to this path's picture file; REQUEST_PATH_CAMERA then
   	           	// decodes, scales and rewrites it.
   	           	picOutPutUri = Uri.fromFile(new File(getPathImagePath()+".jpg"));
   	           	i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, picOutPutUri);
   	           	startActivityForResult(i, REQUEST_PATH_CAMERA);      
			}
		});
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.RIGHT);  //设置对话框界面靠右
		dialog.show();

	}
	
	protected void onPathIconClick(String bmp_url) {
		final Dialog dialog = new Dialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { //退出对话框的处理
			public void onDismiss(DialogInterface dialog) {
				m_sketchPad.redo();
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);				//设置无标题
		dialog.setContentView(R.layout.path_image_dialog);					//设置Contentview
		pathImageView=(ImageView)dialog.findViewById(R.id.path_image_view);
		BitmapFactory.Options options=new BitmapFactory.Options();
		// Decoded at half width and height to save memory in the preview; a failed decode gives
		// null and leaves the image empty.
		options.inSampleSize = 2;
		Bitmap bmp=BitmapFactory.decodeFile(bmp_url, options);
		pathImageView.setImageBitmap(bmp);
		pathImageView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);  //设置对话框界面居中
		dialog.show();
	}

	/**
	 * UNDO事件
	 * @param v
	 */
	protected void onUndoClick(View v) { // 撤销操作
		m_sketchPad.undo();
		// After the undo, the button stays enabled only while the pad still has something to undo.
		undoBtn.setEnabled(m_sketchPad.canUndo());
	}
	
	/**
	 * 测量按钮事件
	 * @param v
	 */
	protected void onMeasureClick(View v) { // 测量操作
		// Sends the text "dt" followed by CR, LF and a NUL byte; the reading arrives later through
		// didPackageReceived and updateUiObject.
		String cmd="dt\r\n\0";
		util.writePort(cmd.getBytes());
	}

	/**
	 * 导出PDF按钮事件
	 * @param v
	 */
	protected void onExportPdfClick(View v) {
		// Runs the export off the UI thread; the task shows its own progress dialog, separate from
		// the connect dialog.
		new PdfExportTask().execute();
	}
	
	protected Bitmap rotateIfNeeded(Bitmap bitmap) {
		Matrix matrix = null;
		// Bitmaps wider than they are high are rotated by 90 degrees, so 4000x3000 becomes
		// 3000x4000; other bitmaps go through createBitmap with a null matrix.
		if (bitmap.getWidth() > bitmap.getHeight()) { //旋转90度
			matrix = new Matrix();
			matrix.postRotate(90.0F);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
	}
	
	protected void hiddenEditBar(MeasureActivity measureActivity) {
		// Shows the title bar again and lays the pad out with wrap-content size between titleBar
		// and text_bottom.
		measureActivity.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW, R.id.titleBar);
		p.addRule(RelativeLayout.ABOVE, R.id.text_bottom);
		measureActivity.findViewById(R.id.sketchpad).setLayoutParams(p);
	}
	
	/**
	 * onPreExecute shows a dialog, doInBackground gathers the pad image and the sketch's data rows
	 * for the PDF writer, and onPostExecute hides the dialog and offers a PDF viewer.
	 */
	class PdfExportTask extends AsyncTask<Object, Object, Object> {
		private String url;
		private ProgressDialog progressDialog;// 进度对话框

		public PdfExportTask() {
		}

		protected Object doInBackground(Object[] params) {
			Bitmap sketchBitmap = m_sketchPad.getHoldImage();
			// The file is named after the sketch name, so exporting again, or exporting another
			// sketch with the same name, uses the same path.
			url = Constant.SDCARD + "PDF/" + sketchName + ".pdf";
			Trace.i("url=======" + url);
			File pdfFile = new File(url);
			if (!pdfFile.getParentFile().exists()) {
				pdfFile.getParentFile().mkdirs(); // 创建一个文件夹
			}
			String sql;
			Cursor cs;
			ArrayList<SketchDataInfo> sketchDataInfoList = new ArrayList<SketchDataInfo>();
			// The rows are read fresh from the database, not taken from the pad's cached data
			// list.
			if(isBmpSketch){
				sql="select * from sketchDataInfoTable where sketch_id='"+sketch_id+"'";
			}else{
				sql="select * from sketchDataInfoTable2 where sketch_id='"+sketch_id+"'";
			}
			cs=dbOpenHelp.rawQuery(sql,null);
			if(cs.getCount()>0){
				while(cs.moveToNext()){
					SketchDataInfo sketchDataInfo=new SketchDataInfo(cs);
					sketchDataInfoList.add(sketchDataInfo);
				}
			}
			cs.close();
			
			// The writer receives the path, the rows, the pad image and the name; the image is
			// recycled right after it returns.
			new PDFWriterDemo(MeasureActivity.this, url, sketchDataInfoList, sketchBitmap,sketchInfo.getSketchName());
			sketchBitmap.recycle();
			return null;
		}

		public void onPostExecute(Object result) {
			progressDialog.cancel();// 进度对话框消失
			Toast.makeText(MeasureActivity.this, getString(R.string.create_pdf_success)+url,Toast.LENGTH_SHORT).show();
			Intent viewIntent = new Intent();
			// The result is opened through a chooser as a file URI with the PDF MIME type.
			Uri pdfUri = Uri.fromFile(new File(url));
			viewIntent.setDataAndType(pdfUri, "application/pdf");
			viewIntent.setAction(Intent.ACTION_VIEW);
			MeasureActivity.this.startActivity(Intent.createChooser(viewIntent, "PDF-Reader"));
		}

		public void onPreExecute() {
			progressDialog = new ProgressDialog(MeasureActivity.this);
			progressDialog.setMessage(getString(R.string.creating_pdf));
			progressDialog.show();
		}
	}	
	
	public void AddOneNote(float X,float Y){
		NoteInfo noteInfo=new NoteInfo();
        String StartX =String.valueOf(X);
		String StartY =String.valueOf(Y);
		String note="";
		Cursor Cs;
		String sql;
		if(isBmpSketch){
			sql="select * from sketchNoteTable;";
		}else{
			sql="select * from sketchNoteTable2;";
		}
		Cs=dbOpenHelp.rawQuery(sql,null);
		if(Cs!=null){
			String note_id="";
			// The new id comes from the first column of the last row plus one, or from 1 for an
			// empty table, counted across every sketch in this kind's note table; for example, a
			// last value of 5 gives formatCode("Note","6").
			if(Cs.getCount()==0){
				note_id=SketchPadView.formatCode("Note","1");
			}else{
				Cs.moveToLast();  
				note_id=SketchPadView.formatCode("Note",Integer.valueOf(Cs.getInt(0) + 1).toString());				
			}
			Cs.close();
			noteInfo.setNoteId(note_id);
			noteInfo.setSketchId(sketch_id);
			noteInfo.setStartX(StartX);
			noteInfo.setStartY(StartY);
			noteInfo.setNote(note);
			
			final EditText noteEditText=new EditText(this);
			noteEditText.setText("");
			AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(R.string.new_note).setView(noteEditText);
			builder.setPositiveButton(R.string.alert_dialog_ok, new DlgNoteClickOk(noteEditText,noteInfo));//点击确定按钮
			builder.setNegativeButton(R.string.alert_dialog_cancel, new DlgNoteClickCancel());//点击取消按钮
			builder.show();
		}
	}
	
	/**
	 * 获取截图保存路径
	 * @return
	 */
	private String getSaveImagePath(){
		// Screenshots are stored per sketch id, without an extension, in ListShot or ListShot2
		// according to the sketch kind.
		String strDir=Constant.SDCARD;
		if(isBmpSketch){
			strDir+="ListShot/";
		}else{
			strDir+="ListShot2/";
		}
		File file = new File(strDir);
		if(!file.exists()){
			file.mkdirs();
		}
		return strDir+sketchInfo.getSketchId();
	}
	
	/**
	 * 保存当前界面截图
	 */
	private void saveShotToFile(){
		Bitmap bmp=BitmapUtil.myShot(this);
		// The shot is taken before the storage check; if external storage is not mounted, nothing
		// is written, and otherwise the PNG replaces the previous file.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			String fileFullName=getSaveImagePath();
			File file=new File(fileFullName);
			if(!file.exists()){
				try{
					file.createNewFile();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			try{
				FileOutputStream fos=new FileOutputStream(file);
				if(fos!=null){
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				}
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	public class DlgNoteClickOk implements DialogInterface.OnClickListener {
		private EditText editText;
		private NoteInfo noteInfo;
		
		public DlgNoteClickOk(EditText editText,NoteInfo noteInfo){
			this.editText=editText;
			this.noteInfo=noteInfo;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			String insert_note_data;
			if(isBmpSketch){
				insert_note_data="insert into sketchNoteTable (note_id,sketch_id,startX,startY,note) values (?,?,?,?,?)";
			}else{
				insert_note_data="insert into sketchNoteTable2 (note_id,sketch_id,startX,startY,note) values (?,?,?,?,?)";
			}
			String note=editText.getText().toString();
		    // An empty note is ignored and the pen stays in note mode. Otherwise the note joins
		    // the pad's note list and its id joins recList, the row is inserted, the pen is
		    // switched off and undo is enabled.
		    if(!note.isEmpty()){
		    	String note_id=noteInfo.getNoteId();
		        String sketch_id=noteInfo.getSketchId();
			    String StartX =noteInfo.getStartX();
			    String StartY =noteInfo.getStartY();
			    noteInfo.setNote(note);
			    
			    m_sketchPad.getNoteList().add(noteInfo);
		        m_sketchPad.getRecList().add(note_id);
		        dbOpenHelp.execSQL(insert_note_data,new String[]{note_id,sketch_id,StartX,StartY,note });
		    	switchPenMode(SketchPadView.DRAW_NONE);
		    	switchUndoBtnMode(true);
		    	m_sketchPad.redo();
		    }	 
			dialog.dismiss();
		}
	}
	
	/**
	 * 取消对话框
	 * @ClassName: DlgNoteClickCancel 
	 */
	public class DlgNoteClickCancel implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which){
			// Cancelling also switches the note pen off, unlike an empty OK.
			switchPenMode(SketchPadView.DRAW_NONE);
			dialog.dismiss();
		}
	}
	
	/**
	 * 通过测量框移动开始画图
	 */
	public class measureOnTouch implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// Raw screen coordinates are used, with y shifted up by the head view's height plus 50
			// to place the text on the pad.
			int contentTop = findViewById(R.id.tutorial_head).getHeight();//头部视图的高度
			Rect r=new Rect();
			MeasureActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			int titleHeight = r.top;//视图的顶部离整个屏幕顶部的高度，包括状态栏和标题栏
			float measure_x,measure_y;
			measure_x=event.getRawX();
			measure_y=event.getRawY()-contentTop-50;
			 switch (action) {  
		      // DOWN picks the text under the finger and starts a move. MOVE updates the pad's
		      // measure position and redraws. UP ends the move, and the pad's current tool draws
		      // the selected text at the last tracked position.
		      case MotionEvent.ACTION_DOWN:  
		    	  measure_text.touchText(measure_x,measure_y);
		    	  m_sketchPad.set_TouchUp(false);
		    	  m_sketchPad.setMeasureMove(true);
				  break;
		      case MotionEvent.ACTION_MOVE:  
		    	  m_sketchPad.set_TouchUp(false);
		    	  m_sketchPad.setMeasureX(measure_x);	
		    	  m_sketchPad.setMeasureY(measure_y);
		    	  m_sketchPad.invalidate();
		    	  break;
		      case MotionEvent.ACTION_UP:  
		    	  float rectX = m_sketchPad.getMeasureX();
		    	  float rectY = m_sketchPad.getMeasureY();
		    	  m_sketchPad.set_TouchUp(true);
		    	  m_sketchPad.setMeasureMove(false);
					
		    	  m_sketchPad.getM_curTool().DrawMoveResult(m_sketchPad.getM_canvas(), measure_text.getSelectedText(), rectX, rectY);
		    	  m_sketchPad.invalidate();
		    	  break;
			 }
			// Returning true consumes every event, so the MeasureData view's own touch handling
			// never receives them.
			return true;
		}
	}
			
}
