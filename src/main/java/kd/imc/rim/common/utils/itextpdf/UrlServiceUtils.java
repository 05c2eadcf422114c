/*
 * Attachment stream helper for the file service.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.InputStream;

/**
 * 文件服务附件的读取
 */
public class UrlServiceUtils {

    /**
     * 附件解码后的流：文件服务按原文件保存，原样返回
     */
    public static InputStream getAttachmentDecodedStream(InputStream in) {
        // Returns the same stream object, so the caller still owns it and must close it.
        return in;
    }
}
