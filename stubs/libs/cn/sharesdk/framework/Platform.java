// Stand-in for ShareSDK's Platform: a share target by name, and the parameters of one share.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public abstract class Platform {
    public abstract String getName();

    public static class ShareParams {
        public String title;
        public String titleUrl;
        public String url;
        public Bitmap imageData;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }
}
