// Stand-in for TakePhoto's TakePhoto interface: starts the camera or the gallery picker and delivers
// the (optionally compressed) images to a TakeResultListener. The host activity routes its lifecycle
// and result callbacks here (TakePhotoActivity does this).
package com.jph.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;

public interface TakePhoto {
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);
    void onPickFromCapture(Uri outPutUri);
    void onPickMultiple(int limit);

    void onCreate(Bundle savedInstanceState);
    void onSaveInstanceState(Bundle outState);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    interface TakeResultListener {
        void takeSuccess(TResult result);
        void takeFail(TResult result, String msg);
        void takeCancel();
    }
}
