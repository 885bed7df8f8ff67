/*
 * Tests QrCozucu.coz by drawing real QR symbols with ZXing's QRCodeWriter and handing the decoder
 * the raw gray bytes of each picture. The qr helper fixes the version, error correction level and
 * mask, so every assertion runs on one known symbol. The coz helper turns a picture into the byte
 * array and dimensions the decoder takes. ters flips single modules to damage a symbol. The tests
 * cover the data modes, every level and mask pairing, error correction with a format copy broken,
 * rotation, and frames that must give null.
 */
package com.drasatix.mola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class QrCozucuTest {

    /** Beyaz kenarlı, modülü 6 piksel gri QR resmi; kenar boşluğu 6 modül. */
    static BufferedImage qr(String metin, int surum, ErrorCorrectionLevel seviye, int maske)
            throws WriterException {
        // Fixing version, level and mask keeps each case to one exact symbol, and the margin is
        // the 6 modules that ters adds back.
        Map<EncodeHintType, Object> ipucu = new EnumMap<>(EncodeHintType.class);
        ipucu.put(EncodeHintType.QR_VERSION, surum);
        ipucu.put(EncodeHintType.ERROR_CORRECTION, seviye);
        ipucu.put(EncodeHintType.QR_MASK_PATTERN, maske);
        ipucu.put(EncodeHintType.MARGIN, 6);
        // Width and height 0 make ZXing return one matrix cell per module, margin included:
        // version 1 is 21 modules plus 2×6 margin, 33 cells, drawn below at 198×198 pixels.
        BitMatrix m = new QRCodeWriter().encode(metin, BarcodeFormat.QR_CODE, 0, 0, ipucu);
        int modul = 6;
        // TYPE_BYTE_GRAY gives one byte per pixel, which is the layout coz passes on.
        BufferedImage resim = new BufferedImage(m.getWidth() * modul, m.getHeight() * modul,
                BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = resim.createGraphics();
        g.setColor(Color.WHITE);
        // The white fill paints the margin and every light module, so the loop draws only the dark
        // ones.
        g.fillRect(0, 0, resim.getWidth(), resim.getHeight());
        g.setColor(Color.BLACK);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) g.fillRect(x * modul, y * modul, modul, modul);
        g.dispose();
        return resim;
    }

    static String coz(BufferedImage resim) {
        // For a TYPE_BYTE_GRAY image this is the raster's row-major array of width×height bytes, 0
        // for black and 255 for white.
        byte[] gri = ((DataBufferByte) resim.getRaster().getDataBuffer()).getData();
        return QrCozucu.coz(gri, resim.getWidth(), resim.getHeight());
    }

    private static String bayt(String metin) {
        // Maps each UTF-8 byte to one ISO-8859-1 char, ZXing's default QR charset, so the symbol
        // holds the exact UTF-8 bytes and the decoder must return the Turkish text.
        return new String(metin.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    /** Bir modülün (sol üstten x, y; 6 modüllük kenar boşluğu dahil değil) rengini tersine çevirir. */
    private static void ters(BufferedImage resim, int x, int y) {
        // Skips the margin: module (9, 9) starts at pixel (90, 90); only its top-left pixel is
        // read because a module has one color.
        int px = (x + 6) * 6, py = (y + 6) * 6;
        int rgb = resim.getRGB(px, py) == Color.BLACK.getRGB() ? Color.WHITE.getRGB() : Color.BLACK.getRGB();
        for (int j = 0; j < 6; j++) for (int i = 0; i < 6; i++) resim.setRGB(px + i, py + j, rgb);
    }

    @Test
    public void surumlerVeVeriModlari() throws WriterException {
        // Covers digits only, 40 digits in version 2, the uppercase, space, '-' and '/' set, and
        // arbitrary bytes.
        assertEquals("20261216", coz(qr("20261216", 1, ErrorCorrectionLevel.M, 0)));
        assertEquals("3141592653589793238462643383279502884197",
                coz(qr("3141592653589793238462643383279502884197", 2, ErrorCorrectionLevel.L, 3)));
        assertEquals("MOLA-VARDIYA 7/B", coz(qr("MOLA-VARDIYA 7/B", 1, ErrorCorrectionLevel.Q, 5)));
        assertEquals("Öğle vardiyası: Şükrü",
                coz(qr(bayt("Öğle vardiyası: Şükrü"), 2, ErrorCorrectionLevel.L, 6)));
    }

    @Test
    public void herSeviyeVeMaske() throws WriterException {
        // Versions 1 and 2 at 4 levels and 8 masks make 64 symbols, and the message names the
        // failing combination.
        for (int surum = 1; surum <= 2; surum++)
            for (ErrorCorrectionLevel seviye : ErrorCorrectionLevel.values())
                for (int maske = 0; maske < 8; maske++)
                    assertEquals(surum + " " + seviye + " " + maske, "K7",
                            coz(qr("K7", surum, seviye, maske)));
    }

    @Test
    public void reedSolomonOnarabildiginiOnarir() throws WriterException {
        // Sürüm 1-H: 17 düzeltme kelimesi, en çok 8 bozuk kelime onarılır.
        BufferedImage resim = qr("VRD-4821", 1, ErrorCorrectionLevel.H, 2);
        // Flips the 4×4 block of modules 9 to 12 in the middle of the 21-module symbol.
        for (int y = 9; y < 13; y++) for (int x = 9; x < 13; x++) ters(resim, x, y);
        // Biçim kelimesinin sol üstteki kopyası da bozulur; ikinci kopya okunur.
        for (int x = 0; x < 6; x++) ters(resim, x, 8);
        assertEquals("VRD-4821", coz(resim));

        // Sürüm 1-L: 7 düzeltme kelimesi, en çok 3 bozuk kelime; bu kadar bozulma onarılamaz.
        resim = qr("VRD-4821", 1, ErrorCorrectionLevel.L, 2);
        // The 8×8 block flips 64 modules, and the decoder must return null rather than throw.
        for (int y = 9; y < 17; y++) for (int x = 9; x < 17; x++) ters(resim, x, y);
        assertNull(coz(resim));
    }

    @Test
    public void donukSembolOkunur() throws WriterException {
        BufferedImage duz = qr("VARDIYA-4821", 2, ErrorCorrectionLevel.M, 4);
        // Version 2 is 25 modules plus 12 margin, so 37 × 6 = 222 px, and the canvas is 333; at
        // 33° the turned square needs at most 222 × √2 ≈ 314 px, so it still fits.
        int kenar = duz.getWidth() * 3 / 2;
        for (int aci : new int[]{90, 180, 270, 33}) {
            BufferedImage donuk = new BufferedImage(kenar, kenar, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = donuk.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, kenar, kenar);
            // Turning about the canvas center while the picture is drawn centered spins the symbol
            // in place.
            g.rotate(Math.toRadians(aci), kenar / 2.0, kenar / 2.0);
            g.drawImage(duz, (kenar - duz.getWidth()) / 2, (kenar - duz.getHeight()) / 2, null);
            g.dispose();
            assertEquals("açı " + aci, "VARDIYA-4821", coz(donuk));
        }
    }

    @Test
    public void kodsuzVeDarKareNullDoner() {
        byte[] gurultu = new byte[200 * 200];
        // A fixed seed gives the same noise on every run.
        new Random(7).nextBytes(gurultu);
        assertNull(QrCozucu.coz(gurultu, 200, 200));
        // 20 piksel genişlik: içinde kod olsa da bakılmaz.
        assertNull(QrCozucu.coz(new byte[20 * 100], 20, 100));
    }
}
