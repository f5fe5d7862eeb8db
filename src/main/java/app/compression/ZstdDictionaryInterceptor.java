/*
 * Advertises the loaded dictionary by its hash and accepts dcz or zstd. Only for a dcz reply, it
 * skips the fixed header and streams the rest through a zstd decoder primed with the dictionary.
 * The decoded response is built by ZstdInterceptor.decoded, so both interceptors hand back
 * responses the same way.
 */
package app.compression;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.github.luben.zstd.ZstdInputStream;

import java.io.IOException;

import network.ZstdDictionaryLoader;
import okhttp3.Interceptor;
import okhttp3.Response;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Offers the server's zstd dictionary (ZstdDictionaryLoader) and decompresses a dictionary-compressed
 * ("dcz") body with it. With no dictionary loaded the request goes out unchanged.
 */
public final class ZstdDictionaryInterceptor implements Interceptor {
    /** A dcz body starts with an 8-byte magic number and the dictionary's 32-byte SHA-256. */
    private static final long DCZ_HEADER_SIZE = 40;

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        ZstdDictionaryLoader loader = ZstdDictionaryLoader.getInstance();
        byte[] dictionary = loader.getDictionary();
        if (dictionary == null) {
            return chain.proceed(chain.request());
        }
        // The loader's hex SHA-256 becomes raw bytes, then Base64 without line breaks, wrapped in
        // colons. For example, hex 0aff gives the bytes 0x0a 0xff, the Base64 Cv8=, and the header
        // value :Cv8=:.
        String hash = Base64.encodeToString(ByteString.decodeHex(loader.getSha256Hex()).toByteArray(), Base64.NO_WRAP);
        Response response = chain.proceed(chain.request().newBuilder()
                .header("Available-Dictionary", ":" + hash + ":")
                .header("Accept-Encoding", "dcz, zstd")
                .build());
        // Any other Content-Encoding, zstd included, returns the response as the server sent it.
        if (!"dcz".equals(response.header("Content-Encoding"))) {
            return response;
        }
        BufferedSource source = response.body().source();
        source.skip(DCZ_HEADER_SIZE);
        ZstdInputStream body = new ZstdInputStream(source.inputStream());
        // The dictionary is set before any byte is read, because the frame cannot be decoded
        // without it.
        body.setDict(dictionary);
        return ZstdInterceptor.decoded(response, body);
    }
}
