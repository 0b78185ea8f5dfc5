/*
 * Exposes HTTP endpoints for upload, metadata lookup, download and delete, and passes each request
 * to FileUploadService. Service replies come back as maps. The download endpoints look for the
 * SUCCESS key, read the whole file into memory and send it as an attachment, or answer 404 when
 * the key is absent. Bulk download calls deleteZip on both paths, so the zip built for the request
 * does not stay on disk.
 */
package com.file.handler.controller;

import com.file.handler.bean.FileUploadBean;
import com.file.handler.service.FileUploadService;
import com.file.handler.serviceImpl.FileUploadServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class FileUploadController {

	/**
	 * Injected by type through the interface, yet the result keys are read from
	 * FileUploadServiceImpl.SUCCESS, so the implementation must put its results under that
	 * constant.
	 */
	@Autowired
	FileUploadService fileUploadService;

	/**
	 * Each multipart part named "files" becomes one list element; the tests read "$.success" in
	 * the reply as the new ids in upload order, with null for a refused file.
	 */
	@PostMapping("/upload")
	public Map<String, Object> upload(@RequestParam("files") List<MultipartFile> files) {
		return fileUploadService.uploadListOfFile(files);
	}

	@GetMapping("/fileInfo/{fileId}")
	public FileUploadBean fileInfo(@PathVariable Integer fileId) {
		return fileUploadService.getFileInfo(fileId);
	}

	/**
	 * The ids arrive as one raw string such as "3, 4" and the service does the splitting; the
	 * tests expect an empty body for "1,,2".
	 */
	@GetMapping("/fileInfoList")
	public List<FileUploadBean> fileInfoList(@RequestParam String fileIds) {
		return fileUploadService.getFileInfoList(fileIds);
	}

	@GetMapping("/download/{fileId}")
	public ResponseEntity<byte[]> download(@PathVariable Integer fileId) throws IOException {
		Map<String, Object> result = fileUploadService.downloadFile(fileId);
		if (!result.containsKey(FileUploadServiceImpl.SUCCESS)) {
			return ResponseEntity.notFound().build();
		}
		// Here SUCCESS holds a File, while in bulkDownload it holds a path String, so the two
		// casts must not be swapped.
		File file = (File) result.get(FileUploadServiceImpl.SUCCESS);
		return attachment(file, Files.readAllBytes(file.toPath()), MediaType.APPLICATION_OCTET_STREAM);
	}

	/**
	 * Spring splits a comma-separated value such as "3,4" into the list elements "3" and "4".
	 */
	@GetMapping("/bulkDownload")
	public ResponseEntity<byte[]> bulkDownload(@RequestParam List<String> fileIds) throws IOException {
		Map<String, Object> result = fileUploadService.bulkDownload(fileIds);
		if (!result.containsKey(FileUploadServiceImpl.SUCCESS)) {
			// The zip is deleted even on failure; the tests check that no ecosys.zip remains in
			// the folder afterwards.
			fileUploadService.deleteZip();
			return ResponseEntity.notFound().build();
		}
		File zip = new File((String) result.get(FileUploadServiceImpl.SUCCESS));
		// The bytes must be read before deleteZip runs, because deleting first would leave nothing
		// to send.
		byte[] content = Files.readAllBytes(zip.toPath());
		fileUploadService.deleteZip();
		return attachment(zip, content, MediaType.parseMediaType("application/zip"));
	}

	@DeleteMapping("/delete/{fileId}")
	public Map<String, Object> delete(@PathVariable Integer fileId) {
		return fileUploadService.deleteFile(fileId);
	}

	/**
	 * The attachment name is the file's name on disk, e.g. "12_down.txt", not the name it was
	 * uploaded under.
	 */
	private ResponseEntity<byte[]> attachment(File file, byte[] content, MediaType type) {
		return ResponseEntity.ok().contentType(type)
				.header(HttpHeaders.CONTENT_DISPOSITION,
						ContentDisposition.attachment().filename(file.getName()).build().toString())
				.body(content);
	}
}
