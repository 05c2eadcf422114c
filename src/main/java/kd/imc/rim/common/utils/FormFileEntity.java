/*
 * Mutable holder for one uploaded file's processing result: file location and metadata, a success
 * flag and message, the recognised invoice JSON, and nested entries for files split out of it.
 * Entities form a tree through subFiles, which is built up with addSubFile.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件的处理结果：文件信息、识别出的发票、拆分出的子文件
 */
public class FormFileEntity {

    private String fileUrl;
    private String fileName;
    /**
     * Starts as TRUE, so an entity counts as successful until a caller sets otherwise.
     */
    private Boolean success = Boolean.TRUE;
    private String message;
    private String fileHash;
    /**
     * Held as an int, so sizes are limited to Integer.MAX_VALUE bytes.
     */
    private int fileSize;
    private String fileType;
    private String secondPageText;
    /**
     * Stays null until set; no recognition happens in this class.
     */
    private JSONObject invoiceInfo;
    private Boolean signatureFlag;
    private String originalStateDefault;
    /**
     * Starts as an empty list so addSubFile works on a new entity; setSubFiles replaces it
     * outright.
     */
    private List<FormFileEntity> subFiles = new ArrayList<>();

    public FormFileEntity() {
    }

    /**
     * Only the url and name are set; every other field keeps its default.
     */
    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public void addSubFile(FormFileEntity subFile) {
        // Appends to whichever list setSubFiles last installed.
        subFiles.add(subFile);
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSecondPageText() {
        return secondPageText;
    }

    public void setSecondPageText(String secondPageText) {
        this.secondPageText = secondPageText;
    }

    public JSONObject getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(JSONObject invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public Boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(Boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public String getOriginalStateDefault() {
        return originalStateDefault;
    }

    public void setOriginalStateDefault(String originalStateDefault) {
        this.originalStateDefault = originalStateDefault;
    }

    public List<FormFileEntity> getSubFiles() {
        // Returns the live list, so changes a caller makes affect this entity.
        return subFiles;
    }

    public void setSubFiles(List<FormFileEntity> subFiles) {
        this.subFiles = subFiles;
    }
}
