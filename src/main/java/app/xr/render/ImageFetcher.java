/*
 * Downloads an image over HTTP from the configured server, decodes it into a Bitmap and reports
 * the result through a LoadListener. Every load runs on one shared single-thread executor, so
 * fetches run one at a time in submission order and callbacks arrive on that worker thread rather
 * than the caller's.
 */
package app.xr.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.XrSystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageFetcher {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static String LOGO_PATH = "/images/start_logo.png";
    public static String FOOTER_PATH = "/images/footer.png";
    public String path = "";
    public LoadListener listener = null;

    public ImageFetcher(String path) {
        this.path = path;
    }

    public void load(LoadListener listener) {
        this.listener = listener;
        // The task reads this.listener when it runs, so a later load call on the same instance
        // replaces the listener for any task still queued.
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                Config config = XrSystem.getConfig();
                // The path is appended directly after the port, so it has to begin with a slash,
                // as both default paths do.
                URL url = new URL("http://"+ config.serverIp + ":" + config.serverPort + path);
                conn = (HttpURLConnection) url.openConnection();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream stream = conn.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    // A null decode result, or a missing listener, falls to the else branch, which
                    // reports failure only when a listener is set.
                    if (bmp != null && this.listener != null) {
                        this.listener.onLoaded(bmp);
                    } else {
                        if (this.listener != null) {
                            this.listener.onFailed("decode stream failed.");
                        }
                    }
                } else {
                    if (this.listener != null) {
                        this.listener.onFailed("Request Failed." + conn.getResponseCode());
                    }
                }
            } catch (IOException e) {
                if (this.listener != null) {
                    this.listener.onFailed(e.getLocalizedMessage());
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    public interface LoadListener {
        void onLoaded(Bitmap bmp);
        void onFailed(String error);
    }
}
