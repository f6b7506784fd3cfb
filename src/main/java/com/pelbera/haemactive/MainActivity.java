package com.pelbera.haemactive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements communication between the Flutter portion of the app and the native camera.
 */
public class MainActivity extends FlutterActivity {
  private static final String TAG = "CameraActivity";
  private static final String CHANNEL = "com.pelbera.haemactive/camera_actions";
  private static final String CAMERA_ACTION = "camera_action";
  private static final String ACTION_CAMERA_VIDEO = "action_camera_video";
  private static final String ACTION_CAMERA_IMAGE = "action_camera_image";
  /**
   * These codes tell image and video results apart in onActivityResult.
   */
  private static final int IMAGE_REQUEST_ID = 1;
  private static final int VIDEO_REQUEST_ID = 2;
  private static final int PERMISSIONS_REQUEST = 222;
  /**
   * Holds the path of the latest image file created, and stays empty until one is created.
   */
  String imageFilePath = "";
  String videoFilePath = "";
  private boolean hasCameraPermission;
  private boolean hasStoragePermission;
  /**
   * -1 means no stored activity result is waiting.
   */
  int resultRequestCode = -1;
  Intent resultData;
  private MethodCall methodCall;
  private MethodChannel.Result camResult;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);

    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
        .setMethodCallHandler(
            (call, result) -> {
              Log.d(TAG, "onMethodCall():");

              // The reply handle and call are kept in fields because the answer is sent later from
              // the permission or activity-result callback. Each new call overwrites both.
              camResult = result;
              methodCall = call;

              // Ask for storage access permissions before using the camera
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkForStoragePermissions();
              } else {
                // Below M, a result stored while camResult was null is delivered to this call
                // instead of opening the camera. resultRequestCode starts at -1, so only a real
                // stored request passes.
                if (resultData != null && resultRequestCode > 0) {
                  this.handleActivityResult(resultRequestCode, Activity.RESULT_OK);
                  return;
                }

                proceedToCamera();
              }
            }
        );
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  private void checkForStoragePermissions() {
    Log.d(TAG, "checkForStoragePermissions():");

    int writeExtPermission =
        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int cameraPermission =
        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

    if (cameraPermission == PackageManager.PERMISSION_GRANTED
        && writeExtPermission == PackageManager.PERMISSION_GRANTED) {
      proceedToCamera();
    } else {
      // request permission
      requestPermissions(new String[]
          {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSIONS_REQUEST);
    }
  }

  /**
   * Handle the permission request.
   *
   * @param requestCode  The request code passed in requestPermissions(String[], int).
   * @param permissions  The requested permissions. Never null.
   * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.d(TAG, "onRequestPermissionsResult():");

    if (requestCode == PERMISSIONS_REQUEST) {
      // Indices follow the order given to requestPermissions: 0 is WRITE_EXTERNAL_STORAGE and 1 is
      // CAMERA.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        hasStoragePermission = true;
      }
      if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        hasCameraPermission = true;
      }
    }

    // The flags are only ever set to true. Once both permissions have been granted, any later
    // callback proceeds to the camera; until then a denied request answers the pending call.
    if (hasStoragePermission && hasCameraPermission) {
      proceedToCamera();
    } else if (requestCode == PERMISSIONS_REQUEST) {
      camResult.error("CAM-ERR", "Permission denied", null);
    }
  }

  /**
   * Calls the proper camera intent or app based on what was inputted earlier
   */
  private void proceedToCamera() {
    Log.d(TAG, "proceedToCamera():");

    int requestCode = 0;
    Intent intent = null;
    @Nullable File mediaFile = null;

    @Nullable String cameraMediaType = methodCall.argument(CAMERA_ACTION);
    // A call without camera_action throws NullPointerException here, and no reply is sent.
    Objects.requireNonNull(cameraMediaType);
    switch (cameraMediaType) {
      case ACTION_CAMERA_IMAGE:
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        requestCode = IMAGE_REQUEST_ID;
        mediaFile = createMediaFile(false);
        break;
      case ACTION_CAMERA_VIDEO:
        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        requestCode = VIDEO_REQUEST_ID;
        mediaFile = createMediaFile(true);
        break;
      default:
        Log.w(TAG, "Camera used with an unexpected action");
    }

    if (intent != null) {
      if (mediaFile != null) {
        // The authority must equal the one the provider is registered under, or getUriForFile
        // throws IllegalArgumentException.
        Uri mediaFileUri = FileProvider.getUriForFile(this, "com.pelbera.haemactive.fileprovider", mediaFile);
        if (mediaFileUri != null) {
          Log.d(TAG, "mediaFileUri: " + mediaFileUri);
          // With EXTRA_OUTPUT the camera app writes into the file created above. That is why the
          // stored path, not the returned Intent, is reported to Flutter.
          intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
          startActivityForResult(intent, requestCode);
        } else {
          Log.e(TAG, "mediaFileUri is null ");
          camResult.error("CAM-ERR", "Internal: could not create a media Uri", null);
        }
      } else {
        Log.e(TAG, "videoFile is null ");
        camResult.error("CAM-ERR", "Internal: could not create a media File", null);
      }
    } else {
      camResult.error("CAM-ERR", "Illegal argument passed", null);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // onActivityResult() can arrive before the Flutter side has called in;
    // handleActivityResult() needs a non-null camResult.
    if (camResult != null) {
      // handleActivityResult reads imageFilePath or videoFilePath, which createMediaFile set
      // before the camera was launched.
      this.handleActivityResult(requestCode, resultCode);
    } else if (data != null) {
      // Keep the result until the Flutter side calls in again.
      resultData = data;
      // Only the request code is kept. The replay passes RESULT_OK, so a stored result is always
      // treated as a success.
      this.resultRequestCode = requestCode;
    }
  }

  /**
   * Either return the filepath to the outside world or nothing depending on the resultCode
   *
   * @param requestCode  to know if it's looking for an image or a video
   * @param resultCode   to validate if the operation succeeded
   */
  private void handleActivityResult(int requestCode, int resultCode) {
    Log.d(TAG, "handleActivityResult()");

    if (resultCode == Activity.RESULT_OK) {
      Log.d(TAG, "handleActivityResult(): RESULT_OK");

      switch (requestCode) {
        case IMAGE_REQUEST_ID:
          Log.d(TAG, "onActivityResult(): image filepath is: " + imageFilePath);
          // The path is sent before the media-store cleanup, so a failed deletion does not change
          // the reply.
          camResult.success(imageFilePath);

          // Remove the copy the camera may have added to the media store.
          deleteLastMediaFileFromDCIM(false, imageFilePath);
          break;
        case VIDEO_REQUEST_ID:
          Log.d(TAG, "onActivityResult(): video filepath is: " + videoFilePath);
          camResult.success(videoFilePath);
          // Remove the copy the camera may have added to the media store.
          deleteLastMediaFileFromDCIM(true, videoFilePath);
          break;
        default:
          camResult.error("CAM-ERR", "Illegal argument passed. requestCode: "
              + requestCode, null);
          break;
      }
    } else {
      // If the activity fails, an empty media file will have been
      // created and we need to delete it.
      switch (requestCode) {
        case IMAGE_REQUEST_ID:
          Log.w(TAG, "handleActivityResult(): RESULT_NOT_OK, deleting: " + imageFilePath);
          // Removes the empty temp file that createMediaFile made before launching the camera.
          File failedImageFile = new File(imageFilePath);
          failedImageFile.delete();
          break;
        case VIDEO_REQUEST_ID:
          Log.w(TAG, "handleActivityResult(): RESULT_NOT_OK, deleting: " + videoFilePath);
          File failedVideoFile = new File(videoFilePath);
          failedVideoFile.delete();
          break;
        default:
      }
      // A cancelled or failed capture replies with an empty string rather than an error, even for
      // an unknown request code.
      camResult.success("");
    }

    // cleanup
    resultRequestCode = -1;
    resultData = null;
  }

  /**
   * Creates a file when taking a photo or a video.
   *
   * @param isVideo indicates if the file is for a video or a photo
   */
  private File createMediaFile(boolean isVideo) {
    Log.d(TAG, "createMediaFile()");

    String dir;
    String mediaType;
    String mediaExt;

    // Pick directory, file name prefix and extension by media type
    if (isVideo) {
      dir = Environment.DIRECTORY_MOVIES;
      mediaType = "VID_";
      mediaExt = ".mp4";
    } else {
      dir = Environment.DIRECTORY_PICTURES;
      mediaType = "IMG_";
      mediaExt = ".jpg";
    }
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    // For example, the prefix is "IMG_" plus the 15-character yyyyMMdd_HHmmss stamp plus "_".
    // createTempFile adds a random number before the extension, so two captures in the same second
    // get different files.
    String mediaFileName = mediaType + timeStamp + "_";
    // This may be null when external storage is unavailable. createTempFile then falls back to the
    // system temp directory.
    File storageDir = getExternalFilesDir(dir);

    // Create the file in the app's external files directory and remember its path
    File file = null;
    try {
      file = File.createTempFile(
          mediaFileName,
          mediaExt,
          storageDir
      );
      if (isVideo) {
        videoFilePath = file.getAbsolutePath();
      } else {
        imageFilePath = file.getAbsolutePath();
      }
    } catch (IOException e) {
      // On IOException, file stays null and the path fields keep their previous values. The
      // caller replies the error, as the call takes only one reply.
      Log.e(TAG, "Internal IOException: " + e);
    }

    return file;
  }

  /**
   * The list is returned sorted by date taken. The first item is the newest.
   * This code confirms the file we are deleting has the same file size as the one we just
   * generated. If the file has a different size, we log a warning and we don't delete the file.
   *
   * @param isVideo indicates if checking for a video or a photo
   * @param correctFilePath the file path of the original file
   */
  private void deleteLastMediaFileFromDCIM(boolean isVideo, String correctFilePath) {
    String[] requestedColumns = {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.DATE_TAKEN,
        MediaStore.MediaColumns.MIME_TYPE
    };

    // The newest entry comes first because of the DATE_TAKEN DESC sort.
    Cursor cursor = getContentResolver()
        .query(
            isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            requestedColumns,
            null,
            null,
            MediaStore.MediaColumns.DATE_TAKEN + " DESC"
        );

    if (cursor != null) {
      // Only the first, newest row is examined. An empty result deletes nothing.
      if (cursor.moveToFirst()) {
        String dcimFilePath = cursor.getString(cursor.getColumnIndexOrThrow(
            MediaStore.MediaColumns.DATA
        ));

        File dcimFile = new File(dcimFilePath);
        File correctFile = new File(correctFilePath);

        if (dcimFile.exists() && correctFile.exists()) {
          // Equal byte length is the only check that this entry is the copy of the capture.
          if (dcimFile.length() == correctFile.length()) {
            if (dcimFile.delete()) {
              // Rescanning the deleted path makes the media store drop its entry.
              MediaScannerConnection.scanFile(this, new String[]{dcimFilePath}, null, null);
            } else {
              Log.w(TAG, "The file in DCIM was not deleted because unknown reasons");
            }
          } else {
            Log.w(TAG, "The file in DCIM was not deleted because it has a different length than the original one");
          }
        } else {
          Log.w(TAG, "The file in DCIM was not deleted because it or the original file do not exist");
        }
      }
      cursor.close();
    }
  }

}
