/*
 * Checks AudioCacheMap with a capacity of two entries and a listener that records each deletion. A
 * file path is made for a link, stored, and given a real file; looking it up by the entry's file
 * name must give the same path. Two more links set to QUEUED push the oldest entry out, which
 * deletes its file and reports success.
 */
package com.mivorio.dev614087.app999044;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void resolvesCachedFileNamesAndDropsOldestEntryPastMaxSize() throws Exception {
        // The static application context is set before any map is made, since the map's directory
        // and paths are used right after.
        AudioCacheService.applicationContext = RuntimeEnvironment.getApplication();
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        String a = "http://localhost/x/tone.mp3";
        String path = map.generateFilePath(a);
        // Links that differ only in directory get different paths, even though the file name is
        // the same.
        assertNotEquals(path, map.generateFilePath("http://localhost/y/tone.mp3"));
        map.setFilePath(a, path);
        // The cache directory may not exist yet in a fresh test sandbox, so it is made before the
        // file is created.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(path).createNewFile());

        // The screens look the file up by the entry's file name.
        assertEquals(path, map.getFilePath(map.getItem(a).fileName));

        // With a capacity of 2, adding b and c makes three entries, so the oldest (a) is dropped,
        // its file is deleted, and the listener is called once with true.
        map.setStatus("http://localhost/b.mp3", CacheItem.DownloadStatus.QUEUED);
        map.setStatus("http://localhost/c.mp3", CacheItem.DownloadStatus.QUEUED);
        assertFalse(map.contains(a));
        assertFalse(new File(path).exists());
        assertEquals(Collections.singletonList(a + " true"), deleted);
    }
}
