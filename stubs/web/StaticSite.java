// Replacement for the vendor's web site (www.vendor.example), which can't be had here: it serves
// the files under its folder, as the site serves its documents (manifests, manuals).
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class StaticSite implements HttpHandler
{
    private final File root;

    public StaticSite(File root)
    {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
