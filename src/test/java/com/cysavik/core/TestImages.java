/*
 * Writes solid white JPEG images of chosen pixel sizes into the app's cache directory, so tests
 * can pass real file paths to code that decodes photos.
 */
package com.cysavik.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** White JPEGs of a given size, as a camera or the gallery would hold them. */
final class TestImages {

  static String jpeg(String name, int width, int height) throws IOException {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (OutputStream out = new FileOutputStream(file)) {
      write(out, width, height);
    }
    return file.getPath();
  }

  static void write(OutputStream out, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    // Quality 90 JPEG. The stream is left open here, because jpeg closes its file after this
    // returns.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
  }
}
