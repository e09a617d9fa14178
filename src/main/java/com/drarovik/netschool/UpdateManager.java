/*
 * Shows an update notice. The download button closes it and opens WebViewActivity, and the later
 * button only closes it. checkUpdateInfo is the public entry point. The constructor's context
 * builds the dialog and starts the activity, so it needs to be one that can host a dialog, such as
 * an activity.
 */
package com.drarovik.netschool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public class UpdateManager {
	private Context mContext;
	/**
	 * Fixed text shown in the dialog body.
	 */
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	private String apkUrl = "#";
	
	private Dialog noticeDialog;
	
	public UpdateManager(Context context) {
		this.mContext = context;
	}
	
	//外部接口
	public void checkUpdateInfo(){
		showNoticeDialog();
	}
	
	private void showNoticeDialog(){
		Log.d("UpdateManger", "打开提示页面");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage(updateMsg);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		noticeDialog = builder.create();
		noticeDialog.show();
	}
	
	/***
	 * 打开新版本下载页面
	 */
	private void showDownloadDialog(){
		// Starts WebViewActivity with no extras; that activity reads the page URL from its own
		// shared preferences.
		Intent intentweb=new Intent(mContext,WebViewActivity.class);
		mContext.startActivity(intentweb);
		Log.d("UpdateManger", "点击下载");
		
	}
}
