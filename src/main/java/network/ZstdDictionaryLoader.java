package network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import okio.Okio;

/**
 * Loads the zstd dictionary that the settings server compresses with, named by its SHA-256, from
 * the app's assets (zstd/{sha256}.dict). Without that file no dictionary is held, and the
 * dictionary path (app.compression.ZstdDictionaryInterceptor) is skipped.
 */
public final class ZstdDictionaryLoader {
    private static final String TAG = "ZstdDictionaryLoader";
    private static final ZstdDictionaryLoader INSTANCE = new ZstdDictionaryLoader();

    private volatile byte[] dictionary;
    private volatile String sha256Hex;

    private ZstdDictionaryLoader() {}

    public static ZstdDictionaryLoader getInstance() {
        return INSTANCE;
    }

    public void preload(Context context, String sha256Hex) {
        try (InputStream in = context.getAssets().open("zstd/" + sha256Hex + ".dict")) {
            byte[] bytes = Okio.buffer(Okio.source(in)).readByteArray();
            this.sha256Hex = sha256Hex;
            this.dictionary = bytes;
            Log.i(TAG, "Loaded zstd dictionary " + sha256Hex + " (" + bytes.length + " bytes)");
        } catch (IOException e) {
            Log.i(TAG, "No zstd dictionary " + sha256Hex + ": " + e);
        }
    }

    /** The loaded dictionary, or null when none was found. */
    public byte[] getDictionary() {
        return dictionary;
    }

    public String getSha256Hex() {
        return sha256Hex;
    }
}
