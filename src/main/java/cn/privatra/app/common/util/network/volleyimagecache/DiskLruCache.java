/*
 * Disk cache whose in-memory index, an access-ordered map of Entry objects, is rebuilt from an
 * append-only journal on open. It is kept in step by appending one journal line per read, edit
 * start, commit, abort or eviction. Writers get an Editor that writes to .tmp files; completeEdit
 * renames them over the clean files, updates the total size, logs CLEAN or REMOVE, then trims and
 * compacts the journal when needed. Readers get a Snapshot of already opened streams.
 * mJournalWriter doubles as the open flag checked by checkNotClosed.
 */
package cn.privatra.app.common.util.network.volleyimagecache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 磁盘 LRU 缓存：每个 key 对应 valueCount 个文件，总大小超过 maxSize 时删除最久未使用的条目。
 * <p>
 * 目录中的 journal 文件记录每次操作，打开缓存时据此恢复条目：
 * <pre>
 *     privatra.DiskLruCache      魔数
 *     1                          journal 格式版本
 *     100                        应用版本（不同时整个缓存作废）
 *     1                          每个条目的值个数
 *                                空行
 *     DIRTY key                  开始编辑（其后必须有 CLEAN 或 REMOVE，否则为未完成的写入）
 *     CLEAN key 1234             编辑完成，后跟每个值的字节数
 *     REMOVE key                 删除
 *     READ key                   读取（只用于恢复 LRU 顺序）
 * </pre>
 * 值 i 存在文件 "key.i" 中，编辑中的值写在 "key.i.tmp"，提交时改名。
 * key 只能由小写字母、数字、'_'、'-' 组成（1 到 120 个字符），通常传 URL 的 MD5。
 * 所有方法线程安全。
 */
public final class DiskLruCache {
    private static final String JOURNAL_FILE = "journal";
    /**
     * Rebuilds are written here first and then renamed over the journal; a leftover copy is
     * deleted on open.
     */
    private static final String JOURNAL_FILE_TMP = "journal.tmp";
    private static final String MAGIC = "privatra.DiskLruCache";
    private static final String JOURNAL_VERSION = "1";

    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";

    /**
     * Keys become file names and space-separated journal tokens, so spaces, dots and path
     * separators are excluded. A 32-character lowercase hex digest, for example, matches.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    /**
     * The journal is plain ASCII text, so reader and writer both use this charset.
     */
    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    /**
     * 多余的 journal 行数达到此值（且不少于条目数）时重写 journal
     */
    private static final int REDUNDANT_OP_COMPACT_THRESHOLD = 2000;

    private final File mDirectory;
    private final File mJournalFile;
    private final File mJournalFileTmp;
    private final int mAppVersion;
    private final int mValueCount;
    private final long mMaxSize;

    /**
     * 访问顺序的 LinkedHashMap：最久未使用的在最前
     */
    private final LinkedHashMap<String, Entry> mLruEntries = new LinkedHashMap<>(0, 0.75f, true);
    /**
     * Sum of all recorded value lengths in bytes. It is compared with mMaxSize after each commit
     * and on flush.
     */
    private long mSize = 0;
    /**
     * Null until open has read or rebuilt the journal; checkNotClosed treats null as closed.
     */
    private Writer mJournalWriter;
    /**
     * Journal lines beyond one per live entry. It goes up on each READ, each completed edit and
     * each removal, and rebuildJournal resets it to 0.
     */
    private int mRedundantOpCount;

    /**
     * Only sets fields. open must read or rebuild the journal before the cache can be used.
     */
    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        mDirectory = directory;
        mAppVersion = appVersion;
        mValueCount = valueCount;
        mMaxSize = maxSize;
        mJournalFile = new File(directory, JOURNAL_FILE);
        mJournalFileTmp = new File(directory, JOURNAL_FILE_TMP);
    }

    /**
     * 打开（或新建）目录中的缓存
     *
     * @param directory  缓存目录，只应由本缓存使用
     * @param appVersion 应用版本，与 journal 中记录的不同时清空缓存
     * @param valueCount 每个条目的值个数，必须大于 0
     * @param maxSize    缓存最大字节数
     * @throws IOException 读写目录失败
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }

        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        // An existing journal is replayed, incomplete edits are dropped, and the file is reopened
        // for appending so new lines follow the old ones.
        if (cache.mJournalFile.exists()) {
            try {
                cache.readJournal();
                cache.processJournal();
                // Append mode keeps the replayed history. No rebuild happens on this path, so the
                // redundant-line count from readJournal carries over.
                cache.mJournalWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(cache.mJournalFile, true), US_ASCII));
                return cache;
            } catch (IOException journalIsCorrupt) {
                // A damaged journal, another app version or another value count: the old content
                // is thrown away and the cache starts empty.
                deleteContents(directory);
                // A fresh object is needed because the failed one may hold a partly replayed index
                // and size.
                cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
            }
        }

        // Reached on first use or after a corrupt journal. With an empty index, rebuildJournal
        // writes a header-only journal.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create directory " + directory);
        }
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mJournalFile), US_ASCII));
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String appVersion = reader.readLine();
            String valueCount = reader.readLine();
            String blank = reader.readLine();
            // Any mismatch throws, and open treats that like corruption and wipes the directory.
            // For example, opening with appVersion 101 over a journal written with 100 empties the
            // cache.
            if (!MAGIC.equals(magic)
                    || !JOURNAL_VERSION.equals(version)
                    || !String.valueOf(mAppVersion).equals(appVersion)
                    || !String.valueOf(mValueCount).equals(valueCount)
                    || !"".equals(blank)) {
                throw new IOException("unexpected journal header: [" + magic + ", " + version + ", "
                        + appVersion + ", " + valueCount + ", " + blank + "]");
            }

            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                readJournalLine(line);
                lineCount++;
            }
            // For example, 10 lines replayed into 4 live entries give 6 redundant lines.
            mRedundantOpCount = lineCount - mLruEntries.size();
        } finally {
            reader.close();
        }
    }

    private void readJournalLine(String line) throws IOException {
        // Splitting on single spaces is enough because KEY_PATTERN allows no spaces in keys.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("unexpected journal line: " + line);
        }
        String op = parts[0];
        String key = parts[1];

        // Only the index entry is dropped here; the files were deleted when the REMOVE line was
        // written.
        if (REMOVE.equals(op) && parts.length == 2) {
            mLruEntries.remove(key);
            return;
        }

        // The lookup also moves an existing entry to the end of the access order, which is how
        // every replayed line, READ included, restores recency.
        Entry entry = mLruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            mLruEntries.put(key, entry);
        }

        // The number of lengths must equal mValueCount, e.g. with valueCount 2 the line "CLEAN k
        // 10 20" has 4 parts.
        if (CLEAN.equals(op) && parts.length == 2 + mValueCount) {
            entry.readable = true;
            entry.currentEditor = null;
            for (int i = 0; i < mValueCount; i++) {
                try {
                    entry.lengths[i] = Long.parseLong(parts[2 + i]);
                } catch (NumberFormatException e) {
                    throw new IOException("unexpected journal line: " + line);
                }
            }
        } else if (DIRTY.equals(op) && parts.length == 2) {
            // Marks an edit in progress. A later CLEAN clears the mark and a later REMOVE drops
            // the entry, so anything still marked after replay is deleted by processJournal.
            entry.currentEditor = new Editor(entry);
        } else if (!(READ.equals(op) && parts.length == 2)) {
            // READ only moved the entry to the end of the LRU order, which get() above did.
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /**
     * 统计总大小；删除未完成写入的条目及其文件
     */
    private void processJournal() throws IOException {
        // A journal.tmp left by an interrupted rebuild is stale, since the real journal has just
        // been read.
        deleteIfExists(mJournalFileTmp);
        for (Iterator<Entry> i = mLruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            if (entry.currentEditor == null) {
                for (int t = 0; t < mValueCount; t++) {
                    mSize += entry.lengths[t];
                }
            } else {
                // An edit the process never finished: its files cannot be trusted.
                entry.currentEditor = null;
                for (int t = 0; t < mValueCount; t++) {
                    deleteIfExists(entry.getCleanFile(t));
                    deleteIfExists(entry.getDirtyFile(t));
                }
                // Removing through the iterator keeps the loop valid while dropping the entry.
                i.remove();
            }
        }
    }

    /**
     * 用当前条目重写 journal（先写临时文件再改名，写到一半断电也不会损坏原 journal）
     */
    private synchronized void rebuildJournal() throws IOException {
        // The old writer is closed, flushing anything it still buffered, before its file is
        // replaced.
        if (mJournalWriter != null) {
            mJournalWriter.close();
        }

        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mJournalFileTmp), US_ASCII));
        try {
            writer.write(MAGIC + "\n");
            writer.write(JOURNAL_VERSION + "\n");
            writer.write(mAppVersion + "\n");
            writer.write(mValueCount + "\n");
            writer.write("\n");
            // Only the current state is written: one DIRTY line per open edit and one CLEAN line
            // per other entry, in LRU order. Replaying it restores recency without any READ lines.
            for (Entry entry : mLruEntries.values()) {
                if (entry.currentEditor != null) {
                    writer.write(DIRTY + ' ' + entry.key + '\n');
                } else {
                    writer.write(CLEAN + ' ' + entry.key + entry.getLengths() + '\n');
                }
            }
        } finally {
            writer.close();
        }

        if (mJournalFile.exists() && !mJournalFile.delete()) {
            throw new IOException("cannot delete " + mJournalFile);
        }
        if (!mJournalFileTmp.renameTo(mJournalFile)) {
            throw new IOException("cannot rename " + mJournalFileTmp + " to " + mJournalFile);
        }
        // Reopened in append mode on the new file. The count resets because the journal now holds
        // exactly one line per entry.
        mJournalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mJournalFile, true), US_ASCII));
        mRedundantOpCount = 0;
    }

    /**
     * 读取条目
     *
     * @return 条目的快照；条目不存在或还未提交过时返回 null
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = mLruEntries.get(key);
        // An entry created by edit but never committed is in the map yet not readable, so readers
        // never see a half-written first value.
        if (entry == null || !entry.readable) {
            return null;
        }

        // All streams are opened now, so the snapshot stays readable even if the entry is
        // replaced or evicted afterwards.
        InputStream[] ins = new InputStream[mValueCount];
        try {
            for (int i = 0; i < mValueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // A file was removed behind the cache's back.
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            return null;
        }

        // READ is appended without a flush. It only records recency, so losing it in a crash costs
        // only LRU order.
        mRedundantOpCount++;
        mJournalWriter.append(READ + ' ' + key + '\n');
        if (journalRebuildRequired()) {
            rebuildJournal();
        }
        // The caller must close the snapshot to release the open streams.
        return new Snapshot(ins);
    }

    /**
     * 开始编辑条目（不存在时新建）
     *
     * @return 编辑器；该条目正在被另一个编辑器编辑时返回 null
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        // Creating the entry here lets DIRTY and CLEAN track it; it stays unreadable until its
        // first successful commit.
        Entry entry = mLruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            mLruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            // Only one editor per key at a time. A second caller gets null at once, without
            // waiting.
            return null;
        }

        Editor editor = new Editor(entry);
        entry.currentEditor = editor;

        // Flushed at once, so a crash during the write leaves the DIRTY mark and the files are
        // discarded on the next open.
        mJournalWriter.write(DIRTY + ' ' + key + '\n');
        mJournalWriter.flush();
        return editor;
    }

    /**
     * 把 journal 中缓冲的记录写入文件
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        // Trimming first means this flush also writes the REMOVE lines the evictions produce.
        trimToSize();
        mJournalWriter.flush();
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        // Rejects a second commit or abort on the same editor.
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("edit already completed");
        }

        // A new entry must get every value the first time it is committed.
        if (success && !entry.readable) {
            for (int i = 0; i < mValueCount; i++) {
                if (!entry.getDirtyFile(i).exists()) {
                    // The abort runs first, so the dirty files are deleted and the entry is
                    // dropped before the exception reaches the caller.
                    editor.abort();
                    throw new IllegalStateException("edit didn't create file " + i);
                }
            }
        }

        for (int i = 0; i < mValueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success) {
                // On an existing entry, a value not written in this edit keeps its old file and
                // length.
                if (dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    deleteIfExists(clean);
                    if (!dirty.renameTo(clean)) {
                        throw new IOException("cannot rename " + dirty + " to " + clean);
                    }
                    long oldLength = entry.lengths[i];
                    long newLength = clean.length();
                    entry.lengths[i] = newLength;
                    // For example, replacing a 1000-byte value with a 1500-byte one raises mSize
                    // by 500.
                    mSize = mSize - oldLength + newLength;
                }
            } else {
                deleteIfExists(dirty);
            }
        }

        mRedundantOpCount++;
        entry.currentEditor = null;
        if (entry.readable || success) {
            // An aborted edit of an existing entry keeps the old values.
            entry.readable = true;
            mJournalWriter.write(CLEAN + ' ' + entry.key + entry.getLengths() + '\n');
        } else {
            // A failed first edit leaves nothing readable, so the key is forgotten and REMOVE is
            // logged.
            mLruEntries.remove(entry.key);
            mJournalWriter.write(REMOVE + ' ' + entry.key + '\n');
        }
        // Flushed so the journal on disk matches the renamed files before any trimming.
        mJournalWriter.flush();

        if (mSize > mMaxSize) {
            trimToSize();
        }
        if (journalRebuildRequired()) {
            rebuildJournal();
        }
    }

    private boolean journalRebuildRequired() {
        // Both conditions must hold, so a cache with many entries isn't rewritten too often. For
        // example, 2500 redundant lines with 3000 entries wait, while 2500 with 1000 entries
        // trigger a rebuild.
        return mRedundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD
                && mRedundantOpCount >= mLruEntries.size();
    }

    /**
     * 删除最久未使用的条目，直到总大小不超过上限（正在编辑的条目跳过）
     */
    private void trimToSize() throws IOException {
        if (mSize <= mMaxSize) {
            return;
        }
        // Collected first: removing while iterating the access-ordered map is not allowed.
        ArrayList<String> toRemove = new ArrayList<>();
        // A copy of the size decides where to stop; the real total only drops as removeEntry
        // deletes files. For example, with max 100, size 120 and entries of 40, 50 and 30 in LRU
        // order, only the first goes (120 − 40 = 80).
        long size = mSize;
        for (Map.Entry<String, Entry> e : mLruEntries.entrySet()) {
            if (size <= mMaxSize) {
                break;
            }
            Entry entry = e.getValue();
            if (entry.currentEditor != null) {
                // Entries under edit are skipped and their bytes still count, so the loop may
                // remove more idle entries to make up for them.
                continue;
            }
            for (int i = 0; i < mValueCount; i++) {
                size -= entry.lengths[i];
            }
            toRemove.add(e.getKey());
        }
        for (String key : toRemove) {
            // Each removal deletes the clean files, subtracts their lengths and appends a REMOVE
            // line.
            removeEntry(key);
        }
    }

    private void removeEntry(String key) throws IOException {
        Entry entry = mLruEntries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return;
        }
        for (int i = 0; i < mValueCount; i++) {
            File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot delete " + file);
            }
            mSize -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
        mRedundantOpCount++;
        mJournalWriter.append(REMOVE + ' ' + key + '\n');
        mLruEntries.remove(key);
    }

    private void checkNotClosed() {
        if (mJournalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match regex [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    private static void deleteIfExists(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    private static void deleteContents(File dir) throws IOException {
        // listFiles returns null for a missing path or a non-directory, which counts as nothing to
        // delete.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are emptied first, because File.delete fails on a directory that
                // isn't empty.
                deleteContents(file);
            }
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 条目在 get() 时刻的值
     */
    public final class Snapshot implements Closeable {
        private final InputStream[] mIns;

        private Snapshot(InputStream[] ins) {
            mIns = ins;
        }

        /**
         * 第 index 个值的输入流
         */
        public InputStream getInputStream(int index) {
            // Each value's stream is created once. Reading it advances it, and a second call
            // returns the same stream.
            return mIns[index];
        }

        @Override
        public void close() {
            // Closes every value stream, whether it was read or not.
            for (InputStream in : mIns) {
                closeQuietly(in);
            }
        }
    }

    /**
     * 条目的编辑器：写完后必须调用 commit() 或 abort() 之一
     */
    public final class Editor {
        private final Entry entry;
        /**
         * Set by any failed write, flush or close on this editor's streams; commit then acts as
         * abort.
         */
        private boolean mHasErrors;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * 第 index 个值的输出流（写入临时文件，commit 后生效）
         */
        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                // An editor that was already committed or aborted can't open more streams.
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("edit already completed");
                }
                File dirtyFile = entry.getDirtyFile(index);
                FileOutputStream out;
                try {
                    // Opening the stream truncates any .tmp file left by an earlier attempt for
                    // this value.
                    out = new FileOutputStream(dirtyFile);
                } catch (FileNotFoundException e) {
                    // The directory may have been cleared by the system; it is made again once.
                    if (!mDirectory.mkdirs() && !mDirectory.exists()) {
                        // mkdirs also returns false when the folder already exists, so existence
                        // is checked first. Only a folder that still can't be made rethrows.
                        throw e;
                    }
                    out = new FileOutputStream(dirtyFile);
                }
                // The wrapper means callers never see an IOException from writes; they learn of a
                // failure only because commit turns into an abort.
                return new FaultHidingOutputStream(out);
            }
        }

        /**
         * 提交：读者此后看到新值。写入出错时等同于 abort()
         */
        public void commit() throws IOException {
            // New values go to the .tmp files only, so after a write error the old values are
            // still whole and are kept.
            completeEdit(this, !mHasErrors);
        }

        /**
         * 放弃本次编辑，条目保持原值
         */
        public void abort() throws IOException {
            completeEdit(this, false);
        }

        /**
         * Write errors are remembered rather than thrown, so a failed write is caught at commit.
         */
        private class FaultHidingOutputStream extends FilterOutputStream {
            FaultHidingOutputStream(OutputStream out) {
                super(out);
            }

            @Override
            public void write(int oneByte) {
                try {
                    out.write(oneByte);
                } catch (IOException e) {
                    mHasErrors = true;
                }
            }

            @Override
            public void write(byte[] buffer, int offset, int length) {
                try {
                    out.write(buffer, offset, length);
                } catch (IOException e) {
                    mHasErrors = true;
                }
            }

            @Override
            public void close() {
                try {
                    out.close();
                } catch (IOException e) {
                    mHasErrors = true;
                }
            }

            @Override
            public void flush() {
                try {
                    out.flush();
                } catch (IOException e) {
                    mHasErrors = true;
                }
            }
        }
    }

    /**
     * Index record for one key. Its fields are changed only while the cache's monitor is held.
     */
    private final class Entry {
        private final String key;
        /**
         * 每个值文件的字节数
         */
        private final long[] lengths;
        /**
         * 是否至少提交过一次
         */
        private boolean readable;
        /**
         * 正在进行的编辑，没有时为 null
         */
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
            this.lengths = new long[mValueCount];
        }

        /**
         * Each length gets a leading space, e.g. lengths {10, 20} give " 10 20", ready to append
         * after the key.
         */
        private String getLengths() {
            StringBuilder result = new StringBuilder();
            for (long size : lengths) {
                result.append(' ').append(size);
            }
            return result.toString();
        }

        private File getCleanFile(int i) {
            // For example, key abc and i 0 give the file abc.0 in the cache directory.
            return new File(mDirectory, key + "." + i);
        }

        private File getDirtyFile(int i) {
            return new File(mDirectory, key + "." + i + ".tmp");
        }
    }
}
