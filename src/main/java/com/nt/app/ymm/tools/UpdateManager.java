/*
 * Decides from a parsed update descriptor whether a new version exists, asks the user, and then
 * either opens a web page or downloads and installs the APK. checkUpdate calls isUpdate, which
 * compares the descriptor's "number" with the installed versionName and copies url, name, msg,
 * size, update and web into fields that showNoticeDialog reads. On confirmation, downApkDialog
 * shows a progress bar and downloadApkThread streams the file, posting messages to mHandler, which
 * updates progress, starts installApk, or reports missing storage. progress, cancelUpdate,
 * mSavePath and m_pDialog are shared between the UI thread and the download thread.
 */
package com.nt.app.ymm.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.nt.app.ymm.R;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * desc : 更新
 */
public class UpdateManager {

	private  String appurl;
	/**
	 * Replaced in isUpdate by the descriptor's "name" value, which getApkFile then confines to the
	 * download directory.
	 */
	private  String saveName = "app.apk";
	private  String msg = "";
	/**
	 * Non-zero makes the prompt non-cancelable and hides the "next" button; it comes from
	 * "update", and a non-numeric value leaves it 0.
	 */
	private  int isMandatory = 0;
	/**
	 * Fallback total length in bytes for progress when the server reports none; stays 0 when
	 * "size" is missing or not a number.
	 */
	private long size;
	/**
	 * When non-empty, the update button opens this address instead of downloading.
	 */
	private String web;
	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载结束 */
	private static final int DOWNLOAD_FINISH = 2;
	/* 下载出错 */
	private static final int DOWNLOAD_ERROR = 3;

	private static final String SOFT_UPDATE_TITLE = "软件更新";
	private static final String SOFT_UPDATE_INFO = "检测到新版本，立即更新吗？";
	private static final String SOFT_UPDATE_UPDATE = "更新";
	/* 保存解析的XML信息 */
	HashMap<String, String> mHashMap;
	/* 下载保存路径 */
	private String mSavePath;
	/* 下载进度 */
	private int progress;
	/* 是否取消更新 */
	private boolean cancelUpdate = false;

	private Context mContext;
	private ProgressDialog m_pDialog;

	/**
	 * With this constructor mHashMap stays null, so checkUpdate always reports no update; appurl
	 * is used only if showNoticeDialog is called directly.
	 */
	public UpdateManager(Context context, String apk) {
		this.mContext = context;
		appurl = apk;
	}
	public UpdateManager(Context context, HashMap<String, String> map) {
		this.mContext = context;
		this.mHashMap = map;
	}

	/**
	 * @Description: 检查更新，无更新且 infoFlag 为 true 时提示
	 */
	public void checkUpdate(boolean infoFlag) {
		// isUpdate also fills the fields the dialog shows, so it must run before showNoticeDialog.
		if (isUpdate()) {// 显示提示对话框
			showNoticeDialog();
		} else {
			if (infoFlag) {
				Toast.makeText(mContext, R.string.update_no,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * @Description:检查软件是否有更新版本
	 */
	private boolean isUpdate() {
		if(mHashMap != null){
			String versionName = getVersionName(mContext);
			try {
				// 版本判断
				if (!mHashMap.get("number").equals(versionName)) {
					appurl = mHashMap.get("url");
					saveName = mHashMap.get("name");
					msg = mHashMap.get("msg");
					if(mHashMap.containsKey("size")){
						try{
							size=Long.parseLong(mHashMap.get("size"));
						}catch (Exception e){
						}
					}
					// Turns a missing msg into "", so the dialog does not append the text "null".
					if(TextUtils.isEmpty(msg)){
						msg = "";
					}
					if(mHashMap.containsKey("update")&&!TextUtils.isEmpty(mHashMap.get("update"))){
						try{
							isMandatory=Integer.parseInt(mHashMap.get("update"));
						}catch (Exception e){
							isMandatory = 0;
						}
					}
					if(mHashMap.containsKey("web")){
						web=mHashMap.get("web");
					}
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	private String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns "" when the package lookup fails.
		return versionName;
	}
	private void webInstall()
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets the browser intent start from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(web));
		mContext.startActivity(intent);
	}

	/**
	 * @Description:显示提示更新对话框
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showNoticeDialog(){
		try{
			if(isMandatory!=0){
				new AppDialogBuilder(mContext).setTitle(SOFT_UPDATE_TITLE).setMessage(SOFT_UPDATE_INFO+"\n"+msg)
						.setCancelable(false).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!TextUtils.isEmpty(web)){
							webInstall();
							return;
						}
						// The progress dialog must exist before the thread starts, because the
						// thread's DOWNLOAD messages call m_pDialog.setProgress.
						downApkDialog();
						new downloadApkThread().start();// 下载apk线程
					}
				}).create().show();
			}else{
				new AppDialogBuilder(mContext).setTitle(SOFT_UPDATE_TITLE).setMessage(SOFT_UPDATE_INFO+"\n"+msg)
						.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!TextUtils.isEmpty(web)){
							webInstall();
							return;
						}
						downApkDialog();
						new downloadApkThread().start();// 下载apk线程
					}
				})
						.setNegativeButton(R.string.next, null).create().show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs UpdateManager;
	 * that thread must have a Looper, such as the main thread in onPostExecute.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWNLOAD:// 正在下載
					// progress is the field last written by the download thread.
					m_pDialog.setProgress(progress);
					break;
				case DOWNLOAD_FINISH:// 下載完成
					installApk();
					break;
				// Sent only when external storage is not mounted, which matches the "no SD card"
				// text.
				case DOWNLOAD_ERROR://下载出错
					new AlertDialog.Builder(mContext)
						.setTitle("提示")
						.setMessage("无SD卡，无法下载更新!")
						.show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * @Description:下载apk的线程
	 */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String sdpath = AppFileUtil.getBasePath() .getAbsolutePath()+"/";
					// Sets mSavePath before getApkFile reads it; installApk later relies on the
					// same value.
					mSavePath = sdpath + "download";
					URL url = new URL(appurl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();

					// getContentLength returns -1 when the length is unknown, so the descriptor's
					// size is used instead.
					long length = conn.getContentLength();
					if(length<=0){
						length = size;
					}
					InputStream is = conn.getInputStream();
					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = getApkFile();
					if(apkFile.exists()){
						apkFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte bufs[] = new byte[4096];
					int numread = 0;
					// Progress is a percentage of length: with length 1,000,000 and 250,000 bytes
					// read, progress is 25. End of stream (-1) sends DOWNLOAD_FINISH, which
					// installs the file.
					do {
						numread = is.read(bufs);
						count += numread;
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(bufs, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
				}else{
					mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			if (m_pDialog != null && m_pDialog.isShowing()) {
				m_pDialog.dismiss();
			}
		}
	};
	/**
	 * @Description:安装APK
	 */
	private void installApk() {
		File apkfile;
		try {
			apkfile = getApkFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Returns silently if the download never produced the file.
		if (!apkfile.exists()) {
			return;
		}		
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  
            Uri apkUri = FileProvider.getUriForFile(mContext,mContext.getPackageName()+".fileprovider", apkfile);//在AndroidManifest中的android:authorities值  
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");  
        }else{  
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");  
        }  
		mContext.startActivity(intent);
		// Fails for a non-Activity context; the exception is swallowed so the install intent still
		// stands.
		try {
			((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
		}
	}

	/**
	 * Rejects names that resolve outside the download directory: "../x.apk" resolves to the
	 * parent, so it throws. The trailing separator on base stops a sibling such as "download2"
	 * from passing the prefix check.
	 */
	private File getApkFile() throws IOException {
		File dir = new File(mSavePath);
		File apkFile = new File(dir, saveName);
		String base = dir.getCanonicalPath() + File.separator;
		if (!apkFile.getCanonicalPath().startsWith(base)) {
			throw new IOException("invalid file name: " + saveName);
		}
		return apkFile;
	}

	private void downApkDialog(){
		m_pDialog = new ProgressDialog(mContext);// 进度条
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_pDialog.setTitle("提示");
		m_pDialog.setMessage("正在更新中...");
		m_pDialog.setProgress(100);
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCanceledOnTouchOutside(false);
		m_pDialog.show();
		// Dismissal by back key or by the thread sets cancelUpdate, so the download loop stops
		// after its current chunk.
		m_pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cancelUpdate = true;
			}
		});
	}
}
