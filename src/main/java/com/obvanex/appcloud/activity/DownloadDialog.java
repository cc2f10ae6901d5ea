/*
 * Shows a progress screen while a DownloadTask fetches the file named in the Intent. The task
 * reports through the handler: what 0 carries a percent in arg1, and what 1 marks completion and
 * shows 100%. onCreate also passes AppUtil the key "down_" plus the file name.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.task.DownloadTask;
import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.util.AppUtil;

public class DownloadDialog extends Activity{
	private ProgressBar progressBar;
	private TextView fileSizeText;
	private TextView progressText;
	
	/**
	 * Created while the activity is constructed on the main thread, so messages posted by the task
	 * update the views there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				int progress = msg.arg1;
				progressText.setText(progress + "%");
				progressBar.setProgress(progress);
				break;
			case 1:
				progressText.setText("100%");
				progressBar.setProgress(100);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warn_newversion_loading);
		
		//获取控件
		fileSizeText = (TextView)findViewById(R.id.tv_filesize);
		progressText = (TextView)findViewById(R.id.tv_progress);
		// The progress bar is looked up inside the seekbar_layout container.
		progressBar = (ProgressBar)findViewById(R.id.seekbar_layout).findViewById(R.id.progress_bar);
		progressBar.setProgress(0);
		
		//设置文件大小提示
		String url = getIntent().getStringExtra("url");
		String fileName = getIntent().getStringExtra("fileName");
		
		String fileSize = getIntent().getStringExtra("fileSize");
		fileSizeText.setText("安装包大小" + fileSize);
		progressText.setText("0%");

		//开始文件下载
		new DownloadTask(this, fileName, handler).execute(url);
		String key = "down_" + fileName;
		AppUtil.update(key);
		
	}
}
