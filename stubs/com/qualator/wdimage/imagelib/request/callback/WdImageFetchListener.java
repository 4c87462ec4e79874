/*
 * Stand-in for the maker's image library: the result of one image fetch.
 */
package com.qualator.wdimage.imagelib.request.callback;

import android.graphics.Bitmap;

public interface WdImageFetchListener {
    void onFetchSuccess(String url, Bitmap bitmap);

    void onFetchFailed(String url);

    void onCanceled(String url);
}
