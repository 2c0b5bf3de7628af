/*
 * Brings images into the app and back out. It starts the gallery picker, the camera and the UCrop
 * screen through the activity's result mechanism, then copies, decodes, rotates and re-encodes the
 * returned images into files under the cache directory. copyTakePhotoToAppFiles feeds a fresh
 * cache file through checkAndRotateImage, which reads the EXIF angle with getBitmapDegree.
 * saveBitmapToFilesDir decodes a URI and writes it out as JPEG, and savePicToAlbum copies a
 * finished file into the shared Pictures collection through MediaStore.
 */
package com.velnetix.merchant.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.velnetix.merchant.common.MyLogger;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 用于辅助调用相册、相机，裁剪图片等
 */
public class MediaHelper {
    Activity mActivity;

    public MediaHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * 跳转到相册
     */
    public void pickImage(int requestCode) {
        // The result comes back through the activity's onActivityResult under requestCode, with
        // the picked image's URI as the intent data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(photoPickerIntent, requestCode);
    }

    /**
     * The caller must keep the returned URI: the camera writes the photo there, and this URI is
     * how the photo is found once the result arrives.
     */
    public Uri takePhoto(int photoRequestCode) {
        try {
            // 创建Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // 生成文件名（建议加入时间戳避免重复）
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Names have one-second resolution: the pattern yyyyMMdd_HHmmss followed by ".jpg".
            String fileName = timeStamp + ".jpg";

            // 创建存储目录（建议使用应用私有目录）
            File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Placed under the app-specific external Pictures folder; mkdir creates only this last
            // level.
            File takePhotosDir = new File(storageDir, "takePhotos");
            if (!takePhotosDir.exists()) {
                takePhotosDir.mkdir();
            }
            File imageFile = new File(takePhotosDir, fileName);

            // 创建Uri
            Uri imageUri;
            // Before API 24 a plain file URI is handed to the camera. From 24 on a FileProvider
            // content URI is used, and its authority (package name plus ".fileprovider") must
            // match a provider the app declares.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                imageUri = Uri.fromFile(imageFile);
            } else {
                imageUri = FileProvider.getUriForFile(
                        mActivity,
                        mActivity.getPackageName() + ".fileprovider",
                        imageFile
                );
                // 添加必要的Flag（适用于Android 7.0及以上）
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // 设置输出路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // 启动相机
            mActivity.startActivityForResult(intent, photoRequestCode);
            return imageUri;
        } catch (Exception e) {
            // Any failure reaches the caller as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    //裁剪图片
    public void startCrop(Uri source) {
        // The output always goes to cropped.jpg in the cache directory, so each crop overwrites
        // the previous one. The result is square, at most 512 by 512 pixels, and arrives through
        // the activity's result callback.
        try {
            // 目标Uri（裁剪后的图片保存路径）
            Uri dest = Uri.fromFile(new File(mActivity.getCacheDir(), "cropped.jpg"));
            UCrop.of(source, dest)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(512, 512)
                    .start(mActivity);
        } catch (Exception e) {
            MyLogger.e("----startCrop.error=" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    // 在缓存目录下创建新的拍照文件
    public File getNewTakePhotosFile() {
        //随机文件名
        String fileName = UUID.randomUUID() + ".jpg";
        // Only a path is built here; the file is created by whoever writes to it. The random UUID
        // name keeps copies and rotated versions from colliding.
        File picturesDir = new File(mActivity.getCacheDir(), "takePhotos");
        if (!picturesDir.exists()) {
            picturesDir.mkdir();
        }
        return new File(picturesDir, fileName);
    }

    /**
     * On an IOException the copy is given up and null is returned, as saveBitmapToFilesDir does. A
     * null input stream leaves an empty file.
     */
    public String copyTakePhotoToAppFiles(Uri originalUri){
        // Copies in 4096-byte chunks, then passes the copy to checkAndRotateImage. The caller may
        // therefore get a path other than the copy's, or an empty string when the copy can't be
        // decoded.
        File destinationFile = getNewTakePhotosFile();
        try (FileOutputStream fos = new FileOutputStream(destinationFile);
             InputStream is = mActivity.getContentResolver().openInputStream(originalUri)) {
            if (is != null) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return checkAndRotateImage(destinationFile.getPath());
    }

    //保存裁剪后的图片到Files目录下
    public String saveBitmapToFilesDir(Uri resultUri) {
        // Decodes the whole image into memory, then re-encodes it as a JPEG file.
        return saveBitmapToFilesDir(getImageBitmapForUri(resultUri));
    }

    public Bitmap getImageBitmapForUri(Uri uri) {
        // Returns null when the content isn't a decodable image; an IOException is rethrown
        // unchecked.
        try (InputStream inputStream = mActivity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // 保存Bitmap到应用缓存目录
    public String saveBitmapToFilesDir(Bitmap bitmap) {
        // 随机文件名
        String fileName = UUID.randomUUID() + ".jpg";
        // 保存文件
        File file = new File(mActivity.getCacheDir(), fileName);
        // 保存文件失败就不要了
        FileOutputStream fos = null;
        // Writes to the cache directory root at JPEG quality 100 and returns the absolute path. It
        // returns null when compress reports failure or the file can't be opened, and the stream
        // is closed in every case.
        try {
            fos = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                return file.getAbsolutePath();
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the three plain rotation orientations give an angle; a normal, mirrored or missing
     * orientation and an unreadable file all give 0.
     */
    public int getBitmapDegree(String filePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 检查图片是否需要旋转，需要旋转就创建新图片并删除老图片
     * @param imagePath 图片路径
     * @return 新图片路径，如果本身不需要旋转就返回原始图片路径
     */
    public String checkAndRotateImage(String imagePath) {
        // The bitmap is turned clockwise by the EXIF angle, so at 90 a 4000 by 3000 photo becomes
        // 3000 by 4000.
        int degree = getBitmapDegree(imagePath);//获取照片被旋转的度数
        if (degree != 0) {
            File originalFile = new File(imagePath);
            try {
                File rotatedFile = getNewTakePhotosFile();
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // An undecodable file returns an empty string and leaves the original in place.
                if (bitmap == null) return "";

                Matrix matrix = new Matrix();
                matrix.postRotate(degree); //旋转度数
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // Re-encoded at JPEG quality 50 into a new file from getNewTakePhotosFile.
                try (FileOutputStream out = new FileOutputStream(rotatedFile)) {
                    // 将旋转后的Bitmap保存到输出文件
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                }
                // The original is deleted only after the rotated file is written; on an
                // IOException the original path is returned unchanged.
                originalFile.delete();
                imagePath = rotatedFile.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imagePath;
    }

    /**
     * 保存图片到相册
     * @param imagePath 图片存储路径
     */
    public void savePicToAlbum(String imagePath) {
        // 获取源文件
        File sourceFile = new File(imagePath);
        if (!sourceFile.exists()) {
            MyLogger.e("Source file does not exist");
            return;
        }

        // 创建内容值
        ContentValues values = new ContentValues();
        // The display name is a fixed prefix plus the current milliseconds, so repeated saves get
        // distinct names.
        String filename = "选好店截图" + System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // Android 10+ 使用 RELATIVE_PATH
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the file goes to the shared Pictures folder by relative path. Earlier
            // versions need an absolute DATA path, which reuses the source file's name.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        } else {
            // Android 9 及以下使用绝对路径
            File dest = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), sourceFile.getName());
            values.put(MediaStore.Images.Media.DATA, dest.getAbsolutePath());
        }

        // 插入到媒体库
        Uri uri = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            // The media row is inserted first; its bytes are written afterwards through the row's
            // output stream.
            uri = mActivity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
            );

            if (uri == null) {
                MyLogger.e("Failed to create media record");
                return;
            }

            // 复制文件内容
            os = mActivity.getContentResolver().openOutputStream(uri);
            is = new FileInputStream(sourceFile);

            // A return from here still passes through finally, which closes the input stream
            // opened above.
            if (os == null) {
                MyLogger.e("Failed to get output stream");
                return;
            }

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end, so the > 0 test stops the loop there.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }

            // 通知媒体扫描器更新
            MyLogger.i("Image saved successfully: " + uri.toString());
            // Before API 29 the scan broadcast names the same public path that was set as DATA.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), sourceFile.getName()))));
            }
        } catch (IOException e) {
            MyLogger.e("Error saving image: " + e.getMessage());
            // 清理失败的插入记录
            if (uri != null) {
                // Deleting the inserted row after a copy error keeps a partly written entry out of
                // the gallery.
                mActivity.getContentResolver().delete(uri, null, null);
            }
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                MyLogger.e("Error closing streams: " + e.getMessage());
            }
        }
    }
}
