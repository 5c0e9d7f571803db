// Stand-in for the disk LRU cache that AvatarImageLoader calls under shortened names (com.a.a.a_2 with
// its nested c and a_3): a thin class that hands each call on to com.jakewharton.disklrucache.DiskLruCache.
//   a_2.a(dir, appVersion, valueCount, maxSize) open    b() delete    c(key) remove
//   a(key) get (a snapshot, or null)    b(key) edit (an editor, or null)    a() flush
//   c: a(index) the value's InputStream, close()    a_3: a(index) an OutputStream, a() commit, b() abort
package com.a.a;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class a_2 {

    private final DiskLruCache cache;

    private a_2(DiskLruCache cache) {
        this.cache = cache;
    }

    /** Opens the cache in dir, creating it when absent. */
    public static a_2 a(File dir, int appVersion, int valueCount, long maxSize) throws IOException {
        return new a_2(DiskLruCache.open(dir, appVersion, valueCount, maxSize));
    }

    /** Closes the cache and deletes everything in its directory. */
    public void b() throws IOException {
        cache.delete();
    }

    /** Removes the entry for key; true if there was one. */
    public boolean c(String key) throws IOException {
        return cache.remove(key);
    }

    /** A snapshot of the entry for key, or null when there is no readable entry. */
    public c a(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new c(snapshot);
    }

    /** An editor for the entry for key, or null when another edit of it is in progress. */
    public a_3 b(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new a_3(editor);
    }

    /** Writes pending journal operations to disk. */
    public void a() throws IOException {
        cache.flush();
    }

    /** A read-only view of one entry's values. */
    public static final class c implements Closeable {
        private final DiskLruCache.Snapshot snapshot;

        c(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        /** The stream of the value at index. */
        public InputStream a(int index) {
            return snapshot.getInputStream(index);
        }

        @Override
        public void close() {
            snapshot.close();
        }
    }

    /** Writes one entry's values; a() publishes them, b() drops them. */
    public static final class a_3 {
        private final DiskLruCache.Editor editor;

        a_3(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        /** A stream that writes the value at index. */
        public OutputStream a(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        /** Commits the edit, making the written values readable. */
        public void a() throws IOException {
            editor.commit();
        }

        /** Aborts the edit, leaving the entry as it was. */
        public void b() throws IOException {
            editor.abort();
        }
    }
}
