/*
 * Handles media requests from the bridge: picking or shooting a photo (optionally cropped through
 * UCrop), saving a picture, playing an audio Uri or TTS text, uploading files or an avatar, and
 * scanning a code. Each operation that needs a runtime permission checks it with EasyPermissions
 * first; if it is missing, the operation's request code doubles as the permission request code so
 * onPermissionsGranted can resume the same operation. Gallery, camera, crop and scanner results
 * come back through onActivityResult, keyed by those same codes, and are reported by
 * sendResponseToArkui under "photoResult" or "scanCodeResult". takePhotoPath carries the camera
 * output Uri from the launch of the capture to the handling of its result.
 */
package com.velnetix.merchant.features.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.velnetix.merchant.activity.QRCodeScannerActivity;
import com.velnetix.merchant.bridge.BridgeClass;
import com.velnetix.merchant.bridge.handler.FeatureHandler;
import com.velnetix.merchant.bridge.model.BridgeRequest;
import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.features.media.upload.MyUploader;
import com.velnetix.merchant.features.media.voice.TTSPlayer;
import com.velnetix.merchant.helper.MediaHelper;
import com.velnetix.merchant.helper.MyDataHelper;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MediaHandler implements FeatureHandler, EasyPermissions.PermissionCallbacks {
    private final Activity activity;
    private final BridgeClass bridge;
    /**
     * Each code is used both for startActivityForResult and for the permission request; the _CUT
     * variants send their image through cropping before anything is reported.
     */
    private static final int REQUEST_SELECT_PHOTO = 1001;
    private static final int REQUEST_SELECT_PHOTO_CUT = 1002;
    private static final int REQUEST_TAKE_PHOTO = 1003;
    private static final int REQUEST_TAKE_PHOTO_CUT = 1004;
    private static final int REQUEST_SCAN = 1005;
    /**
     * This holds the Uri returned by MediaHelper.takePhoto as the capture target, and it is read
     * again when the camera result arrives.
     */
    private Uri takePhotoPath;

    public MediaHandler(Activity activity, BridgeClass bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    @Override
    public void handleRequest(BridgeRequest request) {
        String[] actions = request.getAction().split("\\.");
        String action = actions[1];
        switch (action) {
            case "selectPhoto":
                selectPhoto(request.getBoolean("isCut"));
                break;
            case "savePicToAlbum":
                new MediaHelper(activity).savePicToAlbum(request.getString("path"));
                break;
            case "takePhoto":
                // Cleared before every capture so that a Uri from an earlier capture is never
                // reported if the new one is not started.
                takePhotoPath = null;
                takePhoto(request.getBoolean("isCut"));
                break;
            case "playVoice":
                playVoice(request.getString("fileUri"));
                break;
            case "playTtsVoice":
                playTtsVoice(request.getString("content"));
                break;
            case "uploadFiles":
                uploadFiles(request.getString("paths"));
                break;
            case "uploadAvatar":
                uploadAvatar(request.getString("path"));
                break;
            case "scanCode":
                scanCode();
                break;
            default:
                // 处理未知命令
                break;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLogger.i("-----------MediaHandler.onActivityResult-----requestCode=" + requestCode+" resultCode="+resultCode);
        if (requestCode == REQUEST_SELECT_PHOTO) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String path = "file://" + new MediaHelper(activity).saveBitmapToFilesDir(data.getData());
                sendResponseToArkui("selectPhoto",path);
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            MyLogger.i("-----takePhoto----takePhotoPath=" + takePhotoPath);
            if (resultCode == Activity.RESULT_OK ) {
                String path = "file://" + new MediaHelper(activity).copyTakePhotoToAppFiles(takePhotoPath);
                sendResponseToArkui("takePhoto",path);
            }
        }else if (requestCode == REQUEST_SELECT_PHOTO_CUT || requestCode == REQUEST_TAKE_PHOTO_CUT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imgUri = null;
                if (requestCode == REQUEST_SELECT_PHOTO_CUT && data != null) {
                    imgUri = data.getData();
                } else if (requestCode == REQUEST_TAKE_PHOTO_CUT) {
                    imgUri = takePhotoPath;
                }
                if (imgUri != null) {
                    new MediaHelper(activity).startCrop(imgUri);
                }
            }
        }else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri resultUri = UCrop.getOutput(data);
                    if(resultUri!=null) {
                        // The reported path is the fixed cache file cropped.jpg, while resultUri
                        // is only checked for null.
                        String path = "file://" + new File(activity.getCacheDir(), "cropped.jpg").getAbsolutePath();
                        sendResponseToArkui("photoCut",path);
                    }
                }
            }
        }else if (requestCode == REQUEST_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The scanner activity returns its text in the "scanned_data" extra, which is
                    // reported as it is, even when null.
                    String scanResult = data.getStringExtra("scanned_data");
                    sendResponseToArkui("scanCode",scanResult);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MyLogger.i("----------MediaHandler.onRequestPermissionsResult-----requestCode=" + requestCode+" permissions="+permissions+" grantResults="+grantResults);
        // EasyPermissions reads the grant results and calls back onPermissionsGranted or
        // onPermissionsDenied on this handler with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The request code selects which operation resumes; permissionsResult true is sent
        // whichever branch runs, including for an unrecognised code.
        if (requestCode == REQUEST_SELECT_PHOTO || requestCode == REQUEST_SELECT_PHOTO_CUT) {
            new MediaHelper(activity).pickImage(requestCode);
        }else if (requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_TAKE_PHOTO_CUT) {
            takePhotoPath = new MediaHelper(activity).takePhoto(requestCode);
        }else if (requestCode == REQUEST_SCAN) {
            startScanCode();
        }
        sendResponseToArkui("permissionsResult",true);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The dialog is considered only when a permission is permanently denied: if
        // checkPermissionsHis returns true for these permissions the settings dialog is shown,
        // otherwise the permissions are recorded with savePermissionsHis.
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            if(new MyDataHelper(activity).checkPermissionsHis(perms)){
                new AppSettingsDialog.Builder(activity)
                        .setTitle("文件访问权限已被您拒绝")
                        .setRationale("使用该功能需读取设备的照片，请点击确定去获取权限！")
                        .setRequestCode(requestCode)
                        .build()
                        .show();
            }else{
                new MyDataHelper(activity).savePermissionsHis(perms);
            }
        }
        sendResponseToArkui("permissionsResult",false);
    }

    @Override
    public void destroy() {
        // 在这里可以进行资源释放等清理操作
    }
    private void selectPhoto(boolean isCut) {
        String[] perms;
        // From Android 13 (TIRAMISU) image reading needs READ_MEDIA_IMAGES; earlier releases ask
        // for the storage read and write permissions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{"android.permission.READ_MEDIA_IMAGES"};
        } else {
            perms = new String[]{"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
        }
        // The request code decides whether the picked image goes straight back to the caller or
        // through cropping first.
        int requestCode = isCut ? REQUEST_SELECT_PHOTO_CUT : REQUEST_SELECT_PHOTO;
        if (EasyPermissions.hasPermissions(activity, perms)) {
            MyLogger.i("-----------selectPhoto.hasPermissions-----");
            new MediaHelper(activity).pickImage(requestCode);
        } else {
            MyLogger.i("-----------selectPhoto.requestPermissions-----");
            EasyPermissions.requestPermissions(activity , "使用该功能需读取设备的照片，请点击确定去获取权限！", requestCode, perms);
        }
    }

    private void takePhoto(boolean isCut) {
        String[] perms = new String[]{"android.permission.CAMERA"};
        int requestCode = isCut ? REQUEST_TAKE_PHOTO_CUT : REQUEST_TAKE_PHOTO;
        if (EasyPermissions.hasPermissions(activity, perms)) {
            // When the camera permission is already granted the capture starts at once and its
            // target Uri is kept for onActivityResult.
            takePhotoPath = new MediaHelper(activity).takePhoto(requestCode);
        } else {
            MyLogger.i("-----------selectPhoto.requestPermissions-----");
            EasyPermissions.requestPermissions(activity , "使用该功能需使用相机，请点击确定去获取权限！", requestCode, perms);
        }
    }

    private void scanCode() {
        MyLogger.i("----------scanCode--111---");
        String[] perms = new String[]{"android.permission.CAMERA"};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            MyLogger.i("----------scanCode---222--");
            startScanCode();
        } else {
            MyLogger.i("-----------selectPhoto.requestPermissions-----");
            EasyPermissions.requestPermissions(activity , "使用该功能需读取设备的照片，请点击确定去获取权限！", REQUEST_SCAN, perms);
        }
    }

    private void startScanCode() {
        MyLogger.i("----------startScanCode-----");
        Intent intent = new Intent(activity, QRCodeScannerActivity.class);
        // Started for result so the scanned text comes back in onActivityResult under
        // REQUEST_SCAN.
        activity.startActivityForResult(intent, REQUEST_SCAN);
    }
    private void playVoice(String fileUri) {
        // fileUri is a voice message's localUri or remoteUrl; the player is released when it ends.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(activity, Uri.parse(fileUri));
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            // Preparation runs asynchronously, so a remote URL does not block the caller; playback
            // begins in the prepared callback, and the player is released on a setup error as well
            // as on completion.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            MyLogger.e("---------playVoice-------err=" + e);
            mediaPlayer.release();
        }
    }
    private void playTtsVoice(String content) {
        // 处理文字转语音(TTS)播放的逻辑
        TTSPlayer ttsPlayer = TTSPlayer.getInstance(activity);
        ttsPlayer.speak(content);
        MyLogger.i("---------playTtsVoice-------content=" + content);

    }

    private void uploadFiles(String paths) {
        // 处理上传文件的逻辑
        try {
            // The paths string must be a JSON array of strings, e.g. ["a.jpg","b.jpg"] becomes a
            // two-element array; a parse error is rethrown as an unchecked RuntimeException.
            JSONArray jsonArray = new JSONArray(paths);
            String[] pathsOfArray = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                pathsOfArray[i] = jsonArray.getString(i);
            }

            // A new uploader is created on each call and receives the bridge, so any upload
            // results are sent through the bridge rather than through this handler.
            new MyUploader(activity,bridge).startUploadFiles(pathsOfArray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    private void uploadAvatar(String path) {
        // 处理上传头像的逻辑
        new MyUploader(activity,bridge).startUploadAvatar(path);

    }

    private void sendResponseToArkui(String action,Object... extraArgs) {
        // 准备额外的参数
        Object[] params = bridge.buildParams(extraArgs);
        action = switch (action) {
            // All three photo flows share one result name, so the receiver gets only the path and
            // cannot tell which flow produced it; any name not listed is sent as an empty string.
            case "selectPhoto", "takePhoto", "photoCut" -> "photoResult";
            case "permissionsResult" -> "permissionsResult";
            case "scanCode" -> "scanCodeResult";
            default -> "";
        };
        bridge.sendResponseToArkui(action, params);
    }
}
