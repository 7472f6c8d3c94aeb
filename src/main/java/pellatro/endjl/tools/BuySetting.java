/*
 * Keeps per-product purchase state and drives the purchase flow against a payment endpoint.
 * Records live in SharedPreferences named by the app_id string, under keys that getSaveID hashes
 * from the device ID and product id, so checkIsBuy, buy and removeBuy all address the same entry.
 * checkIsBuy answers from the cached expiry date and refreshes it on a background thread.
 * buyProduct asks the server for product details, waits by polling the shared static jsonResult,
 * then either shows the server's message or opens the BuyCheck screen. The remaining helpers look
 * up installed packages and manage one shared progress dialog.
 */
package pellatro.endjl.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.BuyCheck;
import pellatro.endjl.R;

public class BuySetting {
	private static AlertDialog adTX;
	/**
	 * Single progress dialog reused by showDialog and hideDialog, bound to whichever context first
	 * reaches showDialog.
	 */
	static ProgressDialog dialog;
	/**
	 * Written by the worker thread in buyProduct and polled by the calling thread; null means no
	 * answer has arrived yet.
	 */
	static JSONObject jsonResult;
	/**
	 * Appends Integer.toHexString of each digest byte in turn, or returns an empty string if MD5
	 * is unavailable; getSaveID hashes storage keys with it.
	 */
	static String md5(String param)
	{

		try {
			//实例化一个指定摘要算法为 MD5 的 MessageDigest 对象
			MessageDigest md=MessageDigest.getInstance("MD5");
			//用需要加密的内容更新此摘要
			md.update(param.getBytes());
			//对之前的不完整密码/摘要进行最终更新，完成计算
			byte[] temp=md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < temp.length; i++) {
				sb.append(Integer.toHexString(temp[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}  
		return "";      
	}
	/**
	 * Returns true only when a stored expiry date is still in the future; with no openid it
	 * returns false and contacts nothing. The server check runs unless more than two whole days
	 * remain, and its outcome reaches callBack later on the background thread, not through the
	 * return value.
	 */
	public static boolean checkIsBuy(final String bookid,final Context context,final ServerDataCallBack callBack) {
		boolean ret = false;
		String id = context.getString(R.string.app_id);
		SharedPreferences sp = context.getSharedPreferences(id, 0);
		final String openid = sp.getString("openid", "");
		if(openid.equals(""))
			return ret;
		Boolean bIsCheck = true;
		String saveid = getSaveID(bookid, context);
		String endtime = sp.getString(saveid,"");

		if(!endtime.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
			try {
				Date et = sdf.parse(endtime);
				Date now = new Date(System.currentTimeMillis());
				long l=et.getTime()-now.getTime();
				// Integer division truncates: an expiry 2.9 days away gives 2, so the server is
				// still asked, while 3.1 days gives 3 and skips the check.
				long days=l/(24*60*60*1000);
				if(l <= 0)
				{
					// 已过期：清除本地记录，仍向服务器查询
					SharedPreferences.Editor editor = sp.edit();
					editor.remove(saveid);
					editor.commit();
				}else
				{
					ret = true;
					if(days>2)
					{
						bIsCheck = false;
					}
				}
			} catch (ParseException e) {
				// An unparsable stored value leaves ret false and bIsCheck true, so the server is
				// asked.
				e.printStackTrace();
			}
		}
		if(bIsCheck)
		{
			final Context ctx = context;
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						Map<String, String> postBody = new HashMap<String, String>();
						postBody.put("ac", "check");
						postBody.put("openid", openid);
						postBody.put("appid", ctx.getString(R.string.app_id));
						postBody.put("productid", bookid);
						String param= HttpUtil.submitPostData(String.format("%s/pay/payapi.aspx", ctx.getString(R.string.baseurl)),postBody,"UTF-8");
						// A reply of -1 ends the check with no callback and no change to the
						// stored entry.
						if(param.contentEquals("-1"))
							return;	

						JSONObject jsObj;
						jsObj = new JSONObject(param);
						int status = jsObj.getInt("status");
						if(status==0)
						{

							String msg = jsObj.getString("msg");
							// The server's msg must equal MD5.md5str of openid characters 5 to 14
							// plus the product id before the expiry is stored; an openid shorter
							// than 15 characters throws here, is caught below, and no callback
							// fires.
							String testmsg = MD5.md5str(openid.substring(5, 15)+bookid);
							if(msg.contentEquals(testmsg))
							{
								SharedPreferences.Editor editor = sp.edit();
								editor.putString(saveid,jsObj.getString("expire"));
								editor.commit();
							}
							// Status 0 reports true whether or not the expiry was stored.
							callBack.onFetchComplete("true");
						}else
						{
							// Any non-zero status deletes the local record, so the next call
							// returns false.
							SharedPreferences.Editor editor = sp.edit();
							editor.remove(saveid);
							editor.commit();
							callBack.onFetchComplete("false");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}


				}
			}).start();
		}
		return ret;
	}
	/**
	 * Writes the product id as the value under the hashed key, the same entry checkIsBuy reads as
	 * an expiry date and removeBuy deletes.
	 */
	public static void buy(String bookId,Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id), 0);
		String saveid = getSaveID(bookId,context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(saveid,bookId);
		editor.commit();
	}
	public static void removeBuy(String bookId,Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id), 0);

		String saveid = getSaveID(bookId,context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(saveid);
		editor.commit();
	}
	/**
	 * The Android ID needs at least 12 characters or substring throws; e.g. ID 0123456789abcdef
	 * and book 7 hash the string 012345789ab345678.
	 */
	static String getSaveID(String bookId,Context context)
	{
		//保存的key名的生成规则是： md5(AndroidID前6位 + 保存KEY的ID号 + AndroidID第9至12位 + AndroidID第4至9位)
		String IMEI = Const.getAndroidID(context);
		String str = String.format("%s%s%s%s",
				IMEI.substring(0, 6),
				bookId,
				IMEI.substring(8,12),
				IMEI.substring(3,9));
		return md5(str);
	}
	/**
	 * Blocks the calling thread until the worker fills jsonResult or about 10 seconds pass (20
	 * polls of 500 ms), then acts on status: 0 opens BuyCheck with the product details, any other
	 * value shows the server's msg.
	 */
	public static void buyProduct(final String productID,final String openid,final Context context)
	{

		jsonResult=null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> postBody = new HashMap<String, String>();
					postBody.put("productid", productID);
					postBody.put("ac", "product");
					postBody.put("openid", openid);
					postBody.put("appid", context.getString(R.string.app_id));
					String resString= HttpUtil.submitPostData(String.format("%s/pay/payapi.aspx", context.getString(R.string.baseurl)),postBody,"UTF-8");
					jsonResult = new JSONObject(resString);						
				} catch (Exception e1) {
					// Toast 必须在主线程显示
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "出现错误，请重试！", Toast.LENGTH_LONG).show();
						}
					});
					try 
					{
						// A fallback reply with status -1 stops the polling loop and routes to the
						// message branch.
						jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"出现错误，请重试！\"}");
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
					e1.printStackTrace();
				}
			}
		}).start();
		int posttime=0;//防止无限等待
		while(jsonResult == null && posttime<20)
		{
			try {
				Thread.sleep(500);
				posttime++;
			} catch (InterruptedException e) {
				// An interrupted sleep does not count toward the 20 polls.
				e.printStackTrace();
			}
		}
		// On timeout a status -1 object replaces the missing reply, so the code below has
		// something to read.
		if(posttime>=20)
		{
			try 
			{
				jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"网络连接超时，请重试！\"}");
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		// If status can't be read it stays 0 and the BuyCheck branch is tried.
		int status = 0;
		try {
			status = jsonResult.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (status == 1) {
				Toast toast = Toast.makeText(context.getApplicationContext(), jsonResult.getString("msg"), Toast.LENGTH_LONG);
				toast.show();		
			}else if(status == 0)
			{
				try {
					Intent intent = new Intent();					
					intent.setClass(context, BuyCheck.class);
					intent.putExtra("productid", productID);
					intent.putExtra("name", jsonResult.getString("name"));
					intent.putExtra("price", jsonResult.getString("price"));
					// The three qj extras are set either way, as empty strings when the reply
					// lacks them; memo is added only when present.
					if(jsonResult.has("qjproid"))
					{
						intent.putExtra("qjproid", jsonResult.getString("qjproid"));
						intent.putExtra("qjname", jsonResult.getString("qjname"));
						intent.putExtra("qjprice", jsonResult.getString("qjprice"));
					}
					else
					{
						intent.putExtra("qjproid", "");
						intent.putExtra("qjname", "");
						intent.putExtra("qjprice", "");							
					}
					if(jsonResult.has("memo"))
					{
						intent.putExtra("memo", jsonResult.getString("memo"));
					}

					context.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else
			{
				Toast toast = Toast.makeText(context.getApplicationContext(), jsonResult.getString("msg"), Toast.LENGTH_LONG);
				toast.show();	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//判断是否安装了微信
	public static boolean isWeixinAvilible(Context context) {
		// Scans each installed package for one fixed package name; a null list counts as not
		// installed.
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Creates the shared dialog on first use; later calls only change its message, and any failure
	 * to show is swallowed.
	 */
	private static void showDialog(String msg,Context context) {
		try {
			if(dialog==null)
			{
				//如果第一次使用，初始化并设置参数
				dialog = new ProgressDialog(context);
				dialog.setCancelable(true);
			}
			dialog.setMessage(msg);
			dialog.show();
		} catch (Exception e) {
		}
	}
	/**
	 * Dismisses only a dialog that exists and is showing; dismissal errors are ignored.
	 */
	private static void hideDialog() {
		if (dialog != null&&dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Returns true if packagename is installed; otherwise shows a prompt, tries the market page,
	 * then falls back to opening url, then shows a final message, and returns false in each of
	 * these cases.
	 */
	private static boolean checkPackageInstalled(String packagename,String url,Context context) {
		try {
			// 检查是否已安装该应用
			context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// 未安装则提示并跳转安装
			Toast.makeText(context, "您的手机尚未安装微信，将去安装微信！",
					Toast.LENGTH_SHORT).show();
			try {
				Uri uri = Uri.parse("market://details?id="
						+ packagename);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e2) {
				try {
					Uri uri = Uri.parse(url); //指定网址
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);           //指定Action
					context.startActivity(intent);
				} catch (Exception e3) {
					Toast.makeText(
							context,
							"您的手机上没有没有应用市场也没有浏览器，你去想办法安装微信吧",
							Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
		return true;
	}
}
