/*
 * Tests the launched app end to end through CaptureExample's helpers. Before each test, launchApp
 * starts MainActivity from the launcher into the activity field. Each test then sends one call on
 * the camera channel, plays the permission dialog or the camera app, and checks the reply, the
 * file the app made, and what it started. Most tests go through callGranted. The permission test
 * sends its call without granting first, so it can see the request.
 */
package com.pelbera.haemactive;

import static com.pelbera.haemactive.CaptureExample.call;
import static com.pelbera.haemactive.CaptureExample.camera;
import static com.pelbera.haemactive.CaptureExample.grant;
import static com.pelbera.haemactive.CaptureExample.launch;
import static com.pelbera.haemactive.CaptureExample.mediaStoreCopy;
import static com.pelbera.haemactive.CaptureExample.startedCamera;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** One short test for each thing the app does, each from the app's start, through the example's steps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The order matters: the permission test compares this array with the app's request using
   * assertArrayEquals.
   */
  private static final String[] PERMISSIONS =
      {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
  /**
   * Four bytes that the played camera app writes; the media-store test relies on this length of 4.
   */
  private static final byte[] PHOTO = {1, 2, 3, 4};

  private MainActivity activity;

  @Before
  public void launchApp() throws Exception {
    // FileProvider caches its roots across tests, while each test gets a new external-files folder.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity = launch();
  }

  private CaptureExample.Reply callGranted(String action) {
    // Grants both permissions in the shadow application before the call is sent, so these tests
    // play no permission dialog.
    shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    return call(activity, action);
  }

  @Test
  public void startsFromTheLauncherAndRefusesAWrongAction() {
    // An action the app does not accept is answered with CAM-ERR, and no camera app is started.
    CaptureExample.Reply reply = callGranted("action_camera_audio");

    assertEquals("CAM-ERR", reply.errorCode);
    assertEquals("Illegal argument passed", reply.errorMessage);
    assertNull(startedCamera(activity));
  }

  /** Captures PHOTO for the action and checks that the reply names a new file in folder that holds it. */
  private Intent capturesInto(String action, String folder, String namePattern) throws Exception {
    CaptureExample.Reply reply = callGranted(action);
    Intent capture = camera(activity, PHOTO, Activity.RESULT_OK);

    // On success the reply value is the path of the file that the camera app wrote through its
    // output Uri.
    File file = new File((String) reply.value);
    assertEquals(activity.getExternalFilesDir(folder), file.getParentFile());
    assertTrue(file.getName(), file.getName().matches(namePattern));
    assertArrayEquals(PHOTO, Files.readAllBytes(file.toPath()));
    return capture;
  }

  @Test
  public void takesAPhoto() throws Exception {
    Intent capture =
        capturesInto("action_camera_image", Environment.DIRECTORY_PICTURES, "IMG_\\d{8}_\\d{6}_\\d+\\.jpg");

    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // The output Uri handed to the camera must carry the app's FileProvider authority with the
    // content scheme.
    assertEquals("content://com.pelbera.haemactive.fileprovider", output.getScheme() + "://" + output.getAuthority());
  }

  @Test
  public void aFileThatCannotBeMadeRepliesOneErrorAndOpensNoCamera() throws Exception {
    File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    // Replacing the Pictures folder with a plain file of the same name leaves the app nowhere to
    // create its capture file.
    assertTrue(pictures.delete() && pictures.createNewFile());

    CaptureExample.Reply reply = callGranted("action_camera_image");

    assertEquals("CAM-ERR", reply.errorCode);
    assertNull(startedCamera(activity));
  }

  @Test
  public void recordsAVideo() throws Exception {
    Intent capture =
        capturesInto("action_camera_video", Environment.DIRECTORY_MOVIES, "VID_\\d{8}_\\d{6}_\\d+\\.mp4");

    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
  }

  @Test
  public void asksForPermissionsAndOpensTheCameraOnlyOnceBothAreGranted() {
    CaptureExample.Reply reply = call(activity, "action_camera_image");
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(222, asked.requestCode);
    assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
    assertNull(startedCamera(activity));

    // Only storage is granted, so the camera entry in the answered results is denied; the app
    // replies CAM-ERR and starts nothing.
    grant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertNull(startedCamera(activity));
    assertEquals("CAM-ERR", reply.errorCode);

    // Storage stays granted in the shadow application from the first round, so granting the camera
    // now starts it, while the reply waits for its result.
    reply = call(activity, "action_camera_image");
    grant(activity, Manifest.permission.CAMERA);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, startedCamera(activity).getAction());
    assertFalse(reply.answered);
  }

  @Test
  public void aCancelledCaptureDeletesItsFileAndRepliesEmpty() throws Exception {
    CaptureExample.Reply reply = callGranted("action_camera_image");
    // Exactly one file exists before the camera answers, because the app makes its capture file
    // when the call arrives.
    File[] before = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
    assertEquals(1, before.length);

    camera(activity, new byte[0], Activity.RESULT_CANCELED);

    // A cancelled capture is answered with an empty string rather than a path.
    assertEquals("", reply.value);
    assertFalse(before[0].exists());
  }

  @Test
  public void removesTheNewestMediaStoreCopyOnlyWhenItHasTheCapturesLength() throws Exception {
    // Copies dated 1000 and 2000; the newer one has PHOTO's length of 4, so the capture removes it
    // and hands its path to the media scanner.
    mediaStoreCopy(activity, false, PHOTO, 1000);
    File sameLength = mediaStoreCopy(activity, false, PHOTO, 2000);
    callGranted("action_camera_image");
    camera(activity, PHOTO, Activity.RESULT_OK);

    assertFalse(sameLength.exists());
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(sameLength.getPath()));

    // A still newer copy holds 1 byte, against the capture's 4, so this time it stays. Permissions
    // remain granted from the earlier call.
    File otherLength = mediaStoreCopy(activity, false, new byte[] {9}, 3000);
    call(activity, "action_camera_image");
    camera(activity, PHOTO, Activity.RESULT_OK);

    assertTrue(otherLength.exists());
  }

  @Test
  public void aResultWithNoCallWaitingAnswersTheNextCallBelowM() {
    int sdk = Build.VERSION.SDK_INT;
    // Level 22 is below M; the real value is restored in finally so that it does not leak past
    // this test.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
    try {
      // A result arrives with no call waiting, and the next call is answered with an empty string
      // at once, without starting a camera.
      shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
      CaptureExample.Reply reply = call(activity, "action_camera_image");

      assertEquals("", reply.value);
      assertNull(startedCamera(activity));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
