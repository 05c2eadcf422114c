// Stand-in for the platform's file service: attachments are files under a local folder
// (system property rim.file.root, by default rim-files in the temporary folder).
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
            return new FileInputStream(getRoot().resolve(path.startsWith("/") ? path.substring(1) : path).toFile());
        }
    }
}
