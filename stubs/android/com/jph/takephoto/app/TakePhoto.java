// Stand-in for TakePhoto's TakePhoto interface: starts the camera or the gallery picker and delivers
// the (optionally compressed) images to a TakeResultListener. The host activity routes its lifecycle
// results here (TakePhotoActivity does this).
package com.jph.takephoto.app;

import android.content.Intent;
import android.net.Uri;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;

public interface TakePhoto {
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);
    void onPickFromCapture(Uri outPutUri);
    void onPickMultiple(int limit);

    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    interface TakeResultListener {
        void takeSuccess(TResult result);
        void takeFail(TResult result, String msg);
        void takeCancel();
    }
}
