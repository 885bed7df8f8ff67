/*
 * Drives the scanner screen QrOkuyucu under Robolectric with the helpers of QrOkuyucuBaslat. Those
 * helpers register a ShadowCamera, grant or withhold the camera permission, start the screen,
 * create its surface and feed NV21 preview frames through kareVer. Each test then checks what the
 * screen left behind: its finishing state, result code and result text, the latest toast, and
 * whether its camera is previewing or released. Other tests check the chosen preview size, focus
 * mode and display orientation. AcilanKamera records the camera the screen itself opens, because
 * ShadowCamera does not hand it out.
 */
package com.drasatix.mola;

import static com.drasatix.mola.QrOkuyucuBaslat.ac;
import static com.drasatix.mola.QrOkuyucuBaslat.ekranAc;
import static com.drasatix.mola.QrOkuyucuBaslat.kamera;
import static com.drasatix.mola.QrOkuyucuBaslat.kameraEkle;
import static com.drasatix.mola.QrOkuyucuBaslat.kareVer;
import static com.drasatix.mola.QrOkuyucuBaslat.kok;
import static com.drasatix.mola.QrOkuyucuBaslat.yuzeyOlustur;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Button;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrOkuyucuTest {

    /**
     * One fixed symbol, version 1-M with mask 1, serves every frame test.
     */
    private static BufferedImage vardiyaKodu() throws Exception {
        return QrCozucuTest.qr("VRD-2026-12-16", 1, ErrorCorrectionLevel.M, 1);
    }

    @Test
    public void uygulamaninManifestiyleCalisir() throws Exception {
        // ac registers a back camera at 90°, grants the permission, starts the screen and creates
        // its surface, so the checks below read the app's own manifest and resources.
        QrOkuyucu ekran = ac();
        assertEquals("com.drasatix.mola", ekran.getPackageName());
        assertEquals("Mola", ekran.getTitle().toString());
        ActivityInfo bilgi = ekran.getPackageManager().getActivityInfo(ekran.getComponentName(), 0);
        // The theme is compared by resource entry name, not by id.
        assertEquals("MolaTema", ekran.getResources().getResourceEntryName(bilgi.getThemeResource()));
    }

    @Test
    public void kodluKareMetniDondururVeKamerayiBirakir() throws Exception {
        QrOkuyucu ekran = ac();
        // The camera is taken before the frame so that the released object itself can be checked
        // once the screen has ended.
        Camera k = kamera(ekran);
        // kareVer returns once the screen finishes, the frame is handed back to the camera, or 10
        // s pass.
        kareVer(ekran, vardiyaKodu(), 1);
        assertTrue(ekran.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ekran).getResultCode());
        assertEquals("VRD-2026-12-16",
                shadowOf(ekran).getResultIntent().getStringExtra(QrOkuyucu.METIN));
        assertTrue(shadowOf(k).isReleased());
    }

    @Test
    public void kodsuzKareKamerayaDonerVeTaramaSurer() throws Exception {
        QrOkuyucu ekran = ac();
        // A new TYPE_BYTE_GRAY image is all zeros, a black square that nv21 centers on white, so
        // the frame holds no code.
        BufferedImage bos = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
        kareVer(ekran, bos, 1);
        assertFalse(ekran.isFinishing());
        // The two buffers of kameraAc, then the blank frame handed back to the camera.
        assertEquals(3, shadowOf(kamera(ekran)).getAddedCallbackBuffers().size());
        // A coded frame on the same screen is read, which shows that scanning went on after the
        // blank one.
        kareVer(ekran, vardiyaKodu(), 1);
        assertEquals(Activity.RESULT_OK, shadowOf(ekran).getResultCode());
    }

    @Test
    public void vazgecVeGeriIptalEder() {
        QrOkuyucu ekran = ac();
        Camera k = kamera(ekran);
        ((Button) kok(ekran).getChildAt(3)).performClick();
        assertTrue(ekran.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ekran).getResultCode());
        assertTrue(shadowOf(k).isReleased());

        // ekranAc registers nothing, so it reuses the camera and the permission set up by ac
        // earlier in this test.
        ekran = ekranAc();
        k = kamera(ekran);
        // Both down and up are sent, as a real key press would be.
        ekran.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ekran.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ekran.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ekran).getResultCode());
        assertTrue(shadowOf(k).isReleased());
    }

    @Test
    public void izinYoksaSorarReddedilirseIptalVerilirseKameraAcilir() {
        // A camera is registered but no permission is granted, so the screen must ask rather than
        // open the camera.
        kameraEkle(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        String[] izin = {Manifest.permission.CAMERA};
        QrOkuyucu ekran = ekranAc();
        ShadowActivity.PermissionsRequest istek = shadowOf(ekran).getLastRequestedPermission();
        // The screen's answer handler matches request code 7; the answer for 8 below shows that
        // other codes leave the screen running.
        assertEquals(7, istek.requestCode);
        assertEquals(Manifest.permission.CAMERA, istek.requestedPermissions[0]);
        assertNull(kamera(ekran));
        // An answer to another request is ignored.
        ekran.onRequestPermissionsResult(8, izin, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ekran.isFinishing());
        ekran.onRequestPermissionsResult(7, izin, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Kamera izni verilmedi. Kodu elle yazabilirsiniz.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ekran).getResultCode());

        ekran = ekranAc();
        // The grant is stored before the answer arrives, so any permission check made by the
        // screen agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ekran.onRequestPermissionsResult(7, izin, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(kamera(ekran)).isPreviewing());
    }

    /** Keeps the last camera opened, which ShadowCamera does not hand out. */
    @Implements(Camera.class)
    public static class AcilanKamera extends ShadowCamera {
        /**
         * Static, so it keeps its value across screens within a test, and every open overwrites
         * it, including the test's own.
         */
        static Camera son;

        @Implementation
        protected static Camera open(int no) {
            // Delegates to ShadowCamera so the camera behaves as usual; only the recording is
            // added.
            son = ShadowCamera.open(no);
            return son;
        }
    }

    @Test
    @Config(shadows = AcilanKamera.class)
    public void kameraYoksaYaDaAcilamazsaIptalEder() {
        // The permission is granted but no camera is registered, so the screen's open fails.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrOkuyucu ekran = ekranAc();
        assertEquals("Kamera açılamadı. Kodu elle yazabilirsiniz.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(ekran.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ekran).getResultCode());

        // A camera that opens but lists no preview sizes fails after open: it is released.
        kameraEkle(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // This open also goes through AcilanKamera, so son is hazirlik until the screen opens its
        // own camera; the emptied size list set through it is what the screen's camera sees.
        Camera hazirlik = Camera.open(0);
        shadowOf(hazirlik.getParameters()).initSupportedPreviewSizes();
        hazirlik.release();
        ekran = ekranAc();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ekran).getResultCode());
        // Not the same object shows that son is the screen's own camera, released after the
        // failure.
        assertNotSame(hazirlik, AcilanKamera.son);
        assertTrue(shadowOf(AcilanKamera.son).isReleased());
    }

    @Test
    public void duraklayincaKamerayiBirakirDonunceYenidenAcar() {
        kameraEkle(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrOkuyucu> denetim = Robolectric.buildActivity(QrOkuyucu.class).setup();
        QrOkuyucu ekran = denetim.get();
        yuzeyOlustur(ekran);
        Camera ilk = kamera(ekran);
        denetim.pause();
        assertTrue(shadowOf(ilk).isReleased());
        assertNull(kamera(ekran));
        // Resume opens a fresh camera and restarts the preview without the test creating the
        // surface again.
        denetim.resume();
        Camera ikinci = kamera(ekran);
        assertNotSame(ilk, ikinci);
        assertTrue(shadowOf(ikinci).isPreviewing());
        assertFalse(shadowOf(ikinci).isReleased());
    }

    @Test
    public void onizlemeBoyutuVeOdak() {
        // 2000x480 is nearest 1280x720 but wider than 1920; 1024x768 is the nearest within it.
        Camera hazirlik = Camera.open(0);
        // The sizes set through this camera's parameters reach the camera the screen opens later;
        // initSupportedPreviewSizes empties the list first, so only the five added sizes count.
        ShadowCamera.ShadowParameters ayar = shadowOf(hazirlik.getParameters());
        ayar.initSupportedPreviewSizes();
        ayar.addSupportedPreviewSize(2000, 480);
        ayar.addSupportedPreviewSize(1920, 1080);
        ayar.addSupportedPreviewSize(1280, 960);
        ayar.addSupportedPreviewSize(1024, 768);
        ayar.addSupportedPreviewSize(640, 480);
        hazirlik.release();
        QrOkuyucu ekran = ac();
        Camera k = kamera(ekran);
        assertEquals(1024, k.getParameters().getPreviewSize().width);
        assertEquals(768, k.getParameters().getPreviewSize().height);
        // An NV21 buffer is width × height luma plus half as much chroma: 1024 × 768 × 3 / 2 =
        // 1,179,648 bytes.
        assertEquals(1024 * 768 * 3 / 2, shadowOf(k).getAddedCallbackBuffers().get(0).length);
        // Without continuous focus, the loop asks for autofocus after 800 ms.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, k.getParameters().getFocusMode());
        assertFalse(shadowOf(k).hasRequestedAutoFocus());
        // Advancing the main looper by exactly 800 ms is enough for the screen to ask for
        // autofocus.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(k).hasRequestedAutoFocus());

        // The same parameters object now offers continuous picture focus, and the next screen
        // picks it over AUTO.
        ayar.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        ekran = ekranAc();
        k = kamera(ekran);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                k.getParameters().getFocusMode());
        // Three seconds pass with no autofocus request, because continuous focus needs none.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(shadowOf(k).hasRequestedAutoFocus());
    }

    @Test
    public void yonSensorVeEkranDonusundenGelir() {
        QrOkuyucu ekran = ac();
        // Back camera at 90° with display rotation 0 gives (90 − 0 + 360) % 360 = 90.
        assertEquals(90, shadowOf(kamera(ekran)).getDisplayOrientation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Called by hand so the screen recomputes after the rotation change: (90 − 90 + 360) % 360
        // = 0.
        ekran.onConfigurationChanged(ekran.getResources().getConfiguration());
        assertEquals(0, shadowOf(kamera(ekran)).getDisplayOrientation());

        // Only a front camera at 270: taken as camera 0, mirrored.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Id 0 is replaced by a front camera; mirrored, (270 + 0) % 360 = 270, then (360 − 270) %
        // 360 = 90.
        kameraEkle(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ekran = ekranAc();
        assertEquals(90, shadowOf(kamera(ekran)).getDisplayOrientation());
    }
}
