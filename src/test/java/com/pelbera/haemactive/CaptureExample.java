package com.pelbera.haemactive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: under Robolectric, launches the app's launcher activity as Android does, plays the Dart
 * side with one call on the camera channel, grants the permissions the app asks for, plays the camera
 * app and prints the reply.
 *
 * <p>mvn -q test -Dtest=CaptureExample -Dcamera_action=action_camera_image
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {
  static final String CHANNEL = "com.pelbera.haemactive/camera_actions";

  /**
   * What the app answered on the channel; answered stays false while the call waits. A second
   * answer throws, as Flutter's reply does.
   */
  static class Reply implements MethodChannel.Result {
    boolean answered;
    Object value;
    String errorCode;
    String errorMessage;

    private void answer() {
      if (answered) {
        throw new IllegalStateException("Reply already submitted");
      }
      answered = true;
    }

    @Override
    public void success(Object result) {
      answer();
      value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
      answer();
      errorCode = code;
      errorMessage = message;
    }

    @Override
    public void notImplemented() {
      error("notImplemented", null, null);
    }
  }

  /** Starts the activity that the manifest names as the launcher, as Android does. */
  static MainActivity launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type =
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    return (MainActivity) Robolectric.buildActivity(type, launcher).setup().get();
  }

  /** The Dart side: sends one call with the given camera_action on the channel. */
  static Reply call(MainActivity activity, String action) {
    Reply reply = new Reply();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send(CHANNEL, new MethodCall("camera", Map.of("camera_action", action)), reply);
    return reply;
  }

  /**
   * Android's permission dialog: grants the given ones of those last asked for and answers as Android
   * does.
   */
  static void grant(MainActivity activity, String... permissions) {
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    shadowOf(activity.getApplication()).grantPermissions(permissions);
    int[] results = new int[asked.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = Arrays.asList(permissions).contains(asked.requestedPermissions[i])
          ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).internalCallDispatchActivityResult(
        "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
  }

  /** The camera app started for a result, or null; the permission request's own entry is passed over. */
  static Intent startedCamera(MainActivity activity) {
    IntentForResult started;
    do {
      started = shadowOf(activity).getNextStartedActivityForResult();
    } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
    return started == null ? null : started.intent;
  }

  /** The camera app: writes the bytes through the EXTRA_OUTPUT Uri it was handed and answers. */
  static Intent camera(MainActivity activity, byte[] bytes, int resultCode) throws IOException {
    Intent capture = startedCamera(activity);
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
      out.write(bytes);
    }
    shadowOf(activity).receiveResult(capture, resultCode, new Intent());
    return capture;
  }

  /** The camera app's own copy in the media store, inserted as a camera app does; returns its file. */
  static File mediaStoreCopy(Context context, boolean video, byte[] bytes, long dateTaken)
      throws IOException {
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, dateTaken + (video ? ".mp4" : ".jpg"));
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
    values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
    Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    try (OutputStream out = resolver.openOutputStream(uri)) {
      out.write(bytes);
    }
    try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
      cursor.moveToFirst();
      return new File(cursor.getString(0));
    }
  }

  @Test
  public void capture() throws Exception {
    String action = System.getProperty("camera_action", "action_camera_image");
    MainActivity activity = launch();
    Reply reply = call(activity, action);
    if (shadowOf(activity).getLastRequestedPermission() != null) {
      grant(activity, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
    if (!reply.answered) {
      byte[] bytes = ("what the camera app wrote for " + action).getBytes(UTF_8);
      File copy = mediaStoreCopy(activity, action.contains("video"), bytes, System.currentTimeMillis());
      camera(activity, bytes, Activity.RESULT_OK);
      System.out.println("the camera app's copy " + copy + (copy.exists() ? " stays" : " was removed"));
    }
    if (reply.errorCode != null) {
      System.out.println("error " + reply.errorCode + ": " + reply.errorMessage);
    } else {
      System.out.println("reply: " + reply.value);
      File file = new File(String.valueOf(reply.value));
      if (file.isFile()) {
        System.out.println("the file holds: " + new String(Files.readAllBytes(file.toPath()), UTF_8));
      }
    }
  }
}
