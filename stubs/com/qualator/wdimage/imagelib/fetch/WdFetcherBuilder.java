/*
 * Stand-in for the maker's image library: downloads the URL off the main thread, decodes it with
 * BitmapFactory, then calls onFetchSuccess or onFetchFailed on the main thread.
 */
package com.qualator.wdimage.imagelib.fetch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.executor.VExecutorManager;
import com.qualator.wdimage.imagelib.request.callback.WdImageFetchListener;

import java.io.InputStream;
import java.net.URL;

public class WdFetcherBuilder {
    private final String url;
    private WdImageFetchListener listener;

    private WdFetcherBuilder(String url) {
        this.url = url;
    }

    public static WdFetcherBuilder newBuilderForH5Url(String url) {
        return new WdFetcherBuilder(url);
    }

    public WdFetcherBuilder setCallBack(WdImageFetchListener listener) {
        this.listener = listener;
        return this;
    }

    public WdFetcherBuilder setFetchBehavior(FetchImgForCallback behavior) {
        return this;
    }

    public WdFetcherBuilder build() {
        return this;
    }

    public void performFetch() {
        VExecutorManager.INSTANCE.io().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // an unreachable URL or no image: reported as failed below
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onFetchSuccess(url, result);
                        } else {
                            listener.onFetchFailed(url);
                        }
                    }
                });
            }
        });
    }
}
