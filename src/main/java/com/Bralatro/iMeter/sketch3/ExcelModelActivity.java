/*
 * Edits the seven column headers of one table model row in excelModeTable through DBOpenHelper.
 * The row key model_id and the title model_name come from the intent extras. InitModeData copies
 * cursor columns 3 to 9 into the seven header fields and then adds seven blank rows of seven
 * cells. Leaving through the back text or the back key saves the headers with updateModelColume
 * and returns RESULT_OK with result "flash data". addNewModel and the two dialog listeners offer a
 * path that inserts a new model under a generated id; the cancel listener saves nothing and
 * returns "no flash data".
 */
package com.Bralatro.iMeter.sketch3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;

public class ExcelModelActivity extends Activity {
	private DBOpenHelper dbOpenHelp;
	private String model_id;
	private TextView backButton;
	private TableLayout tableLayout;
	private TextView modelNameView;
	/**
	 * Index i maps to the database column named "colume" plus i+1, so columeName[0] pairs with
	 * colume1 and columeName[6] with colume7.
	 */
	private EditText[] columeName = new EditText[7];
	private boolean gHasMeasure = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.excel_model);

		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras, and model_id picks both the row that is loaded and the row
		// that is later updated.
		model_id = bundle.getString("model_id");
		String model_name=bundle.getString("model_name");
		modelNameView = (TextView) this.findViewById(R.id.sketchNameView);
		modelNameView.setText(model_name);

		tableLayout = (TableLayout) findViewById(R.id.model_table);
		backButton = (TextView) this.findViewById(R.id.backId);

		columeName[0] = (EditText) findViewById(R.id.colume1);
		columeName[1] = (EditText) findViewById(R.id.colume2);
		columeName[2] = (EditText) findViewById(R.id.colume3);
		columeName[3] = (EditText) findViewById(R.id.colume4);
		columeName[4] = (EditText) findViewById(R.id.colume5);
		columeName[5] = (EditText) findViewById(R.id.colume6);
		columeName[6] = (EditText) findViewById(R.id.colume7);

		InitModeData();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The headers are written before the result is set, so a caller that receives
				// "flash data" can reread the saved row.
				updateModelColume();

				Intent resultIntent = new Intent();
				resultIntent.putExtra("result", "flash data");
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves and finishes, then still returns whatever super.onKeyDown returns.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			updateModelColume();

			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", "flash data");
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void InitModeData() {
		dbOpenHelp = new DBOpenHelper(this);
		String sql = "select * from excelModeTable where model_id=?";
		Cursor cursor = dbOpenHelp.rawQuery(sql, new String[] { model_id });

		// If several rows match, later rows overwrite earlier ones; if none match, the fields keep
		// their layout text.
		while (cursor.moveToNext()) {
			for (int i = 0; i < 7; i++) {
				// Empty stored headers are skipped, so a blank value never clears the field's
				// existing text.
				if (!cursor.getString(i + 3).equals("")) {
					columeName[i].setText(cursor.getString(i + 3));
				}

			}
		}

		cursor.close();

		// These rows are a display grid only; nothing reads their cells back.
		for (int i = 0; i < 7; i++) {
			addRow();
		}
	}

	private void addRow() {
		TextView tmpTextView;
		TableRow tableRow = new TableRow(this);
		tableRow.setId(1);
		for (int i = 0; i < 7; i++) {
			tmpTextView = new TextView(this);
			tmpTextView.setText("");
			tmpTextView.setTextSize(20);
			tmpTextView.setBackgroundResource(R.drawable.table_frame2);
			tableRow.addView(tmpTextView);

		}

		tableLayout.addView(tableRow, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Walks every row and keeps the value of column 0 of the last row plus 1, or 1 when the table
	 * is empty; for example, if the last row's first column is 4, the result is "model5".
	 */
	private String getNewModelId() {
		Integer id = 0;
		String sql = "select * from excelModeTable;";
		Cursor cursor = dbOpenHelp.rawQuery(sql, null);

		int num = cursor.getCount();
		if (num != 0) {
			while (cursor.moveToNext()) {
				id = cursor.getInt(0) + 1;
			}
		} else {
			id = 1;
		}
		cursor.close();

		return "model" + id.toString();
	}

	/**
	 * Writes all seven headers for model_id, blanks included. The success toast shows whatever the
	 * update changed.
	 */
	public void updateModelColume() {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columeName.length; i++) {
			values.put("colume" + (i + 1), columeName[i].getText().toString());
		}

		dbOpenHelp.update("excelModeTable", values, "model_id=?",
				new String[] { model_id });
		Toast.makeText(ExcelModelActivity.this,
				this.getString(R.string.save_success),
				Toast.LENGTH_SHORT).show();
	}

	public void addNewModel(String modelName) {
		ContentValues values = new ContentValues();

		// model_id is replaced with the new id, so any later updateModelColume writes to the
		// inserted row.
		model_id = getNewModelId();

		values.put("model_id", model_id);
		values.put("model_name", modelName);
		for (int i = 0; i < columeName.length; i++) {
			values.put("colume" + (i + 1), columeName[i].getText().toString());
		}

		// The inserted row holds model_id, model_name and the seven headers currently in the
		// fields.
		dbOpenHelp.insert("excelModeTable", null, values);
	}

	public class DialogClickCancel implements
			android.content.DialogInterface.OnClickListener {
		private EditText editText;

		public DialogClickCancel(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Closes the dialog and finishes with RESULT_OK and "no flash data", without writing
			// anything to the database.
			dialog.dismiss();

			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", "no flash data");
			setResult(Activity.RESULT_OK, resultIntent);

			finish();
		}
	}

	public class DialogClickOk implements
			android.content.DialogInterface.OnClickListener {
		private EditText editText;

		public DialogClickOk(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			String name = editText.getText().toString();
			// When the name is empty, nothing is saved and the dialog stays open.
			if (!name.isEmpty()) {
				// The title shows the new name before the row is inserted under a freshly
				// generated id.
				TextView tmpTextView = (TextView) findViewById(R.id.sketchNameView);
				tmpTextView.setText(name);

				addNewModel(name);

				dialog.dismiss();

			}
		}
	}

}
