/*
 * Starts the whole application against an in-memory H2 database and a fresh temporary upload
 * folder. It drives the endpoints through MockMvc, then checks the disk and the rows directly
 * through FileUploadDao. The upload helper returns the ids from the reply, and stored() rebuilds
 * the expected disk path "id_name" from them. All tests share one folder and one database, so each
 * test works only with ids it uploaded itself.
 */
package com.file.handler.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.file.handler.dao.FileUploadDao;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class FileUploadControllerTest {

	/**
	 * Static because the static property method assigns it before the context starts, and the
	 * helpers read it afterwards.
	 */
	static Path folder;

	@Autowired
	MockMvc mockMvc;

	@Autowired
	FileUploadDao fileUploadDao;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) throws Exception {
		// Both properties are registered before the context is built, so the service writes into
		// this folder and the datasource uses the in-memory database.
		folder = Files.createTempDirectory("uploads");
		registry.add("application.attachment.location", () -> folder + "/");
		registry.add("spring.datasource.url", () -> "jdbc:h2:mem:test");
	}

	private List<Integer> upload(String... names) throws Exception {
		MockMultipartHttpServletRequestBuilder request = multipart("/upload");
		for (String name : names) {
			// The part name must be "files" to match the controller parameter; the body "content
			// of " + name lets later reads tell which file came back.
			request.file(new MockMultipartFile("files", name, null, ("content of " + name).getBytes()));
		}
		// "$.success" holds the ids in the order the parts were sent, with null in place of any
		// refused file.
		return JsonPath.read(mockMvc.perform(request).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString(), "$.success");
	}

	/**
	 * Gives the expected disk path for an upload, e.g. id 7 and "a.txt" give folder/7_a.txt.
	 */
	private Path stored(Integer id, String name) {
		return folder.resolve(id + "_" + name);
	}

	@Test
	void uploadStoresEachFileAndItsRow() throws Exception {
		// The three names cover a single extension, a double extension and none.
		List<Integer> ids = upload("a.txt", "b.tar.gz", "noext");
		assertEquals("content of b.tar.gz", Files.readString(stored(ids.get(1), "b.tar.gz")));
		assertEquals(".gz", fileUploadDao.getFileMetadata(ids.get(1)).get(0).getFileType());
		// A name without a dot gets an empty type, yet the file is still written to disk.
		assertEquals("", fileUploadDao.getFileMetadata(ids.get(2)).get(0).getFileType());
		assertTrue(Files.exists(stored(ids.get(2), "noext")));
		assertEquals("a.txt", fileUploadDao.getFileMetadata(ids.get(0)).get(0).getFileName());
	}

	@Test
	void fileInfoGivesTheRow() throws Exception {
		Integer id = upload("info.txt").get(0);
		mockMvc.perform(get("/fileInfo/" + id)).andExpect(jsonPath("$.fileId").value(id))
				.andExpect(jsonPath("$.fileName").value("info.txt"));
	}

	@Test
	void fileInfoListGivesEachRow() throws Exception {
		List<Integer> ids = upload("one.txt", "two.txt");
		// The ids are joined with ", " so the service must also accept a space after the comma.
		mockMvc.perform(get("/fileInfoList").param("fileIds", ids.get(0) + ", " + ids.get(1)))
				.andExpect(jsonPath("$.length()").value(2))
				.andExpect(jsonPath("$[?(@.fileName == 'two.txt')].fileId").value(ids.get(1)));
	}

	@Test
	void downloadGivesTheStoredFile() throws Exception {
		Integer id = upload("down.txt").get(0);
		// The header carries the disk name with its id prefix, not the bare uploaded name.
		mockMvc.perform(get("/download/" + id)).andExpect(content().string("content of down.txt"))
				.andExpect(header().string("Content-Disposition", "attachment; filename=\"" + id + "_down.txt\""));
	}

	@Test
	void bulkDownloadZipsTheStoredFilesAndDeletesTheZip() throws Exception {
		List<Integer> ids = upload("z1.txt", "z2.txt");
		byte[] zip = mockMvc.perform(get("/bulkDownload").param("fileIds", ids.get(0) + "," + ids.get(1)))
				.andExpect(content().contentType("application/zip")).andReturn().getResponse().getContentAsByteArray();
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		// Entries come back in request order and keep their disk names.
		assertEquals(List.of(ids.get(0) + "_z1.txt", ids.get(1) + "_z2.txt"), entries);
		// The temporary zip is expected in the upload folder under this name and must be gone once
		// the response is sent.
		assertFalse(Files.exists(folder.resolve("ecosys.zip")));
	}

	@Test
	void deleteRemovesTheFileAndTheRow() throws Exception {
		Integer id = upload("gone.txt").get(0);
		mockMvc.perform(delete("/delete/" + id)).andExpect(jsonPath("$.success").value(1));
		assertFalse(Files.exists(stored(id, "gone.txt")));
		assertTrue(fileUploadDao.getFileMetadata(id).isEmpty());
	}

	@Test
	void uploadRefusesDirectoryPartsAndDropsTheRowWhenTheDiskWriteFails() throws Exception {
		// Snapshot of the folder, so any file written by the refused upload shows up as a
		// difference.
		List<String> before = List.of(folder.toFile().list());
		// A name with a parent-directory part yields a single null instead of an id.
		assertEquals(Collections.singletonList(null), upload("../x.txt"));
		assertEquals(before, List.of(folder.toFile().list()));
		// Nothing may be written next to the upload folder through "../".
		assertFalse(Files.exists(folder.resolveSibling("x.txt")));
		// 130 two-byte letters fit the column but make a name too long for the disk.
		List<Integer> ids = upload("\u00e9".repeat(130) + ".txt", "after.txt");
		assertEquals(null, ids.get(0));
		// Identity ids rise by one per insert, so the failed name's row would have had after.txt's
		// id minus one, e.g. 41 - 1 = 40; its absence shows the row was removed again.
		assertTrue(fileUploadDao.getFileMetadata(ids.get(1) - 1).isEmpty());
	}

	@Test
	void filesMissingOnDiskGiveNotFoundAndDeleteStillRemovesTheRow() throws Exception {
		List<Integer> ids = upload("kept.txt", "lost.txt");
		// Only the disk copy of lost.txt is removed; its row stays.
		Files.delete(stored(ids.get(1), "lost.txt"));
		mockMvc.perform(get("/download/" + ids.get(1))).andExpect(status().isNotFound());
		// One missing file makes the whole bulk download answer 404, even though kept.txt exists.
		mockMvc.perform(get("/bulkDownload").param("fileIds", ids.get(0) + "," + ids.get(1)))
				.andExpect(status().isNotFound());
		// Requesting the present file twice is also expected to answer 404.
		mockMvc.perform(get("/bulkDownload").param("fileIds", ids.get(0) + "," + ids.get(0)))
				.andExpect(status().isNotFound());
		assertFalse(Files.exists(folder.resolve("ecosys.zip")));
		// Delete still reports success 1 when the disk file is already gone, and the row is
		// removed.
		mockMvc.perform(delete("/delete/" + ids.get(1))).andExpect(jsonPath("$.success").value(1));
		assertTrue(fileUploadDao.getFileMetadata(ids.get(1)).isEmpty());
	}

	@Test
	void unknownIdsGiveEmptyBeanNotFoundAndFailure() throws Exception {
		// An unknown id gives a bean without fileId rather than an error status.
		mockMvc.perform(get("/fileInfo/9999")).andExpect(jsonPath("$.fileId").doesNotExist());
		mockMvc.perform(get("/download/9999")).andExpect(status().isNotFound());
		mockMvc.perform(delete("/delete/9999")).andExpect(jsonPath("$.failure").exists());
		// An id list with an empty entry is expected to give an empty body rather than a JSON
		// list.
		mockMvc.perform(get("/fileInfoList").param("fileIds", "1,,2")).andExpect(content().string(""));
	}
}
