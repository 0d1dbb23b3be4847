/*
 * Camera QR scanner built on android.hardware.Camera and ZXing's QRCodeReader. The camera is
 * opened in onResume when the permission is held, or right after it is granted, and released in
 * onPause. The preview needs both the camera and the surface, so whichever of openCamera and
 * surfaceCreated comes second calls startPreview. Every preview frame reaches onPreviewFrame,
 * where the decoded flag lets only the first successful read start LockingActivity_.
 */
package com.obroro.mingyao.controller.zxing.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.lock.LockingActivity_;
import com.obroro.mingyao.controller.map.MyCustomDialog;

/**
 * 扫码开锁: the camera preview, each frame decoded as a QR code; the first code read opens the
 * unlock screen with that text as "url", and this screen closes. Started from the map's scan
 * button (extra "source"). Without the camera permission it is asked for; refused, a tip leads to
 * the app's settings.
 */
public class MipcaCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Matched in onRequestPermissionsResult; other request codes are ignored there.
     */
    private static final int REQUEST_CAMERA = 102;

    /**
     * Non-null exactly while the camera is held; openCamera and closeCamera both key off this.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so startPreview is only called with a
     * live surface.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * One reader is shared by all frames and reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Once true, frames still delivered before the camera closes are ignored.
     */
    private boolean decoded = false;
    private MyCustomDialog tipsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // When the request is pending, onResume skips the camera; the grant then opens it from
        // onRequestPermissionsResult.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers coming back from the settings page: if the permission was granted there, the
        // camera opens here.
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Released before super so the camera is free for other apps and no more frames arrive
        // while paused.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity.
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, is treated as a refusal
        // and shows the tip.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            showTipsDialog();
        }
    }

    /** Cancel closes the scanner; confirm opens the app's settings page. */
    private void showTipsDialog() {
        tipsDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "提示信息",
                getString(R.string.capture_no_permission), new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.btn_canceld:
                        tipsDialog.dismiss();
                        finish();
                        break;
                    case R.id.btn_confirmd:
                        // The scanner stays open behind the settings page; on return onResume
                        // checks the permission again.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName())));
                        break;
                }
            }
        });
        tipsDialog.show();
    }

    /** The preview callback is set at once; frames are shown once the surface exists. */
    private void openCamera() {
        // Guards against opening twice, since both onResume and the permission callback call this.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only what is shown, for portrait; the bytes given to onPreviewFrame keep the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            if (surfaceHolder != null) {
                startPreview();
            }
        } catch (Exception e) {
            // Releases a camera that opened before a later step threw, then closes the screen.
            closeCamera();
            Toast.makeText(this, R.string.capture_camera_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            // Only a toast here; the camera stays held until onPause releases it.
            Toast.makeText(this, R.string.capture_camera_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame reaches
            // onPreviewFrame for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not stopped here; onPause releases it.
        surfaceHolder = null;
    }

    /** An NV21 frame: its luminance plane is decoded; a frame without a code waits for the next. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (decoded || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            // The crop is the whole frame; in NV21 the first width*height bytes are the luminance
            // plane read here, e.g. 921600 bytes for 1280x720; false means no horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            // decode throws when the frame holds no readable code, which the catch below swallows.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Set before starting the next screen so frames already queued are skipped.
            decoded = true;
            startActivity(new Intent(this, LockingActivity_.class).putExtra("url", result.getText()));
            finish();
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // Runs after both success and failure, clearing the reader's state for the next frame.
            reader.reset();
        }
    }
}
