/*
 * Shows the back camera's preview and returns the first QR text it can read. onResume opens the
 * camera when the camera permission is held, or asks for it and waits for
 * onRequestPermissionsResult; onPause always releases the camera, so every return to the screen
 * opens it again. The preview display is attached in openCamera when the surface already exists,
 * or later in surfaceCreated. Each preview frame goes through onPreviewFrame and decode, and the
 * shared decoded flag makes sure only one result is delivered.
 */
package com.meltera.idp4.activity.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.view.MyNormalActionBar;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import unnamed.LogUtils;
import unnamed.ToastUtils;

/**
 * Scans a QR code with the back camera. Every preview frame is decoded with ZXing; the first text
 * found goes back to the caller (always started for result) as the String extra RESULT_SCAN with
 * RESULT_OK. Extras: "title" for the top bar, "content" for the hint under the preview; "scan_type"
 * only tells the caller what to do with the text.
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * The key under which the caller reads the decoded text from the result Intent.
     */
    public static final String RESULT_SCAN = "RESULT_SCAN";
    /**
     * Matched in onRequestPermissionsResult; any other request code is passed to super and then
     * ignored.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Null while no camera is open. openCamera sets it and releaseCamera clears it, and both
     * methods check it first, so repeated calls do nothing.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * One reader is reused for every frame; decode resets it after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Filled once in onCreate and passed unchanged to every decode call.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    // Set once a code is read, so later frames are ignored while the screen closes.
    private boolean decoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Tells ZXing to read the QR payload bytes as UTF-8 text.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MyNormalActionBar topBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        String title = getIntent().getStringExtra("title");
        // A missing or empty "title" extra falls back to the default scan title.
        topBar.setCenterStr(TextUtils.isEmpty(title) ? getString(R.string.string_scan_code) : title);
        topBar.setLeftRes(R.drawable.ba_back);
        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the left button's ids close the screen; clicks reported with any other id
                // are ignored.
                if (v.getId() == R.id.btn_actionbar_left || v.getId() == R.id.ll_actionbar_left) {
                    finish();
                }
            }
        });
        String content = getIntent().getStringExtra("content");
        if (!TextUtils.isEmpty(content)) {
            ((TextView) findViewById(R.id.tv_capture_hint)).setText(content);
        }
        // Registering the callback lets surfaceCreated attach the preview when the camera was
        // opened before the surface existed.
        surfaceHolder = ((SurfaceView) findViewById(R.id.sv_capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the camera that onPause released is opened again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The camera stays closed until the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty grantResults array, which a cancelled request produces, counts as a denial and
        // closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ToastUtils.show(this, R.string.camera_no_permissions);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause so another app can use it while this screen
        // is in the background.
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // Both onResume and the permission result can reach this point, and this check keeps a
        // second open from happening.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // This rotates only what is shown, for a portrait screen; the frame bytes passed to
            // onPreviewFrame stay in the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            // When the surface is not ready yet, the preview starts with no display, and
            // surfaceCreated attaches it later.
            if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.startPreview();
        } catch (Exception e) {
            LogUtils.logError("CaptureActivity", "camera: " + e.getMessage());
            releaseCamera();
            ToastUtils.show(this, R.string.camera_no_permissions);
            finish();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame is delivered to a camera that is
            // being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames already queued after a successful read are dropped.
        if (decoded || data == null || cam == null) {
            return;
        }
        // The size is read from the camera each time. For a 640×480 preview, the frame must hold
        // at least 307200 bytes.
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The Y plane of an NV21 frame is its first width * height bytes.
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        // This runs on the thread that opened the camera, which here is the main thread.
        String text = decode(data, size.width, size.height);
        if (text != null) {
            // The flag is set before finish because frames keep arriving until onPause releases
            // the camera.
            decoded = true;
            Intent result = new Intent();
            result.putExtra(RESULT_SCAN, text);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    // The QR text in one frame, or null when the frame holds none.
    private String decode(byte[] data, int width, int height) {
        // The whole frame is used as the crop, with no mirroring; only the luminance (Y) bytes are
        // read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // Any ZXing failure, such as no code found or a bad checksum, is a ReaderException and
            // becomes null.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reset runs in finally, so the shared reader starts clean for the next frame
            // whether or not a code was found.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // While the camera is still closed (for example, while the permission is pending),
        // openCamera attaches the surface itself.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            // The preview is restarted so that it draws on the newly created surface.
            camera.startPreview();
        } catch (IOException e) {
            LogUtils.logError("CaptureActivity", "preview: " + e.getMessage());
        }
    }

    /**
     * The preview size is left unchanged when the surface changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Nothing to do here, because onPause releases the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
