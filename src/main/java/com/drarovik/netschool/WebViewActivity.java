/*
 * Shows a JavaScript-enabled web page whose URL is read from the newcourse shared preferences
 * under apk_m_url, plus a return button. The button pops the fragment back stack while it holds
 * more than one entry and otherwise finishes the activity.
 */
package com.drarovik.netschool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "WebViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		
		// 返回事件处理;
		View btnReturn = this.findViewById(R.id.btn_return);
		// The return button is optional in the layout; without it, no listener is set.
		if(btnReturn != null)
			btnReturn.setOnClickListener(this);
		init();
	}
	private void init(){
		SharedPreferences sp=this.getSharedPreferences("newcourse", Context.MODE_PRIVATE);
		String url=sp.getString("apk_m_url", "");
		WebView web=this.findViewById(R.id.webView);
	    WebSettings webSettings = web.getSettings();
	    webSettings.setJavaScriptEnabled(true);
		web.loadUrl(url); 
	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "点击事件处理..." + v);
		switch (v.getId()) {					// 根据ID判断点击
		case R.id.btn_return:					// 返回
			if(this.getSupportFragmentManager().getBackStackEntryCount() > 1)	// 回退
				this.getSupportFragmentManager().popBackStack();
			else
				this.finish();//activity结束
			break;
		}
	}
}
