/*
 * Robolectric tests that write a hand-built file as the app's installed APK and read the channel
 * that the module passes to its callback. A third test checks that the manifest both declares and
 * requests TT_PANGOLIN. The first test's file is a signing block of two length-prefixed ID-value
 * pairs with a size-and-magic trailer, then an End of Central Directory record.
 */
package com.cyradex.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelHelperModuleTest {

  /** Installs the APK bytes and asks the module, made by its package, as JavaScript does. */
  private static Object channelOf(byte[] apk) throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    File file = new File(application.getCacheDir(), "base.apk");
    Files.write(file.toPath(), apk);
    // Pointing sourceDir at the written file makes it the APK the module reads.
    application.getApplicationInfo().sourceDir = file.getPath();
    List<NativeModule> modules = new ChannelHelperPackage().createNativeModules(new ReactApplicationContext(application));
    assertEquals("ChannelHelperModule", modules.get(0).getName());
    Object[] answer = new Object[1];
    ((ChannelHelperModule) modules.get(0)).getChannel(args -> answer[0] = args[0]);
    return answer[0];
  }

  @Test
  public void givesTheChannelInTheSigningBlock() throws Exception {
    byte[] json = "{\"channel\":\"huawei\"}".getBytes(StandardCharsets.UTF_8);
    // Each pair is an 8-byte length plus a 4-byte ID and its value. The 20-byte JSON gives 12 + 16
    // + 12 + 20 = 60.
    int pairs = 12 + 16 + 12 + json.length;
    // 8-byte leading size + 60 bytes of pairs + 24-byte trailer + 22-byte EOCD = 114 bytes.
    ByteBuffer apk = ByteBuffer.allocate(8 + pairs + 24 + 22).order(ByteOrder.LITTLE_ENDIAN);
    // The block size counts the pairs and the 24-byte trailer but not this leading field, here 84.
    // The trailer repeats it.
    apk.putLong(pairs + 24);
    apk.putLong(4 + 16).putInt(0x7109871a).put(new byte[16]);
    apk.putLong(4 + json.length).putInt(0x71777777).put(json);
    apk.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
    // End of Central Directory: an empty central directory right after the block.
    apk.putInt(0x06054b50).put(new byte[12]).putInt(8 + pairs + 24).putShort((short) 0);
    // The central directory offset written above, 8 + 60 + 24 = 92, is exactly where the block
    // ends.
    assertEquals("huawei", channelOf(apk.array()));
  }

  @Test
  public void givesNullForAnApkWithoutTheBlock() throws Exception {
    // A real ZIP with one entry and no signing block before its central directory; the module must
    // answer null.
    ByteArrayOutputStream apk = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(apk)) {
      zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
      zip.write(new byte[64]);
    }
    assertEquals(null, channelOf(apk.toByteArray()));
  }

  @Test
  public void theManifestDeclaresAndUsesTheNamedPermission() throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // Unqualified Manifest resolves to this package's generated class, not android.Manifest. The
    // permission must belong to com.cyradex.counter and also be in its requested list.
    assertEquals("com.cyradex.counter", pm.getPermissionInfo(Manifest.permission.TT_PANGOLIN, 0).packageName);
    PackageInfo info = pm.getPackageInfo("com.cyradex.counter", PackageManager.GET_PERMISSIONS);
    assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.TT_PANGOLIN));
  }
}
