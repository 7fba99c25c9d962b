/*
 * Shows the projects of one template as a list and lets the user open, add or delete them.
 * onCreate reads model_id and model_name from the extras. ListViewDataInit then fills two parallel
 * lists, projectIdList and titleList, from excelProjectTable and installs a fresh
 * ProjectListAdapter. Row taps and the adapter's delete buttons index both lists by the same
 * position, so the two lists are always rebuilt together. Adding asks for a name in a dialog,
 * inserts the row, reloads the lists and opens the new project in ExcelProjectActivity.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.util.ArrayList;

/**
 * Lists the projects of one template (extra model_id) from excelProjectTable. A project opens in
 * ExcelProjectActivity; deleting one also deletes its rows in excelLineTable.
 */
public class ExcelProjectListActivity extends ListActivity implements View.OnClickListener {
	/**
	 * Display names, in the same order and of the same length as projectIdList; ProjectListAdapter
	 * reads them by position.
	 */
	private ArrayList<String> titleList = new ArrayList<String>();
	private ArrayList<String> projectIdList = new ArrayList<String>();	//标识ID
	private String model_id;
	TextView backButton;
	TextView titleView;
	ImageButton addButton;
	DBOpenHelper dbOpenHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_model_list);

		Bundle bundle = this.getIntent().getExtras();
		// The extras must carry model_id and model_name; model_id scopes every query and insert on
		// this screen.
		model_id = bundle.getString("model_id");
		backButton = (TextView) findViewById(R.id.backId);
		titleView = (TextView) findViewById(R.id.sketchNameView);
		addButton = (ImageButton) findViewById(R.id.share);
		// Projects are deleted from their own row, so the title bar's delete is hidden.
		findViewById(R.id.refreshs).setVisibility(View.GONE);
		titleView.setText(bundle.getString("model_name"));
		addButton.setBackgroundResource(R.drawable.add_sketch);
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);

		dbOpenHelp = new DBOpenHelper(this);
		// Runs only after dbOpenHelp exists, since it queries through it.
		ListViewDataInit();

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes both parallel lists, which ListViewDataInit filled in
				// cursor order.
				OpenOneProject(projectIdList.get(position), titleList.get(position));
			}
		});
	}

	/**
	 * Clearing first keeps one entry per row on every reload, and a new adapter is set each time
	 * instead of notifying the old one.
	 */
	private void ListViewDataInit() {
		titleList.clear();
		projectIdList.clear();
		Cursor cursor = dbOpenHelp.rawQuery("select * from excelProjectTable where model_id=?",
				new String[] { model_id });
		while (cursor.moveToNext()) {
			// Column 1 is the project id and column 2 its name.
			projectIdList.add(cursor.getString(1));
			titleList.add(cursor.getString(2));
		}
		cursor.close();
		setListAdapter(new ProjectListAdapter());
	}

	/**
	 * Passes project_id, project_name and model_id to ExcelProjectActivity as extras.
	 */
	private void OpenOneProject(String project_id, String project_name) {
		Intent intent = new Intent(ExcelProjectListActivity.this, ExcelProjectActivity.class);
		Bundle bundleToProj = new Bundle();
		bundleToProj.putString("project_id", project_id);
		bundleToProj.putString("project_name", project_name);
		bundleToProj.putString("model_id", model_id);
		intent.putExtras(bundleToProj);
		startActivity(intent);
	}

	/**
	 * Lines go first, then the project row, then the lists reload, so later positions match the
	 * new lists; for example, deleting position 1 of [p1, p2, p3] leaves [p1, p3].
	 */
	public void DeleteOneProject(int position) {
		String project_id = projectIdList.get(position);
		Trace.i("delete project " + project_id);
		dbOpenHelp.delete("excelLineTable", "project_id=?", new String[] { project_id });	//删除项目下的行
		dbOpenHelp.delete("excelProjectTable", "project_id=?", new String[] { project_id });
		ListViewDataInit();
	}

	/**
	 * The new id is the first column (id) of the last project row plus one, "project1" for an
	 * empty table, as the template ids are made.
	 */
	private String addNewProject(String projectName) {
		Integer id = 1;
		Cursor cursor = dbOpenHelp.rawQuery("select * from excelProjectTable", null);
		// Takes the last row in query order; if that row's first column is 4, the new id is
		// "project5".
		if (cursor.moveToLast())
			id = cursor.getInt(0) + 1;
		cursor.close();
		String project_id = "project" + id.toString();

		ContentValues values = new ContentValues();
		values.put("project_id", project_id);
		values.put("project_name", projectName);
		values.put("model_id", model_id);
		// The row's model_id ties it to this template, so ListViewDataInit finds it on reload.
		dbOpenHelp.insert("excelProjectTable", null, values);
		return project_id;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backId:
			finish();
			break;

		case R.id.share:
			final EditText editText = new EditText(this);
			new AlertDialog.Builder(this).setTitle(R.string.new_projectname).setView(editText)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = editText.getText().toString();
							// An empty name adds no project.
							if (!name.isEmpty()) {
								String project_id = addNewProject(name);
								// No reload happens on return from ExcelProjectActivity, so the
								// list is refreshed here before leaving.
								ListViewDataInit();
								OpenOneProject(project_id, name);
							}
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, null).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Draws titleList rows; getItemId returns the position, not a database id.
	 */
	class ProjectListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return titleList.size();
		}

		@Override
		public Object getItem(int position) {
			return titleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(ExcelProjectListActivity.this).inflate(R.layout.data_model_item, null);
			((TextView) convertView.findViewById(R.id.data_model_title)).setText(titleList.get(position));
			((ImageView) convertView.findViewById(R.id.data_model_img)).setBackgroundResource(R.drawable.model_icon);
			// A project has no editor; tapping the row opens it.
			convertView.findViewById(R.id.data_model_edit).setVisibility(View.GONE);
			// A new listener is set on every bind, so a recycled row deletes the position it now
			// shows.
			convertView.findViewById(R.id.data_model_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeleteOneProject(position);
				}
			});
			return convertView;
		}
	}
}
