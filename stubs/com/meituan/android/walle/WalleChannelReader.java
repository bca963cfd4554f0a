// Replacement for the channel reader of com.meituan.android.walle, which no registry here serves:
// it reads the channel that the installer wrote into the APK Signing Block of the installed APK.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
  private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
  private static final int CHANNEL_ID = 0x71777777;
  private static final String MAGIC = "APK Sig Block 42";

  private WalleChannelReader() {
  }

  /** The "channel" of the APK that the context runs from, or null where it carries none. */
  public static String getChannel(Context context) {
    try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
      // The End of Central Directory record (22 bytes and a comment of up to 65535) ends the file.
      int tailLength = (int) Math.min(apk.length(), 22 + 65535);
      ByteBuffer tail = read(apk, apk.length() - tailLength, tailLength);
      int eocd = tailLength - 22;
      while (eocd >= 0 && tail.getInt(eocd) != END_OF_CENTRAL_DIRECTORY) {
        eocd--;
      }
      if (eocd < 0) {
        return null;
      }
      long centralDirectory = tail.getInt(eocd + 16) & 0xffffffffL;
      // The block ends right before the central directory with its size and the magic.
      ByteBuffer footer = read(apk, centralDirectory - 24, 24);
      byte[] magic = new byte[16];
      footer.position(8);
      footer.get(magic);
      if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
        return null;
      }
      long blockSize = footer.getLong(0);
      ByteBuffer pairs = read(apk, centralDirectory - blockSize, (int) blockSize - 24);
      while (pairs.remaining() >= 12) {
        long length = pairs.getLong();
        int id = pairs.getInt();
        byte[] value = new byte[(int) length - 4];
        pairs.get(value);
        if (id == CHANNEL_ID) {
          return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
        }
      }
    } catch (IOException | JSONException e) {
      return null;
    }
    return null;
  }

  private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
    byte[] bytes = new byte[length];
    file.seek(offset);
    file.readFully(bytes);
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }
}
