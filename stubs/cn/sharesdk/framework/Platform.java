// Stand-in for ShareSDK's Platform: a sharing target; a share sends nothing, it is recorded by ShareSDK.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public abstract class Platform {
    private final String name;

    protected Platform(String name) {
        this.name = name;
    }

    /**
     * Only records the share through ShareSDK; the real Platform sends it to that platform's app
     * or service and reports the outcome to a listener.
     */
    public void share(ShareParams params) {
        ShareSDK.record(name, params);
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private String titleUrl;
        private String imageUrl;
        private Bitmap imageData;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public Bitmap getImageData() {
            return imageData;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public int getShareType() {
            return shareType;
        }
    }
}
