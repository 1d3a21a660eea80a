// Stand-in of the host platform's file service: files by path under a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    private Path file(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Bad path " + path);
        }
        return file;
    }

    /** Writes the item's content at its path (a new name when it exists and the item asks so); returns the path. */
    public String upload(FileItem item) {
        String path = item.getPath();
        int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
        for (int i = 1; item.isCreateNewFileWhenExists() && exists(path); i++) {
            path = item.getPath().substring(0, dot) + "(" + i + ")" + item.getPath().substring(dot);
        }
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file(path).getParent());
            Files.copy(in, file(path), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public boolean exists(String path) {
        return path != null && Files.isRegularFile(file(path));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
