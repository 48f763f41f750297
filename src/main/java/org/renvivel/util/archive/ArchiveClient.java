package org.renvivel.util.archive;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * A client of an archive: archives, restores and retrieves files by their file id.
 */
public interface ArchiveClient {

    /** Retrieves a file to the download directory. */
    File retrieve(String fileId) throws ArchiveException;

    /** Retrieves a file, uncompressing it if asked. */
    File retrieve(String fileId, boolean uncompress) throws ArchiveException;

    /** Retrieves a file, uncompressing it and with hot-fly processing if asked. */
    File retrieve(String fileId, boolean uncompress, boolean hotfly) throws ArchiveException;

    /** Retrieves a file; IRAF keywords can only be added with hot-fly processing. */
    File retrieve(String fileId, boolean uncompress, boolean hotfly, boolean addIrafKeywords) throws ArchiveException;

    /** Retrieves a set of files, giving each file by its id. */
    Map<String, File> retrieve(Set<String> fileIds) throws ArchiveException;

    /** Retrieves a set of files, uncompressing them if asked. */
    Map<String, File> retrieve(Set<String> fileIds, boolean uncompress) throws ArchiveException;

    /** Retrieves a set of files, uncompressing them and with hot-fly processing if asked. */
    Map<String, File> retrieve(Set<String> fileIds, boolean uncompress, boolean hotFly) throws ArchiveException;

    /** Retrieves a set of files; IRAF keywords can only be added with hot-fly processing. */
    Map<String, File> retrieve(Set<String> fileIds, boolean uncompress, boolean hotFly, boolean addIrafKeywords) throws ArchiveException;

    /** Retrieves a file as a stream, which the caller must close. */
    InputStream retrieveStream(String fileId) throws ArchiveException;

    /** Retrieves a file as a stream, with hot-fly processing if asked. */
    InputStream retrieveStream(String fileId, boolean hotfly) throws ArchiveException;

    /** Retrieves a file as a stream, with hot-fly processing and IRAF keywords if asked. */
    InputStream retrieveStream(String fileId, boolean hotfly, boolean addIrafKeywords) throws ArchiveException;

    /** Archives a file with the given mime type under the given file id. */
    void archive(File file, String mimeType, String fileId) throws ArchiveException;

    /** Archives a file with the given mime type. */
    void archive(File file, String mimeType) throws ArchiveException;

    /** Archives a file, the archive choosing its mime type. */
    void archive(File file) throws ArchiveException;

    /** Replaces the archived file of the given id and version. */
    void restore(File file, String fileId, int version) throws ArchiveException;

    /** Reloads the list of the active archive nodes. */
    void refreshArchiveNodes() throws ArchiveException;
}
