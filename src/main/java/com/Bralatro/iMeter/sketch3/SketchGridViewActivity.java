/*
 * Shows the saved sketches of one of two table sets as a grid of thumbnails, and lets the user
 * open, delete or create them. The isBmpSketch extra picks the set: sketchInfoTable and ListShot,
 * or sketchInfoTable2 and ListShot2. onCreate loads three parallel lists (ids, names, background
 * paths) from the database, and every add or delete changes them and the adapter at the same
 * index. InflateTask decodes the thumbnails after the grid's first measure, and that measure also
 * fixes the size backgrounds are scaled to. A new sketch goes through a name dialog and, for the
 * bitmap set, a camera or gallery pick before it is saved and opened in MeasureActivity.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Bralatro.iMeter.sketch3.adapter.SketchViewAdapter;
import com.Bralatro.iMeter.sketch3.bean.SketchInfo;
import com.Bralatro.iMeter.sketch3.db.DBOpenHelper;
import com.Bralatro.iMeter.sketch3.util.BitmapUtil;
import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.SingleSketchView;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class SketchGridViewActivity extends Activity implements OnClickListener{

    private GridView gridViewSketch;
    TextView backButton;
    TextView sketchButton;
    ImageButton deleteButton;
    ImageButton addButton;
    /**
     * Measured grid size, set in the first onPreDraw. It is zero before then, and it is the target
     * size for decoding and scaling background pictures.
     */
    private int mWidth,mHeight;
    /**
     * Output file handed to the camera app, read back when REQUEST_SELECT_CAMERA returns.
     */
    private Uri picUri = Uri.parse("");
    DBOpenHelper dbOpenHelp;
    RelativeLayout.LayoutParams layoutParams;

    /**
     * Request code for MeasureActivity, whose result carries the sketch's possibly renamed name; 3
     * and 4 below are the gallery and camera picks.
     */
    private static final int REQUEST_PATH_CHANGE       = 1;
    private static final int REQUEST_SELECT_PHOTO      = 3;
    private static final int REQUEST_SELECT_CAMERA     = 4;

    /**
     * Chooses the table set and thumbnail directory in every query, delete and path built here.
     */
    private boolean isBmpSketch = true;

    /**
     * Sketch being created. CreateNewSketch sets its id before any picture is taken, because
     * getBackGroundPath names the background file after that id.
     */
    SketchInfo newSketch = new SketchInfo();

    /**
     * Adapter position of the last opened or long-pressed sketch, or -1 for none. The delete
     * button acts on it, and REQUEST_PATH_CHANGE updates the entry it names.
     */
    int gHighSelectIndex = -1;

    /**
     * Set by the first onPreDraw so the measure and thumbnail load happen once.
     */
    boolean gHasMeasure = false;

    /**
     * Index i in all three lists and item i in the adapter describe the same sketch, so every
     * change must touch all four at the same index.
     */
    private ArrayList<String> sketchNameList = new ArrayList<String>();
    private ArrayList<String> sketchIdList = new ArrayList<String>();
    private ArrayList<String> bmpUrlList = new ArrayList<String>();

    SketchViewAdapter myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sketch_grid);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Bundle b = getIntent().getExtras();
        // getExtras is dereferenced directly, so callers must always pass the isBmpSketch extra.
        isBmpSketch = b.getBoolean("isBmpSketch");
        
        backButton = (TextView) findViewById(R.id.backId);
        sketchButton = (TextView) findViewById(R.id.sketchNameView);
        deleteButton = (ImageButton) findViewById(R.id.refreshs);
        addButton = (ImageButton) findViewById(R.id.share);
        // The refreshs and share buttons are reused here as delete and add.
        deleteButton.setVisibility(View.VISIBLE);

        if(isBmpSketch)
        {
        	sketchButton.setText(R.string.camera_list);
        }
        else
        {
        	sketchButton.setText(R.string.sketch_list);
        }       
        deleteButton.setBackgroundResource(R.drawable.delete_sketch);
        addButton.setBackgroundResource(R.drawable.add_sketch);
        
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        gridViewSketch = (GridView) findViewById(R.id.gridViewSketch);

        // Transparent selector, so only the adapter's own check state marks a chosen item.
        gridViewSketch.setSelector(new ColorDrawable(0));

        // Load the thumbnails once the grid has been measured
        gridViewSketch.getViewTreeObserver().addOnPreDrawListener(
        		new ViewTreeObserver.OnPreDrawListener() {

        			@Override
        			public boolean onPreDraw() {
        				// onPreDraw runs before every frame. Only the first call measures and
        				// starts the task; later calls return true at once so drawing goes on.
        				if (!gHasMeasure) {
        					gHasMeasure = true;
        				} else {
        					return true;
        				}
        				mWidth = gridViewSketch.getMeasuredWidth();
        				mHeight = gridViewSketch.getMeasuredHeight();

        				Trace.i("mWidth!!:"+mWidth+"\tmHeight!!:"+mHeight);       			
        				// Half the grid on each side; for example, a 720x1000 grid gives 360x500.
        				layoutParams = new RelativeLayout.LayoutParams(
        						mWidth / 2, mHeight / 2);     				
        				
        				// The first pre-draw comes after onCreate has filled the lists below, so
        				// the task's copies hold every row.
        				new InflateTask().execute();
        				return true;
        			}
        		});
        
        dbOpenHelp = new DBOpenHelper(this);
        String strQuery;
        if(isBmpSketch)
        {
        	strQuery = "select * from sketchInfoTable";
        }
        else
        {
        	strQuery = "select * from sketchInfoTable2";
        }        
        
        // Columns 1, 2 and 3 are read as sketch id, name and background path; CreateNewSketch
        // reads column 0 as a number.
        Cursor cursor = dbOpenHelp.rawQuery(strQuery, null);
        
        while (cursor.moveToNext()) {
        	sketchIdList.add(cursor.getString(1));
        	sketchNameList.add(cursor.getString(2));
        	bmpUrlList.add(cursor.getString(3));
        }
        cursor.close();

        // Grid items are appended in list order by InflateTask through addItem.
        myAdapter = new SketchViewAdapter(this);
        gridViewSketch.setAdapter(myAdapter);
        
        gridViewSketch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int sketchIndex, long id) {
            	EntryOneSketch(sketchIndex);
            }
        });

        gridViewSketch.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> a, View v, int sketchIndex, long id) {
            	// A long press only marks the sketch, for the delete button, without opening it.
            	gHighSelectIndex = sketchIndex;
            	myAdapter.checkChangeState(sketchIndex);

            	return true;
            }
        });
        
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
    	Trace.i("onDestroy!!");
        super.onDestroy();
        // The count is read before the loop so every adapter item's thumbnail is recycled.
        int count = myAdapter.getCount();
        
        gridViewSketch = null;
        
        for (int i = 0; i < count; i++) {
        	SingleSketchView item = (SingleSketchView) myAdapter.getItem(i);
        	Bitmap bmp = item.getImage();
        	// A sketch with no thumbnail yet has no image to recycle.
        	if (bmp != null)
        		bmp.recycle();

            System.gc();

        }
        
    }    
    
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 

        switch (requestCode) { 
        // MeasureActivity returns the sketch name. It is applied to the entry gHighSelectIndex
        // names, which EntryOneSketch set when the sketch was opened.
        case REQUEST_PATH_CHANGE: 
            if (Activity.RESULT_OK == resultCode) {
            	Bundle bundle = data.getExtras(); 
                String name = bundle.getString("name");
                updateSketchDiaplay(gHighSelectIndex, name); 
            } 
            break; 
        case REQUEST_SELECT_PHOTO: {
        	if (Activity.RESULT_OK == resultCode) {
        		try {
	    			Uri pathUri = data.getData();
	    	        // Same path the background of newSketch gets, named by its id.
	    	        String strFilePath = getBackGroundPath()+".jpg";
	    	        
	    	        ContentResolver cr = this.getContentResolver();
	    			
	    			BitmapFactory.Options opts=new BitmapFactory.Options();  
	 		   		  // First pass reads only the picture's size into opts. The second pass
	 		   		  // decodes it, reduced by the sample size computed from that size and the
	 		   		  // grid size.
	 		   		  BitmapUtil.decodeBounds(cr, pathUri, opts);
	 		   		  opts.inSampleSize=calculateInSampleSize(opts,mWidth,mHeight);
	 		   		  opts.inJustDecodeBounds=false;  					   		   

	 		   		  InputStream in = cr.openInputStream(pathUri);
	 		   		  // rotateIfNeeded turns a landscape picture to portrait before it is fitted
	 		   		  // to the grid.
	 		   		  Bitmap bitmap= rotateIfNeeded(BitmapFactory.decodeStream(in, null, opts));
	 		   		  in.close();
	 					
	    		        if(bitmap != null){    		        
							int width = bitmap.getWidth();  
							int height = bitmap.getHeight();		    		            
				            int newWidth = mWidth;  
				            int newHeight = mHeight;		    		               
				            // Each axis gets its own factor, so the picture is stretched to the
				            // exact grid size. For example, 1000x1500 into 720x1000 gives 0.72 and
				            // about 0.667.
				            float scaleWidth = ((float) newWidth ) / width;  
				            float scaleHeight = ((float) newHeight) / height;		    		               
				            Matrix matrix = new Matrix();  
				            matrix.postScale(scaleWidth, scaleHeight);		            
				            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,matrix, true);
				            
				            BitmapUtil.saveBitmapToSDCard(resizedBitmap, strFilePath);
				           
				            // The row is saved only after the file is written. SaveSketchInfo
				            // appends the sketch last, so its index is size - 1, and it is then
				            // opened.
				            newSketch.setBmpUrl(strFilePath);				            
				            SaveSketchInfo(newSketch);
				            gHighSelectIndex = sketchIdList.size() - 1;				            
				            EntryOneSketch(gHighSelectIndex);
				        }   				
				        
			        }
			        catch (Exception e) {        			
			        	// If a decode or file operation throws, only a toast is shown; no row is
			        	// added unless the save call was reached.
			        	e.printStackTrace();
			        	Trace.e("XX33"+"异常+++++"+e.getMessage());
			        	Toast.makeText(this, getString(R.string.load_picture_failed), Toast.LENGTH_SHORT).show();
			        	}			        
            } 
            break; 
        }                

        // The camera app wrote its picture to picUri, which is the same jpg path computed below.
        // The reduced, rotated and scaled result therefore overwrites the captured file.
        case REQUEST_SELECT_CAMERA: {  
        	if (Activity.RESULT_OK == resultCode) {
        		try {	    			  
		   		  ContentResolver cr= this.getContentResolver();  
		   		  BitmapFactory.Options opts=new BitmapFactory.Options();  
		   		  BitmapUtil.decodeBounds(cr, picUri, opts);
		   		  opts.inSampleSize=calculateInSampleSize(opts,mWidth,mHeight);
		   		  opts.inJustDecodeBounds=false;  					   		   

		   		  
		   		  Trace.i("REQUEST_SELECT_CAMERA!!!!");
		   		  InputStream in = cr.openInputStream(picUri);
		   		  Bitmap bitmap= rotateIfNeeded(BitmapFactory.decodeStream(in, null, opts));
		   		  in.close();
		   		  String strFilePath = getBackGroundPath()+".jpg";
		   		  
		   		  if(bitmap != null){
	   		   
						int width = bitmap.getWidth();  
						int height = bitmap.getHeight();		    		            
			            int newWidth = mWidth;  
			            int newHeight = mHeight;		    		               
			            float scaleWidth = ((float) newWidth ) / width;  
			            float scaleHeight = ((float) newHeight) / height;		    		               
			            Matrix matrix = new Matrix();  
			            matrix.postScale(scaleWidth, scaleHeight);		            
			            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,matrix, true);
			            
			            BitmapUtil.saveBitmapToSDCard(resizedBitmap, strFilePath);
			            
			            newSketch.setBmpUrl(strFilePath);
			            
			            SaveSketchInfo(newSketch);
			            gHighSelectIndex = sketchIdList.size() - 1;
			            
			            EntryOneSketch(gHighSelectIndex);
						
			        }   				

	    			} 
		   		  catch (Exception e) 
		   		  { 
		   		   e.printStackTrace();
		   		   	Trace.e("XX34"+"异常+++++"+e.getMessage());
		   		   	Toast.makeText(this, getString(R.string.load_picture_failed), Toast.LENGTH_SHORT).show();
		   		  }
        	}        
   		  break;
   		                  
        }
        
        default: 
            break; 
        } 
    } 
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backId:
			finish();
			break;
		case R.id.refreshs:
			// Deletes the marked sketch; with nothing marked (-1), DeleteOneSketch does nothing.
			DeleteOneSketch(gHighSelectIndex);
			break;
		case R.id.share:
			CreateNewSketch();
			break;
		default:
			break;
		}
	}
    
    private void EntryOneSketch(int sketchIndex)
    {
    	Intent modifyIntent = new Intent();
		modifyIntent.setClass(SketchGridViewActivity.this,MeasureActivity.class);
		
		// Marks the opened sketch, so the REQUEST_PATH_CHANGE result later updates this same
		// entry.
		gHighSelectIndex = sketchIndex;
		myAdapter.checkChangeState(sketchIndex);
		int selectIndex = sketchIndex;
		Bundle bundle = new Bundle();
		bundle.putString("sketch_id", sketchIdList.get(selectIndex));
		bundle.putBoolean("isBmpSketch", isBmpSketch);
		modifyIntent.putExtras(bundle);
		// MeasureActivity gets the sketch id and the table-set flag, and its result returns
		// through onActivityResult.
		startActivityForResult(modifyIntent, REQUEST_PATH_CHANGE);
		
    }
    
    /**
     * Appends each item to the adapter and refreshes the grid after each one, so thumbnails appear
     * one at a time.
     */
    private void addItem(SingleSketchView... value) {
		for (SingleSketchView newValue : value) {
			myAdapter.AddItem(newValue);
			myAdapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Returns the image directory plus the id of newSketch with no extension, so callers add
     * ".jpg". It creates the directory first, and newSketch must already have its id.
     */
    public String getBackGroundPath()
    {
    	String strDir = Constant.SDCARD+"image/";
    	String strFileName = newSketch.getSketchId();
        // Make sure the image directory exists
        File file = new File(strDir);  
        if (!file.exists()) {  
            file.mkdirs();  
        }
        return strDir+strFileName;
    }
    
    /**
     * Uses the smaller of the two rounded ratios so the tighter side still comes out near the
     * requested size. For example, a 3000x4000 picture asked for 1000x1000 gives widthRatio 3 and
     * heightRatio 4, so the sample size is 3. A picture no larger than the request keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {  
        int height = options.outHeight;  
        int width = options.outWidth;  
        int inSampleSize = 1;  
       
        if (height > reqHeight || width > reqWidth) {  
        	int  heightRatio   =  Math.round((float) height  /  reqHeight); 
            int  widthRatio   =  Math.round((float) width  / reqWidth); 
            inSampleSize   = (heightRatio  <  widthRatio  )  ? heightRatio : widthRatio; 
        }  
       return inSampleSize;  
   }
    
    /**
     * A picture wider than tall is turned 90 degrees, so 4000x3000 becomes 3000x4000. Square or
     * portrait pictures pass with a null matrix, which leaves them unturned.
     */
    protected Bitmap rotateIfNeeded(Bitmap bitmap) {  
        Matrix matrix = null;  
        // Landscape images are rotated to portrait
        if (bitmap.getWidth() > bitmap.getHeight()) {  
            matrix = new Matrix();  
            matrix.postRotate(90);  
        }  
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),   
                matrix, true);  
    }
    
    /**
     * Removes the sketch's rows from four tables of the chosen set, its thumbnail file named by
     * id, and its background file when it has a path. The same index is then removed from the
     * three lists and the adapter, which keeps them aligned.
     */
    private void DeleteOneSketch(int sketchIndex)
    {
    	if(sketchIndex != -1)
        {
        	String sketch_id = sketchIdList.get(sketchIndex);           	
        	
        	if(isBmpSketch)
        	{
        		dbOpenHelp.delete("sketchInfoTable", "sketch_id='"+sketch_id+"'", null);
            	dbOpenHelp.delete("lineInfoTable", "sketch_id='"+sketch_id+"'", null);
            	dbOpenHelp.delete("sketchDataInfoTable", "sketch_id='"+sketch_id+"'", null);
                dbOpenHelp.delete("sketchNoteTable", "sketch_id='"+sketch_id+"'", null);
        	}
        	else
        	{
        		dbOpenHelp.delete("sketchInfoTable2", "sketch_id='"+sketch_id+"'", null);
            	dbOpenHelp.delete("lineInfoTable2", "sketch_id='"+sketch_id+"'", null);
            	dbOpenHelp.delete("sketchDataInfoTable2", "sketch_id='"+sketch_id+"'", null);
                dbOpenHelp.delete("sketchNoteTable2", "sketch_id='"+sketch_id+"'", null);
        	}        	
        	
            String strDir = Constant.SDCARD;
            if(isBmpSketch)
            {
            	strDir = strDir+"ListShot/";
            }
            else
            {
            	strDir = strDir+"ListShot2/";
            }
            
        	String filePath = strDir+sketchIdList.get(sketchIndex);   

        	
        	File file = new File(filePath);
        	file.delete();
        	
        	if(bmpUrlList.get(sketchIndex) != null && !bmpUrlList.get(sketchIndex).equals(""))
        	{
        		File file2 = new File(bmpUrlList.get(sketchIndex));
            	file2.delete();
        	}
        	
        	// Cleared before the removals, so a second delete press does nothing until another
        	// sketch is marked.
        	gHighSelectIndex = -1;        	      	
        	
        	sketchIdList.remove(sketchIndex);
        	sketchNameList.remove(sketchIndex);
        	bmpUrlList.remove(sketchIndex);
        	
        	myAdapter.DeleteItem(sketchIndex);
        	myAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Builds a default id and name, stores them on newSketch, and asks for the name. The OK
     * handler does the rest.
     */
    private void CreateNewSketch()
    {   
        String strQuery;
    	String sketch_id = "";
        String sketch_name = "";
        
        if(isBmpSketch)
        {
            strQuery = "select * from sketchInfoTable;";
        }
        else
        {
        	strQuery = "select * from sketchInfoTable2;";
        }
        
        
        Cursor cursor = dbOpenHelp.rawQuery(strQuery, null);
        if (cursor != null) {
        	int sketchCount = cursor.getCount();
        	
        	// An empty table gets number 1 for both the id and the name.
        	if(sketchCount == 0)
        	{
        		sketch_id = SketchPadView.formatCode("Sketch","1");
        		sketch_name = getString(R.string.scene)+"1";
        	}
        	else
        	{
        		// The new id follows the id of the last row
        		while(cursor.moveToNext())
               {
                   // The loop runs to the last row, so the id is the last row's column 0 plus one,
                   // and the name number is the row count plus one. For example, rows with column
                   // 0 values 1, 2 and 5 give an id from 6 and a name ending in 4.
                   Integer idIndex = cursor.getInt(0);
                   idIndex++;
                   Integer sketchNumber = sketchCount+1;
                   sketch_id = SketchPadView.formatCode("Sketch",idIndex.toString());
                   sketch_name = getString(R.string.scene)+sketchNumber.toString();
               }
        	}
        }
        cursor.close();
        
        // Set before the dialog so getBackGroundPath can name the background file after this id.
        newSketch.setSketchId(sketch_id);
    	newSketch.setSketchName(sketch_name);
    	
    	EditText editText = new EditText(this);
    	editText.setText(sketch_name);
    	
    	new AlertDialog.Builder(this)
    	  .setTitle(R.string.new_sketchname)
    	  .setView(editText)
    	  .setPositiveButton(R.string.alert_dialog_ok, new DialogClickOk(editText,newSketch))
    	  .setNegativeButton(R.string.alert_dialog_cancel, new DialogClickCancel(editText,newSketch))
    	  .show();
    }   
    
    /**
     * Inserts the row with chosen set to "false", then appends to the three lists and the adapter
     * with no image. Callers rely on the new sketch being last, at size - 1.
     */
    public void SaveSketchInfo(SketchInfo sketch)
    {
    	String sketch_name = sketch.getSketchName();
        String sketch_id = sketch.getSketchId();
        String bmp_url = sketch.getBmpUrl();
        ContentValues cv = new ContentValues();
        cv.put("sketch_name",sketch_name);
        cv.put("sketch_id", sketch_id);
        cv.put("chosen", "false");
        cv.put("bmp_url",bmp_url);
        if(isBmpSketch)
        {
        	dbOpenHelp.insert("sketchInfoTable", null, cv);
        }
        else
        {
        	dbOpenHelp.insert("sketchInfoTable2", null, cv);
        }        
        
        sketchIdList.add(sketch_id);
        sketchNameList.add(sketch_name);
        bmpUrlList.add(bmp_url);
    	
    	// The item starts without a thumbnail; updateSketchDiaplay loads one after MeasureActivity
    	// returns.
    	myAdapter.AddItem(sketch.getSketchName(), null);
    }
    
    /**
     * Reloads the thumbnail from the ListShot file of the marked sketch and sets the new title.
     * The only caller passes gHighSelectIndex as position, so the item, the file and the name list
     * all refer to one entry.
     */
    public void updateSketchDiaplay(int position,String sketch_name)
    {
    	String strDir = Constant.SDCARD;
        if(isBmpSketch)
        {
        	strDir = strDir+"ListShot/";
        }
        else
        {
        	strDir = strDir+"ListShot2/";
        }
    	String filePath = strDir+sketchIdList.get(gHighSelectIndex);   	
    	   
		SingleSketchView item = (SingleSketchView) myAdapter.getItem(gHighSelectIndex);		
    	   
		// decodeFile gives null if the file cannot be decoded, and the item then shows no image.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);		   		
		item.setImage(bitmap);
		item.setTitle(sketch_name);
        sketchNameList.set(position, sketch_name);
        myAdapter.notifyDataSetChanged();        
    }
    
    class ViewHolder
	{
		public ImageView image;
		public TextView title;
        public ImageView checkImage;
	}
    
    /**
     * Decodes each thumbnail off the UI thread and hands it to onProgressUpdate, which runs on the
     * UI thread, where the adapter can be changed. A sketch whose thumbnail file cannot be decoded
     * gets an item without an image, so adapter positions stay those of the lists.
     */
    class InflateTask extends AsyncTask<Object,SingleSketchView,Void>
    {

    	// Copies taken on the UI thread, so adds and deletes there do not reach the loop below.
    	private final ArrayList<String> ids = new ArrayList<String>(sketchIdList);
    	private final ArrayList<String> names = new ArrayList<String>(sketchNameList);

    	public InflateTask()
		{
		}
    	
    	@Override
		protected Void doInBackground(Object... params) {
    		Trace.i("doInBackground!");
    		
    		try {
    			// ids and names were copied when the task was built, so this loop reads the same
    			// rows throughout.
    			for (int i = 0; i < ids.size(); i++) {
    				String strDir = Constant.SDCARD;
    		        if(isBmpSketch)
    		        {
    		        	strDir = strDir+"ListShot/";
    		        }
    		        else
    		        {
    		        	strDir = strDir+"ListShot2/";
    		        }
    		    	String fileName = strDir+ids.get(i);  
    		    	Trace.i("file name:"+fileName);
                    // A missing or unreadable file gives a null bitmap, and the sketch still gets
                    // an item, with no image.
                    Bitmap photo = BitmapFactory.decodeFile(fileName);
                    
                    SingleSketchView item = new SingleSketchView(names.get(i),photo);
                    // Each item goes to onProgressUpdate on the UI thread, in list order.
                    publishProgress(item);
                 } 
                 return null;    			        			
    			
    		} catch (Exception e) {
    			e.printStackTrace();    			
    		}    		
    			return null; 
    	}
    	
    	@Override
		protected void onProgressUpdate(SingleSketchView... value) {
    		// Appending here on the UI thread keeps adapter positions the same as list indexes.
    		addItem(value);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}    	
    }
    
    /**
     * Handles OK in the name dialog. A non-empty name is applied, and then either a background is
     * picked or the sketch is saved and opened at once.
     */
    public class DialogClickOk implements android.content.DialogInterface.OnClickListener {

		private EditText editText;
		private SketchInfo sketch;

		public DialogClickOk(EditText editText,SketchInfo sketch)
		{
			this.editText = editText;
			this.sketch = sketch;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newText = editText.getText().toString();
			// An empty name leaves the sketch unsaved.
			if (!newText.isEmpty())
			{
				sketch.setSketchName(newText);
				newSketch = sketch;
				
				// The bitmap set needs a background first, so saving happens in onActivityResult
				// after the camera or gallery returns.
				if(isBmpSketch)
				{
					// Let the user pick the background from the camera or the gallery
					final Dialog d = new Dialog(SketchGridViewActivity.this);
			        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    	d.setContentView(R.layout.dl_new_sketchbackground);
					
					TextView cameraView = (TextView) d.findViewById(R.id.selectSketchBack2);
					TextView photoView = (TextView) d.findViewById(R.id.selectSketchBack3);
					
					cameraView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							
							// The camera writes straight to the jpg named by the sketch id, and
							// picUri keeps that path for the REQUEST_SELECT_CAMERA result.
							picUri = Uri.fromFile(new File(getBackGroundPath()+".jpg"));
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
							startActivityForResult(intent, REQUEST_SELECT_CAMERA);
						}
					});
					
					photoView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();			  
							Intent intent = new Intent(); 
							intent.setType("image/*"); 
							intent.setAction(Intent.ACTION_GET_CONTENT); 
							// The gallery result comes back as a content URI, read through the
							// ContentResolver in REQUEST_SELECT_PHOTO.
							Intent wrapperIntent = Intent.createChooser(intent,null); 
							startActivityForResult(wrapperIntent, REQUEST_SELECT_PHOTO);
						}
					});
					
					d.show();
				}
				else
				{
					// The other set has no background, so the sketch is saved at once and opened
					// at its new last index.
					SaveSketchInfo(sketch);
					gHighSelectIndex = sketchIdList.size() - 1;
					
					EntryOneSketch(gHighSelectIndex);
				}
				
				dialog.dismiss();
			}
		}
    }
	
	/**
	 * Cancel only closes the dialog. newSketch keeps its id and name, but nothing is saved, and
	 * the next CreateNewSketch overwrites both.
	 */
	public class DialogClickCancel implements android.content.DialogInterface.OnClickListener {

		private EditText editText;
		private SketchInfo sketch;

		public DialogClickCancel(EditText editText,SketchInfo sketch)
		{
			this.editText = editText;
			this.sketch = sketch;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
    
    
}
