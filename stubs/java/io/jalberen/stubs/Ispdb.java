package io.jalberen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Thunderbird's ISPDB (autoconfig.thunderbird.net/v1.1/<domain>): static config
 * files in its autoconfig XML format, one per domain under stubs/data/ispdb (-Dstubs.ispdb); a
 * domain with no file gets 404, as there.
 */
public final class Ispdb {

    private static final Path DIR = Path.of(System.getProperty("stubs.ispdb", "stubs/data/ispdb"));

    private Ispdb() {}

    public static void register() {
        Outside.route("autoconfig.thunderbird.net", Ispdb::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String domain = path.startsWith("/v1.1/") ? path.substring(6).toLowerCase() : "";
        Path file = DIR.resolve(domain);
        if (!domain.matches("[a-z0-9.-]+") || domain.startsWith(".") || !Files.isRegularFile(file)) {
            Outside.send(x, 404, "text/html", "<html><body>Not Found</body></html>");
            return;
        }
        Outside.send(x, 200, "text/xml", Files.readString(file, StandardCharsets.UTF_8));
    }
}
