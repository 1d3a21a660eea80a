// Stand-in of the host platform's temp file cache: uploaded files kept by url in a temp folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class TempFileCache {
    private static final String PREFIX = "/tempfile/download.do?id=";

    private static Path file(String url) {
        int at = url == null ? -1 : url.indexOf(PREFIX);
        if (at < 0) {
            throw new IllegalArgumentException("Not a temp file url: " + url);
        }
        return FileServiceFactory.root().resolve("temp").resolve(url.substring(at + PREFIX.length()).replaceAll("[^\\w-]", ""));
    }

    /** Keeps the content and returns its url (the timeout in seconds is not enforced). */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = UrlService.getDomainContextUrl() + PREFIX + "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        try (in) {
            Files.createDirectories(file(url).getParent());
            Files.copy(in, file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return Files.isRegularFile(file(url));
    }

    public void remove(String url) {
        try {
            Files.deleteIfExists(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
