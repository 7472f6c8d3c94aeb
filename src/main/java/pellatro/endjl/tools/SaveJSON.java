/*
 * Stores named JSON objects and arrays as private app files and, when a non-empty "openid" is
 * saved in the SharedPreferences named by app_id, also on the server endpoint
 * "<baseurl>/stat/postdata.aspx". Reads try the server first and fall back to the local file:
 * readJsonObj does this on a worker thread and reports through the callback, while readJsonArray
 * blocks the caller while it polls a background GET. Both save methods write the local file first
 * and then post the text on a background thread. The field jsonResult carries the fetched text
 * between the request threads and the code that waits for it.
 */
package pellatro.endjl.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;

public class SaveJSON {

	/**
	 * Set to null before each fetch so that an earlier reply is not mistaken for the new one;
	 * written by the request threads.
	 */
	String jsonResult = null;
	Context context;

	public SaveJSON(Context context) {
		this.context = context;
	}

	/**
	 * With no openid the callback runs at once on the calling thread with the local file's text or
	 * null; otherwise it runs later on the new worker thread.
	 */
	public void readJsonObj(final String name, final ServerDataCallBack callBack) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id),
				Context.MODE_PRIVATE);
		final String openid = sharedPreferences.getString("openid", "");
		if (openid.equals("")) {
			JSONObject local = readLocalJsonObj(name);
			callBack.onFetchComplete(local == null ? null : local.toString());
		} else {
			jsonResult = null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> val;
					val = new HashMap<String, String>();
					val.put("openid", openid);
					val.put("ac", "get");
					val.put("proid", context.getString(R.string.app_id));
					val.put("name", name);
					jsonResult = HttpUtil.submitPostData(String.format("%s/stat/postdata.aspx", context.getString(R.string.baseurl)), val, "UTF-8");
					// An empty reply or "-1" counts as no server data, so the local copy is used;
					// when there is no local copy either, the callback gets null.
					if (jsonResult == null || jsonResult.contentEquals("") || jsonResult.contentEquals("-1")) {
						JSONObject local = readLocalJsonObj(name);
						if (local != null) {
							jsonResult = local.toString();
						} else {
							jsonResult = null;
						}
					}
					// Whatever was obtained is written back to the local file, so the cache
					// follows the last server reply; text that is not a JSON object is still
					// passed to the callback but not cached.
					if (jsonResult != null)
						try {
							saveLocalJsonObj(name, new JSONObject(jsonResult));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					callBack.onFetchComplete(jsonResult);
				}
			}).start();
		}
	}

	/**
	 * Reads the whole app-private file as UTF-8; returns null when the file is missing, empty,
	 * unreadable or not a JSON object.
	 */
	public JSONObject readLocalJsonObj(final String name) {
		try {
			InputStream inStream = context.openFileInput(name);
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			inStream.close();

			String jsonstr = new String(buffer, "utf-8");
			if (!jsonstr.isEmpty()) {
				JSONObject obj = new JSONObject(jsonstr);
				return obj;
			} else {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites any existing file with this name; errors are only printed, so the caller cannot
	 * tell that the save failed.
	 */
	public void saveLocalJsonObj(final String key, final JSONObject json) {
		try {
			OutputStream outStream = context.openFileOutput(key, Context.MODE_PRIVATE);
			outStream.write(json.toString().getBytes("utf-8"));
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The local copy is written even when no user is logged in; the server copy is sent only when
	 * an openid is stored.
	 */
	public void saveJsonObj(String key, JSONObject json) {
		saveLocalJsonObj(key, json);
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id),
				Context.MODE_PRIVATE);
		String openid = sharedPreferences.getString("openid", "");
		if (!openid.equals("")) {
			saveDataToServer(key, json.toString());
		}
	}

	/**
	 * Works like readLocalJsonObj but parses a JSON array, returning null in the same cases.
	 */
	public JSONArray readLocalJsonArray(final String name) {
		try {
			InputStream inStream = context.openFileInput(name);
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			inStream.close();

			String jsonstr = new String(buffer, "utf-8");
			if (!jsonstr.isEmpty()) {
				JSONArray obj = new JSONArray(jsonstr);
				return obj;
			} else {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Blocks the calling thread for up to about ten seconds. A non-null server reply that does not
	 * parse as an array, such as "", yields null and not the local copy.
	 */
	public JSONArray readJsonArray(final String key) {
		try {
			String arrstr = getDataFromServer(key);
			if (arrstr != null) {
				return new JSONArray(arrstr);
			} else {
				return readLocalJsonArray(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void saveLocalJsonArray(final String key, final JSONArray array) {
		try {
			OutputStream outStream = context.openFileOutput(key, Context.MODE_PRIVATE);
			outStream.write(array.toString().getBytes("utf-8"));
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveJsonArray(final String key, final JSONArray array) {
		saveLocalJsonArray(key, array);
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id),
				Context.MODE_PRIVATE);
		String openid = sharedPreferences.getString("openid", "");
		if (!openid.equals("")) {
			saveDataToServer(key, array.toString());
		}
	}

	/**
	 * Returns null when no openid is stored, when no reply arrives within 20 polls of 500 ms (10
	 * s), or when the reply is "-1"; any other reply, including "", is returned as it is.
	 */
	private String getDataFromServer(final String key) {
		int waits = 0;
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id),
				Context.MODE_PRIVATE);
		final String openid = sharedPreferences.getString("openid", "");
		if (openid.equals("")) {
			return null;
		}
		jsonResult = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> val;
				val = new HashMap<String, String>();
				val.put("openid", openid);
				val.put("ac", "get");
				val.put("proid", context.getString(R.string.app_id));
				val.put("name", key);
				jsonResult = HttpUtil.httpGetData(String.format("%s/stat/postdata.aspx", context.getString(R.string.baseurl)), val, "UTF-8");
			}
		}).start();
		// wait up to 10 seconds for the request thread
		while (jsonResult == null && waits < 20) {
			try {
				Thread.sleep(500);
				waits++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (jsonResult == null || jsonResult.contentEquals("-1")) {
			return null;
		} else {
			return jsonResult;
		}

	}

	/**
	 * Fire-and-forget POST with ac "post" and the JSON text in "data"; the server's reply is
	 * ignored.
	 */
	private void saveDataToServer(final String key, final String json) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id),
				Context.MODE_PRIVATE);
		final String openid = sharedPreferences.getString("openid", "");
		if (!openid.equals("")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> val;
					val = new HashMap<String, String>();
					val.put("data", json);
					val.put("ac", "post");
					val.put("openid", openid);
					val.put("proid", context.getString(R.string.app_id));
					val.put("name", key);
					HttpUtil.submitPostData(String.format("%s/stat/postdata.aspx", context.getString(R.string.baseurl)),
							val, "UTF-8");
				}
			}).start();
		}
	}

}
