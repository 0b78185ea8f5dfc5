/*
 * Declares storage of file metadata rows: save one, fetch by id or comma-separated ids, delete by
 * id.
 */
package com.file.handler.dao;

import com.file.handler.bean.FileUploadBean;

import java.util.List;

public interface FileUploadDao {
    Integer uploadFile(FileUploadBean fileUploadBean);
    List<FileUploadBean> getFileMetadata(Integer fileId);
    List<FileUploadBean> getFileMetadataList(String commaSeparatedFileIds);
    int deleteFile(int fileId);
}
