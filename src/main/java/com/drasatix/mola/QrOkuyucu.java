/*
 * Opens a back-facing camera behind a dimming overlay, decodes QR codes from its preview frames,
 * and hands the first decoded text back to the caller as the activity result. Surface callbacks,
 * onResume and the permission answer all call kameraAc, which opens the camera only once the
 * surface exists and camera permission is granted; onPause and surfaceDestroyed call kameraKapat.
 * Each frame's central square of luminance bytes is cropped on a background HandlerThread and
 * passed to QrCozucu.coz, and the result is posted back to the main thread. A text result or any
 * failure ends in bitir, which closes the camera exactly once and finishes.
 */
package com.drasatix.mola;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Kasadaki vardiya QR'ını kamerayla okur. Çözülen metin METIN ekstrası olarak
 * döner; kullanıcı vazgeçerse, izin verilmezse ya da kamera açılamazsa
 * RESULT_CANCELED döner.
 */
public final class QrOkuyucu extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Extra key under which bitir stores the decoded text in the RESULT_OK intent.
     */
    static final String METIN = "metin";
    /**
     * Request code checked in onRequestPermissionsResult; answers carrying any other code are
     * ignored.
     */
    private static final int IZIN = 7;

    /**
     * Decode results and the autofocus loop are posted here, so they run on the main thread
     * alongside kameraAc and kameraKapat.
     */
    private final Handler ana = new Handler(Looper.getMainLooper());
    private SurfaceView yuzey;
    private Camera kamera;
    private HandlerThread isci;
    private Handler isciEli;
    /**
     * yuzeyHazir tracks whether the preview surface exists; bitti is set once by bitir, after
     * which kameraAc and onPreviewFrame refuse to do anything.
     */
    private boolean yuzeyHazir, bitti;
    /**
     * True while a frame is with the decoder; while it is set, new frames go straight back to the
     * camera, so at most one decode runs at a time.
     */
    private volatile boolean cozuluyor;
    /**
     * The preview size the camera actually accepted, used to size the callback buffers and to
     * locate the crop.
     */
    private int en, boy;
    /**
     * Stays -1 until kameraAc picks a camera; yonAyarla reads it, so orientation can only be
     * computed after a camera has been chosen.
     */
    private int kameraNo = -1;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout kok = new FrameLayout(this);
        kok.setBackgroundColor(0xFF000000);

        yuzey = new SurfaceView(this);
        yuzey.getHolder().addCallback(this);
        kok.addView(yuzey, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        kok.addView(new Cerceve(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView yazi = new TextView(this);
        yazi.setText("Kasadaki vardiya kodunun QR'ını çerçeveye getirin");
        yazi.setTextColor(0xFFFFFFFF);
        yazi.setTextSize(16f);
        yazi.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams yaziPar = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        yaziPar.topMargin = dp(48);
        yaziPar.leftMargin = dp(24);
        yaziPar.rightMargin = dp(24);
        kok.addView(yazi, yaziPar);

        Button vazgec = new Button(this);
        vazgec.setText("Vazgeç");
        vazgec.setAllCaps(false);
        vazgec.setTextSize(16f);
        vazgec.setTextColor(0xFF234C3E);
        GradientDrawable dolgu = new GradientDrawable();
        dolgu.setColor(0xFFFFFFFF);
        dolgu.setCornerRadius(dp(24));
        vazgec.setBackground(dolgu);
        vazgec.setOnClickListener(v -> bitir(null));
        FrameLayout.LayoutParams dugmePar = new FrameLayout.LayoutParams(
                dp(180), dp(52), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        dugmePar.bottomMargin = dp(40);
        kok.addView(vazgec, dugmePar);

        setContentView(kok);

        // If permission is already granted, the camera opens from surfaceCreated; otherwise the
        // answer arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, IZIN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int istekKodu, String[] izinler, int[] sonuc) {
        if (istekKodu == IZIN) {
            // An empty result array, as from an interrupted request, counts as a denial and
            // cancels the screen.
            if (sonuc.length > 0 && sonuc[0] == PackageManager.PERMISSION_GRANTED) {
                if (yuzeyHazir) kameraAc();
            } else {
                Toast.makeText(this, "Kamera izni verilmedi. Kodu elle yazabilirsiniz.",
                        Toast.LENGTH_LONG).show();
                bitir(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A surface that survived the pause gets no new surfaceCreated call, so the camera is
        // reopened here; kameraAc ignores the call if the camera is already open.
        if (yuzeyHazir) kameraAc();
    }

    @Override
    protected void onPause() {
        // Releases the camera before the activity leaves the foreground.
        kameraKapat();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        bitir(null);
    }

    @Override
    public void onConfigurationChanged(Configuration yapi) {
        super.onConfigurationChanged(yapi);
        // Only the display rotation is recomputed; the preview size and buffers stay as they are.
        if (kamera != null) yonAyarla(kamera);
    }

    @Override
    public void surfaceCreated(SurfaceHolder tut) {
        yuzeyHazir = true;
        kameraAc();
    }

    @Override
    public void surfaceChanged(SurfaceHolder tut, int bicim, int gen, int yuk) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder tut) {
        yuzeyHazir = false;
        kameraKapat();
    }

    private boolean izinVar() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void kameraAc() {
        // Every caller may reach this more than once, so each precondition is checked here instead
        // of at the call sites.
        if (kamera != null || bitti || !izinVar() || !yuzeyHazir) return;
        Camera k = null;
        try {
            Camera.CameraInfo bilgi = new Camera.CameraInfo();
            // Takes the first back-facing camera, falls back to camera 0, and with no cameras at
            // all reaches the catch block, which cancels.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, bilgi);
                if (bilgi.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    kameraNo = i;
                    break;
                }
            }
            if (kameraNo < 0 && Camera.getNumberOfCameras() > 0) kameraNo = 0;
            if (kameraNo < 0) throw new RuntimeException("kamera yok");

            k = Camera.open(kameraNo);
            Camera.Parameters p = k.getParameters();
            // 1920x1080'i aşmayan boyutlar içinden piksel sayısı 1280x720'ye
            // (921600) en yakın olanı seç.
            Camera.Size secili = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                if (s.width > 1920 || s.height > 1080) continue;
                // Ties keep the earlier size because the comparison is strict. Example: 1280x720
                // scores 0 and wins, 640x480 is 614400 away, and 1920x1080 is 1152000 away.
                if (secili == null || Math.abs(s.width * s.height - 921600)
                        < Math.abs(secili.width * secili.height - 921600)) secili = s;
            }
            // If every supported size exceeds the cap, the camera's default preview size is kept.
            if (secili != null) p.setPreviewSize(secili.width, secili.height);
            List<String> odakModlari = p.getSupportedFocusModes();
            boolean surekli = odakModlari != null
                    && odakModlari.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // When continuous focus is missing, the odakla loop is started later, even if auto
            // mode is also unsupported; its autoFocus errors are swallowed.
            if (surekli) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (odakModlari != null && odakModlari.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            k.setParameters(p);
            // Read back after setParameters, so the buffer sizes match the size the camera really
            // uses.
            Camera.Size gercek = k.getParameters().getPreviewSize();
            en = gercek.width;
            boy = gercek.height;

            yonAyarla(k);
            k.setPreviewDisplay(yuzey.getHolder());

            isci = new HandlerThread("qr-cozucu");
            isci.start();
            isciEli = new Handler(isci.getLooper());

            // The preview format is left at its NV21 default, which needs width*height luminance
            // bytes plus half as many chroma bytes; 1280x720 gives 1382400.
            int boyut = en * boy * 3 / 2;
            // With two buffers, one can be filled while the other is being decoded; a frame that
            // arrives with no free buffer is dropped by the camera.
            k.addCallbackBuffer(new byte[boyut]);
            k.addCallbackBuffer(new byte[boyut]);
            k.setPreviewCallbackWithBuffer(this);
            k.startPreview();
            // Set last, so kameraAc's guard and odakla only see a camera whose preview has
            // started.
            kamera = k;

            if (!surekli) ana.postDelayed(odakla, 800);
        } catch (Exception e) {
            // A camera that opened but failed before reaching the kamera field is released here;
            // kameraKapat only releases the one in the field.
            if (k != null && k != kamera) k.release();
            kameraKapat();
            Toast.makeText(this, "Kamera açılamadı. Kodu elle yazabilirsiniz.",
                    Toast.LENGTH_LONG).show();
            bitir(null);
        }
    }

    /**
     * Combines the display rotation with the sensor mounting angle, mirroring for a front camera.
     * Example: a back sensor at 90 gives 90 at ROTATION_0 and 0 at ROTATION_90; a front sensor at
     * 270 gives 90 at ROTATION_0.
     */
    private void yonAyarla(Camera k) {
        Camera.CameraInfo bilgi = new Camera.CameraInfo();
        Camera.getCameraInfo(kameraNo, bilgi);
        int derece = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: derece = 90; break;
            case Surface.ROTATION_180: derece = 180; break;
            case Surface.ROTATION_270: derece = 270; break;
        }
        int onizleme;
        if (bilgi.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            onizleme = (360 - (bilgi.orientation + derece) % 360) % 360;
        } else {
            onizleme = (bilgi.orientation - derece + 360) % 360;
        }
        try {
            k.setDisplayOrientation(onizleme);
        } catch (RuntimeException ignored) {
        }
    }

    private void kameraKapat() {
        // The focus loop stops first so it cannot touch a camera that is being released.
        ana.removeCallbacks(odakla);
        Camera k = kamera;
        // Cleared before release; pending decode results compare kamera with their own camera and
        // stop returning buffers to it.
        kamera = null;
        if (k != null) {
            try {
                k.setPreviewCallbackWithBuffer(null);
                k.stopPreview();
            } catch (RuntimeException ignored) {
            }
            k.release();
        }
        if (isci != null) {
            // quitSafely lets an already posted decode finish; its result still reaches the main
            // thread, and a found text still goes through bitir.
            isci.quitSafely();
            isci = null;
            isciEli = null;
        }
        // Reset so that a reopened camera accepts frames again.
        cozuluyor = false;
    }

    /**
     * Triggers a focus pass every 2500 ms while a camera is open; the focus result itself is not
     * used.
     */
    private final Runnable odakla = new Runnable() {
        @Override
        public void run() {
            Camera k = kamera;
            if (k == null) return;
            try {
                k.autoFocus((ok, c) -> {
                });
            } catch (RuntimeException ignored) {
            }
            ana.postDelayed(this, 2500);
        }
    };

    @Override
    public void onPreviewFrame(byte[] veri, Camera k) {
        Handler el = isciEli;
        // Refused frames are returned to the camera at once so their buffer stays in circulation.
        if (veri == null || el == null || cozuluyor || bitti) {
            if (veri != null) k.addCallbackBuffer(veri);
            return;
        }
        cozuluyor = true;
        // Copied so that the decode job uses the size belonging to this frame, even if a reopened
        // camera changes the fields.
        final int genislik = en, yukseklik = boy;
        el.post(() -> {
            String metin = null;
            try {
                // The crop side is four fifths of the shorter side. Example: 1280x720 gives kare
                // 576, sol 352 and ust 72, covering rows 72 to 647 and columns 352 to 927.
                int kare = Math.min(genislik, yukseklik) * 4 / 5;
                int sol = (genislik - kare) / 2;
                int ust = (yukseklik - kare) / 2;
                byte[] kirpim = new byte[kare * kare];
                // Karenin parlaklık düzleminden ortadaki kareyi kırp.
                for (int satir = 0; satir < kare; satir++) {
                    System.arraycopy(veri, (ust + satir) * genislik + sol,
                            kirpim, satir * kare, kare);
                }
                // A null result means no code was found; a RuntimeException from the crop or the
                // decoder is treated the same way.
                metin = QrCozucu.coz(kirpim, kare, kare);
            } catch (RuntimeException ignored) {
            }
            final String sonuc = metin;
            ana.post(() -> {
                if (sonuc != null) {
                    bitir(sonuc);
                } else {
                    // The buffer is handed back only if the same camera is still open; otherwise
                    // it is dropped along with the released camera.
                    if (kamera == k) {
                        try {
                            k.addCallbackBuffer(veri);
                        } catch (RuntimeException ignored) {
                        }
                    }
                    // Cleared only after the buffer is back, which opens the way for the next
                    // frame.
                    cozuluyor = false;
                }
            });
        });
    }

    private void bitir(String metin) {
        // Ensures the result is set and finish is called once, even if Back, cancel and a decode
        // result all arrive.
        if (bitti) return;
        bitti = true;
        kameraKapat();
        if (metin != null) {
            Intent sonuc = new Intent();
            sonuc.putExtra(METIN, metin);
            setResult(RESULT_OK, sonuc);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private int dp(float deger) {
        // Converts dp to whole pixels using the screen density, rounding to the nearest pixel.
        return Math.round(deger * getResources().getDisplayMetrics().density);
    }

    /** Ortada yuvarlak köşeli çerçeve + yarı saydam karartma maskesi. */
    private static final class Cerceve extends View {
        private final Paint karart = new Paint();
        private final Paint cerceve;
        private final Path yol = new Path();
        private final RectF kare = new RectF();

        Cerceve(Context baglam) {
            super(baglam);
            karart.setColor(0x99000000);
            cerceve = new Paint(Paint.ANTI_ALIAS_FLAG);
            cerceve.setColor(0xFFFFFFFF);
            cerceve.setStyle(Paint.Style.STROKE);
            // A stroke 4 dp wide.
            cerceve.setStrokeWidth(baglam.getResources().getDisplayMetrics().density * 4f);
        }

        @Override
        protected void onDraw(Canvas tuval) {
            int gen = getWidth();
            int yuk = getHeight();
            // The frame side is 70% of the view's shorter side; a 1080x1920 view gives kenar 756
            // and a corner radius of 54.
            int kenar = Math.min(gen, yuk) * 7 / 10;
            float sol = (gen - kenar) / 2f;
            float ust = (yuk - kenar) / 2f;
            float yumusak = kenar / 14f;
            kare.set(sol, ust, sol + kenar, ust + kenar);
            yol.reset();
            yol.addRect(0, 0, gen, yuk, Path.Direction.CW);
            // The inner rectangle is wound the opposite way from the outer one, so under the
            // default winding fill the frame area stays clear and only the surroundings are
            // dimmed.
            yol.addRoundRect(kare, yumusak, yumusak, Path.Direction.CCW);
            tuval.drawPath(yol, karart);
            tuval.drawRoundRect(kare, yumusak, yumusak, cerceve);
        }
    }
}
