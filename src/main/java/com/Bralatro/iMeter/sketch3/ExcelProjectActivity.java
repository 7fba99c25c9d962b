/*
 * Shows one project's measurement table and fills its cells from a Bluetooth LE meter.
 * setColumeName reads the column titles for model_id and sets columeNumber, and initProjectData
 * then rebuilds the rows of project_id from excelLineTable, so the two must run in that order. The
 * cells live in one flat columeList, with LineList holding the matching line_id for each row. The
 * measure button sends a command, and didPackageReceived decodes the reply into the focused cell.
 * Leaving saves the cells to the database and writes a screenshot, while the share button exports
 * a PDF in the background.
 */
package com.Bralatro.iMeter.sketch3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.ACSUtility;
import com.Bralatro.iMeter.sketch3.util.ACSUtility.IACSUtilityCallback;
import com.Bralatro.iMeter.sketch3.util.BitmapUtil;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.PDFWriterDemo;
import com.Bralatro.iMeter.sketch3.util.SketchXmlTools;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ExcelProjectActivity extends Activity{
	private TextView backBtn;
	private TableLayout tableLayout;
	private Button measBtn;
	private ImageView bleBtn;
	private ImageView addBtn, shareBtn; 
	private TextView prjNameView;
	private String project_id;
	private String project_name;
	private String model_id;
	private DBOpenHelper dbOpenHelp;
	/**
	 * line_id of each displayed row, in display order; entry i belongs to the cells of row i in
	 * columeList.
	 */
	private ArrayList<String> LineList = new ArrayList<String>();
	/**
	 * Row-major cells: row i, column j sits at index columeNumber*i+j, and each addRow appends
	 * exactly columeNumber entries.
	 */
	private ArrayList<EditText> columeList = new ArrayList<EditText>();
	/**
	 * Header views, trimmed by setColumeName to the first columeNumber entries.
	 */
	private ArrayList<TextView> titleList = new ArrayList<TextView>();
	private ACSUtility util;
	private Boolean isPortOpen;
	private BluetoothAdapter adapter;
	private BluetoothManager bluetoothManager;

	/**
	 * Last decoded packet, written by the port callback and read by updateUiObject on the UI
	 * thread.
	 */
	private String mReceivedData;
	private String deviceName;
	private SketchXmlTools tools;
	private final static int REQUEST_SEARCH_DEVICE = 0;
	private final static int REQUEST_ENABLE_BT = 1;
	private final static int RESULT_SUCCESS_CODE = 1;
	private final static int RESULT_FIAL_CODE = -1;
	/**
	 * Upper bound on columns; the header layout has this many title views.
	 */
	private static final int COLUME_NUMBER = 7;
	/**
	 * Number of columns in use, counted in setColumeName; stays 0 until then.
	 */
	private int columeNumber = 0;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.excel_project2);		
		// The launching intent must carry extras with project_id, project_name and model_id.
		Bundle bun=this.getIntent().getExtras();	
		project_id=bun.getString("project_id");		
		project_name=bun.getString("project_name");
		model_id=bun.getString("model_id");
		
        tools = new SketchXmlTools(this);
        // Restores the connection state and device name persisted by SketchXmlTools, so the icon
        // reflects an earlier connection.
        isPortOpen = tools.get_bluetooth_status();
        deviceName = tools.get_remote_address();
        mReceivedData = new String();
		util = ACSUtility.getInstance();
		util.init(getApplicationContext(), userCallback);  
		
		tableLayout = (TableLayout) findViewById(R.id.project_table);
		backBtn=(TextView)findViewById(R.id.backId);
		measBtn=(Button)findViewById(R.id.btnMeas);		
		bleBtn=(ImageView)findViewById(R.id.blooth);		
		addBtn = (ImageView)findViewById(R.id.refreshs);	
		shareBtn = (ImageView)findViewById(R.id.share);
		bleBtn.setVisibility(View.VISIBLE);		
		if (isPortOpen == true)
			bleBtn.setImageResource(R.drawable.bluetooth_a);
		prjNameView = (TextView) findViewById(R.id.sketchNameView);
		// columeNumber must be set here before initProjectData builds rows with it.
		setColumeName();
		initProjectData();
		addBtn.setBackgroundResource(R.drawable.add_sketch);
		addBtn.setVisibility(View.VISIBLE);
		prjNameView.setText(project_name);
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothManager.getAdapter();
		// Without an adapter or LE support the activity finishes before any listener is attached.
		if (adapter == null) {
			Toast.makeText(this, "手机不支持蓝牙", Toast.LENGTH_LONG).show();
	    	finish();
		} else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
			Toast.makeText(this, "手机不支持BLE设备", Toast.LENGTH_LONG).show();
	    	finish();
		} else {
			backBtn.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					saveProjectData();		
					saveShotToFile();
					finish();
				}
			});
			
		
			bleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!adapter.isEnabled()) {
			            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					} else {
						switchBluetoothDevice();
					}
				}	
			});
					
			addBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {						
					// A new row is added only when every cell of the last row has text; for
					// example with columeNumber 3 and six cells, indices 5, 4 and 3 are checked.
					if (columeList.size() >= columeNumber) {  //判断表格行数
						boolean rowFilled = true;
						for (int i = 0; i < columeNumber; i++) {  //判断当前表格有无空格
							if (columeList.get(columeList.size() - 1 - i).getText().toString().equals("")) {
								rowFilled = false;
								break;
							}
						}
						if (rowFilled) {
							createNewLine();
							addRow();
						} else
							Toast.makeText(ExcelProjectActivity.this, getString(R.string.input_currrent_row), Toast.LENGTH_SHORT).show();
					}
			}});
			
			shareBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					new PdfExportTask().execute();
				}
				
			});
			
			measBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The reply comes back asynchronously through didPackageReceived, not from
					// this write.
					String cmd = "dt\r\n\0";
					util.writePort(cmd.getBytes());
				}
				
			});
         } // else
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
    	super.onActivityResult(requestCode, resultCode, data);    
        switch (requestCode) {
    	    case REQUEST_SEARCH_DEVICE:
    	    	if (resultCode == RESULT_SUCCESS_CODE) {
    	    		// openPort reports its outcome later in didOpenPort, which is where isPortOpen
    	    		// becomes true.
    	    		BluetoothDevice device = data.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
    	            deviceName = device.getName(); 
    	            
    	            ACSUtility.blePort port = util.new blePort(device);
    	            util.openPort(port);
    	    	} else if (resultCode == RESULT_FIAL_CODE) {
    	    		isPortOpen = false;
    	        	Toast.makeText(this, getString(R.string.no_device_selection), Toast.LENGTH_SHORT).show();
    	    	}
    	    	break;
    	    case REQUEST_ENABLE_BT:
    	        // RESULT_OK: the user agreed to turn Bluetooth on.
    	        if (resultCode == RESULT_OK) {
    	        	Toast.makeText(this, getString(R.string.open_bluetooth_success), Toast.LENGTH_SHORT).show();
    	        	// Once Bluetooth is on, continue with the connect/disconnect step the user
    	        	// asked for.
    	        	switchBluetoothDevice();
    	        } else if (resultCode == RESULT_CANCELED) {
    	        	Toast.makeText(this, getString(R.string.open_bluetooth_failed), Toast.LENGTH_SHORT).show();
    	        }
    	    	break;
    	    default:
    	    	break;
        } // switch
    } // onActivityResult
	
	/**
	 * dataType 0 refreshes the connection icon and enables the measure button only while
	 * connected; dataType 1 copies the received value into whichever cell has focus.
	 */
	private void updateUiObject(int dataType) {
		if (dataType == 0) {
			if (isPortOpen) {
				bleBtn.setImageResource(R.drawable.bluetooth_a);
				measBtn.setEnabled(true);
			} else {
				bleBtn.setImageResource(R.drawable.bluetooth);
				measBtn.setEnabled(false);
			}	
		} else if (dataType == 1) {
			if (isPortOpen) {
				for (int i = 0; i < columeList.size(); i ++) {
					if (columeList.get(i).hasFocus()) {
						// Keeps only the text before the first carriage return, so "12.345m\r\n"
						// becomes "12.345m".
						String s[] = mReceivedData.split("\r");
						columeList.get(i).setText(s[0]);
					}
				}
			} 
		}
	}
	
	private IACSUtilityCallback userCallback=new IACSUtilityCallback(){
		@Override
		public void utilReadyForUse() {
		}
		@Override
		public void didFoundPort(ACSUtility.blePort port) {
		}
		@Override
		public void didFinishedEnumPorts() {
		}
		@Override
		public void didOpenPort(ACSUtility.blePort port, Boolean status) {
			// A failed open (status false) leaves the port closed and announces nothing.
			isPortOpen = status;
			// Persisting the status lets the next onCreate restore it.
			tools.set_bluetooth_status(status);
			if (status) {
				tools.set_remote_address(deviceName);
				Toast.makeText(ExcelProjectActivity.this, getString(R.string.connetive) + deviceName, Toast.LENGTH_SHORT).show();
			}
            // The callback may arrive off the UI thread, so view updates are posted.
            runOnUiThread(new Runnable(){		            	    
				@Override
				public void run() {
					updateUiObject(0);
				}});
		}
		@Override
		public void didClosePort(ACSUtility.blePort port) {
			
			isPortOpen = false;
			tools.set_bluetooth_status(false);
			// Like didOpenPort, this may arrive off the UI thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					updateUiObject(0);
				}});
		}
		@Override
		public void heartbeatDebug() {
			
		}
		@Override
		public void didPackageReceived(ACSUtility.blePort port, byte[] buffer) {
			// Devices whose name lacks "D8" send plain text; "D8" devices send binary packets
			// decoded below.
			if (deviceName.contains("D8") != true) {
                mReceivedData = new String(buffer);  
			}
			else {
				// Error packet: 'e','r' followed by a big-endian 16-bit code, so bytes 0x01,0x02
				// give "error258".
				if (buffer[0] == 'e' && buffer[1] == 'r') {
					mReceivedData = "error";
	                int tempInt = 0;
	                tempInt = ((buffer[2] << 8) & 0xFF00) | (buffer[3] & 0xFF);
                    mReceivedData += String.valueOf(tempInt);
	            } else {
	            	float tempFloat1 = 0;
	                int tempInt = 0;
	                // Four bytes form a big-endian int; masking after each shift stops negative
	                // bytes from sign-extending. For example 0x00,0x00,0x30,0x39 gives 12345, then
	                // 12.345, then "12.345m".
	                tempInt = (buffer[0] << 24) & 0xFF000000;
	                tempInt |= (buffer[1] << 16) & 0xFF0000;
	                tempInt |=  (buffer[2] << 8) & 0xFF00;
	                tempInt |=  (buffer[3] & 0xFF);
	                tempFloat1 = tempInt;
	                tempFloat1 = tempFloat1 / 1000; 
	                mReceivedData = String.valueOf(tempFloat1);
	                mReceivedData += "m";
	            }
			}
			Trace.i("接收数据为++++++++++++++++++" + mReceivedData);
			runOnUiThread(new Runnable(){		            	    
				@Override
				public void run() {
					updateUiObject(1);
				}});
		}
		@Override
		public void didPackageSended(boolean status) {
			
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Same save-screenshot-finish sequence as the back button, after which the key still goes
    	// to the default handler.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {		
    		saveProjectData();
    		saveShotToFile();
    		finish();  
    	}
    	return super.onKeyDown(keyCode, event);
    }	
		
	private void initProjectData() {			
		dbOpenHelp = new DBOpenHelper(this);
		LineList.clear();
		columeList.clear();

		String sql = "select * from excelLineTable where project_id=?";
		// Rows come back in cursor order; each one adds a row of views first, so index i lines up
		// with LineList entry i.
		Cursor c = dbOpenHelp.rawQuery(sql, new String[] { String.valueOf(project_id) });
		if (c.getCount() > 0) {
			int i = 0;
			while (c.moveToNext()) {
				addRow();		
				LineList.add(c.getString(1));
				for (int j = 0; j < columeNumber; j++) {
					// Cursor columns are read by position, starting at column 3 for cell 0.
					columeList.get(columeNumber * i + j).setText(c.getString(j + 3));//注意j=3开始的参数与数据库列相对应
				}
				i++;
			}
		}
		else {
			// An empty project gets one blank row inserted at once, so saveProjectData has a
			// record to update.
			createNewLine();
			addRow();	
		}			
		c.close();
	}
	
	private void createNewLine() {
		String line_id = "";
		dbOpenHelp = new DBOpenHelper(this);	
		String sql = "select * from excelLineTable where project_id=?";
		Cursor mCursor = dbOpenHelp.rawQuery(sql, new String[] { String.valueOf(project_id) });		
		// The next id is column 0 of the last row plus one; if that is 4, the new id is "line5".
		// With no rows the id is "line1".
		if (mCursor.getCount() == 0) {	
			line_id = "line1";
		} else {
			mCursor.moveToLast();
			Integer id = mCursor.getInt(0);
			id++;	
			line_id = "line" + id.toString();
		}	
		mCursor.close();
		// Appended before the caller's addRow, keeping LineList and the rows of cells aligned.
		LineList.add(line_id);
		ContentValues values = new ContentValues();
		values.put("line_id", line_id);
		values.put("project_id", project_id);
		// Only the keys are inserted; cell values arrive later through saveProjectData's update.
		dbOpenHelp.insert("excelLineTable", null, values);		
	}

	private void saveProjectData() {
		dbOpenHelp = new DBOpenHelper(this);	
		ContentValues values = new ContentValues();
		// One update per row, matched on line_id and project_id; values is reused, and each put
		// overwrites the same column keys.
		int N = LineList.size();
		for(int i = 0; i < N; i++) {
			for (int j = 0; j < columeNumber; j++) {
				// Only the first columeNumber columns are written, named colume1 onward.
				values.put("colume" + (j + 1), columeList.get(columeNumber * i + j).getText().toString());			
			}
			dbOpenHelp.update("excelLineTable", values, "line_id=? and project_id=?",
					new String[] { String.valueOf(LineList.get(i)), String.valueOf(project_id) });			
		}
	}
	
	private void setColumeName() {
		for (int i = 0; i < COLUME_NUMBER; i++) {
			// Treats the seven header ids as consecutive, starting at R.id.colume1.
			int resId = R.id.colume1 + i;
			TextView mText = (TextView)findViewById(resId);
			titleList.add(mText);
		}
		dbOpenHelp = new DBOpenHelper(this);	
		String sql = "select * from excelModeTable where model_id=?";
		Cursor mCursor = dbOpenHelp.rawQuery(sql, new String[] { String.valueOf(model_id) });
		// Every matching row overwrites the titles, so the last one read is what is shown.
		while (mCursor.moveToNext()) {	
			for (int i = 0; i < COLUME_NUMBER; i++) {
				titleList.get(i).setText(mCursor.getString(i + 3));
			}
		}
		for (int i = 0; i < COLUME_NUMBER; i ++) {
			// A column counts when its title differs from the default string at R.string.colume1 +
			// i.
			if (!titleList.get(i).getText().equals(getString(R.string.colume1 + i)))
				columeNumber ++;
		}
		// With no custom titles, all seven columns are used.
		if (columeNumber == 0)
			columeNumber = COLUME_NUMBER;
		// Hides and drops the trailing headers whichever titles differed; with four custom titles,
		// headers 5 to 7 go.
		for (int i = 0; i < COLUME_NUMBER - columeNumber; i ++) {
			titleList.get(titleList.size() - 1).setVisibility(View.GONE);
			titleList.remove(titleList.size() - 1);
		}
		mCursor.close();
	}
	
	@SuppressWarnings("deprecation")
	private void addRow2() {
		TableRow mRow = new TableRow(this);
		EditText et;
        for(int i = 0; i < columeNumber; i++){
        	ViewGroup linearly = (ViewGroup) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate
        			(R.layout.edit_model_linelay, null); //得到layout布局中的view
        	et = new EditText(this);
			et.setText("");
			et.setTextSize(10);
			et.setBackground(null);
			columeList.add(et);
			linearly.addView(et);
        	mRow.addView(linearly);
        }
        tableLayout.addView(mRow);
	}
	
	/**
	 * Cells are appended to the end of columeList, so rows must be added in the same order as
	 * LineList entries.
	 */
	private void addRow() {
		TableRow mRow = new TableRow(this);
		mRow.setId(1);
		EditText et;
        for(int i = 0; i < columeNumber; i++){
        	et = new EditText(this);
			et.setText("");
			et.setTextSize(10);
			et.setBackgroundResource(R.drawable.table_frame2);
			columeList.add(et);
        	mRow.addView(et);
        }
        tableLayout.addView(mRow, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	private void switchBluetoothDevice() {
        // isPortOpen is cleared before didClosePort arrives; when closed, the device picker is
        // opened and its answer handled as REQUEST_SEARCH_DEVICE.
        if (isPortOpen) {
            Trace.i("click close blue tooth");
            isPortOpen = false;
            util.closePort();
        } else {
            Trace.i("click open blue tooth");
            Intent intent = new Intent(ExcelProjectActivity.this, BloothActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH_DEVICE);
        }
	}
	
	/**
	 * onPreExecute shows a progress dialog, doInBackground writes the PDF, and onPostExecute
	 * dismisses the dialog and offers a viewer.
	 */
	class PdfExportTask extends AsyncTask<Object ,Object ,Object> {
        
        private ProgressDialog progressDialog;
        private String url;
	
        @Override
        protected Object doInBackground(Object... params) {
            // 准备pdf数据
            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<String> contentList = new ArrayList<String>();
            int i;
            // Only the visible headers are exported; the cell texts follow in the same row-major
            // order as columeList.
            for (i = 0; i < titleList.size(); i++)
            	titles.add(titleList.get(i).getText().toString());
            for (i = 0; i < columeList.size(); i++) {
            	String text = columeList.get(i).getText().toString();
            	contentList.add(text);
            }
            // Each project exports to one fixed file named by its project_id, overwritten on each
            // export.
            url = Constant.SDCARD + "PDF/" + project_id + ".pdf";
            File pdfFile = new File(url);
            // Creates the PDF directory on first use.
            if(!pdfFile.getParentFile().exists())
                pdfFile.getParentFile().mkdirs();
            new PDFWriterDemo(ExcelProjectActivity.this, url, project_name, titles, contentList);            
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        public void onPostExecute(Object result) {
	        	progressDialog.cancel();
	        	Toast.makeText(ExcelProjectActivity.this, getString(R.string.create_pdf_success) + url, Toast.LENGTH_SHORT).show();
				Intent viewIntent = new Intent();
				// Opens the written file through a file Uri with the PDF MIME type.
				viewIntent.setDataAndType(Uri.fromFile(new File(url)), "application/pdf");
				viewIntent.setAction(Intent.ACTION_VIEW);
				ExcelProjectActivity.this.startActivity(Intent.createChooser(viewIntent, "PDF-Reader"));
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(ExcelProjectActivity.this);
            progressDialog.setMessage(getString(R.string.creating_pdf));
            progressDialog.show();
        }

    }
	
	public String getSaveImagePath() {
		// Saved under the excel directory with the project name as the file name, without an
		// extension.
		String strDir = Constant.SDCARD + "excel/";
		File file = new File(strDir);
		if (!file.exists()) {
			file.mkdirs();
		}	
		return strDir + project_name;
	}
	
	private void saveShotToFile() {
		// Captures the activity's screen as a bitmap through BitmapUtil.
		Bitmap bmp =BitmapUtil.myShot(this);
		// Nothing is written when external storage is not mounted.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	    	    File file = null;
		    FileOutputStream fos = null;	   
	            String fileFullName = getSaveImagePath();    
	            file = new File(fileFullName);
	            if(!file.exists()){
	                try {
			    file.createNewFile();
			} catch (IOException e) {
			    e.printStackTrace();
			}
	            }
		    try {
			fos = new FileOutputStream(file);
			if(fos != null){
			    // PNG is lossless, so the quality value of 100 has no effect; an existing file is
			    // overwritten.
			    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);		  	
			    fos.flush();
			}
		    } catch (FileNotFoundException e) {
			e.printStackTrace();
		    } catch (IOException e) {
			e.printStackTrace();
		    } finally {
			// Closed even when compress or flush fails.
			try {
			    if (fos != null)
				fos.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    }
		}
	}
}
