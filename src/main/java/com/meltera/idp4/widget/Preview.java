package com.meltera.idp4.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import unnamed.ErrorReporter;

/**
 * Shows a camera's preview and hands its next frame to a callback (one frame per arming: the
 * owner re-arms with Camera.setOneShotPreviewCallback after handling it).
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    // True between surfaceCreated and surfaceDestroyed; the preview can only start meanwhile.
    private boolean surfaceReady;

    public Preview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Attaches a camera and its frame callback, or with (null, null) detaches the current one
     * before it is released.
     */
    public void setCamera(Camera camera, Camera.PreviewCallback callback) {
        if (this.camera != null && this.camera != camera) {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
        }
        this.camera = camera;
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
            if (surfaceReady) {
                startPreview();
            }
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
