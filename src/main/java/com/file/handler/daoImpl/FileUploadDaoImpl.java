/*
 * Reads and writes file metadata rows through Hibernate, each method running in a Spring
 * transaction on the factory's current session. No method throws: every failure is logged and
 * printed, and the caller gets a default instead, null for the save and both lookups, 0 for the
 * delete.
 */
package com.file.handler.daoImpl;

import com.file.handler.bean.FileUploadBean;
import com.file.handler.dao.FileUploadDao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class FileUploadDaoImpl implements FileUploadDao {
	
	@Autowired
	SessionFactory sessionFactory;
	
	Logger logger= LoggerFactory.getLogger(FileUploadDaoImpl.class);

	@Override
	@Transactional
	public Integer uploadFile(FileUploadBean fileUploadBean) {
		// Stays null when saving throws, which is how the caller detects a failed save.
		Integer uploadedFile = null ;
		try {
			Session session = sessionFactory.getCurrentSession();
		// save returns the generated id, and the cast needs that id to be an Integer.
		uploadedFile = (Integer)session.save(fileUploadBean);
		}
		catch(Exception e) {
			logger.error("Error :- while uploading file metadata from database - "+e.getCause()+" # Exception - "+e);
			e.printStackTrace();
		}
		return uploadedFile;
	}

	@Override
	@Transactional
	public List<FileUploadBean> getFileMetadata(Integer fileId) {
		 List<FileUploadBean> metaDataBean =  null;
		try {
			Session session = sessionFactory.getCurrentSession();
			Query query = session.createQuery("from FileUploadBean where fileId =:id ");
			query.setParameter("id", fileId);
			// Empty when no row matches the id, unlike the null left by a failed query.
			metaDataBean = query.list();
		}
		catch(Exception e) {
			logger.error("Error :- while fetching file metadata from database - "+e.getCause()+" # Exception - "+e);
			e.printStackTrace();
		}
		return metaDataBean;
	}

	@Override
	@Transactional
	public int deleteFile(int fileId) {
		int result = 0;
		try {
			Session session = sessionFactory.getCurrentSession();
			Query query = session.createQuery("delete from FileUploadBean where fileId =:id ");
			query.setParameter("id", fileId);
			// Number of rows removed, so 0 both when nothing matched and when the delete failed.
			result = query.executeUpdate();
		}
		catch(Exception e) {
			logger.error("Error :- while Deleting file metadata from database - "+e.getCause()+" # Exception - "+e);
			e.printStackTrace();
		}
		return result;
	}

	@Override
	@Transactional
	public List<FileUploadBean> getFileMetadataList(String commaSeparatedFileIds) {
		List<FileUploadBean> metaDataBean =  null;
		try {
			Session session = sessionFactory.getCurrentSession();
			// ids are parsed and bound as parameters
			List<Integer> fileIdList = new ArrayList<>();
			for (String fileId : commaSeparatedFileIds.split(",")) {
				// For "4, 7 ,9" this gives [4, 7, 9]; an empty or non-numeric piece such as "4,x"
				// throws NumberFormatException, caught below, so the whole call returns null.
				fileIdList.add(Integer.valueOf(fileId.trim()));
			}
			Query query = session.createQuery("from FileUploadBean where fileId IN (:ids)");
			query.setParameterList("ids", fileIdList);
			metaDataBean = query.list();
		}
		catch(Exception e) {
			logger.error("Error :- while fetching file metadata from database - "+e.getCause()+" # Exception - "+e);
			e.printStackTrace();
		}
		return metaDataBean;
	}

}
