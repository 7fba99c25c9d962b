/*
 * Shows the measurement rows stored for one sketch and lets the user edit a row's name, length,
 * gradient and description in a dialog. onCreate builds the query from the intent's sketch id and
 * table suffix. onStart empties the adapter and refills it through getCusorDataList each time the
 * screen becomes visible. onListItemClick writes edits to the database and into the adapter's row
 * map, and sets mInfoChange so that leaving through the back view broadcasts action.refreshData.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.adapter.MeasureListAdapter;
import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.util.HashMap;

public class MeasureListActivity extends ListActivity {

	private MeasureListAdapter dataListAdapter;
	/**
	 * Base query. onCreate appends the table suffix and a sketch_id filter, so onCreate must run
	 * before onStart uses it.
	 */
	private String execSql = "select * from sketchDataInfoTable";
	/**
	 * Set once any row is saved; only the back handler reads it.
	 */
	private boolean mInfoChange;
	private DBOpenHelper dbOpenHelp;
	/**
	 * Either empty or "2", appended to every table name this screen reads or writes. It comes from
	 * the isBmpSketch extra, which defaults to true (empty suffix) when absent.
	 */
	private String tableEnd;//矢量草图的表名以"2"结尾
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_measure_data);
		dataListAdapter = new MeasureListAdapter(this);
		dbOpenHelp = new DBOpenHelper(MeasureListActivity.this);
		String id = getIntent().getStringExtra("sketchid");
		Trace.i("measurelistactivity sketchid=========="+id);
		tableEnd = getIntent().getBooleanExtra("isBmpSketch", true) ? "" : "2";
		// Example: isBmpSketch=false and sketchid 7 give select * from sketchDataInfoTable2 where
		// sketch_id = '7'.
		execSql = execSql + tableEnd + " where sketch_id = '"+id+"'";
		
		TextView title = (TextView) findViewById(R.id.sketchNameView);
		title.setVisibility(View.GONE);

		TextView back = (TextView) findViewById(R.id.backId);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The broadcast is sent only if a save happened during this visit; otherwise the
				// screen just closes.
				if (mInfoChange) {
					Intent intent = new Intent();
					intent.setAction("action.refreshData");
					MeasureListActivity.this.sendBroadcast(intent);
				}
				finish();
			}
		});
	}

	public void onStart() {
		super.onStart();
		setListAdapter(dataListAdapter);
		// onStart runs again whenever the activity returns to the foreground, so the old rows are
		// cleared first; without this the query results would be appended a second time.
		if(dataListAdapter.isEmpty() == false){   //判断数组是否为空
			Trace.i("dataListAdapter is not empty");
			dataListAdapter.clear();     //清空数组
			dataListAdapter.notifyDataSetChanged();
		}
		// This cursor only checks whether any matching rows exist; getCusorDataList runs its own
		// query to read them.
		Cursor c=dbOpenHelp.rawQuery(execSql, null); 
		if(c.getCount() != 0){   //判断游标是否为空
			getCusorDataList();
		}
		c.close();
	}

	/*******************************************************************************
	 * 方法名：getCusorDataList()
	 * 功  能：查询sketchDataInfo表中的数据
	 * 参  数：无
	 * 返回值：无
	 * *****************************************************************************/	
	public void getCusorDataList(){	
		// Columns are read by position: 0 row id, 2 sketch id, 3 line id, 4 item name, 5
		// description, 6 measure data, 7 the gradient stored under the key inlince. A change in
		// the table's column order would shift these.
		Cursor c=dbOpenHelp.rawQuery(execSql, null); 
		while(c.moveToNext()){   //判断游标是否结束		
			HashMap<String, String> rowData = new HashMap<String, String>();
			int id = c.getInt(0);
			Trace.i("measurelistactivity id======"+id);
			String sketch_id = c.getString(2);
			String item_name = c.getString(4);
			Trace.i("measurelistactivity item_name======"+item_name);
			String description = c.getString(5);
			Trace.i("measurelistactivity description======"+description);
			String measure_data = c.getString(6);
			Trace.i("measurelistactivity measure_data======"+measure_data);
			String inlince = c.getString(7);
			Trace.i("measurelistactivity inlince======"+inlince);
			String line_id = c.getString(3);//for update info
			Trace.i("measurelistactivity line_id======"+line_id);
			//将数据处理成字符串以去除有NULL时出现null字符串
			if (measure_data == null) {
				measure_data = "";
			}
			if (description == null) {
				description = "";
			}
			if (inlince == null) {
				inlince = "";
			}
			//map不允许重复
			rowData.put("id", String.valueOf(id));
			// String.valueOf turns a null sketch_id or item_name into the text "null".
			// onListItemClick checks for that text so such fields start blank in the dialog.
			rowData.put("sketch_id", String.valueOf(sketch_id));
			rowData.put("measure_name", String.valueOf(item_name));
			rowData.put("description", String.valueOf(description));
			rowData.put("measure_data", String.valueOf(measure_data));
			rowData.put("inlince", String.valueOf(inlince));
			// line_id is stored without String.valueOf, so it stays null if the column is null.
			rowData.put("line_id",line_id);
			dataListAdapter.addDataList(rowData);   //将map数据存入arraylist，注意执行顺序
			dataListAdapter.notifyDataSetChanged();
		}
	
		c.close();
	}

	protected void onDestroy() {
		super.onDestroy();
		dataListAdapter.clear();
	}

	/*******************************************************************************
	 * 方法名：onListItemClick()
	 * 功  能：对每一列的点击事件
	 * 参  数：ListView l，View v，int position，long id
	 * 返回值：无
	 * *****************************************************************************/
	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		Trace.i("onListItemClick position===="+position);
		final HashMap<String, String> data = dataListAdapter.getHashMap(position);
		// If the adapter returns no row for this position, the click does nothing.
		if(null != data){
			final String rowId = data.get("id");
			Trace.i("onListItemClick id ======"+rowId);
			final String sketchId = data.get("sketch_id");
			Trace.i("onListItemClick id ======"+sketchId);
			final String line_id = data.get("line_id");
			Trace.i("onListItemClick line_id ======"+line_id);
			final String name = data.get("measure_name");
			Trace.i("onListItemClick measure_name ======"+name);
			final String length = data.get("measure_data");
			Trace.i("onListItemClick length ======"+length);
			final String gradient = data.get("inlince");
			Trace.i("onListItemClick gradient ======"+gradient);
			final String description = data.get("description");
			Trace.i("onListItemClick description ======"+description);
			
			// Saving is keyed on line_id and sketch_id, not on the row id, so every row sharing
			// that pair receives the same edit.
			final Dialog dialog = new Dialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
				}
			});
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dl_line_edit);
			final EditText lineEditName = (EditText) dialog.findViewById(R.id.lineEditName);
			final EditText lineEditLength = (EditText) dialog.findViewById(R.id.lineEditLength);
			final EditText lineEditGradient = (EditText) dialog.findViewById(R.id.lineEditGradient);
			final EditText lineEditDescription = (EditText) dialog.findViewById(R.id.lineEditDescription);
			// Fields holding the text "null" are left empty rather than showing that word.
			if (!"null".equals(name)) {
				lineEditName.setText(name);	
			}
			if (!"null".equals(length)){
				lineEditLength.setText(length);
			}
			if (!"null".equals(gradient)){
				lineEditGradient.setText(gradient);
			}
			if (!"null".equals(description)){
				lineEditDescription.setText(description);
			}
			Button cancelButton = (Button) dialog.findViewById(R.id.lineEditCancel);
			Button okButton = (Button) dialog.findViewById(R.id.lineEditOk);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {	
					dialog.dismiss();
				}
			});
			
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					final String lineName = lineEditName.getText().toString();
					final String lineLength = lineEditLength.getText().toString();
					final String lineGradient = lineEditGradient.getText().toString();
					final String lineDescription = lineEditDescription.getText().toString();
					ContentValues values = new ContentValues();
					values.put("item_name", lineName);
					values.put("measure_data", lineLength);
					values.put("gradient", lineGradient);
					values.put("description", lineDescription);
					//execute the update of database
					Trace.i("before dbOpenHelp.getDb");
					SQLiteDatabase db = dbOpenHelp.getDB();
					Trace.i("db====="+db.toString());
					Trace.i("line_id====="+line_id);
					Trace.i("ids====="+sketchId);
					// The where clause matches line_id and sketch_id. For example, line_id L3 in
					// sketch 7 updates every row of sketch 7 whose line_id is L3.
					db.update("sketchDataInfoTable" + tableEnd, values, "line_id=? and sketch_id=?",
							new String[]{String.valueOf(line_id), String.valueOf(sketchId)});
					
					//code to update lineInfoTable, or arcInfoTable for an arc's row
					ContentValues values2 = new ContentValues();
					values2.put("length",lineLength);
					// Line ids starting with Arc belong to arcs. Arc2 updates arcInfoTable plus
					// the suffix, matched on arc_id, while L3 updates lineInfoTable matched on
					// line_id. Only the length column is copied there.
					boolean isArc = line_id.startsWith("Arc");
					db.update((isArc ? "arcInfoTable" : "lineInfoTable") + tableEnd, values2, (isArc ? "arc_id" : "line_id") + "=? and sketch_id=?",
							new String[]{String.valueOf(line_id), String.valueOf(sketchId)});
					Trace.i("after dbopenhelp.getdb");
					//更新数据
					data.put("id", String.valueOf(rowId));
					data.put("sketch_id", String.valueOf(sketchId));
					data.put("measure_name", String.valueOf(lineName));
					data.put("description", String.valueOf(lineDescription));
					data.put("measure_data", String.valueOf(lineLength));
					data.put("inlince", String.valueOf(lineGradient));
					data.put("line_id", line_id);
					//更新list数据
					dataListAdapter.updateDataListIndex(data, position);
					dataListAdapter.notifyDataSetChanged();
					dialog.dismiss();
					// Marks the screen as changed so the back handler sends the refresh broadcast.
					mInfoChange = true;
				}
			});
			
			dialog.show();
		}
		
	}
	
}
