/*
 * Declares the file operations offered on top of the metadata store: multipart and raw-byte
 * uploads, single and bulk downloads, deletion, metadata lookups, and removal of a zip file.
 */
package com.file.handler.service;

import com.file.handler.bean.FileUploadBean;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface FileUploadService {
	Map<String, Object> uploadListOfFile(List<MultipartFile> fileList);

	Map<String, Object> downloadFile(Integer fileId) throws FileNotFoundException;
	
	Map<String, Object> bulkDownload(List<String> fileIds) throws FileNotFoundException;
	

	Map<String, Object> deleteFile(Integer fileId);
	
	List<FileUploadBean> getFileInfoList(String commaSeparatedFileIds);

	FileUploadBean getFileInfo(Integer fileId);
	
	Integer uploadFile(byte[] fileContent,String fileName,String extension);
	
	Integer deleteZip();

}
