/*
 * Lists three contact entries (phone call, web page, email) and offers an update check and a
 * tutorial entry. Tapping the update row while a network is up runs UpdateAPK to fetch version
 * info from the server. If the server's version_code exceeds the installed one, an alert offers
 * the download. Confirming starts downloadApkThread, which writes the package to external storage
 * and posts progress, finish or failure messages to mHandler. mHandler, on the main thread,
 * advances the progress dialog and finally launches the system installer. downloadPath, savePath,
 * apkName, progress and cancelUpdate carry state between these steps in that order.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.ServerNetTools;
import com.Bralatro.iMeter.sketch3.util.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/*******************************************************************************
 * 类名：ServiceMainActivity
 * 功能：提供手机、网站、邮箱三种方式进行联系，提供手机更新检查
 * *****************************************************************************/
public class ServiceMainActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Message codes the download thread sends to mHandler.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;
	// 标题组件
	TextView btnBack, serviceNameView;
	// 删除组件
	ImageView btnDel;

	private ListView mListView = null;
	private MyListAdapter myAdapter = null;

	// 用于listAdapter
	private ArrayList<String> titleList = new ArrayList<String>();
	/**
	 * Parallel to titleList: index i of both lists describes the same row.
	 */
	private ArrayList<String> textList = new ArrayList<String>();
	private ArrayList<String> titleList2 = new ArrayList<String>();
	/**
	 * Row positions handled by the item click listener. They match the order in which
	 * ListViewDataInit adds entries.
	 */
	public static final int PHONE_MENU = 0;
	public static final int WEB_MENU = 1;
	public static final int EMAIL_MENU = 2;
	public static final int REQUEST_CODE = 1;
	RelativeLayout updateLayout, teachLayout;
	ImageButton shareBtn;
	
	//code to update 
	ServerNetTools serverTool = null;//请求服务器
	/**
	 * Set by UpdateAPK from the server reply. The download thread takes apkName from its last path
	 * segment.
	 */
	String downloadPath = "";//安装包下载路径
	String savePath = "";//安装包保存路径
	String apkName = "";//安装包保存名称
	/* 显示Dialog的tag */
	private static final int DIALOG_ALERT = 1;
	private static final int PROGRESS_DIALOG = 2;
	/* 记录进度条数量 */
	int progress;
	/* 是否取消更新 */
	boolean cancelUpdate = false;
	/**
	 * Created in onCreateDialog for PROGRESS_DIALOG. downloadApk shows that dialog before starting
	 * the thread, so both the thread and the handler find it already built.
	 */
	ProgressDialog mProgress;

	/**
	 * Runs on the main thread, so the download thread routes every dialog change and the install
	 * through it. Progress is read from the shared field, so each DOWNLOAD message shows the
	 * latest byte count.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWNLOAD:
				// 设置进度条
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 隐藏当前下载对话框
				mProgress.dismiss();
				// 安装 APK 文件
				installApk();
				break;
			case DOWNLOAD_FAIL:
				// 下载失败：隐藏下载对话框并提示
				mProgress.dismiss();
				Toast.makeText(ServiceMainActivity.this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_list);
		
		//code to update
        serverTool = new ServerNetTools();
		
		btnBack = (TextView) findViewById(R.id.backId);
		serviceNameView = (TextView) findViewById(R.id.sketchNameView);
		btnDel = (ImageView) findViewById(R.id.refreshs);
		updateLayout = (RelativeLayout) findViewById(R.id.updateLayout);
		teachLayout = (RelativeLayout) findViewById(R.id.teachLayout);
		shareBtn = (ImageButton) findViewById(R.id.share);
		shareBtn.setVisibility(View.GONE);
		
		btnDel.setVisibility(View.INVISIBLE);
		serviceNameView.setText(R.string.service_res);
		
		btnBack.setOnClickListener(this);
		btnDel.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		teachLayout.setOnClickListener(this);

		mListView = getListView();
		// 对listadapter进行初始化
		ListViewDataInit();
		// The lists must be filled before this point, because the adapter copies their entries in
		// its constructor.
		myAdapter = new MyListAdapter(this, textList, titleList);
		setListAdapter(myAdapter);

		// 注册mListView监听事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private Intent dataIntent;

			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				// Positions map to the fixed row order; any other position does nothing.
				if(position == PHONE_MENU){
					Uri phoneUri = Uri.parse("tel:555-0100"); 
					dataIntent = new Intent(Intent.ACTION_CALL,phoneUri);
					startActivity(dataIntent);
				}else if(position == WEB_MENU){
					Uri webUri = Uri.parse("http://www.vendor.example");
					dataIntent = new Intent(Intent.ACTION_VIEW,webUri);
					startActivity(dataIntent);
				}else if(position == EMAIL_MENU){
					Uri emailUri = Uri.parse("mailto:support@vendor.example");
					// ACTION_SENDTO with a mailto: URI targets email apps. The subject and body
					// come from string resources.
					dataIntent = new Intent(Intent.ACTION_SENDTO);
					dataIntent.setData(emailUri);
					dataIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.title));
					dataIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.content));
					startActivity(dataIntent);
				}
				
			}

		});

	}

	// 请求结果
	protected void onActivityResult(int request, int result, Intent data) {
		Bundle myBundle = data.getExtras();
		String strResult = myBundle.getString("result");
		if (request == REQUEST_CODE) {
			if (strResult.equals("flash data")) {
			}
		}
	}

	/* ListView适配器初始化 */
	private void ListViewDataInit() {
		// Each title is added with its text at the same index. This order fixes which row is
		// phone, web and email.
		titleList.add(getResources().getString(R.string.offcial_phones));
		textList.add(getResources().getString(R.string.offcial_phone));
		titleList.add(getResources().getString(R.string.offcial_webs));
		textList.add(getResources().getString(R.string.offcial_web));
		titleList.add(getResources().getString(R.string.offcial_emains));
		textList.add(getResources().getString(R.string.offcial_emain));
		// 官方客服
		titleList2.add(getResources().getString(R.string.offcial_checks));
		titleList2.add(getResources().getString(R.string.offcial_teachs));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 升级按钮
		case R.id.updateLayout:
			// The update request starts only when an active network reports itself available;
			// otherwise a toast is shown.
			if (checkNetwork()) {
				//code to update
				new UpdateAPK().execute();
			} else {
				Toast.makeText(ServiceMainActivity.this,
						getString(R.string.cant_connective_netword),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.teachLayout:
			Intent intent = new Intent(ServiceMainActivity.this, MainTeacher.class);
			startActivity(intent);
			break;
		// 返回按钮
		case R.id.backId:
			ServiceMainActivity.this.finish();
			break;
		}
	}

	/**
	 * 显示更新程序对话框，供主线程调用。
	 */
	private void showUpdateDialog() {
		showDialog(DIALOG_ALERT);
	}

	/**
	 * The activity keeps dialogs created here per id, so the alert and the progress dialog are
	 * built once and reused on later showDialog calls.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ALERT:
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle(R.string.alert_dialog_net_error_title);
			bd.setMessage(R.string.alert_dialog_net_error_message);
			bd.setPositiveButton(R.string.alert_gengxin_sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							downloadApk();
						}
					});
			bd.setNegativeButton(R.string.alert_gengxin_calcle,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining only sets the flag; no download has started at this point.
							cancelUpdate = true;
						}
					});
			return bd.create();
		case PROGRESS_DIALOG:
			mProgress = new ProgressDialog(ServiceMainActivity.this);
			mProgress.setTitle(getString(R.string.updating));
			mProgress.setMessage(getString(R.string.update));
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The back key cannot dismiss it. The cancel button also sets cancelUpdate, so the
			// download loop stops after its current chunk.
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(false);
			mProgress.setButton(getString(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mProgress.cancel();
							// 执行取消
							cancelUpdate = true;
						}
					});
			return mProgress;
		}
		// Any other id returns the current mProgress, which stays null until the PROGRESS_DIALOG
		// case has run.
		return mProgress;
	}

	// 网络判断
	private boolean checkNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) ServiceMainActivity.this
				.getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetInfo == null)
			return false;
		else{
			return activeNetInfo.isAvailable();// 获取网络状态，true连接，false为断开
		}
		
	}

	// 开启子线程下载
	private void downloadApk() {
		showDialog(PROGRESS_DIALOG);
		// Reset so that an earlier cancel does not stop this new download at its first loop check.
		cancelUpdate = false;
		new downloadApkThread().start();
	}

	// 下载模块
	private class downloadApkThread extends Thread {
		public void run() {
			FileOutputStream fos = null;
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 安装包保存在sd卡中，名字为updateApk
					savePath = Constant.SDCARD+"updateApk";
					// 获取apk名称
					apkName = downloadPath.substring(downloadPath.lastIndexOf("/"));
					// apkName keeps the leading slash from lastIndexOf. A downloadPath ending in
					// /app-2.apk gives /app-2.apk, which File(savePath, apkName) places under
					// savePath.
					File file = new File(savePath);
					// 判断文件夹是否存在
					if (!file.exists()) {
						// 不存在则新建文件夹
						file.mkdir(); 
					}else{
						// 此地址已经有了，则清除（版本更新后无需保存以前的安装包）
						cleanAPK(file);
					}
					// 输出的文件流
					File apkfile = new File(savePath, apkName);
					fos = new FileOutputStream(apkfile);
					URL mUrl = new URL(downloadPath);
					conn = (HttpURLConnection) mUrl.openConnection();
					// 开始链接
					conn.connect();
					// 获取文件大小，未知时为-1，进度条不定长
					final int length = conn.getContentLength();
					// An unknown size comes back as -1, and the bar is then set indeterminate
					// through runOnUiThread.
					mProgress.setMax(length);
					runOnUiThread(new Runnable() {
						public void run() {
							mProgress.setIndeterminate(length < 0);
						}
					});
					/* 输入流 */
					is = conn.getInputStream();

					// count totals the bytes written so far and becomes progress, measured against
					// the max taken from the content length. Three full reads, for example, give
					// 1024 × 3 = 3072.
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						// read returns -1 at end of stream, and only then is DOWNLOAD_FINISH sent.
						// A cancelled loop exits through the while test without sending it, so
						// nothing is installed.
						if (numread <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						count += numread;
						// 计算进度条位置
						progress = count;
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载
				} else {
					// External storage is not mounted, so nothing is downloaded and the failure
					// message is sent.
					mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			}catch (MalformedURLException e) {
				e.printStackTrace();
				Trace.e("XX47异常+++++"+e.getMessage());
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} catch (IOException e) {
				e.printStackTrace();
				Trace.e("XX48异常+++++"+e.getMessage());
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} finally {
				// 出错时也关闭文件流、输入流和连接
				try {
					// Runs on every path, including cancel and exceptions, so the file and network
					// streams are always released.
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null)
					conn.disconnect();
			}
		}
		
		// 清除以前的apk安装包
		private void cleanAPK(File file) {
			// Deletes every file in the folder before the new package is written, so only the
			// latest download remains. A null or empty listing is skipped.
			final File[] apks = file.listFiles();
			// 判断文件夹是否为空
			if(apks != null && apks.length != 0){
				for (int i = 0; i < apks.length; i++) {
					apks[i].delete();
				}
			}
		}
	};
	
	// 调用系统安装界面安装apk
	private void installApk() {
        // Rebuilds the path the thread wrote to from savePath and apkName. The package-archive
        // MIME type with FLAG_ACTIVITY_NEW_TASK opens the system installer.
        File apkfile = new File(savePath, apkName);
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");  
        startActivity(intent);
	}

	// 功能，添加textview到ListView上去
	class MyListAdapter extends BaseAdapter {
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> texts = new ArrayList<String>();

		Context mContext;

		/**
		 * Copies the entries into its own lists, pairing ptitleList and pextList by index, so
		 * pextList must be at least as long as ptitleList.
		 */
		public MyListAdapter(Context plistContext, ArrayList<String> pextList,
				ArrayList<String> ptitleList) {
			mContext = plistContext;
			for (int i = 0; i < ptitleList.size(); i++) {
				titles.add(ptitleList.get(i));
				texts.add(pextList.get(i));
			}
		}

		public int getCount() {
			return titles.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the row's strings.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returning false tells the ListView that some rows may be disabled. isEnabled is not
		 * overridden, so BaseAdapter still reports every row as enabled.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public void addItem(String ptext, String ptitle) {
			titles.add(ptitle);
			texts.add(ptext);
		}

		// 移除某个item
		public void RemoveItem(int position) {
			titles.remove(position);
			texts.remove(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A row view is inflated only when none is recycled. The ViewHolder kept in its tag
			// saves repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.service_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.service_item_title);
				viewHolder.texts = (TextView) convertView
						.findViewById(R.id.service_item_text);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(titles.get(position));
			viewHolder.texts.setText(texts.get(position));
			return convertView;
		}

		class ViewHolder {
			public TextView title;
			public TextView texts;
		}
	}
	
	
	class UpdateAPK extends AsyncTask<Void, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject json = null;
			try {
				String addIp = Constant.getBackAddress()+"getUpdateDym.do";
				String result = serverTool.invokeServer(addIp,"","UTF-8");
				json = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
				Trace.e("XX45异常+++++"+e.getMessage());
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if(result != null){
				try {
					// status is compared as text, so a numeric 0 and the string "0" both mean no
					// newer version.
					String now_status = result.get("status")+"";
					if(now_status.equals("0")){//是否有新版本，0代表沒有，非0代表有
						String versionName = Constant.getCurrentVersionName(ServiceMainActivity.this);
						Toast.makeText(ServiceMainActivity.this, getString(R.string.above_next)+versionName, Toast.LENGTH_SHORT).show();
					}else{
						int backversion_code = result.getInt("version_code");
						// downloadPath is stored before the version comparison, so the download
						// thread can use it once the user confirms.
						downloadPath = result.getString("download_path");
						int now_version = Constant.getCurrentVersion(ServiceMainActivity.this);
						// Only a strictly higher server version_code prompts. Server 12 against
						// installed 11 shows the dialog, while 11 against 11 shows the
						// latest-version toast.
						if(backversion_code > now_version){//需要更新
							showUpdateDialog();
						}else{
							String versionName = Constant.getCurrentVersionName(ServiceMainActivity.this);
							Toast.makeText(ServiceMainActivity.this,getString(R.string.lastest_version)+versionName, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Trace.e("XX46异常+++++"+e.getMessage());
				}
			} else {
				// 请求失败或返回的数据无法解析
				Toast.makeText(ServiceMainActivity.this, getString(R.string.service_exception), Toast.LENGTH_SHORT).show();
			}
		}
	}


}
