/*
 * Shows the usage tutorial in a WebView under the shared title bar, with only the back button
 * active. onCreate hides the bar's other buttons, turns on JavaScript and loads the page URL held
 * in Constant.
 */
package com.Bralatro.iMeter.sketch3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.Bralatro.iMeter.sketch3.util.Constant;
import com.Bralatro.iMeter.sketch3.util.Trace;

/*******************************************************************************
 * 类名：MainTeacher
 * 功能：使用教程，在WebView中打开教程页面
 * *****************************************************************************/
public class MainTeacher extends Activity implements View.OnClickListener {

	// 标题组件
	TextView btnBack, titleNameView;
	WebView teacherWebView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_teacher);

		btnBack = (TextView) findViewById(R.id.backId);
		titleNameView = (TextView) findViewById(R.id.sketchNameView);
		// INVISIBLE keeps the space of refreshs in the bar, while GONE drops share entirely.
		findViewById(R.id.refreshs).setVisibility(View.INVISIBLE);
		findViewById(R.id.share).setVisibility(View.GONE);
		titleNameView.setText(R.string.offcial_teachs);
		btnBack.setOnClickListener(this);

		teacherWebView = (WebView) findViewById(R.id.teacherWebView);
		teacherWebView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本WebView中打开
		teacherWebView.setWebViewClient(new WebViewClient());
		Trace.i("MainTeacher load " + Constant.youkuUrl);
		teacherWebView.loadUrl(Constant.youkuUrl);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.backId:
			// Back closes the screen at once and does not step back through the WebView's history.
			MainTeacher.this.finish();
			break;
		}
	}
}
