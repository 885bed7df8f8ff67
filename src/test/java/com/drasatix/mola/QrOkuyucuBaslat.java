/*
 * The start of the app's scanner screen here, where Robolectric is the host and its ShadowCamera
 * stands in for the camera. It does the host's part and no more: registers one back camera,
 * grants the camera permission, starts QrOkuyucu, calls surfaceCreated on the holder of the
 * screen's SurfaceView, then hands the picture named by -Dresim to the opened camera as NV21
 * preview frames, and prints what the screen gave back. Its name keeps it out of the plain test
 * run: mvn -q test -Dtest=QrOkuyucuBaslat -Dresim=<picture.png>. The screen's tests drive frames
 * through the same methods.
 */
package com.drasatix.mola;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrOkuyucuBaslat {

    @Test
    public void baslat() {
        String yol = System.getProperty("resim");
        BufferedImage resim;
        try {
            resim = yol == null ? null : ImageIO.read(new File(yol));
        } catch (IOException e) {
            resim = null;
        }
        if (resim == null) {
            System.out.println("No readable picture at -Dresim=" + yol);
            return;
        }
        QrOkuyucu ekran = ac();
        kareVer(ekran, resim, 3);
        System.out.println(sonuc(ekran));
    }

    /** Bir arka kamera kaydeder, izni verir, ekranı başlatır ve yüzeyini oluşturur. */
    static QrOkuyucu ac() {
        kameraEkle(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return ekranAc();
    }

    /** Ekranı başlatır ve yüzeyini oluşturur. */
    static QrOkuyucu ekranAc() {
        QrOkuyucu ekran = Robolectric.buildActivity(QrOkuyucu.class).setup().get();
        yuzeyOlustur(ekran);
        return ekran;
    }

    static void kameraEkle(int yon, int aci) {
        Camera.CameraInfo bilgi = new Camera.CameraInfo();
        bilgi.facing = yon;
        bilgi.orientation = aci;
        ShadowCamera.addCameraInfo(0, bilgi);
    }

    /** Robolectric yüzeyi kendisi oluşturmaz: ekranın SurfaceView tutucusundaki geri çağrılar. */
    static void yuzeyOlustur(Activity ekran) {
        ShadowSurfaceView.FakeSurfaceHolder tutucu =
                shadowOf((SurfaceView) kok(ekran).getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback geri : tutucu.getCallbacks()) geri.surfaceCreated(tutucu);
    }

    /** onCreate'in kurduğu kök FrameLayout: yüzey, çerçeve, yazı, Vazgeç düğmesi. */
    static ViewGroup kok(Activity ekran) {
        return (ViewGroup) ((ViewGroup) ekran.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Ekranın açtığı kamera: ShadowCamera onu vermez. */
    static Camera kamera(QrOkuyucu ekran) {
        try {
            Field alan = QrOkuyucu.class.getDeclaredField("kamera");
            alan.setAccessible(true);
            return (Camera) alan.get(ekran);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Resmi beyaz zemine, şekli korunup bütünüyle sığacak biçimde ortalar; NV21 çerçevesi döner:
     * parlaklık baytları, ardından 128'lik renk baytları.
     */
    static byte[] nv21(BufferedImage resim, int en, int boy) {
        BufferedImage gri = new BufferedImage(en, boy, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gri.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, en, boy);
        double olcek = Math.min((double) en / resim.getWidth(), (double) boy / resim.getHeight());
        int gen = (int) (resim.getWidth() * olcek), yuk = (int) (resim.getHeight() * olcek);
        g.drawImage(resim, (en - gen) / 2, (boy - yuk) / 2, gen, yuk, null);
        g.dispose();
        byte[] kare = Arrays.copyOf(((DataBufferByte) gri.getRaster().getDataBuffer()).getData(),
                en * boy * 3 / 2);
        Arrays.fill(kare, en * boy, kare.length, (byte) 128);
        return kare;
    }

    /**
     * Resmi önizleme çerçevesi olarak en çok "kez" defa verir; her çerçeveden sonra ana döngüyü,
     * ekran bitene ya da çerçeve kameraya geri verilene dek boşaltır.
     */
    static void kareVer(QrOkuyucu ekran, BufferedImage resim, int kez) {
        for (int i = 0; i < kez && !ekran.isFinishing(); i++) {
            Camera k = kamera(ekran);
            Camera.Size boyut = k.getParameters().getPreviewSize();
            byte[] kare = nv21(resim, boyut.width, boyut.height);
            shadowOf(k).invokePreviewCallback(kare);
            long son = System.currentTimeMillis() + 10_000;
            while (!ekran.isFinishing() && !geriVerildi(k, kare)
                    && System.currentTimeMillis() < son) {
                ShadowLooper.idleMainLooper();
                Thread.yield();
            }
        }
    }

    private static boolean geriVerildi(Camera k, byte[] kare) {
        for (byte[] tampon : shadowOf(k).getAddedCallbackBuffers()) if (tampon == kare) return true;
        return false;
    }

    /** Ekranın verdiği sonuç, yazdırmak için. */
    static String sonuc(QrOkuyucu ekran) {
        if (!ekran.isFinishing()) return "Still scanning: no code was read";
        if (shadowOf(ekran).getResultCode() == Activity.RESULT_OK)
            return "RESULT_OK " + shadowOf(ekran).getResultIntent().getStringExtra(QrOkuyucu.METIN);
        String toast = ShadowToast.getTextOfLatestToast();
        return "RESULT_CANCELED" + (toast == null ? "" : " (" + toast + ")");
    }
}
