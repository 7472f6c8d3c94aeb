/*
 * Opens a social share menu whose title, text, link and image come from the server when it
 * answers, and from app string resources otherwise. All work runs on a new thread. A GET request
 * asks the pay API for share details for the given bid, the JSON fields in the reply overwrite the
 * defaults, and a OnekeyShare menu is then configured and shown. A per-platform hook trims or
 * swaps parameters before each share. A successful WechatMoments share also stores a value in the
 * app's preferences under the key held in the freekey entry.
 */
package pellatro.endjl.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;

/**
 * 社交分享工具
 */
public class ShareUtils {
    /**
     * 弹出分享菜单
     */
    public static void showShare(final Context ctx, final String bid) {

        // The network fetch runs off the caller's thread, so showShare returns at once and the
        // menu is shown only after the request has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String title = ctx.getString(R.string.app_name);
                // The default link is baseurl, then /go.aspx?app=, then the app id; the default
                // text is the share text resource followed by that link.
                String url = String.format("%s/go.aspx?app=%s", ctx.getString(R.string.baseurl), ctx.getString(R.string.app_id));
                String content = String.format("%s %s", ctx.getString(R.string.sharetext), url);
                String image = "http://www.shareimages.example/images/endjl.png";
                try {
                    // The bid is inserted into the query unencoded, so the caller must pass a
                    // value that is already safe in a URL.
                    String json = HttpUtil.httpGetData(
                            String.format("%s/pay/payapi.aspx?ac=share&appid=%s&bid=%s",
                                    ctx.getString(R.string.baseurl),
                                    ctx.getString(R.string.app_id),
                                    bid),
                            new HashMap<>(),
                            "utf-8");
                    // A null reply keeps all four defaults.
                    if (json != null) {
                        try {
                            // Fields are read in the order title, content, url, img, and the first
                            // missing one throws. For example, a reply without url keeps the
                            // server's title and content but the default link and image.
                            JSONObject obj = new JSONObject(json);
                            title = obj.getString("title");
                            content = obj.getString("content");
                            url = obj.getString("url");
                            image = obj.getString("img");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    final OnekeyShare oks = new OnekeyShare();
                    oks.disableSSOWhenAuthorize();
                    // title标题
                    oks.setTitle(title);
                    // titleUrl跳转链接
                    oks.setTitleUrl(url);
                    // text是分享文本
                    oks.setText(content);
                    // imageUrl网络图片的url
                    oks.setImageUrl(image);
                    // url链接
                    oks.setUrl(url);
                    // comment评论
                    oks.setComment(content);
                    // site是分享此内容的网站名称
                    oks.setSite(title);
                    //是否不显示编辑页
                    oks.setSilent(false);
                    // Only onComplete does anything; errors and cancellations are ignored.
                    oks.setCallback(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            if ("WechatMoments".equals(platform.getName())) {
                                // The preferences file is named by the app id. The freekey entry
                                // holds the name of another key, which receives a fixed long while
                                // freekey is removed, so a repeated WechatMoments share finds
                                // freekey empty and writes nothing.
                                SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getString(R.string.app_id),
                                        Context.MODE_PRIVATE);
                                String freekey = sharedPreferences.getString("freekey", "");
                                if (!freekey.isEmpty()) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putLong(freekey, 50065408L);
                                    editor.remove("freekey");
                                    // commit writes synchronously; its boolean result is ignored.
                                    editor.commit();
                                }
                                CommonTool.showLongToast(ctx, "分享朋友圈成功，获5个赞后就自动解锁所有内容！");
                            } else {
                                CommonTool.showLongToast(ctx, "分享成功");
                            }
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                        }
                    });
                    // Runs for the chosen platform before sending and adjusts that platform's
                    // parameters.
                    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                        @Override
                        public void onShare(Platform platform, Platform.ShareParams shareParams) {
                            //QQ空间
                            if ("QZone".equals(platform.getName())) {
                                // QZone shares go out without a title or title link.
                                shareParams.setTitle(null);
                                shareParams.setTitleUrl(null);
                            }
                            //微博
                            if ("SinaWeibo".equals(platform.getName())) {
                                // Weibo shares drop the link field, though the default text still
                                // carries the link when the server supplied no content.
                                shareParams.setUrl(null);
                            }
                            //微信
                            if ("Wechat".equals(platform.getName())) {
                                // Both WeChat targets replace the remote image with the bundled
                                // drawable, which is decoded again on every share.
                                shareParams.setImageData(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.djl));
                            }
                            //朋友圈
                            if ("WechatMoments".equals(platform.getName())) {
                                shareParams.setImageData(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.djl));
                            }
                        }
                    });
                    // 启动分享
                    oks.show(ctx);
                } catch (Exception e) {
                    // An exception anywhere before show, including from the request, is only
                    // printed, and no menu appears.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
