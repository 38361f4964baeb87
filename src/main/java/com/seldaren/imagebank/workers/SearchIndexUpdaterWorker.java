/*
 * Keeps a Lucene search index of image files in step with the configured folders, running on a
 * background SwingWorker thread. doInBackground loops without end: every five minutes it asks
 * doIndex whether a pass is due. A pass walks each configured directory, rewrites the document of
 * any image that is new or changed since it was indexed, and then removes documents whose file no
 * longer exists. Other threads steer the loop through setEnabled and doRunAtNextInterval and watch
 * it through the volatile status flags.
 */
package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.util.ImageMetaDataUtil;
import com.seldaren.imagebank.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.gosen.GosenAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Background worker that does indexing of all directories which are set as image sources and
 * remote publish (hidden) roots.
 *
 */
public class SearchIndexUpdaterWorker extends SwingWorker<String, Integer> {

    private static final long INTERVAL = 5 * 60 * 1000L; // check every 5 minutes if indexing needs to run
    private static final long DO_INDEX_INTERVAL = 3 * 60 * 60 * 1000L; // do indexing every 3 hours
    /**
     * Set to the end time of each finished pass, so the three-hour wait counts from when a pass
     * ends. It stays null until the first pass, which makes doIndex start one at once.
     */
    private Date lastRunTime;
    /**
     * Volatile because these flags are written on one thread and read on another: setters called
     * from outside versus the worker loop, and the status flags the other way round. Each change
     * is then seen without locking.
     */
    private volatile boolean runAtNextInterval;
    private volatile boolean enabled;
    private volatile boolean isRunning = false;
    private volatile boolean isBuildingFromScratch = false;

    /**
     * Public, mutable array of metadata tag names. It includes "Filename", the one key that the
     * indexing loop leaves out of metadata_chunks.
     */
    public static String[] FIELDS = new String[]{
        "Unique Image ID", "Software", "Copyright Notice", "Model", "Metering Mode", "By-line Title", "Digital Time Created", "Exif Version", "Exposure Mode", "Coded Character Set", "Gamma", "Filename", "Sensing Method", "Time Created", "ISO Speed Ratings", "User Comment", "X Resolution", "Shutter Speed Value", "Digital Date Created", "Application Record Version", "Caption Writer/Editor", "Keywords", "Caption/Abstract", "F-Number", "Color Space", "Sharpness", "Windows XP Subject", "Components Configuration", "YCbCr Positioning", "Saturation", "Compressed Bits Per Pixel", "Focal Length 35", "Lens Serial Number", "Max Aperture Value", "Brightness Value", "Exif Image Height", "Focal Length", "Headline", "Body Serial Number", "Subject Location", "Exposure Bias Value", "White Balance Mode", "Make", "By-line", "Date/Time Original", "Scene Capture Type", "Exif Image Width", "Object Name", "Focal Plane X Resolution", "Flash", "Focal Plane Y Resolution", "Date/Time Digitized", "Contrast", "Copyright", "Resolution Unit", "Sub-Sec Time Original", "Artist", "White Balance", "Subject Distance Range", "Focal Plane Resolution Unit", "Windows XP Title", "Aperture Value", "Orientation", "Date Created", "Image Description", "Sub-Sec Time Digitized", "Sub-Sec Time", "Scene Type", "Exposure Time", "Camera Owner Name", "Lens Specification", "FlashPix Version", "Category", "Date/Time", "Custom Rendered", "Lens Model", "Digital Zoom Ratio", "Exposure Program", "File Source", "Gain Control", "Y Resolution"
    };

    public boolean getIsRunning() {
        return this.isRunning;
    }

    public boolean getIsBuildingFromScratch() {
        return this.isBuildingFromScratch;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Checks in order: disabled (delete the index, return false), a pending request (consume it,
     * return true), no previous run (true), or at least DO_INDEX_INTERVAL elapsed. Example: a pass
     * ended 7,200,000 ms ago, which is below 10,800,000, so it returns false and the loop sleeps
     * another five minutes.
     */
    private boolean doIndex() throws IOException {
        // if disabled, delete index directory and do nothing
        if (!enabled) {
            File searchIndexDir = Util.getSearchIndexDirectory();
            if (searchIndexDir.exists()) {
                FileUtils.deleteDirectory(searchIndexDir);
            }
            return false;
        }
        if (runAtNextInterval) {
            // Cleared before returning, so one request triggers one extra pass rather than a pass
            // at every check.
            runAtNextInterval = false;
            return true;
        }
        if (lastRunTime == null) {
            return true;
        }


        Date now = new Date();
        long timeDiff = now.getTime() - lastRunTime.getTime();

        if (timeDiff >= DO_INDEX_INTERVAL) {
            return true;
        }

        return false;
    }

    /**
     * Never returns normally, because the loop has no exit. It ends only through an exception,
     * such as an interrupt during a sleep or an IOException from Lucene or the file system.
     */
    @Override
    protected String doInBackground() throws Exception {
        while (true) {
            // Both flags are reset at the top of every iteration. isRunning therefore stays true
            // from the decision to index until the pass finishes and the next check begins.
            isBuildingFromScratch = false;
            isRunning = false;

                AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                              Level.INFO,
                              "Checking search index status");

            if (!doIndex()) {
                Thread.sleep(INTERVAL);
                continue;
            }

                AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                              Level.INFO,
                              "Begin search indexing");

            isRunning = true;

            Thread.sleep(1000 * 3); // sleep for a while first

            Date start = new Date();

            File searchIndexDir = Util.getSearchIndexDirectory();
            // isBuildingFromScratch becomes true only when the directory did not exist and had to
            // be created during this pass.
            if (!searchIndexDir.exists()) {
                if (!searchIndexDir.mkdirs()) {
                    throw new RuntimeException("The search index directory could not be created.");
                }
                isBuildingFromScratch = true;
            }

                AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                              Level.INFO,
                              "Start search index at directory: " + searchIndexDir.getAbsolutePath());


            Directory dir = FSDirectory.open(searchIndexDir);
            Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
            // The two _jp fields are tokenized with the Gosen analyzer; every other field falls
            // back to StandardAnalyzer through the wrapper.
            analyzerPerField.put("filename_frags_jp", new GosenAnalyzer(Version.LUCENE_40));
            analyzerPerField.put("metadata_chunks_jp", new GosenAnalyzer(Version.LUCENE_40));

            Analyzer wrapper = new PerFieldAnalyzerWrapper(new StandardAnalyzer(Version.LUCENE_40), analyzerPerField);

            IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, wrapper);
            // Appending keeps existing documents, so only new or changed files need rewriting; a
            // missing index is created instead.
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            IndexWriter writer = new IndexWriter(dir, iwc);

            HashMap settings = Util.getSettings();

            ArrayList<String> dirsToIndex = new ArrayList<String>();
            // Both lists may be absent from settings. Visible directories are queued before hidden
            // ones, and a path listed twice is walked twice.
            ArrayList<String> dirs = (ArrayList<String>) settings.get("directories");
            ArrayList<String> hiddenDirs = (ArrayList<String>) settings.get("hidden");

            if (((dirs != null) && !dirs.isEmpty())) {
                dirsToIndex.addAll(dirs);
            }

            if (((hiddenDirs != null) && !hiddenDirs.isEmpty())) {
                dirsToIndex.addAll(hiddenDirs);
            }

            new HashSet<File>();
            int filesProcessed = 0;

            IndexReader reader = null;
            IndexSearcher searcher = null;

            // Opening fails with IndexNotFoundException when nothing has been committed yet.
            // Reader and searcher then stay null, every file is indexed without a lookup, and the
            // stale-entry pass is skipped.
            try {
                reader = DirectoryReader.open(dir);
                searcher = new IndexSearcher(reader);

            } catch (IndexNotFoundException infe) {

                    AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                                  Level.INFO,
                                  "Search index not found, creating new index...");

            }

            for (String dirPath : dirsToIndex) {
                    AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                                  Level.INFO,
                                  "Updating index for directory: " + dirPath);

                File toplevelDir = new File(dirPath);
                if (!toplevelDir.exists()) {
                    continue;
                }

                // Both cases are listed because the suffix match is case-sensitive, so mixed-case
                // extensions such as "Jpg" are not picked up. The search recurses into
                // subdirectories.
                List<File> filesInDir = new ArrayList<File>(FileUtils.listFiles(new File(dirPath), new String[]{"jpg", "jpeg", "png", "bmp", "gif", "JPG", "JPEG", "PNG", "BMP", "GIF"}, true));
                for (File file : filesInDir) {

                    // The reader is a snapshot taken before this pass, so the lookup sees only
                    // documents committed by earlier passes.
                    if ((reader != null) && (searcher != null)) {
                        Term indexTerm = new Term("path", file.getAbsolutePath());
                        Query termQuery = new TermQuery(indexTerm);
                        TopDocs topDocs = searcher.search(termQuery, 1);
                        if (topDocs.totalHits == 1) {
                            // check last modified date of this file vs. the date stored in the index
                            int docId = topDocs.scoreDocs[0].doc;
                            org.apache.lucene.document.Document doc = reader.document(docId);
                            String indexLastModifiedDateString = doc.get("modified");
                            if (!StringUtils.isBlank(indexLastModifiedDateString)) {
                                Calendar indexLastModified = Calendar.getInstance();
                                Calendar fileLastModified = Calendar.getInstance();
                                indexLastModified.setTime(new Date(Long.parseLong(indexLastModifiedDateString)));
                                fileLastModified.setTime(new Date(file.lastModified()));
                                // if indexed lastModified date is after file lastModified, we probably
                                // don't need to index again, since the modification never changed
                                if (!fileLastModified.after(indexLastModified)) {
                                    continue;
                                }
                            }
                        }
                    }

                    org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();

                    // StringField keeps the whole absolute path as one untokenized term. That is
                    // what lets the TermQuery lookups, updateDocument and deleteDocuments match it
                    // exactly.
                    Field pathField = new StringField("path", file.getAbsolutePath(), Field.Store.YES);
                    doc.add(pathField);

                    Field modifiedField = new LongField("modified", file.lastModified(), Field.Store.YES);
                    doc.add(modifiedField);

                    // The split treats the separator as a character set and drops empty pieces, so
                    // "/photos/trip/beach.jpg" becomes "photos trip beach.jpg" for full-text
                    // search on folder and file names.
                    String[] pathComps = StringUtils.split(file.getAbsolutePath(), File.separator);
                    String fileFrags = StringUtils.join(pathComps, " ");
                    Field fileFragsField = new TextField("filename_frags", new StringReader(fileFrags));
                    doc.add(fileFragsField);

                    // The Japanese-analyzed copy is added only when Util.stringContainsHighbits
                    // returns true for the joined path text.
                    if ((fileFrags != null) && Util.stringContainsHighbits(fileFrags)) {
                        Field fileFragsJpField = new TextField("filename_frags_jp", new StringReader(fileFrags));
                        doc.add(fileFragsJpField);
                    }

                    Map<String, String> metadata = ImageMetaDataUtil.getExifDataFromFile(file);
                    List<String> metadataChunks = new ArrayList<String>();
                    Iterator<Map.Entry<String, String>> i = metadata.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry<String, String> kvp = i.next();
                        // Filename is skipped because the path is already searchable through
                        // filename_frags. The remaining values are joined with spaces in the map's
                        // iteration order.
                        if (StringUtils.equals(kvp.getKey(), "Filename")) {
                            continue;
                        }
                        metadataChunks.add(kvp.getValue());
                    }
                    Field metadataChunksField = new TextField("metadata_chunks", new StringReader(StringUtils.join(metadataChunks, " ")));
                    doc.add(metadataChunksField);

                    String metadataJoined = StringUtils.join(metadataChunks, " ");
                    if ((metadataChunks != null) && Util.stringContainsHighbits(metadataJoined)) {
                        Field metadataChunksJpField = new TextField("metadata_chunks_jp", new StringReader(metadataJoined));
                        doc.add(metadataChunksJpField);
                    }

                    // Replaces any document with the same path term, or adds one, so each path
                    // keeps at most one document.
                    writer.updateDocument(new org.apache.lucene.index.Term("path", file.getAbsolutePath()), doc);

                    filesProcessed++;

                    // Counts only files actually written, not those skipped as unchanged, so
                    // progress lines appear after every 100 rewrites.
                    if (filesProcessed % 100 == 0) {
                            AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                                          Level.INFO,
                                          filesProcessed + " files indexed so far");
                    }
                }
            }

                AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                              Level.INFO,
                              filesProcessed + " files indexed.");

            // delete files that exists in the index but not on the file system
            if (reader != null) {
                AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                              Level.INFO,
                              "Removing deleted files from index.... hasDeleted: " + reader.hasDeletions() + " numdel: " + reader.numDeletedDocs());
            }

            int deletedCount = 0;

            // Walks every document slot in the pre-pass snapshot. Any stored path whose file is
            // gone is deleted by its path term and counted; documents added during this pass are
            // not examined.
            for (int i = 0; reader != null && i < reader.maxDoc(); i++) {
                org.apache.lucene.document.Document doc = reader.document(i);
                String path = doc.get("path");
                if (StringUtils.isBlank(path)) {
                    continue;

                }
                File file = new File(path);
                if (!file.exists()) {
                        AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                                      Level.INFO,
                                      "Deleting file from index: " + path);


                    // delete it
                    org.apache.lucene.index.Term term = new org.apache.lucene.index.Term("path", path);
                    Query termQuery = new TermQuery(term);
                    writer.deleteDocuments(termQuery);

                    deletedCount++;
                }

            }

                AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                              Level.INFO,
                              "Deleted " + deletedCount + " files from the index.");

            // Commit makes this pass's updates and deletions durable before forceMergeDeletes
            // merges away segments holding deleted documents. Closing releases the writer's lock
            // on the index directory.
            writer.commit();

            writer.forceMergeDeletes();

            writer.close();

            if (reader != null) {
                reader.close();

            }

            Date end = new Date();


                AppLogger.log(SearchIndexUpdaterWorker.class.getName(),
                              Level.INFO,
                              "Index updated in " + (end.getTime() - start.getTime()) + " total milliseconds");

            lastRunTime = end;
        }
    }

    /**
     * Takes effect at the next check, which can be up to INTERVAL later, since the sleeping loop
     * is not woken.
     */
    public void doRunAtNextInterval() {
        runAtNextInterval = true;
    }

    /**
     * Turning this off makes the next check delete the index directory; a pass already underway
     * runs to its end first.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Runs the loop directly on the calling thread, forcing it on and due at once. Because the
     * loop never returns, the println only runs if an exception is caught, which it never is here.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Starting indexer...");
        SearchIndexUpdaterWorker indexer = new SearchIndexUpdaterWorker();
        indexer.enabled = true;
        indexer.runAtNextInterval = true;
        System.out.println(indexer.doInBackground());

    }
}
