package pellatro.endjl.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.DownLoadMgr;
import pellatro.endjl.R;

public class CheckDB {
	/**
	 * Runs on a new thread so the blocking HTTP request stays off the caller's thread, and returns
	 * at once.
	 */
	public static void checkDBVer(final Context ctx,final String db,final int ver) 
	{
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// Sends the database name and version as query values, e.g. db "x", ver 3
					// gives "…/checkdbver.aspx?db=x&ver=3".
					String url =String.format("%s/checkdbver.aspx?db=%s&ver=%d", ctx.getString(R.string.baseurl),db,ver);
					String responseStr = HttpUtil.httpGetData(url,new HashMap<String, String>(), "utf-8");
					if(responseStr!=null)
					{
						try {
							JSONObject jsonResult = new JSONObject(responseStr);
							int status = jsonResult.getInt("status");
							// Only status 1 leads to the update prompt; any other status ends the
							// thread quietly.
							if(status==1)
							{			
								final String dbUrl = jsonResult.getString("resurl");
								if(DownLoadMgr.checkIsDownLoad(dbUrl))
								{
									return;
								}
								// A worker thread has no Looper by default, so one is prepared
								// here so the dialog can be shown from this thread.
								Looper.prepare();
								AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
								builder.setTitle("更新资源包")
								.setMessage("资源包需要更新，是否马上更新？")
								.setNegativeButton("暂不更新", null)
								.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which){
										// Replaces the shared static callback; a null result shows
										// the failure toast, anything else the completion toast.
										DownLoadMgr.callBack=new ServerDataCallBack() {

											@Override
											public void onFetchComplete(String result) {

												CommonTool.showLongToast(ctx, result == null ? "资源更新包下载失败！" : "资源更新包已下载完成！");
											}
										};									
										// Takes the text after the last slash, e.g. ".../a/b.db"
										// gives "b.db", and places it under Const.DBDir.
										int pos=dbUrl.lastIndexOf("/");
										String DBname = dbUrl.substring(pos+1);
										File dbFile = new File(Const.DBDir+DBname);
										if(dbFile.exists())
										{
											dbFile.delete();
										}
										// A return of 1 means the file was already queued.
										int rst = DownLoadMgr.addDownLoad(dbUrl);
										if(rst==1)
											CommonTool.showLongToast(ctx, "资源包已在下载队列，请耐心等候！");
										else
											CommonTool.showLongToast(ctx,
													"资源包已经加入下载队列，文件较大，请耐心等候！");
									}
								}).setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// Quitting the looper lets Looper.loop return and the
										// thread end.
										Looper.myLooper().quit();
									}
								}).show();
								Looper.loop();


							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					// Failures are only printed, and the caller is never told.
					e.printStackTrace();
				}


			}
		}).start();

	}
}
