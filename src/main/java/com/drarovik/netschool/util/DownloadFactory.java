package com.drarovik.netschool.util;

import com.drarovik.netschool.app.AppContext;

import java.io.File;

/**
 * 课程下载: where each lesson's download lives in the app's storage.
 */
public class DownloadFactory {
    private static final DownloadFactory instance = new DownloadFactory();

    public static DownloadFactory getInstance() {
        return instance;
    }

    /** The file of that lesson's download, whether or not it exists yet. */
    public File loadDownloadFilePath(DownloadItemConfig config) {
        return new File(AppContext.getInstance().getFilesDir(), "download" + File.separator + config.id);
    }

    public void deleteDownload(DownloadItemConfig config) {
        loadDownloadFilePath(config).delete();
    }

    /** A lesson's download; only its id places the file. */
    public static class DownloadItemConfig {
        private final String id;

        public DownloadItemConfig(String id, String name, String url) {
            this.id = id;
        }
    }
}
