/*
 * A full-screen photo activity built on the legacy android.hardware.Camera API that returns the
 * saved JPEG as a content URI result. onCreate builds the layout, picks a camera and attaches a
 * TextureView. The camera opens only after onResume has set resumed and the surface callback has
 * set ready, and it is released on pause or when the surface is destroyed. Flipping the camera
 * discards the TextureView and builds a new one, so the other camera waits for a fresh surface.
 * Pinch zoom, tap focus and capture each check camera and shooting before touching the device.
 */
package ru.veltetra.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

// Полноэкранная камера для съёмки фото.
public final class PhotoCamera extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Converts dp to whole pixels by display density; for example, 48 at density 2.75 gives
     * round(132.0) = 132.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private FrameLayout frame;
    private Button shutter;
    private ImageButton flip;
    private TextureView surface;
    private Camera camera;
    /**
     * Index of the camera to open; onCreate and the flip button choose it, and open reads it.
     */
    private int id;
    /**
     * front is set in open and used to mirror the preview, the focus x coordinate and the EXIF
     * fix. resumed and ready are the two gates open needs. shooting blocks zoom, focus, flip and a
     * second shot until closeCamera clears it.
     */
    private boolean front, resumed, ready, shooting;
    /**
     * angle is the preview display rotation in degrees; zoomIndex is the position in zoomRatios
     * that is currently applied to the camera.
     */
    private int angle, zoomIndex;
    /**
     * Continuous zoom target in zoomRatios units (100 means 1x). It accumulates pinch factors so
     * that many small pinches can still reach the next step.
     */
    private float requestedZoom;
    /**
     * An empty list means zoom is unsupported, and applyZoom then does nothing.
     */
    private List<Integer> zoomRatios = Collections.emptyList();

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 lets the preview take all space above the 84dp bottom bar.
        root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout bottom = new FrameLayout(this);
        root.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(84)));
        shutter = new Button(this);
        shutter.setContentDescription("Снять фото");
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.WHITE);
        ring.setStroke(dp(3), Color.GRAY);
        shutter.setBackground(ring);
        bottom.addView(shutter, new FrameLayout.LayoutParams(dp(62), dp(62), Gravity.CENTER));
        flip = new ImageButton(this);
        flip.setContentDescription("Сменить камеру");
        flip.setImageResource(R.drawable.camera_flip);
        flip.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable roundButton = new GradientDrawable();
        roundButton.setShape(GradientDrawable.OVAL);
        roundButton.setColor(0xff48484c);
        flip.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x44ffffff), roundButton, null));
        FrameLayout.LayoutParams flipLp =
                new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
        flipLp.setMarginEnd(dp(20));
        bottom.addView(flip, flipLp);

        // The first camera of each facing wins, and -1 means none was found; this local front
        // shadows the field.
        int back = -1, front = -1;
        int cameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameras; i++) {
            Camera.getCameraInfo(i, info);
            if (back < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) back = i;
            if (front < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front = i;
        }
        // The back camera is preferred; when neither facing is found, index 0 is used.
        id = back >= 0 ? back : Math.max(front, 0);
        // Flip is shown only when both facings exist, so the toggle below always has a real
        // target.
        flip.setVisibility(back >= 0 && front >= 0 ? View.VISIBLE : View.GONE);
        final int f = front, b = back;
        flip.setOnClickListener(v -> {
            if (shooting || camera == null) return;
            closeCamera();
            ready = false;
            // Detaching the listener first keeps callbacks from the discarded texture from
            // changing ready or closing the next camera.
            surface.setSurfaceTextureListener(null);
            frame.removeView(surface);
            // Toggles between the two indices found above; with back 0 and front 1, id goes 0, 1,
            // 0.
            id = id == f ? b : f;
            attachPreview();
        });
        shutter.setOnClickListener(v -> shoot());
        attachPreview();
        setContentView(root);
    }

    /**
     * Disables both buttons until a frame arrives, then creates a new TextureView with zoom and
     * tap handling and adds it to the frame.
     */
    private void attachPreview() {
        shutter.setEnabled(false);
        flip.setEnabled(false);
        surface = new TextureView(this);
        ScaleGestureDetector zoom =
                new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        applyZoom(d.getScaleFactor());
                        return true;
                    }
                });
        zoom.setQuickScaleEnabled(false);
        // ACTION_DOWN starts a new gesture. A tap focuses on ACTION_UP only if no second finger
        // touched during the gesture, so ending a pinch does not refocus. The tap position is
        // passed as a 0..1 fraction of the view size.
        surface.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) multiTouch = false;
            if (e.getPointerCount() > 1) multiTouch = true;
            zoom.onTouchEvent(e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP && !multiTouch) {
                focus(e.getX() / v.getWidth(), e.getY() / v.getHeight());
            }
            return true;
        });
        surface.setSurfaceTextureListener(this);
        frame.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Set once any event in the current gesture has more than one pointer.
     */
    private boolean multiTouch;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) {
        ready = true;
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture t) {
        // Comparing with the current texture stops a late frame from a replaced view from enabling
        // the buttons; the buttons are enabled only once per attach.
        if (camera != null && t == surface.getSurfaceTexture() && !shutter.isEnabled()) {
            shutter.setEnabled(true);
            flip.setEnabled(true);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
        ready = false;
        closeCamera();
        return true;
    }

    @Override protected void onResume() { super.onResume(); resumed = true; open(); }
    /**
     * resumed is cleared and the camera released before super.onPause.
     */
    @Override protected void onPause() { resumed = false; closeCamera(); super.onPause(); }

    private void closeCamera() {
        if (camera != null) { camera.release(); camera = null; }
        // Clearing shooting here keeps a capture cut off by pause or flip from locking the
        // controls after reopen.
        shooting = false;
    }

    private void open() {
        // Called from both onResume and the surface callback; whichever comes second actually
        // opens the camera.
        if (!resumed || !ready || camera != null || isFinishing()) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The rotation constant 0 to 3 times 90 gives the display rotation in degrees.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // For example, a back sensor at 90 with the display at 0 gives 90, and a front sensor
            // at 270 with the display at 0 gives (360 - 270) % 360 = 90.
            angle = front
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            camera = Camera.open(id);
            camera.setDisplayOrientation(angle);
            Camera.Parameters p = camera.getParameters();
            zoomRatios = p.isZoomSupported() ? p.getZoomRatios() : Collections.emptyList();
            zoomIndex = p.isZoomSupported() ? p.getZoom() : 0;
            // The target starts at the current ratio, or 100 when zoom is unsupported.
            requestedZoom = zoomRatios.isEmpty() ? 100 : zoomRatios.get(zoomIndex);
            // Поворот сохраняемого снимка с учётом ориентации экрана.
            p.setRotation(front
                    ? (info.orientation + degrees) % 360
                    : (info.orientation - degrees + 360) % 360);
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(p);
            Camera.Size size = p.getPreviewSize();
            // Displayed width over height, with the preview size swapped at 90 or 270; for
            // example, 1920x1080 at angle 90 gives 0.5625.
            double ratio = angle % 180 == 0 ? (double) size.width / size.height : (double) size.height / size.width;
            // Fits the preview inside the frame; a 1080x2000 frame with ratio 0.5625 gives
            // min(1080, 1125) = 1080 wide and 1920 tall.
            int width = Math.min(frame.getWidth(), (int) (frame.getHeight() * ratio));
            // Width is 0 before the frame is laid out, so MATCH_PARENT is kept.
            if (width > 0) {
                surface.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (width / ratio), Gravity.CENTER));
            }
            surface.setScaleX(front ? -1 : 1);  // фронтальная камера показывается зеркально
            camera.setPreviewTexture(surface.getSurfaceTexture());
            camera.startPreview();
        } catch (Exception e) {
            closeCamera();
            Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Needs at least two ratios. The target is multiplied by the pinch factor, clamped between the
     * first and last entries, and then a forward scan stops at the first entry that is not closer.
     */
    private void applyZoom(float factor) {
        if (camera == null || shooting || zoomRatios.size() < 2) return;
        requestedZoom = Math.max(zoomRatios.get(0),
                Math.min(zoomRatios.get(zoomRatios.size() - 1), requestedZoom * factor));
        // For ratios 100, 150, 200 and 300 with a target of 240, the distances are 140, 90, 40 and
        // then 60, so the scan stops with nearest = 2.
        int nearest = 0;
        for (int i = 1; i < zoomRatios.size(); i++) {
            if (Math.abs(zoomRatios.get(i) - requestedZoom)
                    >= Math.abs(zoomRatios.get(nearest) - requestedZoom)) break;
            nearest = i;
        }
        if (nearest == zoomIndex) return;
        try {
            Camera.Parameters p = camera.getParameters();
            p.setZoom(nearest);
            camera.setParameters(p);
            zoomIndex = nearest;
        } catch (RuntimeException ignored) {
            // If the camera rejects the zoom, the target snaps back to the ratio that is still
            // applied.
            requestedZoom = zoomRatios.get(zoomIndex);
        }
    }

    private void focus(float x, float y) {
        if (camera == null || shooting) return;
        try {
            // Maps the 0..1 tap into the camera area range of -1000..1000, mirroring x for the
            // front camera because its preview is flipped, then rotates by angle back to sensor
            // axes.
            float dx = (front ? 1 - x : x) * 2000 - 1000, dy = y * 2000 - 1000;
            // For a back camera at angle 90 with a tap at (0.25, 0.5), dx = -500 and dy = 0, so vx
            // = 0 and vy = 500.
            int vx = Math.round(angle == 90 ? dy : angle == 180 ? -dx : angle == 270 ? -dy : dx);
            int vy = Math.round(angle == 90 ? -dx : angle == 180 ? -dy : angle == 270 ? dx : dy);
            // Clamping to ±900 keeps the 200-unit square inside ±1000.
            vx = Math.max(-900, Math.min(900, vx));
            vy = Math.max(-900, Math.min(900, vy));
            Camera.Parameters p = camera.getParameters();
            // Any pending autofocus is cancelled before the areas change.
            camera.cancelAutoFocus();
            Camera.Area tapped = new Camera.Area(new Rect(
                    vx - 100, vy - 100, vx + 100, vy + 100), 1000);
            if (p.getMaxNumFocusAreas() > 0) p.setFocusAreas(Collections.singletonList(tapped));
            if (p.getMaxNumMeteringAreas() > 0) p.setMeteringAreas(Collections.singletonList(tapped));
            // A single autofocus pass runs only when AUTO mode is supported; the mode stays AUTO
            // afterwards.
            boolean auto = p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
            if (auto) p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(p);
            if (auto) camera.autoFocus(null);
        } catch (RuntimeException ignored) {
            // Ошибки фокусировки не прерывают предпросмотр.
        }
    }

    /**
     * Rewrites only the mirrored EXIF orientations, in place, as their unmirrored rotations. Any
     * other value, including the default of 1 when the tag is absent, maps to -1 and leaves the
     * file unchanged.
     */
    private static void removeExifReflection(File file) throws java.io.IOException {
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
        int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
        int fixed = orientation == android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                ? android.media.ExifInterface.ORIENTATION_NORMAL
                : orientation == android.media.ExifInterface.ORIENTATION_TRANSVERSE
                ? android.media.ExifInterface.ORIENTATION_ROTATE_270
                : orientation == android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL
                ? android.media.ExifInterface.ORIENTATION_ROTATE_180
                : orientation == android.media.ExifInterface.ORIENTATION_TRANSPOSE
                ? android.media.ExifInterface.ORIENTATION_ROTATE_90 : -1;
        if (fixed == -1) return;
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, Integer.toString(fixed));
        exif.saveAttributes();
    }

    private void shoot() {
        if (camera == null || shooting) return;
        // shooting is set before takePicture, so a second tap is ignored, and only a JPEG callback
        // is passed.
        shooting = true;
        try {
            camera.takePicture(null, null, (data, source) -> {
                // Data from a camera that has been released or replaced, or that arrives while the
                // activity is finishing, is dropped.
                if (source != camera || isFinishing()) return;
                try {
                    File dir = new File(getCacheDir(), "camera");
                    dir.mkdirs();
                    // A unique temp file in a "camera" cache subfolder, shared through the
                    // packageName + ".photos" FileProvider authority.
                    File file = File.createTempFile("Cordo-", ".jpg", dir);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                    // У фронтальной камеры убираем зеркальное отражение из EXIF.
                    if (front) removeExifReflection(file);
                    setResult(RESULT_OK, new Intent().setData(FileProvider.getUriForFile(
                            this, getPackageName() + ".photos", file)));
                } catch (Exception e) {
                    // On a save failure no result is set, and the activity still finishes below.
                    Toast.makeText(this, "Не удалось сохранить снимок", Toast.LENGTH_SHORT).show();
                }
                finish();
            });
        } catch (RuntimeException e) {
            // If takePicture throws, the flag is cleared so the user can try again.
            shooting = false;
        }
    }
}
