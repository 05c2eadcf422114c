// Stand-in for the platform's file service: attachments are files under a local folder
// (system property rim.file.root, by default rim-files in the temporary folder).
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static class FileService {

        /** The folder that holds the files. */
        public Path getRoot() {
            return Paths.get(System.getProperty("rim.file.root", System.getProperty("java.io.tmpdir") + "/rim-files"));
        }

        public InputStream getInputStream(String path) throws IOException {
            return new FileInputStream(file(path).toFile());
        }

        /** Keeps the bytes under the given path and gives the path back. */
        public String upload(String path, byte[] data) throws IOException {
            Path file = file(path);
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            return path;
        }

        private Path file(String path) {
            return getRoot().resolve(path.startsWith("/") ? path.substring(1) : path);
        }
    }
}
