/*
 * Reports download progress by replacing each response body with one whose source counts the bytes
 * the reader pulls through it. intercept passes the request on unchanged and rebuilds only the
 * response. Progress therefore follows how far the caller has read the body, not what has arrived
 * over the network, and it stops if the caller stops reading. The running count lives in each
 * ProgressResponseBody's forwarding source, so every response starts from zero.
 */
package cn.privatra.app.common.util.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 下载进度拦截器：包装响应体，读取时把进度（百分比）回调给 {@link OkHttp3Utils.ProgressListener}
 * <p>
 * 进度在读取响应体的线程上回调（OkHttp 回调线程）。
 */
public class DownloadInterceptor implements Interceptor {

    /**
     * May be null; read() then still counts bytes but reports nothing.
     */
    private final OkHttp3Utils.ProgressListener mListener;

    public DownloadInterceptor(OkHttp3Utils.ProgressListener listener) {
        mListener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // proceed is called exactly once. Status and headers of the real response are kept, and
        // only the body is swapped.
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), mListener))
                .build();
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mResponseBody;
        private final OkHttp3Utils.ProgressListener mListener;
        private BufferedSource mBufferedSource;

        ProgressResponseBody(ResponseBody responseBody, OkHttp3Utils.ProgressListener listener) {
            mResponseBody = responseBody;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mResponseBody.contentType();
        }

        @Override
        public long contentLength() {
            return mResponseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created lazily and cached so every reader shares one counting source. Wrapping a
            // second time would start a second count over the same underlying source.
            if (mBufferedSource == null) {
                mBufferedSource = Okio.buffer(source(mResponseBody.source()));
            }
            return mBufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total for this body only, starting at 0 for each response.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns -1 at the end of the body.
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                    }
                    // The length comes from the wrapped body.
                    long total = contentLength();
                    // Progress is a percentage, e.g. 512 of 2048 bytes gives 25; an unknown length
                    // (-1) reports no progress.
                    if (mListener != null && total > 0) {
                        // The multiply is done in long before the int cast, so large bodies don't
                        // overflow, e.g. 3 GB read of 4 GB gives 75. At end of stream (-1) the
                        // total is unchanged, so the last percentage is reported again.
                        mListener.onProgress((int) (totalBytesRead * 100 / total), total);
                    }
                    return bytesRead;
                }
            };
        }
    }
}
