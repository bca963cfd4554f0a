/*
 * Drives UploadingQueueActivity under Robolectric with native graphics, so decoded bitmaps keep
 * their real sizes. Setup gives each test two selected paths and an edit map. The tests then check
 * the activity's static selection state, the preview bitmap's width, and the result the back and
 * finish buttons return.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadingQueueActivityTest {

  /**
   * Cache-directory paths with widths 40, 50 and 60, so previewWidth can tell which image is on
   * show.
   */
  private String a, b, b2;
  private UploadingQueueActivity queue;

  @Before
  public void startQueue() throws Exception {
    a = TestImages.jpeg("a.jpg", 40, 30);
    b = TestImages.jpeg("b.jpg", 50, 30);
    b2 = TestImages.jpeg("b2.jpg", 60, 20);
    // b maps to "b1.jpg", which maps on to b2, and the first assertion expects the list to hold b2
    // at the end of that chain.
    HashMap<String, String> edits = new HashMap<>();
    edits.put(b, "b1.jpg");
    edits.put("b1.jpg", b2);
    Intent intent = new Intent()
        .putExtra("mSelectList", new ArrayList<>(Arrays.asList(a, b)))
        .putExtra("mSelectListModi", edits);
    // Runs AsyncTask work on the calling thread. It is set before buildActivity so that tasks
    // started during setup finish inline.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    queue = Robolectric.buildActivity(UploadingQueueActivity.class, intent).setup().get();
    // Drains the paused main looper so posted work has run before any assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int previewWidth() {
    ImageView preview = queue.findViewById(R.id.im_preview);
    return ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth();
  }

  @Test
  public void showsEditsSelectsEditsAndGoesBack() {
    assertEquals(Arrays.asList(a, b2), UploadingQueueActivity.mSelectList);
    assertEquals(40, previewWidth());

    RecyclerView list = queue.findViewById(R.id.im_list);
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Clicking row 1 is expected to select index 1, preview b2 (60 wide) and give only that row
    // the shared border drawable.
    assertEquals(1, UploadingQueueActivity.selected);
    assertEquals(60, previewWidth());
    assertSame(UploadingQueueActivity.border, list.findViewHolderForAdapterPosition(1).itemView.getBackground());
    assertNull(list.findViewHolderForAdapterPosition(0).itemView.getBackground());

    queue.findViewById(R.id.editing).performClick();
    // The edit button should start an activity for a result, passing the selected path as
    // imagePath.
    Intent edit = shadowOf(queue).getNextStartedActivityForResult().intent;
    assertEquals(b2, edit.getStringExtra("imagePath"));
    // Only a path name; no file is written there.
    String c = b2.replace("b2", "c");
    // An OK result naming c should replace b2 in the list and map b2 to c.
    shadowOf(queue).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("newImagePath", c));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(a, c), UploadingQueueActivity.mSelectList);
    assertEquals(c, UploadingQueueActivity.mSelectListModi.get(b2));

    queue.findViewById(R.id.bt_back_upd).performClick();
    // Back returns RESULT_OK, while finish, in the last test, returns result code 1.
    assertEquals(Activity.RESULT_OK, shadowOf(queue).getResultCode());
    Intent result = shadowOf(queue).getResultIntent();
    assertEquals(Arrays.asList(a, c), result.getStringArrayListExtra("mSelectList"));
    assertEquals(c, ((Map<?, ?>) result.getSerializableExtra("mSelectListModi")).get(b2));
  }

  @Test
  public void aLargePhotoIsPreviewedNoLargerThanTheScreenShowsIt() throws Exception {
    Intent intent = new Intent()
        .putExtra("mSelectList", new ArrayList<>(Arrays.asList(TestImages.jpeg("large.jpg", 1600, 1200))))
        .putExtra("mSelectListModi", new HashMap<String, String>());
    queue = Robolectric.buildActivity(UploadingQueueActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // A 1600 by 1200 photo is expected to be previewed at 400 pixels wide.
    assertEquals(400, previewWidth());
  }

  @Test
  public void finishReturnsTheListWithResultOne() {
    queue.findViewById(R.id.bt_finish_upd).performClick();
    assertEquals(1, shadowOf(queue).getResultCode());
    assertEquals(Arrays.asList(a, b2), shadowOf(queue).getResultIntent().getStringArrayListExtra("mSelectList"));
  }
}
