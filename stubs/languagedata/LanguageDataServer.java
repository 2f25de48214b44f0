// Stands in for the language-data server that LanguageDownloadTask downloads from (a server that
// can't be had): a loopback HTTP server answering "<code>.traineddata.zip" requests with a zip
// made from this machine's tessdata (Debian tesseract-ocr-*), 404 for codes the machine lacks.
package languagedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LanguageDataServer {

    private static final File TESSDATA = new File("/usr/share/tesseract-ocr/5/tessdata");
    private static final String SUFFIX = ".traineddata.zip";

    private final HttpServer server;

    /** Starts serving on a free loopback port. */
    public LanguageDataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The address for the app's language-data server setting. */
    public String getAddress() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers a path ending in "<code>.traineddata.zip"; the segments before it are ignored. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File data = new File(TESSDATA, name.substring(0, Math.max(0, name.length() - ".zip".length())));
        if (!name.endsWith(SUFFIX) || !data.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(data.getName()));
            Files.copy(data.toPath(), zip);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zipped.size());
        try (OutputStream body = exchange.getResponseBody()) {
            zipped.writeTo(body);
        }
    }
}
