// Stand-in for the plugin's download site, which can't be had here: a small HTTP server on
// 127.0.0.1 serving a placeholder file (64 KiB, not a real APK) at the manifest's plugin_url.
package standin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

public final class PluginSite {

    private PluginSite() {
    }

    public static HttpServer start(Context context) throws Exception {
        URI uri = URI.create(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("plugin_url"));
        final byte[] file = new byte[64 * 1024];
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        // Any method or Range header gets the same full 64 KiB of zero bytes.
        server.createContext(uri.getPath(), exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // In pieces, so the client sees the download progress.
                for (int i = 0; i < file.length; i += 8192) {
                    out.write(file, i, 8192);
                    out.flush();
                }
            }
        });
        server.start();
        return server;
    }
}
