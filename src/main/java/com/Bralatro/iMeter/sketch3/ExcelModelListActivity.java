/*
 * Lists spreadsheet templates stored in the excelModeTable database table and lets the user open,
 * create, edit and delete them. The list comes from three position-aligned lists filled by
 * ListViewDataInit, and the adapter keeps its own copy of the titles. Tapping a row opens
 * ExcelProjectListActivity for that template. The edit icon and the new-template dialog start
 * ExcelModelActivity for a result, and onActivityResult rebuilds the list when it returns.
 * Deleting a template removes, in order, the lines of each of its projects, the template row and
 * its project rows, then updates the lists and adapter in step.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;

import java.util.ArrayList;

public class ExcelModelListActivity extends ListActivity implements View.OnClickListener {
	public static final int REQUEST_CODE = 1;
	private ListView mListView = null;
	private MyListAdapter myAdapter = null;
	/**
	 * imageList, titleList and modelIdList are filled together, one entry per database row, so a
	 * list position indexes all three.
	 */
	private ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
	private ArrayList<String> titleList = new ArrayList<String>();
	private ArrayList<String> modelIdList = new ArrayList<String>();	//标识ID
	
	/**
	 * -1 means no row is selected; the header delete button opens its confirm dialog only when
	 * this is not -1.
	 */
	int gHighSelectIndex = -1;					//选中的行
	ImageButton deleteButton;
	ImageButton addButton;
	TextView backButton;
	TextView titleView;

	/**
	 * Created on first use in ListViewDataInit, which onCreate calls before any other method here
	 * touches the database.
	 */
	DBOpenHelper dbOpenHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_model_list);
		
		backButton = (TextView) findViewById(R.id.backId);
		titleView = (TextView) findViewById(R.id.sketchNameView);
		// The header's refreshs and share buttons serve as delete and add; onClick switches on
		// these same ids.
		deleteButton = (ImageButton) findViewById(R.id.refreshs);
		addButton = (ImageButton) findViewById(R.id.share);
		deleteButton.setVisibility(View.GONE);
		titleView.setText(R.string.model_list);
		deleteButton.setBackgroundResource(R.drawable.delete_sketch);
		addButton.setBackgroundResource(R.drawable.add_sketch);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		
		mListView = getListView();
		// Must run before the adapter is built, because MyListAdapter copies titleList when it is
		// constructed.
		ListViewDataInit();
		
		myAdapter = new MyListAdapter(this, titleList);
		setListAdapter(myAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position indexes the aligned lists filled by ListViewDataInit.
				String model_Id = modelIdList.get(position);
				String model_name = titleList.get(position);
				Intent intent = new Intent(ExcelModelListActivity.this,ExcelProjectListActivity.class);
				Bundle bundleToProj = new Bundle();
				bundleToProj.putString("model_id", model_Id);
				bundleToProj.putString("model_name", model_name);
				intent.putExtras(bundleToProj);
				// Started without a request code, so returning from the project list does not
				// reload this list.
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// An editor closed without a result (data null) leaves the list as is.
		String resultString=data == null ? null : data.getStringExtra("result");
		
		// The list is reloaded only for REQUEST_CODE with the "flash data" result and RESULT_OK; any
		// other result leaves it as is.
		if (requestCode == REQUEST_CODE && "flash data".equals(resultString)) {
			if(resultCode == RESULT_OK){
				//更新数据
				ListViewDataInit();
				// A new adapter is needed because the old one holds its own copy of the titles,
				// which the reload does not touch.
				myAdapter = new MyListAdapter(ExcelModelListActivity.this, titleList);
				setListAdapter(myAdapter);	
				myAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Refills the three lists from every excelModeTable row: column 2 becomes the title and column
	 * 1 the model id. Clearing first keeps repeated calls from adding duplicates.
	 */
	private void ListViewDataInit(){

		if (dbOpenHelp == null)
			dbOpenHelp = new DBOpenHelper(ExcelModelListActivity.this);
		String sql="select * from excelModeTable";
		Cursor cursor =dbOpenHelp.rawQuery(sql, null);
		imageList.clear();
		titleList.clear();
		modelIdList.clear();
		
		while (cursor.moveToNext()) {
			// The same drawable is decoded again for each row, so imageList gets one bitmap per
			// template.
			Bitmap bmpicon= BitmapFactory.decodeResource(getResources(), R.drawable.model_icon);
			imageList.add(bmpicon);
			String titleString=cursor.getString(2);
			titleList.add(titleString);
			String modelIdString=cursor.getString(1);	//model_id
			modelIdList.add(modelIdString);
		}
		cursor.close();
	}
	
	/**
	 * Position -1 is the "nothing selected" value and is ignored.
	 */
	public void DeleteOneMode(int position){
		
		if(position != -1)
		{	
			String modelId = modelIdList.get(position);
			// Projects are read before their rows are deleted below, since their ids (column 1)
			// are needed to find their lines in excelLineTable.
			String sql1="select * from excelProjectTable where model_id=" + "'"+modelId+"'";	//选出删除当前模板下的所有项目，删除项目下对应所有项目行
			Cursor cursor1 =dbOpenHelp.rawQuery(sql1, null);
			while (cursor1.moveToNext()) {
				String projectid = cursor1.getString(1);
				dbOpenHelp.delete("excelLineTable", "project_id='" + projectid + "'", null);	//删除项目下的行
			}
			cursor1.close();
			dbOpenHelp.delete("excelModeTable", "model_id='" + modelId + "'", null);			//删除模板
			dbOpenHelp.delete("excelProjectTable", "model_id='" + modelId + "'", null);		//删除当前模板下的项目
			
			// The selection is cleared, and the id list, title list and adapter copy all drop the
			// same position so they stay aligned.
			gHighSelectIndex = -1;
			//更新选中数据
			modelIdList.remove(position);
			titleList.remove(position);
			myAdapter.RemoveItem(position);
			myAdapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * Passes the row's id and name to the editor. The result arrives in onActivityResult, which
	 * reloads the list on success.
	 */
	public void EditOneMode(int position){
		
		String modelId = modelIdList.get(position);
		String modelName = titleList.get(position);
		Intent intent = new Intent(ExcelModelListActivity.this,ExcelModelActivity.class);
		Bundle bundleToProj = new Bundle();
		bundleToProj.putString("model_id", modelId);
		bundleToProj.putString("model_name", modelName);
		intent.putExtras(bundleToProj);
		// REQUEST_CODE matches the check in onActivityResult, so the list reloads when
		// the editor returns.
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.backId:
			
			finish();
			break;
			
		// Deletes only through the confirm dialog, whose OK button calls DlgDelClickOk.
		case R.id.refreshs:
			
			//如果没有点击模板，就不删除
			
			if(gHighSelectIndex != -1){
				//提示被选择
				TextView statusTextView = new TextView(this);
				statusTextView.setText(R.string.comform_delete_model);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.prompt).setView(statusTextView)
						.setPositiveButton(R.string.alert_dialog_ok,
								new DlgDelClickOk())
						.setNegativeButton(R.string.alert_dialog_cancel, new DlgDelClickCancel());
				builder.show();
			}
			break;
			
		case R.id.share:
			// An empty EditText is handed to both dialog buttons; the OK handler reads the typed
			// name from it.
			EditText editText = new EditText(this);
			editText.setText("");		
			
			AlertDialog.Builder builderNew = new AlertDialog.Builder(this).setTitle(R.string.new_modelname).setView(editText)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DlgNewClickOk(editText))
					.setNegativeButton(R.string.alert_dialog_cancel, new DlgNewClickCancel(editText));
			builderNew.show();
			
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Keeps the EditText but only dismisses the dialog; nothing is written to the database.
	 */
	public class DlgNewClickCancel implements DialogInterface.OnClickListener
	{
		private EditText editText;
		public DlgNewClickCancel(EditText edit) {
			editText = edit;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
	}
	
	public class DlgNewClickOk implements DialogInterface.OnClickListener
	{
		private EditText editText;
		public DlgNewClickOk(EditText edit) {
			editText = edit;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String sketchString = editText.getText().toString();
			// An empty name creates nothing. A non-empty one is inserted, then the editor opens
			// for the new id with REQUEST_CODE so the list reloads on return.
			if(!sketchString.isEmpty()){
				//新建一个model并插入数据表中
				String model_id = addNewModel(sketchString);
				dialog.dismiss();
				
				Intent intent = new Intent(ExcelModelListActivity.this,ExcelModelActivity.class);
				Bundle bundleToProj = new Bundle();
				bundleToProj.putString("model_id", model_id);
				bundleToProj.putString("model_name", sketchString);
				intent.putExtras(bundleToProj);
				startActivityForResult(intent, REQUEST_CODE);
			}
		}
		
	}
	
	/**
	 * Builds the next id from the first column of the last row the cursor yields, plus one. For
	 * example, a last row holding 4 gives "model5", and an empty table gives "model1".
	 */
	private String getNewModelId(){
		
		Integer id = 0;
		String sql="select * from excelModeTable;";
		Cursor cursor =dbOpenHelp.rawQuery(sql, null);
		int cursorCount = cursor.getCount();
		if(cursorCount != 0){
			while (cursor.moveToNext()) {
				// Each pass overwrites id, so only the last row's value counts.
				id = cursor.getInt(0) + 1;
			}
		}
		else{
			id = 1;
		}
		cursor.close();
		
		return "model"+id.toString();
	}
	
	/**
	 * Inserts one template row with its name, the id from getNewModelId and seven default column
	 * labels, then returns the id for the editor.
	 */
	public String addNewModel(String modelName) {
		ContentValues valuesNew = new ContentValues();
		String model_id=getNewModelId();
		valuesNew.put("model_id", model_id);
		valuesNew.put("model_name", modelName);
		
		// Fills colume1 through colume7, taking index 0 to 6 as offsets from R.string.colume1.
		for(int index = 0;index < 7;index++){
			String colume = "colume" + (index + 1);//拼接成“colume1”等字符串
			// default column names: seven consecutive string resources
			valuesNew.put(colume, getString(R.string.colume1 + index));
		}
		dbOpenHelp.insert("excelModeTable", null, valuesNew);
		
		return model_id;
	}
	
	/**
	 * Acts on gHighSelectIndex; DeleteOneMode resets it to -1 afterwards.
	 */
	public class DlgDelClickOk implements DialogInterface.OnClickListener	//删除模板确认
	{
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DeleteOneMode(gHighSelectIndex);	//删除当前模板
			dialog.dismiss();
		}
		
	}
	
	public class DlgDelClickCancel implements DialogInterface.OnClickListener	//删除模板取消
	{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
	}
	
	/**
	 * Shows one row per title from its own list. RemoveItem must be called alongside changes to
	 * the activity's lists so positions keep matching modelIdList.
	 */
	class MyListAdapter extends BaseAdapter {
		
		public MyListAdapter(Context context, ArrayList<String> strings) {
			mContext = context;
			for(int i = 0; i < strings.size(); i++)
			{
				this.titles.add(strings.get(i));
			}	
		}

		Context mContext;
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<Bitmap> delete = new ArrayList<Bitmap>();
		ArrayList<Bitmap> edit = new ArrayList<Bitmap>();

		@Override
		public int getCount() {
			return this.titles.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a data object; row data is looked up in the
			// activity's lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}

		public void addItem(Bitmap icon, String title) {
			this.titles.add(title);
		}

		public void RemoveItem(int position) {
			this.titles.remove(position);
		}
		
		/**
		 * Reuses recycled row views through ViewHolder. Each bind resets the title, icon and both
		 * click listeners, so a recycled row always acts on its current position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.data_model_item, null);
				
				holder = new ViewHolder();	
				holder.icon = (ImageView) convertView.findViewById(R.id.data_model_img);
				holder.title = (TextView) convertView.findViewById(R.id.data_model_title);
				holder.delete = (ImageView) convertView.findViewById(R.id.data_model_delete);
				holder.edit = (ImageView) convertView.findViewById(R.id.data_model_edit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(titles.get(position));
			holder.icon.setBackgroundResource(R.drawable.model_icon);
			
			holder.delete.setTag(position);
			holder.edit.setTag(position);
			// The delete icon deletes right away, with no confirm dialog, unlike the header
			// button.
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeleteOneMode(position);
				}
			});

			holder.edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					EditOneMode(position);
				}
			});
			
			return convertView;
		}

		/**
		 * Caches the four child views found on first inflation so later binds skip findViewById.
		 */
		class ViewHolder {
			public ImageView icon;
			public TextView title;
			public ImageView delete;
			public ImageView edit;
		}
	}
}
