/*
 * Drives AudioCacheService through AppHost against a local HTTP server on the loopback address,
 * which serves a 40000-byte sound and a small HTML page. Each test checks the cache entries, the
 * files on disk and the local broadcasts the service sends. Every test starts with audio_cache.dat
 * current and loaded and the heard list emptied, so assertions see only the broadcasts from the
 * test's own steps. The cases are download, skipping an entry already cached, save and load,
 * delete, refusing HTML, no network, cancel, merging another cache file, and the screen's sync on
 * connecting.
 */
package com.calrovio.narutokonohafreeringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.calrovio.narutokonohafreeringtone.";
    private static final String FILE = "audio_cache.dat";
    /**
     * Only its length matters: it is compared with the size of the cached file.
     */
    private static final byte[] SOUND = new byte[40000];
    private AppHost host;
    private AudioCacheService service;
    private HttpServer server;
    private String sound;
    private String page;
    /** The cache service's broadcasts, by the action's last word. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the two URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/tone.wav", "audio/x-wav", SOUND);
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        sound = base + "/tone.wav";
        page = base + "/page.html";

        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            // Each action is the prefix, then AudioCache.broadcast., then the event word that the
            // receiver records.
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in broadcast.SAVED is
                // recorded as "SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        service = host.service(AudioCacheService.class.getName());
        service.setCurrent(FILE, false);
        // setCurrent queues work to load the cache file. Running it here, then clearing heard,
        // keeps that work's broadcasts out of every test's assertions.
        host.runServices();
        heard.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        // Every request to the path gets a 200 with the fixed content type, body and exact length,
        // whatever its method.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private Intent action(String name, String uri) {
        // Each action intent names AudioCacheService explicitly and carries the URL in the
        // FROM_URI extra.
        return new Intent(PREFIX + "AudioCache.action." + name, null, host.app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private void download(String uri) {
        // start delivers the DOWNLOAD intent. runServices then delivers the intents it leads to,
        // so the download and the save have ended when this returns.
        host.start(action("DOWNLOAD", uri));
        host.runServices();
    }

    @Test
    public void aDownloadGoesIntoTheCache() {
        download(sound);
        // The cache is saved once the last download has ended.
        assertEquals(List.of("DOWNLOADED", "SAVED"), heard);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(sound).status);
        assertTrue(service.isCached(sound));
        // The file on disk holds all 40000 bytes, and the entry's file name resolves to an
        // existing file in the cache.
        assertEquals(SOUND.length, new File(service.getPath(sound)).length());
        assertTrue(new File(service.getCacheFilePath(service.getItem(sound).fileName)).exists());
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() throws InterruptedException {
        download(sound);
        heard.clear();
        // The service stamps its changes and saves with the real clock, which Robolectric's
        // SystemClock does not move: a real sleep puts the entry's move to READY in a later
        // millisecond than the last save.
        Thread.sleep(2);
        // startDownload reports true for an entry that is already cached, even though nothing is
        // fetched.
        assertTrue(service.startDownload(sound));
        // No downloader starts; as the last download has ended, the changed cache is saved.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.runServices();
        assertEquals(List.of("ALREADY_IN_CACHE", "SAVED"), heard);
        // With no download running, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSavedCacheLoadsBack() {
        download(sound);
        String fileName = service.getItem(sound).fileName;
        host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", FILE));
        host.runServices();
        assertEquals("SAVED", heard.get(heard.size() - 1));
        // Dropping the in-memory map makes setCurrent read the file back. isCached stays false
        // until the queued loader has run.
        AudioCacheService.putCache(FILE, null);
        service.setCurrent(FILE, false);
        assertFalse(service.isCached(sound));
        host.runServices();
        assertEquals("LOADED", heard.get(heard.size() - 1));
        assertTrue(service.isCached(sound));
        assertEquals(fileName, service.getItem(sound).fileName);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(sound);
        File file = new File(service.getPath(sound));
        host.start(action("DELETE", sound));
        host.runServices();
        assertEquals("DELETED", heard.get(heard.size() - 1));
        assertFalse(file.exists());
        assertFalse(service.isCached(sound));
        // Deleting removes the file but keeps the entry, now back at READY.
        assertEquals(CacheItem.Status.READY, service.getItem(sound).status);
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // The page answers 200 with text/html. The entry ends at ERROR, ERROR is the first
        // broadcast, and no file is written.
        download(page);
        assertEquals("ERROR", heard.get(0));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void withoutANetworkNothingIsFetched() {
        // With no active network, startDownload reports false, queues no service and leaves the
        // foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(sound));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelStopsADownloadThatWasAskedForBeforeIt() {
        service.startDownload(sound);
        // The queued downloader intent is taken off the queue, so the cancel can be delivered
        // ahead of it.
        Intent queued = shadowOf(host.app).getNextStartedService();
        // The cancel is stamped with the current time, after the download was asked for, and names
        // the cache file the download belongs to.
        host.start(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", sound).putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", FILE));
        // The held download then runs after the cancel. It ends CANCELLED, with no DOWNLOADED
        // broadcast and nothing cached.
        host.start(queued);
        host.runServices();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(sound).status);
        assertFalse(service.isCached(sound));
        assertFalse(heard.contains("DOWNLOADED"));
    }

    /** As the screen does on connecting: another cache file is merged into the current one and deleted. */
    @Test
    public void anotherCacheFileIsMergedAndDeleted() {
        String other = "Audio409611_cache.dat";
        // Builds a second cache file that holds the download, saves it, drops its in-memory map
        // and switches back to audio_cache.dat, which lacks the entry.
        service.setCurrent(other, false);
        host.runServices();
        download(sound);
        service.saveFile(other);
        host.runServices();
        AudioCacheService.putCache(other, null);
        service.setCurrent(FILE, false);
        assertFalse(service.isCached(sound));

        // AudioCacheLoader with MERGE_AND_DELETE brings the other file's entries into the current
        // cache and removes the file. isNotFound then reports it missing.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", other)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        host.runServices();
        assertTrue(service.isCached(sound));
        assertFalse(host.app.getFileStreamPath(other).exists());
        assertTrue(AudioCacheService.isNotFound(host.app, other));
    }

    @Test
    public void aDownloadThatEndsUnderAnotherCacheFileIsRecordedThere() {
        service.startDownload(sound);
        // The download is asked for while audio_cache.dat is current, and the current file changes
        // before the download runs.
        Intent queued = shadowOf(host.app).getNextStartedService();
        service.setCurrent("other.dat", false);
        host.runServices();
        host.start(queued);
        host.runServices();
        assertFalse(service.isCached(sound));
        // The result is recorded in the cache that was current when the download was asked for,
        // not in other.dat. The broadcast is still heard.
        assertTrue(AudioCacheService.getCache(FILE).isCached(sound));
        assertTrue(heard.contains("DOWNLOADED"));
    }

    /** On connecting, the screen merges its own cache file once and syncs the entries with the files on disk. */
    @Test
    public void theScreenSyncsTheCacheWhenItConnects() {
        // The entry is marked downloaded but points to a file that does not exist, so the sync on
        // launch must drop it.
        service.markDownloaded("low_tone.wav", true);
        service.cacheMap.setPath("low_tone.wav", new File(host.app.getCacheDir(), "gone.wav").getPath());
        host.launch();
        assertFalse(service.isCached("low_tone.wav"));
        // The launch merges and deletes the screen's own cache file and leaves audio_cache.dat
        // current.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio409611_cache.dat"));
        assertEquals(FILE, service.currentFile);
    }
}
