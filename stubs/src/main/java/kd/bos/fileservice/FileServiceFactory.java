// Stand-in of the host platform's file service factory: the attachment file service over a
// temp folder, which Store.clear() replaces by an empty one.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileServiceFactory {
    private static Path root;
    private static FileService service;

    /** The folder the file service and the temp file cache keep their files in. */
    public static synchronized Path root() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("standin-files");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            service = new FileService(root.resolve("files"));
        }
        return root;
    }

    public static synchronized FileService getAttachmentFileService() {
        root();
        return service;
    }

    /** Deletes the folder; the next use starts an empty one. */
    public static synchronized void reset() {
        if (root != null) {
            try (var files = Files.walk(root)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        root = null;
    }
}
