/*
 * Checks MainActivity's own duties under Robolectric: start-up logging and the storage-permission
 * prompts, localized titles, key routing, keeping the screen on, downloading an update and handing
 * it to the installer, and unpacking the OBB file into a folder. Each test launches through
 * GameHost and reads results from MainActivity's log lines, the game messages in GameHost.unity,
 * dialogs, toasts and started intents.
 */
package com.gm99.ms;

import static com.gm99.ms.GameHost.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.qualevel.gamesdk.crop.SDKConfig;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Joins every MainActivity.TAG message, one per line, so a test can check with contains
     * regardless of order.
     */
    private static String logs() {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            logs.append(item.msg).append('\n');
        }
        return logs.toString();
    }

    @Test
    public void startUpInitsTheSdkStartsTheServiceAndAsksForStorage() throws Exception {
        MainActivity activity = GameHost.launch().get();
        // The expected keyhash is recomputed from GameHost.CERTIFICATE: the "SHA" digest (SHA-1)
        // of the certificate bytes, Base64 with DEFAULT flags, which ends in a line break.
        byte[] sha = MessageDigest.getInstance("SHA").digest(new Signature(GameHost.CERTIFICATE).toByteArray());
        assertTrue(logs().contains("keyhash: " + Base64.encodeToString(sha, Base64.DEFAULT)));
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The init line is matched literally, and it ends with the ANDROID_ID set in
        // GameHost.launch.
        assertTrue(logs().contains("sqSDKInit-------------com.gm99.ms  :ms  :20 :gm99 :" + device));
        assertNotNull(PushSmsService.Instance);
        assertEquals(activity, MainActivity.Instance);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage permissions are not available", shadowOf(prompt).getTitle().toString());
        // Pressing the prompt's positive button asks for WRITE_EXTERNAL_STORAGE and nothing else.
        GameHost.press(prompt, "Open immediately");
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // refused for good: the settings dialog, whose button opens the app's settings
        activity.onRequestPermissionsResult(321, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(GameHost.texts(settings).contains("Please use the settings"));
        GameHost.press(settings, "Open immediately");
        // The settings intent names this package through a package: URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.gm99.ms", intent.getDataString());
        // Opening settings leaves the activity running, whereas Cancel on the prompt finishes it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancellingThePromptEndsTheActivity() throws Exception {
        MainActivity activity = GameHost.launch().get();
        // Cancel on the start-up prompt finishes the activity.
        GameHost.press(ShadowDialog.getLatestDialog(), "Cancel");
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aChineseDeviceGetsTheChineseTexts() throws Exception {
        GameHost.launch();
        // The qualifiers switch the locale, so the title comes from the zh-rCN resources and is
        // compared in full.
        assertEquals("存储权限不可用", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void aTaiwanDeviceGetsTheTraditionalTexts() throws Exception {
        GameHost.launch();
        // Same check for the zh-rTW resources.
        assertEquals("存儲許可權不可用", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void keysGoToTheGameAndNoLockScreenKeepsTheScreenOn() throws Exception {
        MainActivity activity = GameHost.launch().get();
        // Back is consumed and reported to the game as a quit, while other keys are forwarded with
        // their key code; the list must hold exactly these two messages, in order.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("[PlatformSdk.OnQuitGame(Eclipse quit), injectEvent(" + KeyEvent.KEYCODE_VOLUME_UP + ")]", unity().toString());

        // The flag is cleared first, so the check shows that NoLockScreen set it.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.NoLockScreen();
        // Runs any work NoLockScreen posted to the main thread before the flag is read.
        GameHost.idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void downLoadNewApkReportsProgressAndAsksForTheInstall() throws Exception {
        final MainActivity activity = GameHost.launch().get();
        // 5000 zero bytes; only the size is checked.
        byte[] apk = new byte[5000];
        FileUtils.writeByteArrayToFile(new File(GameHost.SERVER_FILES, "ms-update.apk"), apk);
        activity.DownLoadNewApk(SDKConfig.SERVER_URL + "/files/ms-update.apk");
        // The download finishes off the main thread, so waitFor idles the looper until the install
        // intent has been started.
        assertTrue(GameHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The file is saved under sun/ on the external storage that launch marked as mounted.
        File saved = new File(Environment.getExternalStorageDirectory(), "sun/ms-update.apk");
        assertEquals("file://" + saved, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(5000, saved.length());
        // The first message reports the current size, already the full 5000 bytes for so small a
        // file, and the last one reports the total.
        assertEquals("UpdateManager.AndroidToUnityMessCurSize(5000)", unity().get(0));
        assertEquals("UpdateManager.AndroidToUnityMessTotalSize(5000)", unity().get(unity().size() - 1));
    }

    @Test
    public void aFailedDownloadShowsADialogWhoseButtonTellsTheGame() throws Exception {
        MainActivity activity = GameHost.launch().get();
        // The start-up prompt is kept so the wait can tell when a new dialog appears.
        final AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.DownLoadNewApk(SDKConfig.SERVER_URL + "/files/missing.apk");
        assertTrue(GameHost.waitFor(() -> ShadowDialog.getLatestDialog() != prompt));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        // The failure dialog's title and button are in Chinese even on the default locale, unlike
        // the start-up prompt.
        assertEquals("下载失败", shadowOf(failed).getTitle().toString());
        GameHost.press(failed, "确定");
        // Its button sends exactly one message to the game, the cancel.
        assertEquals("[UpdateManager.AndroidToUnityMessCancel(cancel)]", unity().toString());
    }

    /**
     * Writes a zip at the path the app reads, main.3.com.gm99.ms.obb under
     * Android/obb/com.gm99.ms; each entry holds its own name as UTF-8 bytes, so a content check
     * can compare against the name.
     */
    private static File obb(String... entries) throws Exception {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.gm99.ms/main.3.com.gm99.ms.obb");
        // Creates the nested folders on the fresh external storage.
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return obb;
    }

    @Test
    public void loadObbUnpacksOncePerVersion() throws Exception {
        MainActivity activity = GameHost.launch().get();
        obb("assetbundles_android/a.bundle", "assetbundles_android/b.bundle", "c.txt");
        File out = new File(activity.getFilesDir(), "game");
        activity.LoadObb(out.getPath());
        // The content equals the entry name because obb writes each name as its data.
        assertEquals("assetbundles_android/b.bundle", FileUtils.readFileToString(new File(out, "assetbundles_android/b.bundle"), "UTF-8"));
        // For three entries there is one progress message, followed by StartUpdate.
        assertEquals("[UpdateManager.UpdateObbProgress(67.0), UpdateManager.StartUpdate(StartUpdate)]", unity().toString());
        assertFalse(activity.isZipError());

        // A second call with the same OBB does not unpack again: only StartUpdate is added, as the
        // third message.
        activity.LoadObb(out.getPath());
        assertEquals(3, unity().size());
        assertEquals("UpdateManager.StartUpdate(StartUpdate)", unity().get(2));
    }

    @Test
    public void loadObbWithoutTheFileShowsTheToastAndUnpacksItOnceItIsThere() throws Exception {
        MainActivity activity = GameHost.launch().get();
        File out = new File(activity.getFilesDir(), "game");
        activity.LoadObb(out.getPath());
        // With no file there is only a toast, and the game is not told to start the update.
        assertEquals(" cant find obb", ShadowToast.getTextOfLatestToast());
        assertTrue(unity().isEmpty());

        // Once the file exists, the next call unpacks it; a single entry brings no progress
        // message.
        obb("assetbundles_android/a.bundle");
        activity.LoadObb(out.getPath());
        assertTrue(new File(out, "assetbundles_android/a.bundle").exists());
        assertEquals("[UpdateManager.StartUpdate(StartUpdate)]", unity().toString());
    }

    @Test
    public void anObbEntryOutsideTheFolderIsAZipError() throws Exception {
        MainActivity activity = GameHost.launch().get();
        // An entry whose name climbs out of the target with ../ is refused: isZipError turns true
        // and nothing is written one level up in the files folder.
        obb("../escaped.txt");
        activity.LoadObb(new File(activity.getFilesDir(), "game").getPath());
        assertTrue(activity.isZipError());
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());
    }
}
