package pellatro.endjl.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
    public static String httpGetData(String url, Map<String, String> params, String enc) {
        try {
            String query = encodeParams(params, enc);
            if (query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
            return readBody((HttpURLConnection) new URL(url).openConnection(), enc);
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    public static String submitPostData(String url, Map<String, String> params, String enc) {
        try {
            byte[] data = encodeParams(params, enc).getBytes(enc);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            return readBody(conn, enc);
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    private static String encodeParams(Map<String, String> params, String enc) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), enc)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), enc));
            }
        }
        return sb.toString();
    }

    private static String readBody(HttpURLConnection conn, String enc) throws Exception {
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "-1";
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return new String(out.toByteArray(), enc);
        } finally {
            conn.disconnect();
        }
    }
}
