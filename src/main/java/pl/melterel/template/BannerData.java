/*
 * Downloads the banner image for one orientation through the shared load queue and records whether
 * it arrived. getBannerAsync clears that orientation's flag first, so only a finished download
 * sets it. The caller's listener gets onFinished whether the URL is empty, the download ends or it
 * fails. getLoaded and getPath let views pick the file for the current orientation.
 */
package pl.melterel.template;

import android.util.Log;

/**
 * The horizontal (landscape) and vertical (portrait) banner images named in the connect answer,
 * downloaded into the files folder. A banner that cannot be had is not shown and does not stop
 * the load.
 */
public class BannerData {
    private static final String TAG = "BannerData";

    private ProdManager prodManager;
    /**
     * volatile because the flags are written in task callbacks and may be read on another thread.
     */
    private volatile boolean horLoaded;
    private volatile boolean vertLoaded;

    public BannerData(ProdManager prodManager) {
        this.prodManager = prodManager;
    }

    public void getBannerAsync(final boolean hor, final TaskListener listener) {
        String url = hor ? prodManager.getBannerHorUrl() : prodManager.getBannerVertUrl();
        Log.d(TAG, String.format("getBannerAsync(%s) /url: %s", String.valueOf(hor), url));

        // Cleared before loading, so a banner from an earlier load is not reported as loaded while
        // a new one is fetched or after that fetch fails.
        setLoaded(hor, false);
        if (url == null || url.length() == 0) {
            if (listener != null)
                listener.onFinished();
            return;
        }

        FileLoadTask task = new FileLoadTask("GET", url, getPath(hor), null, true);
        task.setFileLoadTaskListener(new TaskListener(listener) {
            @Override
            public void onFinished() {
                setLoaded(hor, true);
                if (listener != null)
                    listener.onFinished();
            }

            @Override
            public void onError(int code, String info) {
                Log.d(TAG, String.format("getBannerAsync() /error: %d %s", code, info));
                if (listener != null)
                    listener.onFinished();
            }
        });
        AsyncTaskQueue.getLoadInstance().addTask(task, false);
    }

    private void setLoaded(boolean hor, boolean loaded) {
        if (hor)
            horLoaded = loaded;
        else
            vertLoaded = loaded;
    }

    public boolean getLoaded(boolean landscape) {
        return landscape ? horLoaded : vertLoaded;
    }

    /**
     * One fixed file name per orientation, so every download for that orientation goes to the same
     * path.
     */
    public String getPath(boolean landscape) {
        return prodManager.getFilesDir().getPath() + (landscape ? "/bannerHor" : "/bannerVert");
    }
}
