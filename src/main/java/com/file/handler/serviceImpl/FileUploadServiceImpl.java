package com.file.handler.serviceImpl;

import com.file.handler.bean.FileUploadBean;
import com.file.handler.dao.FileUploadDao;
import com.file.handler.service.FileUploadService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileUploadServiceImpl implements FileUploadService {

	@Autowired
	FileUploadDao fileUploadDao;

	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	/**
	 * Every bulk download writes to this one name in the save location, so each zip replaces the
	 * previous one until deleteZip removes it.
	 */
	public static final String ZIP  = "ecosys.zip";

	@Value("${application.attachment.location}")
	String saveFileLocation;

	Logger logger = LoggerFactory.getLogger(FileUploadServiceImpl.class);
	
	@Override
	public Integer uploadFile(byte[] fileContent, String fileName, String extension) {
		Integer fileId = null;
		// A name with a directory part, such as "../a.txt", is refused so it never reaches the
		// path built below.
		if (!isPlainFileName(fileName)) {
			logger.error("Error :- Cannot save file on server, file name is not a plain file name - " + fileName);
			return fileId;
		}
		// A blank location skips both the database row and the disk write, and null is returned.
		if (!saveFileLocation.trim().isEmpty()) {
			FileUploadBean fileUploadBean = new FileUploadBean();
			fileUploadBean.setFileName(fileName);
			fileUploadBean.setFileType(extension);
			fileUploadBean.setSubmittedDate(new Date());
			// The row is saved first because its generated id prefixes the name on disk. Id 42 and
			// "a.pdf" give location + "42_a.pdf", with no separator added, so the location must
			// end with one.
			fileId = fileUploadDao.uploadFile(fileUploadBean);
			if (fileId != null) {
				try (FileOutputStream fileOS = new FileOutputStream(saveFileLocation + fileId + "_" + fileName)) {
					fileOS.write(fileContent);
				} catch (IOException e) {
					logger.error(
							"Error :- Cannot save file on server due to - " + e.getCause() + " # Exception - " + e);
					e.printStackTrace();
					// Nothing was stored, so the row goes too and null is returned.
					fileUploadDao.deleteFile(fileId);
					fileId = null;
				}
			}
		}
		return fileId;
	}

	private boolean isPlainFileName(String fileName) {
		return fileName != null && new File(fileName).getName().equals(fileName);
	}

	private Integer uploadFile(MultipartFile file) {
		Integer fileId = null;
		// Keeps the dot, so "a.tar.gz" gives ".gz". A name with no dot gives "".
		int dot = file.getOriginalFilename().lastIndexOf(".");
		String extension = dot < 0 ? "" : file.getOriginalFilename().substring(dot);
		String fileName = file.getOriginalFilename();
		try {
			fileId = uploadFile(file.getBytes(), fileName, extension);
		} catch (IOException e) {
			System.out.println("inside upload file ");
			e.printStackTrace();
		}
		return fileId;
	}
	
	/* 
	 * This method takes list of files as input and insert each file into database and upload file on server.
	 * 
	 */
	@Override
	public Map<String, Object> uploadListOfFile(List<MultipartFile> fileList) {
		List<Integer> attachmentIdList = new ArrayList<>();
		Map<String, Object> result = new HashMap<>();
		try { 
			// A file that was not stored adds null, so ids keep the order of the input. An
			// exception from any file ends the loop with only "failure", while earlier files stay
			// stored.
			for (MultipartFile file : fileList) {
				attachmentIdList.add(uploadFile(file));
			}
			result.put(SUCCESS, attachmentIdList);
				
			}  
		catch (Exception reason) {
			logger.error(
					"Error :- Cannot save file on server due to - " + reason.getCause() + " # Exception - " + reason);
			result.put(FAILURE, reason);
		}

		return result;
	}

	/*
	 * This method fetches file from metadata(database) and returns it in SUCCESS attribute of map
	 * If failure it return map with failure attribute.
	 * 
	 */
	@Override
	public Map<String, Object> downloadFile(Integer fileId) throws FileNotFoundException {
		Map<String, Object> result = new HashMap<>();
		System.out.println(fileId);
		try{
			String filePath = getFilePathLocation(fileId);
			File file = new File(filePath);
			// A file missing on disk gives "failure".
			if(!file.exists()) {
				throw new FileNotFoundException(filePath);
			}
			result.put(SUCCESS, file);
		} catch (Exception reason) {
			logger.error("Error :- Cannot download file from server due to - " + reason.getCause() + " # Exception - "
					+ reason);
			result.put(FAILURE, reason);

		}
		return result;
	}

	/*
	 * This Method deletes file from server and entry from the database.
	 * 
	 */
	@Override
	public Map<String, Object> deleteFile(Integer fileId){
		Map<String, Object> result = new HashMap<>();
		String filePath;
		File file ;
		try {
			filePath = getFilePathLocation(fileId);
			file = new File(filePath);
			// The row is deleted even when the disk file is already missing.
			if (file.exists()) {
				file.delete();
			}
			fileUploadDao.deleteFile(fileId);
			result.put(SUCCESS, 1);
		}catch (Exception e) {
			logger.error("Error :- Cannot Delete file from server due to - " + e.getCause() + " # Exception - "
					+ e);
			result.put(FAILURE, e);
		}
		return result;
	}
	
	@Override
	public Integer deleteZip() {
		File file = new File(saveFileLocation.concat(ZIP));
		if(file.exists()) {
			file.delete();
			return 1;
		}
		return 0;
	}

	/*
	 * This Method accepts fileId and return File path location
	 * 
	 */
	private String getFilePathLocation(Integer fileId) throws FileNotFoundException {
		List<FileUploadBean> fileUploadBeanList = fileUploadDao.getFileMetadata(fileId);
		String filePath = saveFileLocation;
		// A null list (failed query) throws FileNotFoundException. An empty list for an unknown id
		// makes get(0) throw.
		if (fileUploadBeanList != null) {
			String fileName = fileUploadBeanList.get(0).getFileName();
			filePath = filePath.concat(String.valueOf(fileId)).concat("_").concat(fileName);
		} else {
			logger.error("Error :- No file found in DB with id  - " + fileId);
			throw new FileNotFoundException("No file found in DB with id - " + fileId);
		}
		return filePath;

	}

	/*
	 * This Method returns metadata of file
	 * 
	 * 
	 */
	@Override
	public FileUploadBean getFileInfo(Integer fileId){

		List<FileUploadBean> fileList = fileUploadDao.getFileMetadata(fileId);
		// An unknown id or a failed query gives an empty bean, never null.
		if(fileList!=null && fileList.size() > 0)
			return fileList.get(0);
		else
			return new FileUploadBean();
	}

	@Override
	public List<FileUploadBean> getFileInfoList(String commaSeparatedFileIds) {
		return fileUploadDao.getFileMetadataList(commaSeparatedFileIds);
	}
	
	@Override
	public Map<String, Object> bulkDownload(List<String> fileIds) throws FileNotFoundException {
		Map<String, Object> result = new HashMap<>();
		List<String> filenames = new ArrayList<>();
		try {
			for(String fileId:fileIds) {
				 // A non-numeric id throws NumberFormatException, which is not an IOException and
				 // so reaches the caller.
				 filenames.add(getFilePathLocation(Integer.valueOf(fileId)));
			}
			result.put(SUCCESS, createZipFile(filenames));
		} catch (IOException reason) {
			logger.error("Error :- could not download zip file , Reason - "+reason);
			reason.printStackTrace();
			result.put(FAILURE, reason);
		}

		return result;
	}
	
	private String createZipFile(List<String> filenames) throws IOException {
		String zipPath = saveFileLocation.concat(ZIP);
		// The zip is built in memory and written here only in finally, after the zip stream is
		// closed so the buffer holds a complete archive. A file that fails to open ends the loop
		// and its exception is thrown on, so the caller gets "failure".
		FileOutputStream fileOutput = new FileOutputStream(zipPath);
		byte[] buf = new byte[2048];
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(baos);
		try {
			for (int i = 0; i < filenames.size(); i++) {
				int bytesRead;
				fis = new FileInputStream(filenames.get(i));
				bis = new BufferedInputStream(fis);
				File file = new File(filenames.get(i));
				String entryname = file.getName();
				// Entries use the stored name with its id prefix. The same id given twice makes a
				// duplicate entry, which throws ZipException.
				out.putNextEntry(new ZipEntry(entryname));
				while ((bytesRead = bis.read(buf)) != -1) {
					out.write(buf, 0, bytesRead);
				}
				bis.close();
				fis.close();
			}
		} catch (Exception reason) {
			logger.error("Error :- could not create zip file , Reason - "+reason);
			reason.printStackTrace();
			throw reason;
		}
		finally {
			if (bis != null) {
				bis.close();
			}
			out.flush();
			out.close();
	        fileOutput.write(baos.toByteArray());
			fileOutput.close();
		}
			return zipPath;
	}
}
