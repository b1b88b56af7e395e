/*
 * Exercises the document preview plugins under Robolectric, reading each plugin answer from the
 * parts of its multipart result. DocPreviewPlugin opens local or downloaded files in
 * DocPreviewActivity and answers with the file path when that screen closes. DocPreviewPlugin2
 * hands files to an outside viewer chosen by MIME type and reuses earlier downloads. Remote tests
 * queue mock server answers in the order the plugins ask for them, and the last tests cover the
 * TBS start-up callback and how a file name is taken from a response.
 */
package com.zalrevio.library_doc_preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zalrevio.AppRule;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.tbslib.TbsInitializer;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocPreviewTest {

    /**
     * Writes an 8x8 PNG into the cache folder so the plugins get a real local image to open.
     */
    private static File image(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Runs the preview screen the plugin started, the user allowing its permissions, until it answers.
     */
    private static ShadowActivity.IntentForResult preview(AppRule app) {
        // The host may have started other activities for result first, so they are skipped until
        // the one aimed at DocPreviewActivity.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        while (!started.intent.getComponent().getClassName().equals(DocPreviewActivity.class.getName())) {
            started = shadowOf(app.activity).getNextStartedActivityForResult();
        }
        ActivityController<DocPreviewActivity> screen = Robolectric.buildActivity(DocPreviewActivity.class, started.intent).setup();
        AppRule.answerPermissions(screen.get(), true);
        // Ten-second limit: each pass idles the looper, and once the progress layout is gone the
        // document is shown, so back is pressed to close the screen.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.get().isFinishing() && System.currentTimeMillis() < end) {
            AppRule.idle();
            if (screen.get().findViewById(R.id.progress_layout).getVisibility() == android.view.View.GONE) {
                screen.get().onBackPressed();
            }
        }
        // Handing the preview's result code and data back to the host activity is what makes the
        // plugin send its close answer.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        return started;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void openShowsLocalImageAndCloseAnswersItsPath() throws Exception {
        AppRule app = AppRule.start();
        File file = image(app.activity);
        AppRule.Calls calls = app.exec("DocPreviewPlugin", "open", "file://" + file.getPath(),
                new JSONObject().put("title", "pic"));
        // Part 1 of the first answer is the JSON string "open", sent as soon as the screen is
        // requested.
        assertEquals("\"open\"", calls.last().getMultipartMessage(1).getMessage());
        preview(app);
        PluginResult closed = calls.last();
        // After closing, part 0 is "2" and part 1 the opened path; escaped slashes are undone in
        // case the JSON text writes them as \/.
        assertEquals("2", closed.getMultipartMessage(0).getMessage());
        assertEquals("\"" + file.getPath() + "\"", closed.getMultipartMessage(1).getMessage().replace("\\/", "/"));
        // A path that does not exist is refused with code 1001, with no screen to run.
        assertEquals(1001, new JSONObject(app.exec("DocPreviewPlugin", "open", "/no/such.pdf")
                .last().getMultipartMessage(1).getMessage()).getInt("code"));
    }

    @Test
    public void remoteDocumentDownloadsAndUnsupportedGoesToSystemViewer() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first answer carries only a Content-Disposition file name and the second the body,
        // matching the HEAD then GET the plugin sends.
        server.enqueue(new MockResponse().addHeader("Content-Disposition", "attachment; filename=\"report.docx\""));
        server.enqueue(new MockResponse().setBody("%PDF-1.4 test"));
        server.start();
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("DocPreviewPlugin", "open", server.url("/download?id=7").toString());
        preview(app);
        assertEquals("HEAD", server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS).getMethod());
        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        // Part 1 is a JSON string; parsing it gives the saved path, which ends with _report.docx,
        // so the header name is kept after a prefix, and the stored bytes are the GET body even
        // though they look like a PDF.
        String path = new org.json.JSONTokener(calls.last().getMultipartMessage(1).getMessage()).nextValue().toString();
        assertTrue(path, path.endsWith("_report.docx"));
        assertEquals("%PDF-1.4 test", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        // A .docx is not previewed in-app: the plugin opens a chooser whose wrapped view intent
        // carries the Word MIME type, so other started intents are skipped until the chooser.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(app.activity).getNextStartedActivity();
        }
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());
        server.shutdown();
    }

    @Test
    public void splashCloseInitialisesTbsAfterPermissions() {
        AppRule app = AppRule.start();
        // A one-element array lets the anonymous callback record that the view init finished.
        final boolean[] finished = new boolean[1];
        TbsInitializer.getInstance().registerInitCallback(new TbsInitializer.InitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                finished[0] = true;
            }

            @Override
            public void onCoreInitFinished() {
            }
        });
        // Posting event 100 with checkClose and then granting permissions must run TBS
        // initialisation through to onViewInitFinished before the assertion, with no extra idling.
        CoreEvent.post(100, "checkClose");
        AppRule.answerPermissions(app.activity, true);
        assertTrue(finished[0]);
    }

    @Test
    public void plugin2OpensWithViewerByTypeCachesRemoteAndReportsErrors() throws Exception {
        MockWebServer server = new MockWebServer();
        // Three answers: the first open uses two of them and the second open only one, since its
        // file is already cached.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("sheet"));
        server.enqueue(new MockResponse());
        server.start();
        AppRule app = AppRule.start();
        String url = server.url("/files/table.xls").toString();
        AppRule.Calls calls = app.exec("DocPreviewPlugin2", "open", url);
        AppRule.await(calls, 1, 10);
        // Answer 1 means the viewer was started; cancelling it gives answer 2.
        assertEquals("1", calls.last().getMultipartMessage(0).getMessage());
        Intent view = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("application/vnd.ms-excel", view.getType());
        shadowOf(app.activity).receiveResult(view, Activity.RESULT_CANCELED, null);
        assertEquals("2", calls.last().getMultipartMessage(0).getMessage());

        calls = app.exec("DocPreviewPlugin2", "open", url);
        AppRule.await(calls, 1, 10);
        // Three requests in all: the second open made one request and reused the cached file,
        // which the matching data URI confirms.
        assertEquals(3, server.getRequestCount());
        assertEquals(view.getData(), shadowOf(app.activity).getNextStartedActivityForResult().intent.getData());

        File image = image(app.activity);
        app.exec("DocPreviewPlugin2", "open", image.getPath());
        assertEquals("image/*", shadowOf(app.activity).getNextStartedActivityForResult().intent.getType());
        File unknown = new File(app.activity.getCacheDir(), "data.bin");
        new FileOutputStream(unknown).close();
        // An empty file with an unknown extension gets answer 3 straight away.
        assertEquals("3", app.exec("DocPreviewPlugin2", "open", unknown.getPath()).last().getMultipartMessage(0).getMessage());

        server.shutdown();
        // With the server down, the download fails and the answer is again 3.
        calls = app.exec("DocPreviewPlugin2", "open", server.url("/gone.pdf").toString());
        AppRule.await(calls, 1, 10);
        assertEquals("3", calls.last().getMultipartMessage(0).getMessage());
    }

    @Test
    public void plugin2OpenDuringTheSameDownloadWaitsForAWholeFile() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        // 40,000 bytes sent 2,000 every 100 ms take about two seconds, so the second open below
        // starts while the first download is still running.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[40000]))
                .throttleBody(2000, 100, java.util.concurrent.TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("whole"));
        server.start();
        AppRule app = AppRule.start();
        String url = server.url("/files/big.pdf").toString();
        AppRule.Calls first = app.exec("DocPreviewPlugin2", "open", url);
        // Waiting for both requests of the first open, plus 500 ms, places the second open
        // mid-download.
        server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(500);
        AppRule.await(app.exec("DocPreviewPlugin2", "open", url), 1, 10);
        // Four requests show the second open fetched its own copy instead of using the partly
        // written one.
        assertEquals(4, server.getRequestCount());
        // The first open still finishes once its throttled body has arrived.
        AppRule.await(first, 1, 10);
        server.shutdown();
    }

    @Test
    public void fileNamesFromHeaderOrUrl() {
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost/a/b/plan%20v2.doc?x=1").build();
        okhttp3.Response plain = new okhttp3.Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1)
                .code(200).message("OK").build();
        // Without a header, the name is the last URL path segment, percent-decoded and without the
        // query.
        assertEquals("plan v2.doc", Utils.getFilename(plain, request.url().toString()));
        okhttp3.Response named = plain.newBuilder().header("Content-Disposition", "attachment; filename=\"x.txt\"").build();
        // A Content-Disposition file name takes precedence over the URL.
        assertEquals("x.txt", Utils.getFilename(named, request.url().toString()));
    }

}
