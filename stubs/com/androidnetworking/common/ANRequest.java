// Stand-in for Fast Android Networking's ANRequest: runs one GET through OkHttp 3 and delivers the
// answer on the request's executor, or on the main thread when none is set.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final String url;
    private final Executor executor;

    private ANRequest(GetRequestBuilder builder) {
        url = builder.url;
        executor = builder.executor != null ? builder.executor : new Handler(Looper.getMainLooper())::post;
    }

    /**
     * A reply that is not 2xx, or whose body is no image, ends in onError with the HTTP code
     * (0 for a connection failure).
     */
    public void getAsBitmap(final BitmapRequestListener listener) {
        AndroidNetworking.client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                executor.execute(() -> listener.onError(new ANError(0, e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] body = response.body().bytes();
                Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeByteArray(body, 0, body.length) : null;
                int code = response.code();
                response.close();
                executor.execute(() -> {
                    if (bitmap != null) {
                        listener.onResponse(bitmap);
                    } else {
                        listener.onError(new ANError(code, null));
                    }
                });
            }
        });
    }

    public static class GetRequestBuilder {
        private final String url;
        private Executor executor;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
