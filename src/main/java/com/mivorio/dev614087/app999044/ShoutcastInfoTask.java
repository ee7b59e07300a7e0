package com.mivorio.dev614087.app999044;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page: /7.html on the stream's host and
 * port, a SHOUTcast page whose body is one line "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title". Reports ShoutcastInfo.empty() when the page
 * cannot be read or has another form.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
                return parse(Html.fromHtml(page.toString("UTF-8")).toString().trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfo(info);
    }

    private static ShoutcastInfo parse(String line) {
        // The song title is last, so commas in it stay in it.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.currentSong = fields[6].trim();
        return info;
    }
}
