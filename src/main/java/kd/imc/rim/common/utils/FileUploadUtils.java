/*
 * Derives storage paths for uploaded files.
 */
package kd.imc.rim.common.utils;

/**
 * 上传文件的路径
 */
public class FileUploadUtils {

    /**
     * 文件快照的路径（不含扩展名），同一地址总是同一路径
     */
    public static String getSnapshotPathByUploadUrl(String url) {
        // The MD5 of the url gives a fixed-length path that repeats for the same address.
        return "rim/snapshot/" + MD5.md5Hex(url);
    }
}
