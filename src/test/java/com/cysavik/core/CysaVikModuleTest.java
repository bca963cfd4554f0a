/*
 * Drives CysaVikModule end to end under Robolectric. A fake media provider serves six 8x8 JPEGs,
 * each started activity is built from the intent it was started with, and results are passed back
 * by hand along the chain from queue to picker to host. The done and cancelled lists collect the
 * first argument of each callback, so assertions compare their printed forms. Native graphics mode
 * lets bitmaps really decode and save.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.GridView;

import com.facebook.react.bridge.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The module as React Native calls it: its activity is the current one and hands results on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CysaVikModuleTest {

  /**
   * Static, so the Images provider can read it. It is refilled before each test.
   */
  static final List<String> IMAGES = new ArrayList<>();

  /** The device's media store. */
  public static class Images extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // Every query, whatever its URI, projection or sort order, returns a DATA column holding the
      // paths in IMAGES, in list order.
      MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
      for (String image : IMAGES)
        cursor.addRow(new Object[]{image});
      return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Each list receives args[0] of every call, so a single cancel leaves "[0]".
   */
  private final List<Object> done = new ArrayList<>(), cancelled = new ArrayList<>();
  private HostActivity host;
  private CysaVikModule module;

  @Before
  public void start() throws Exception {
    // IMAGES is static and would otherwise carry files over from earlier tests.
    IMAGES.clear();
    for (int i = 0; i < 6; i++)
      IMAGES.add(TestImages.jpeg(i + ".jpg", 8, 8));
    // Registered under the authority media, which the picker's MediaStore.Images query reaches.
    Robolectric.setupContentProvider(Images.class, "media");
    // Maps .jpg to image/jpeg, the mime the results are expected to carry.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
    // AsyncTask work runs inline on the calling thread, so its results exist before the next
    // assertion.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    host = Robolectric.setupActivity(HostActivity.class);
    // The package's first module is taken to be CysaVikModule; the cast fails if it is not.
    module = (CysaVikModule) new CysaVikPackage().createNativeModules(host.reactContext).get(0);
  }

  private final Callback doneCallback = args -> done.add(args[0]);
  private final Callback cancelCallback = args -> cancelled.add(args[0]);

  /** Starts what the activity asked for, with the intent it asked with. */
  private static <T extends Activity> T open(Activity from, Class<T> type) {
    // peek leaves the start recorded, so returnTo can later consume it with getNext.
    ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
    assertEquals(type.getName(), next.intent.getComponent().getClassName());
    T activity = Robolectric.buildActivity(type, next.intent).setup().get();
    // Idles the main looper so that work posted during setup runs before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Hands an activity's result to the one that started it. */
  private static void returnTo(Activity caller, Activity finished) {
    // A result is handed on only from an activity that has finished, as the real system does.
    assertTrue(finished.isFinishing());
    // getNext consumes the recorded start, so each start is returned to at most once.
    Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
    shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private PhotoPickerActivity pick(int... positions) throws Exception {
    module.selectImages(doneCallback, cancelCallback);
    // Checked before the picker opens, since the picker's onCreate is what creates this map.
    assertNull(PhotoPickerActivity.mSelectListModi);
    PhotoPickerActivity picker = open(host, PhotoPickerActivity.class);
    GridView grid = picker.findViewById(R.id.grid);
    // Each click goes straight to the grid's item listener and toggles that position, in the given
    // order.
    for (int position : positions)
      grid.performItemClick(null, position, position);
    picker.findViewById(R.id.bt_next).performClick();
    return picker;
  }

  @Test
  public void picksTwoImagesAndFinishesInTheQueue() throws Exception {
    PhotoPickerActivity picker = pick(0, 2);
    UploadingQueueActivity queue = open(picker, UploadingQueueActivity.class);
    queue.findViewById(R.id.bt_finish_upd).performClick();
    returnTo(picker, queue);
    returnTo(host, picker);

    assertEquals("[[{path=file://" + IMAGES.get(0) + ", mime=image/jpeg}, {path=file://" + IMAGES.get(2)
        + ", mime=image/jpeg}]]", done.toString());
    assertTrue(cancelled.isEmpty());
  }

  @Test
  public void theQueuesBackKeepsTheEditsAndThePickersBackCancels() throws Exception {
    PhotoPickerActivity picker = pick(1);
    UploadingQueueActivity queue = open(picker, UploadingQueueActivity.class);
    // Records in the queue's own static map an edit of image 1 to image 5.
    UploadingQueueActivity.mSelectListModi.put(IMAGES.get(1), IMAGES.get(5));
    queue.findViewById(R.id.bt_back_upd).performClick();
    returnTo(picker, queue);
    // The queue's back carried the edit to the picker, which keeps it and stays open.
    assertEquals(IMAGES.get(5), PhotoPickerActivity.mSelectListModi.get(IMAGES.get(1)));
    assertFalse(picker.isFinishing());

    picker.onBackPressed();
    returnTo(host, picker);
    // Back in the picker reports 0 to the cancel callback and makes no done call.
    assertEquals("[0]", cancelled.toString());
    assertTrue(done.isEmpty());
  }

  @Test
  public void aSixthPickIsRefusedUntilOneIsUnpicked() throws Exception {
    // Six taps against a limit of 5: the sixth is refused with the limit toast, so the queue gets
    // images 0 to 4.
    PhotoPickerActivity picker = pick(0, 1, 2, 3, 4, 5);
    assertEquals("最多选择5张图片", ShadowToast.getTextOfLatestToast());
    open(picker, UploadingQueueActivity.class);
    assertEquals(IMAGES.subList(0, 5), UploadingQueueActivity.mSelectList);

    GridView grid = picker.findViewById(R.id.grid);
    // Unpicking 0 frees a slot, so the tap on 5 is accepted. Tap order then gives images 1 to 5.
    grid.performItemClick(null, 0, 0);
    grid.performItemClick(null, 5, 5);
    picker.findViewById(R.id.bt_next).performClick();
    open(picker, UploadingQueueActivity.class);
    assertEquals(IMAGES.subList(1, 6), UploadingQueueActivity.mSelectList);
  }

  /** A photo and cancelled camera in one test: FileProvider keeps the first storage root it sees. */
  @Test
  public void launchCameraCancelsOrGivesTheEditedPhoto() throws Exception {
    // All three permissions are granted before the camera is launched.
    shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    module.launchCamera(doneCallback, cancelCallback);
    ImageEditorActivity editor = open(host, ImageEditorActivity.class);
    Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
    // A cancelled camera finishes the editor, and the host then reports 0 to cancel.
    shadowOf(editor).receiveResult(camera, Activity.RESULT_CANCELED, null);
    returnTo(host, editor);
    assertEquals("[0]", cancelled.toString());

    module.launchCamera(doneCallback, cancelCallback);
    editor = open(host, ImageEditorActivity.class);
    camera = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // EXTRA_OUTPUT is the content URI the camera would write to; the test writes a 30x20 photo
    // there itself.
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.cysavik.core.provider", photo.getAuthority());
    try (OutputStream out = editor.getContentResolver().openOutputStream(photo)) {
      TestImages.write(out, 30, 20);
    }
    shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
    // bt_finish saves the edited photo and finishes with its path.
    editor.findViewById(R.id.bt_finish).performClick();
    returnTo(host, editor);

    Map<?, ?> image = (Map<?, ?>) ((List<?>) done.get(0)).get(0);
    assertEquals("image/jpeg", image.get("mime"));
    // The path is a file URI. Decoding that file shows the full 30-pixel width, so nothing was
    // cropped.
    String path = Uri.parse((String) image.get("path")).getPath();
    assertEquals(30, BitmapFactory.decodeFile(path).getWidth());
  }
}
