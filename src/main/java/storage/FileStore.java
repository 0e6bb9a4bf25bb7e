package storage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A text file by name in the shared external storage folder (no Context is at hand).
 */
public final class FileStore {
    private FileStore() {}

    /** The file's text, or null when there is no such file. */
    public static String read(String fileName) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(String fileName, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
