/*
 * Checks the file picker end to end. receive() plants files of a set size and modification time
 * under the external storage's tencent folder, and open() launches the picker and polls until its
 * list has rows. rows() flattens the shared MySoftDataManager list into header rows and file rows.
 * The first test goes from the MFile chooseFile call through the picker back to the JSON answer.
 * The second checks type mapping, newest-first order and the select-all button; AppRule is closed
 * after each test.
 */
package com.zalrevio.ydgcxt.file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.AppRule;
import com.zalrevio.util.MySoftDataManager;
import com.zalrevio.ydgcxt.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooseTest {

    private static void receive(String path, int size, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "tencent/" + path);
        file.getParentFile().mkdirs();
        // The file holds size zero bytes, so the fileSize in the answer can be checked against it.
        Files.write(file.toPath(), new byte[size]);
        // The modification time is set so that the newest-first order within a category can be
        // checked.
        file.setLastModified(modified);
    }

    /**
     * Opens the picker and waits for its scan of the receive folders.
     */
    private static FileChooseActivity open(Intent intent) throws Exception {
        // The list lives in a shared singleton, so it is emptied first; otherwise rows from an
        // earlier test would stay and the poll below would end at once.
        MySoftDataManager.getInstance().getFileDatas().clear();
        FileChooseActivity activity = Robolectric.buildActivity(FileChooseActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.fileList);
        // Polls at most 250 times with 20 ms sleeps, about 5 s in all, calling AppRule.idle
        // between sleeps, and stops as soon as the adapter has any row.
        for (int i = 0; i < 250 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        // Measuring and laying out over 480 by 2000 pixels makes the RecyclerView create view
        // holders, which findViewHolderForAdapterPosition needs in the second test.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return activity;
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (FileChooseBean bean : MySoftDataManager.getInstance().getFileDatas()) {
            // A header row has no file and shows its category name; a file row shows name and
            // mapped type, e.g. "a.pdf:pdf".
            rows.add(bean.getFile() == null ? bean.getCategoryName() : bean.getFile().getName() + ":" + bean.getFileType());
        }
        return rows;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void chooseFileListsReceivedFilesByTypeAndReturnsTheChosenOnes() throws Exception {
        receive("QQfile_recv/a.pdf", 3, 1000);
        receive("QQfile_recv/sub/b.DOCX", 5, 2000);
        receive("MicroMsg/Download/c.txt", 7, 3000);
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("MFile", "chooseFile");
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        FileChooseActivity picker = open(intent);
        // The file in the sub folder is listed too, and its DOCX extension maps to the lowercase
        // type doc.
        assertEquals("[DOC, b.DOCX:doc, PDF, a.pdf:pdf, TXT, c.txt:txt]", rows().toString());

        TextView all = picker.findViewById(R.id.rightBtn);
        // The label reads "select all" and turns to "cancel select all" once everything is ticked.
        assertEquals("全选", all.getText().toString());
        all.performClick();
        assertEquals("取消全选", all.getText().toString());
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not deliver activity results on its own, so the picker's result is
        // handed to the launching activity, which then answers the plugin call.
        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AppRule.await(calls, 1, 10);
        JSONArray data = calls.json().getJSONArray("data");
        assertEquals(3, data.length());
        JSONObject doc = data.getJSONObject(0);
        assertEquals("b.DOCX", doc.getString("fileName"));
        // fileExt keeps the extension's own case, while the list type is lowercase, and
        // localResourceId is a file URI of the absolute path.
        assertEquals("DOCX", doc.getString("fileExt"));
        assertEquals(5, doc.getLong("fileSize"));
        assertEquals("file://" + new File(Environment.getExternalStorageDirectory(), "tencent/QQfile_recv/sub/b.DOCX"),
                doc.getString("localResourceId"));
    }

    @Test
    public void knownTypesAreListedNewestFirstAndTickingEveryFileTurnsTheButtonToUnselectAll() throws Exception {
        // Mapping ignores case and groups related extensions; null and unknown extensions both
        // give txt.
        assertEquals("cad", FileChooseActivity.mapFileType("DXF"));
        assertEquals("xls", FileChooseActivity.mapFileType("xlsx"));
        assertEquals("ppt", FileChooseActivity.mapFileType("PPS"));
        assertEquals("zip", FileChooseActivity.mapFileType("rar"));
        assertEquals("txt", FileChooseActivity.mapFileType(null));
        assertEquals("txt", FileChooseActivity.mapFileType("xyz"));
        // Although xyz maps to txt, notes.xyz and the file without an extension are not listed,
        // and new.xlsx (time 5000) comes before old.xls (time 1000).
        receive("QQfile_recv/old.xls", 1, 1000);
        receive("MicroMsg/Download/new.xlsx", 1, 5000);
        receive("MicroMsg/Download/plan.dwg", 1, 2000);
        receive("MicroMsg/Download/notes.xyz", 1, 3000);
        receive("MicroMsg/Download/noext", 1, 3000);

        FileChooseActivity picker = open(new Intent());
        assertEquals("[XLS, new.xlsx:xls, old.xls:xls, CAD, plan.dwg:cad]", rows().toString());
        RecyclerView list = picker.findViewById(R.id.fileList);
        TextView all = picker.findViewById(R.id.rightBtn);
        // Positions 0 and 3 are headers; the label only changes once the last of the three files
        // is ticked.
        for (int position : new int[] {1, 2, 4}) {
            assertEquals("全选", all.getText().toString());
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        assertEquals("取消全选", all.getText().toString());
        // Unticking a single file turns the label back to select all.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("全选", all.getText().toString());
        // The first click selects all and the second clears all, so the confirmed result holds no
        // paths.
        all.performClick();
        all.performClick();
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, shadowOf(picker).getResultIntent().getBundleExtra("result").getStringArrayList("paths").size());
    }
}
