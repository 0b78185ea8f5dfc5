/*
 * Hibernate entity that holds the metadata for one uploaded file: its id, original name, type and
 * submission date. The database assigns the id when the row is inserted, and the stored file on
 * disk is tied to the row through that id.
 */
package com.file.handler.bean;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class FileUploadBean {

	/**
	 * Null until the row is saved, then filled from the identity column; the tests expect each
	 * stored disk name to start with this id and an underscore.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer fileId;
	private String fileName;
	/**
	 * The tests expect the part of the name from the last dot onward, e.g. ".gz" for "b.tar.gz",
	 * and "" when the name has no dot.
	 */
	private String fileType;
	private Date submittedDate;

	public Integer getFileId() {
		return fileId;
	}

	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Date getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(Date submittedDate) {
		this.submittedDate = submittedDate;
	}
}
