package pellatro.endjl.tools;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;

public class DBOpt {
    private static Context context;
    private static SQLiteDatabase db;

    public static void InitDB(Context ctx, String path) {
        context = ctx.getApplicationContext();
        SQLiteDatabase.loadLibs(ctx);
        if (db != null) db.close();
        db = new DatabaseHelper(ctx, path).getReadableDatabase(Const.dbPassword);
    }

    public static JSONArray GetAllTangShiByType() {
        return getList("select id,title,author,type from TangShi order by type,rowid");
    }

    public static JSONArray GetAllTangShiByAuthor() {
        return getList("select id,title,author,author from TangShi order by author,rowid");
    }

    private static JSONArray getList(String sql) {
        JSONArray arr = new JSONArray();
        Cursor c = db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getString(0));
                obj.put("title", c.getString(1));
                obj.put("author", c.getString(2));
                obj.put("type", c.getString(3));
                arr.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
        return arr;
    }

    public static JSONObject GetObjFromTS(String id) {
        JSONObject obj = new JSONObject();
        Cursor c = db.rawQuery("select content,zhujie,yinwen,shangxi from TangShi where id=?", new String[]{id});
        try {
            if (c.moveToFirst()) {
                obj.put("content", c.getString(0));
                obj.put("zhujie", c.getString(1));
                obj.put("yinwen", c.getString(2));
                obj.put("shangxi", c.getString(3));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
        return obj;
    }

    private static File mp3File(String id) {
        return new File(Const.DBDir + "mp3/" + id + ".mp3");
    }

    public static File GetMp3(String id) {
        File f = mp3File(id);
        return f.exists() ? f : null;
    }

    public static File AddMp3(String id) {
        File f = mp3File(id);
        File tmp = new File(f.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            f.getParentFile().mkdirs();
            URL url = new URL(context.getString(R.string.resbaseurl) + "/mp3/" + id + ".mp3");
            conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            conn.disconnect();
            return tmp.renameTo(f) ? f : null;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            if (conn != null) conn.disconnect();
            tmp.delete();
            return null;
        }
    }
}
