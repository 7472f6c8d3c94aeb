package pellatro.endjl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.ServerDataCallBack;

public class DownLoadMgr {
    public static ProgressBar progressBar;
    public static ServerDataCallBack callBack;
    private static final List<String> queue = new ArrayList<String>();
    private static Thread worker;

    public static synchronized int addDownLoad(String url) {
        if (queue.contains(url)) return 1;
        queue.add(url);
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url;
                    while ((url = nextUrl()) != null) {
                        final String path = download(url);
                        final boolean last = finish(url);
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (last && progressBar != null) progressBar.setVisibility(View.GONE);
                                if (callBack != null) callBack.onFetchComplete(path);
                            }
                        });
                    }
                }
            });
            worker.start();
        }
        return 0;
    }

    public static synchronized boolean checkIsDownLoad(String url) {
        return queue.contains(url);
    }

    private static synchronized String nextUrl() {
        if (queue.isEmpty()) {
            worker = null;
            return null;
        }
        return queue.get(0);
    }

    private static synchronized boolean finish(String url) {
        queue.remove(url);
        return queue.isEmpty();
    }

    private static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String download(String url) {
        File dir = new File(Const.DBDir);
        File file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
        File tmp = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            dir.mkdirs();
            tmp = File.createTempFile("down", ".part", dir);
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            long done = 0;
            int len, shown = -1;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                done += len;
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != shown) {
                    shown = percent;
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setMax(100);
                                progressBar.setProgress(percent);
                            }
                        }
                    });
                }
            }
            out.close();
            in.close();
            conn.disconnect();
            file.delete();
            if (!tmp.renameTo(file)) throw new Exception("rename failed");
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            if (conn != null) conn.disconnect();
            if (tmp != null) tmp.delete();
            return null;
        }
    }
}
