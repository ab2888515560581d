// Stand-in for TakePhoto's TakePhotoImpl: camera capture (ACTION_IMAGE_CAPTURE into the given Uri) and
// multi-pick (ACTION_GET_CONTENT), copying content Uris into the cache dir and, when enabled,
// downscaling and re-encoding each image as JPEG within the CompressConfig limits (on a worker thread;
// the listener is called on the UI thread).
package com.jph.takephoto.app;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TakePhotoImpl implements TakePhoto {
    public static final int REQUEST_CAPTURE = 0x7a01;
    public static final int REQUEST_PICK = 0x7a02;
    public static final int REQUEST_CAMERA_PERMISSION = 0x7a03;

    private final Activity mActivity;
    private final TakeResultListener mListener;
    private CompressConfig mCompressConfig;
    private boolean mShowProgress;
    private Uri mOutputUri;
    private int mLimit = 1;
    private ProgressDialog mProgress;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        mCompressConfig = config;
        mShowProgress = showCompressDialog;
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        mOutputUri = outPutUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        startCapture();
    }

    private void startCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mOutputUri != null && "file".equals(mOutputUri.getScheme())) {
            // A file:// Uri in an Intent is refused from API 24 unless the VM policy allows it.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        start(intent, REQUEST_CAPTURE);
    }

    @Override
    public void onPickMultiple(int limit) {
        if (limit < 1) {
            mListener.takeFail(new TResult(new ArrayList<TImage>()), "No more images can be picked");
            return;
        }
        mLimit = limit;
        // Uses the system content picker with EXTRA_ALLOW_MULTIPLE, so the limit is applied only
        // when the result is read. The library's TakePhotoImpl opens its own album screen for
        // multi-pick, which enforces the limit during selection.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        start(intent, REQUEST_PICK);
    }

    private void start(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            mListener.takeFail(new TResult(new ArrayList<TImage>()), "Cannot start " + intent.getAction() + ": " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture();
        } else {
            mListener.takeFail(new TResult(new ArrayList<TImage>()), "Camera permission denied");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            mListener.takeCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            mListener.takeFail(new TResult(new ArrayList<TImage>()), "Unexpected result code " + resultCode);
            return;
        }
        final List<Uri> uris = new ArrayList<Uri>();
        if (requestCode == REQUEST_CAPTURE) {
            if (mOutputUri != null) {
                uris.add(mOutputUri);
            }
        } else if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount() && uris.size() < mLimit; i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            mListener.takeFail(new TResult(new ArrayList<TImage>()), "No image was returned");
            return;
        }
        final CompressConfig config = mCompressConfig;
        if (config != null && mShowProgress) {
            try {
                mProgress = ProgressDialog.show(mActivity, null, "正在压缩照片...", true, false);
            } catch (RuntimeException e) {
                mProgress = null;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<TImage> images = new ArrayList<TImage>();
                String error = null;
                try {
                    for (int i = 0; i < uris.size(); i++) {
                        File file = toFile(uris.get(i), i);
                        if (config != null) {
                            file = compress(file, config, i);
                        }
                        // Each TImage carries a single path, which is the compressed file when
                        // compression ran. The library's TImage keeps the original and compressed
                        // paths apart and exposes the compressed one through getCompressPath.
                        images.add(new TImage(file.getPath()));
                    }
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String finalError = error;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgress != null) {
                            try {
                                mProgress.dismiss();
                            } catch (RuntimeException ignored) {
                            }
                            mProgress = null;
                        }
                        if (finalError == null) {
                            mListener.takeSuccess(new TResult(images));
                        } else {
                            mListener.takeFail(new TResult(images), finalError);
                        }
                    }
                });
            }
        }).start();
    }

    private File cacheDir() throws IOException {
        File dir = new File(mActivity.getCacheDir(), "takephoto");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    /** A file Uri is used in place; any other Uri is copied into the cache dir. */
    private File toFile(Uri uri, int index) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile() || file.length() == 0) {
                throw new IOException("No image at " + file);
            }
            return file;
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mActivity.getContentResolver().getType(uri));
        File out = new File(cacheDir(), "pick_" + System.currentTimeMillis() + "_" + index + "." + (ext != null ? ext : "jpg"));
        InputStream in = mActivity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            in.close();
            os.close();
        }
        return out;
    }

    /** Downscales to maxPixel and lowers JPEG quality until within maxSize. */
    private File compress(File src, CompressConfig config, int index) throws IOException {
        String path = src.getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + path);
        }
        int maxPixel = config.getMaxPixel() > 0 ? config.getMaxPixel() : Integer.MAX_VALUE;
        int maxSize = config.getMaxSize() > 0 ? config.getMaxSize() : Integer.MAX_VALUE;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= maxPixel && src.length() <= maxSize) {
            return src;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (longer / (opts.inSampleSize * 2) >= maxPixel) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        float scale = Math.min(1f, maxPixel / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int quality = 90; ; quality -= 10) {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            if (bytes.size() <= maxSize || quality <= 10) {
                break;
            }
        }
        bitmap.recycle();
        File out = new File(cacheDir(), "compress_" + System.currentTimeMillis() + "_" + index + ".jpg");
        FileOutputStream os = new FileOutputStream(out);
        try {
            bytes.writeTo(os);
        } finally {
            os.close();
        }
        return out;
    }
}
