/*
 * Replaces the request's Accept-Encoding with zstd, and when the reply declares zstd, wraps its
 * body in a streaming zstd decoder. The decoded helper also serves ZstdDictionaryInterceptor.
 */
package app.compression;

import androidx.annotation.NonNull;

import com.github.luben.zstd.ZstdInputStream;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

/** Asks for a zstd-compressed body and decompresses one that comes back so. */
public final class ZstdInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "zstd").build());
        if (!"zstd".equals(response.header("Content-Encoding"))) {
            return response;
        }
        return decoded(response, new ZstdInputStream(response.body().byteStream()));
    }

    /** The response with the decompressed body; Content-Encoding stays, for the request's metrics. */
    static Response decoded(Response response, InputStream body) {
        // Content-Length is dropped and the new body's length is given as -1 (unknown), because
        // the decompressed size differs from the size on the wire. The media type is carried over,
        // and bytes are decoded lazily as the body is read.
        return response.newBuilder()
                .removeHeader("Content-Length")
                .body(ResponseBody.create(Okio.buffer(Okio.source(body)), response.body().contentType(), -1L))
                .build();
    }
}
