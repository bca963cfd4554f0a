/*
 * Robolectric tests of ImageEditorActivity opened with an imagePath extra. They cover drawing,
 * cropping, undo and saving, the permission answers, a failed save, loading below API 23, and the
 * hand-off from ImageDetailsActivity. Touches are made by mapping image-pixel points through the
 * view's image matrix, so positions and sizes are stated in the image's own pixels.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cysavik.view.ZoomCysaVikView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorActivityTest {

  /**
   * The three permissions the editor requests together; answerPermissions checks their count.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

  private ImageEditorActivity editor(String path) {
    Intent intent = new Intent().putExtra("imagePath", path);
    return Robolectric.buildActivity(ImageEditorActivity.class, intent).setup().get();
  }

  private void answerPermissions(ImageEditorActivity editor, int answer) {
    // The editor must have asked for exactly three permissions before any answer is given.
    assertEquals(PERMISSIONS.length, shadowOf(editor).getLastRequestedPermission().requestedPermissions.length);
    if (answer == PackageManager.PERMISSION_GRANTED)
      shadowOf(editor.getApplication()).grantPermissions(PERMISSIONS);
    // Passes request code 123 with the same result for all three permissions.
    editor.onRequestPermissionsResult(123, PERMISSIONS, new int[]{answer, answer, answer});
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A finger drag over the view between two points given in image pixels. */
  private static void drag(ZoomCysaVikView view, float x0, float y0, float x1, float y1) {
    float[] p = {x0, y0, x1, y1};
    // Converts image pixels to view coordinates through the image matrix. Padding is added when
    // the events are built, because toImage subtracts it.
    view.getImageMatrix().mapPoints(p);
    long t = SystemClock.uptimeMillis();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int i = 0; i < 3; i++) {
      // DOWN uses the start point and MOVE and UP the end point, so each drag makes one straight
      // segment.
      int k = i == 0 ? 0 : 2;
      view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], p[k] + view.getPaddingLeft(), p[k + 1] + view.getPaddingTop(), 0));
    }
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  @Test
  public void drawsCropsUndoesAndSavesTheCroppedImage() throws Exception {
    ImageEditorActivity editor = editor(TestImages.jpeg("edit.jpg", 200, 100));
    answerPermissions(editor, PackageManager.PERMISSION_GRANTED);
    ZoomCysaVikView view = editor.findViewById(R.id.im_view);
    View undo = editor.findViewById(R.id.bt_undo);

    click(editor, R.id.bt_draw);
    assertEquals(ZoomCysaVikView.State.PAINTING, view.getState());
    assertEquals(View.VISIBLE, editor.findViewById(R.id.bt_brush_0).getVisibility());
    click(editor, R.id.bt_brush_0);
    assertFalse(undo.isEnabled());
    // Two horizontal strokes, at y 20 and y 45. The undo then removes the second, leaving one
    // entry.
    drag(view, 10, 20, 190, 20);
    drag(view, 10, 45, 190, 45);
    assertTrue(undo.isEnabled());
    click(editor, R.id.bt_undo);
    assertEquals(1, view.undoStack.size());
    click(editor, R.id.bt_finish);
    assertEquals(ZoomCysaVikView.State.PREVIEW, view.getState());

    click(editor, R.id.bt_crop);
    // Crops from (20,10) to (120,60), a 100x50 rectangle. The second drag, (0,0) to (30,30), is
    // undone, which restores the first rectangle.
    drag(view, 20, 10, 120, 60);
    drag(view, 0, 0, 30, 30);
    click(editor, R.id.bt_undo);
    click(editor, R.id.bt_finish);
    assertEquals(ZoomCysaVikView.State.PREVIEW, view.getState());
    // A second finish, now in PREVIEW, saves the image and closes the editor.
    click(editor, R.id.bt_finish);

    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    String saved = shadowOf(editor).getResultIntent().getStringExtra("newImagePath");
    assertTrue(saved.startsWith(Environment.getExternalStorageDirectory() + "/saving_picture/"));
    Bitmap image = BitmapFactory.decodeFile(saved);
    // 100x50 is the size of the crop rectangle.
    assertEquals(100, image.getWidth());
    assertEquals(50, image.getHeight());
    // The crop starts at (20,10), so cropped (50,10) is original (70,20), on the kept stroke, and
    // cropped (50,35) is original (70,45), on the undone one.
    int stroke = image.getPixel(50, 10), undone = image.getPixel(50, 35);
    assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 80);
    // Where the stroke was undone, the pixel is the underlying image's, asserted to be green.
    assertTrue(Color.green(undone) > 200);
  }

  @Test
  public void deniedPermissionsCloseTheEditor() throws Exception {
    ImageEditorActivity editor = editor(TestImages.jpeg("denied.jpg", 20, 10));
    // A denial finishes the editor and shows the refusal toast.
    answerPermissions(editor, PackageManager.PERMISSION_DENIED);
    assertTrue(editor.isFinishing());
    assertEquals("权限申请失败，用户拒绝权限", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aFailedSaveKeepsTheEditorOpen() throws Exception {
    ImageEditorActivity editor = editor(TestImages.jpeg("full.jpg", 20, 10));
    answerPermissions(editor, PackageManager.PERMISSION_GRANTED);
    // A file where the folder belongs makes the storage unwritable for the editor.
    assertTrue(new File(Environment.getExternalStorageDirectory(), "saving_picture").createNewFile());
    // With storage unwritable, finish leaves the editor open with RESULT_CANCELED and shows the
    // failure toast.
    click(editor, R.id.bt_finish);
    assertFalse(editor.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void belowApi23TheImageLoadsWithoutAsking() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is changed through reflection and restored in finally, so later tests see the real
    // value.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
    try {
      ImageEditorActivity editor = editor(TestImages.jpeg("old.jpg", 20, 10));
      // Below API 23 nothing is requested, and the image is already on the view after setup.
      assertNull(shadowOf(editor).getLastRequestedPermission());
      assertNotNull(((ZoomCysaVikView) editor.findViewById(R.id.im_view)).getDrawable());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void imageDetailsHandsOffToTheEditorWhoseBackCancels() {
    Activity details = Robolectric.buildActivity(ImageDetailsActivity.class).setup().get();
    // ImageDetailsActivity starts the editor during its own setup, passing a fixed imagePath.
    Intent started = shadowOf(details).getNextStartedActivity();
    assertEquals(ImageEditorActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("/storage/emulated/0/saving_picture/2020_3_1_1647897185.jpg", started.getStringExtra("imagePath"));

    shadowOf(details.getApplication()).grantPermissions(PERMISSIONS);
    ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, started).setup().get();
    // bt_back finishes the editor with RESULT_CANCELED.
    click(editor, R.id.bt_back);
    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
  }
}
