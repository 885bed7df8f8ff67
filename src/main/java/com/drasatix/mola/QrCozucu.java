/*
 * Decodes a small QR symbol of 21 or 25 modules from a grayscale frame. coz binarizes the pixels
 * with ikiRenk, collects finder centres with konumKareleri, and tries triples of the strongest
 * centres through dene. dene assigns corner roles, estimates the grid size and samples a module
 * matrix with ornekle. izgaraCoz reads the format word, unmasks and unzigzags the codewords,
 * corrects them with ReedSolomon and parses the segments in veriOku. Each stage reports failure as
 * null, NaN or -1, and the first triple whose full decode succeeds is returned; apart from the
 * constant tables no state is shared between calls.
 */
package com.drasatix.mola;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sürüm 1-2 modelleri çözer. Adım adım:
 * ikili renk → konum kareleri → üç köşe → matris → biçim kodu → maske
 * → hata düzeltme (Reed-Solomon) → veri modları (sayı/harf/bayt).
 */
final class QrCozucu {

    private QrCozucu() {}

    /** data: 0-255 aralıklı tek kanallı parlaklık, satır-satır. Çözemezse null. */
    static String coz(byte[] data, int en, int boy) {
        // The smallest handled symbol has 21 modules per side, so a narrower frame cannot hold one
        // pixel per module and returns null at once. data must hold at least en*boy samples.
        if (en < 21 || boy < 21) return null;
        boolean[] dark = ikiRenk(data, en, boy);
        List<float[]> adaylar = konumKareleri(dark, en, boy);
        // konumKareleri returns candidates with the most repeated detections first, so capping at
        // six keeps the strongest and bounds the search to at most 20 triples. The loops try
        // unordered triples because dene assigns the corner roles itself.
        int n = Math.min(adaylar.size(), 6);
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++)
                for (int c = b + 1; c < n; c++) {
                    String sonuc = dene(dark, en, boy,
                            adaylar.get(a), adaylar.get(b), adaylar.get(c));
                    if (sonuc != null) return sonuc;
                }
        return null;
    }

    /** Aydınlanma artıklarına dayanıklı ikili renk (hareketli ortalama eşiği). */
    static boolean[] ikiRenk(byte[] data, int en, int boy) {
        // integral görüntü (uint16 yetmez; long ile)
        long[] integral = new long[(en + 1) * (boy + 1)];
        // The integral table has one extra zero row and column, so each cell is the running row
        // sum plus the cell above. This lets any box sum be read with four lookups.
        for (int y = 0; y < boy; y++) {
            long satir = 0;
            for (int x = 0; x < en; x++) {
                satir += data[y * en + x] & 0xFF;
                integral[(y + 1) * (en + 1) + (x + 1)] = integral[y * (en + 1) + (x + 1)] + satir;
            }
        }
        // Example: a 640x480 frame gives 480/10 = 48, while a 100x100 frame gives 10; anything
        // smaller is clamped to a radius of 8.
        int r = Math.max(8, Math.min(en, boy) / 10); // pencere yarıçapı
        boolean[] dark = new boolean[en * boy];
        for (int y = 0; y < boy; y++) {
            int y1 = Math.max(0, y - r), y2 = Math.min(boy, y + r + 1);
            for (int x = 0; x < en; x++) {
                int x1 = Math.max(0, x - r), x2 = Math.min(en, x + r + 1);
                // The window is clipped at the borders, so adet shrinks near edges and the mean
                // stays a true average of the pixels inside.
                long toplam = integral[y2 * (en + 1) + x2] - integral[y1 * (en + 1) + x2]
                        - integral[y2 * (en + 1) + x1] + integral[y1 * (en + 1) + x1];
                int adet = (x2 - x1) * (y2 - y1);
                int ortalama = (int) (toplam / adet);
                // Example: a local mean of 160 gives 160-10 = 150, and a mean of 64 gives 64-6 =
                // 58. The margin keeps flat, slightly noisy areas light instead of splitting them
                // into speckles.
                int esik = ortalama - Math.max(6, ortalama / 16);
                dark[y * en + x] = (data[y * en + x] & 0xFF) < esik;
            }
        }
        return dark;
    }

    /** 1:1:3:1:1 oranlı konum kareleri merkezleri [cx, cy, modülBoyu, sayaç]. */
    static List<float[]> konumKareleri(boolean[] dark, int en, int boy) {
        List<float[]> merkezler = new ArrayList<>();
        // Example: a 900-row frame scans every third row; frames of 599 rows or fewer scan every
        // row.
        int adim = Math.max(1, boy / 300); // büyük görüntülerde satır atla
        // durum holds the lengths of five alternating runs (dark, light, dark, light, dark);
        // gecerli is the run being counted, and even indices are dark.
        int[] durum = new int[5];
        for (int y = 0; y < boy; y += adim) {
            Arrays.fill(durum, 0);
            int gecerli = 0;
            for (int x = 0; x < en; x++) {
                if (dark[y * en + x]) {
                    if ((gecerli & 1) == 1) gecerli++;
                    durum[gecerli]++;
                } else {
                    if ((gecerli & 1) == 0) {
                        // A light pixel after the fifth run closes a dark-light-dark-light-dark
                        // sequence, which is then tested as a possible finder.
                        if (gecerli == 4) {
                            if (oran(durum) && merkezEkle(dark, en, boy, durum, y, x, merkezler)) {
                                Arrays.fill(durum, 0);
                                gecerli = 0;
                                continue;
                            }
                            // On a miss, the window slides by two runs: the last three runs become
                            // the first three, and the current light pixel starts run 3.
                            // Overlapping patterns are therefore still found.
                            durum[0] = durum[2]; durum[1] = durum[3];
                            durum[2] = durum[4]; durum[3] = 1; durum[4] = 0;
                            gecerli = 3;
                        } else durum[++gecerli]++;
                    } else durum[gecerli]++;
                }
            }
            // A row that ends inside the fifth dark run is tested with the frame width as the
            // column just past that run.
            if (gecerli == 4 && oran(durum)) merkezEkle(dark, en, boy, durum, y, en, merkezler);
        }
        // en çok sinyalli adaylar önce
        merkezler.sort((a, b) -> Float.compare(b[3], a[3]));
        return merkezler;
    }

    /**
     * Each run must be non-empty and the total at least 7. Every outer run must lie within
     * unit/1.5 of one unit, and the centre within three times that of three units. Example:
     * 4,4,12,4,4 gives unit 4 and tolerance 2.67, so it passes. 1,4,12,4,4 gives unit 3.57 and
     * tolerance 2.38; since |3.57-1| = 2.57, it fails.
     */
    private static boolean oran(int[] d) {
        int toplam = 0;
        for (int c : d) { if (c == 0) return false; toplam += c; }
        if (toplam < 7) return false;
        float birim = toplam / 7f;
        float tol = birim / 1.5f;
        return Math.abs(birim - d[0]) < tol && Math.abs(birim - d[1]) < tol
                && Math.abs(birim * 3 - d[2]) < 3 * tol
                && Math.abs(birim - d[3]) < tol && Math.abs(birim - d[4]) < tol;
    }

    private static boolean merkezEkle(boolean[] dark, int en, int boy, int[] d,
                                      int y, int sutunSonu, List<float[]> merkezler) {
        int toplamSayac = d[0] + d[1] + d[2] + d[3] + d[4];
        // sutunSonu is the column just past the fifth run, so stepping back over runs 4 and 3 and
        // half of run 2 reaches the middle of the centre run. Example: runs 4,4,12,4,4 ending at
        // 100 give 100-4-4-6 = 86.
        int x = (int) (sutunSonu - d[4] - d[3] - d[2] / 2.0f);
        // The column check refines y first, and the row check then runs on that refined row to
        // refine x. If either check fails, the method returns false, so the scanner slides its
        // window instead of resetting it.
        float yDik = dikeyKontrol(dark, en, boy, x, y, d[2], toplamSayac);
        if (Float.isNaN(yDik)) return false;
        float xYat = yatayKontrol(dark, en, x, (int) yDik, d[2], toplamSayac);
        if (Float.isNaN(xYat)) return false;
        float birim = toplamSayac / 7f;
        // A hit within one unit of a known centre, with a module size differing by at most max(1,
        // that size), is merged into it as a count-weighted running average. Otherwise a new
        // centre with count 1 is added.
        for (float[] m : merkezler) {
            if (Math.abs(yDik - m[1]) <= birim && Math.abs(xYat - m[0]) <= birim
                    && Math.abs(birim - m[2]) <= Math.max(1f, m[2])) {
                // mevcut tahminle birleştir (ortalama)
                float n = m[3];
                m[0] = (m[0] * n + xYat) / (n + 1);
                m[1] = (m[1] * n + yDik) / (n + 1);
                m[2] = (m[2] * n + birim) / (n + 1);
                m[3] = n + 1;
                return true;
            }
        }
        merkezler.add(new float[]{xYat, yDik, birim, 1});
        return true;
    }

    /**
     * The scan walks up from merkezY and then down from merkezY+1 in column x, counting the five
     * runs. The centre run's horizontal length hedef caps the other runs, and reaching the frame
     * edge rejects the hit. The vertical total must differ from the horizontal total by less than
     * 40%: for a total of 28, a difference of 11 passes and 12 fails. The result is the middle of
     * the vertical centre run.
     */
    private static float dikeyKontrol(boolean[] dark, int en, int boy, int x, int merkezY,
                                      int hedef, int toplamBoyut) {
        if (x < 0 || x >= en) return Float.NaN;
        int[] c = new int[5];
        int y = merkezY;
        while (y >= 0 && dark[y * en + x]) { c[2]++; y--; }
        if (y < 0) return Float.NaN;
        while (y >= 0 && !dark[y * en + x] && c[1] <= hedef) { c[1]++; y--; }
        if (y < 0 || c[1] > hedef) return Float.NaN;
        while (y >= 0 && dark[y * en + x] && c[0] <= hedef) { c[0]++; y--; }
        if (c[0] > hedef) return Float.NaN;
        y = merkezY + 1;
        while (y < boy && dark[y * en + x]) { c[2]++; y++; }
        if (y == boy) return Float.NaN;
        while (y < boy && !dark[y * en + x] && c[3] < hedef) { c[3]++; y++; }
        if (y == boy || c[3] >= hedef) return Float.NaN;
        while (y < boy && dark[y * en + x] && c[4] < hedef) { c[4]++; y++; }
        if (c[4] >= hedef) return Float.NaN;
        if (Math.abs(c[0] + c[1] + c[2] + c[3] + c[4] - toplamBoyut) * 5 >= toplamBoyut * 2)
            return Float.NaN;
        return oran(c) ? y - c[4] - c[3] - c[2] / 2.0f : Float.NaN;
    }

    /**
     * This mirrors dikeyKontrol along row y but with a tighter total check of under 20%. For a
     * total of 28, a difference of 5 passes and 6 fails. The result is the refined x centre. Both
     * callers pass a row and column inside the frame.
     */
    private static float yatayKontrol(boolean[] dark, int en, int merkezX, int y,
                                      int hedef, int toplamBoyut) {
        int[] c = new int[5];
        int x = merkezX;
        while (x >= 0 && dark[y * en + x]) { c[2]++; x--; }
        if (x < 0) return Float.NaN;
        while (x >= 0 && !dark[y * en + x] && c[1] <= hedef) { c[1]++; x--; }
        if (x < 0 || c[1] > hedef) return Float.NaN;
        while (x >= 0 && dark[y * en + x] && c[0] <= hedef) { c[0]++; x--; }
        if (c[0] > hedef) return Float.NaN;
        x = merkezX + 1;
        while (x < en && dark[y * en + x]) { c[2]++; x++; }
        if (x == en) return Float.NaN;
        while (x < en && !dark[y * en + x] && c[3] < hedef) { c[3]++; x++; }
        if (x == en || c[3] >= hedef) return Float.NaN;
        while (x < en && dark[y * en + x] && c[4] < hedef) { c[4]++; x++; }
        if (c[4] >= hedef) return Float.NaN;
        if (Math.abs(c[0] + c[1] + c[2] + c[3] + c[4] - toplamBoyut) * 5 >= toplamBoyut)
            return Float.NaN;
        return oran(c) ? x - c[4] - c[3] - c[2] / 2.0f : Float.NaN;
    }

    /** Üç konum karesiyle örnekleme dene: sürüm 1 (21) ve 2 (25). */
    private static String dene(boolean[] dark, int en, int boy,
                               float[] a, float[] b, float[] c) {
        // The three module sizes must each lie within 50% of their mean, so finders from
        // different-scale objects are not paired.
        float ort = (a[2] + b[2] + c[2]) / 3f;
        for (float[] k : new float[][]{a, b, c})
            if (Math.abs(k[2] - ort) > 0.5f * ort) return null; // modül boyu tutarsız
        // En uzun kenar hipotenüstür; karşısındaki kare sol üst köşedir.
        float d12 = uzaklik(a, b), d23 = uzaklik(b, c), d13 = uzaklik(a, c);
        // The corner opposite the longest of the three distances becomes the top-left finder.
        float[] solUst; float[] e1; float[] e2;
        if (d23 >= d12 && d23 >= d13) { solUst = a; e1 = b; e2 = c; }
        else if (d13 >= d23 && d13 >= d12) { solUst = b; e1 = a; e2 = c; }
        else { solUst = c; e1 = a; e2 = b; }
        // (e1 - solUst) × (e2 - solUst) işaretine göre e1 sağ üst, e2 sol alt olacak şekilde sırala
        float cz = (e1[0] - solUst[0]) * (e2[1] - solUst[1]) - (e1[1] - solUst[1]) * (e2[0] - solUst[0]);
        // In image coordinates with y pointing down, top-left at the origin, e1 at (1,0) and e2 at
        // (0,1) give cz = 1. A non-positive cz therefore means the two legs are swapped, so e1
        // ends up top-right and e2 bottom-left.
        if (cz <= 0) { float[] t = e1; e1 = e2; e2 = t; }
        float kenar1 = uzaklik(solUst, e1), kenar2 = uzaklik(solUst, e2);
        // The two legs must differ by at most 30% of the longer one, which rejects triples that do
        // not form a near-right isosceles shape.
        if (Math.abs(kenar1 - kenar2) > Math.max(kenar1, kenar2) * 0.3f) return null;

        // Finder centres sit 3.5 modules in from each edge, so a leg spans size-7 modules.
        // Example: legs of 140 px with 10 px modules give 14+7 = 21.
        int tahminBoyut = Math.round(((kenar1 / ort) + (kenar2 / ort)) / 2f) + 7;
        // Example: an estimate of 23 snaps to 21, so the candidates are 21, 25 and 17. 21 and 25
        // are tried in that order.
        int[] boyutAdaylari = {yuvarla(tahminBoyut), yuvarla(tahminBoyut) + 4, yuvarla(tahminBoyut) - 4};
        for (int boyut : boyutAdaylari) {
            if (boyut != 21 && boyut != 25) continue; // yalnız sürüm 1-2
            boolean[] matris = ornekle(dark, en, boy, solUst, e1, e2, boyut);
            if (matris == null) continue;
            String sonuc = izgaraCoz(matris, boyut);
            if (sonuc != null) return sonuc;
        }
        return null;
    }

    private static float uzaklik(float[] p, float[] s) {
        float dx = p[0] - s[0], dy = p[1] - s[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * This snaps a value to the form 4k+1. Example: 24 gives 25, 22 gives 21, 23 gives 21 and 21
     * stays 21.
     */
    private static int yuvarla(int v) { // QR boyutları 21,25,29,...
        if ((v & 0x03) == 0) return v + 1;
        if ((v & 0x03) == 2) return v - 1;
        if ((v & 0x03) == 3) return v - 2;
        return v;
    }

    /** Üç köşeden afin koordinat geçişiyle (top-left, top-right, bottom-left) örnekle. */
    static boolean[] ornekle(boolean[] dark, int en, int boy,
                             float[] tl, float[] tr, float[] bl, int boyut) {
        boolean[] m = new boolean[boyut * boyut];
        // u and v are 0 at the top-left finder's centre module (index 3) and 1 at index boyut-4,
        // matching the finder centres. The mapping is affine, so perspective tilt is not modelled.
        float dim = boyut - 7f; // örnek merkezleri arası uzaklık (köşe merkezleri arası)
        for (int y = 0; y < boyut; y++) {
            for (int x = 0; x < boyut; x++) {
                float u = (x + 0.5f - 3.5f) / dim;
                float v = (y + 0.5f - 3.5f) / dim;
                float fx = tl[0] + (tr[0] - tl[0]) * u + (bl[0] - tl[0]) * v;
                float fy = tl[1] + (tr[1] - tl[1]) * u + (bl[1] - tl[1]) * v;
                int px = Math.round(fx), py = Math.round(fy);
                // A one-pixel margin is needed for the neighbour vote. Any sample outside it
                // rejects this size for the whole triple.
                if (px < 1 || py < 1 || px >= en - 1 || py >= boy - 1) return null;
                // merkez iki kat, dört komşu birer kat sayılır (gürültüye dayanıklı)
                int merkez = py * en + px;
                // A vote of at least 3 means a dark centre needs one dark neighbour, while a light
                // centre needs three of its four neighbours to be dark.
                int karanlık = dark[merkez] ? 2 : 0;
                if (dark[merkez - 1]) karanlık++;
                if (dark[merkez + 1]) karanlık++;
                if (dark[(py - 1) * en + px]) karanlık++;
                if (dark[(py + 1) * en + px]) karanlık++;
                m[y * boyut + x] = karanlık >= 3;
            }
        }
        return m;
    }

    /** Matristen veriyi oku: biçim kodu → maske kaldır → zikzak → RS düzelt → modlar. */
    static String izgaraCoz(boolean[] m, int boyut) {
        // The five format bits carry the error level in the top two bits and the mask pattern in
        // the low three.
        int bicim = bicimOku(m, boyut);
        if (bicim < 0) return null;
        int hataSeviye = bicim >> 3; // 01=L, 00=M, 11=Q, 10=H
        int maske = bicim & 0x07;
        int version = (boyut - 17) / 4; // 1 veya 2
        boolean[] ayrik = islevAlanlari(boyut, version);
        byte[] kodlar = new byte[TOPLAM[version - 1]];
        int bit = 0, bitDeger = 0, sayac = 0;
        boolean yukari = true;
        // Columns are read in pairs from right to left. For 21 the pairs are 20/19 down to 8/7,
        // then 5/4, 3/2 and 1/0, because skipping column 6 shifts every later pair left by one.
        for (int sag = boyut - 1; sag > 0; sag -= 2) {
            if (sag == 6) sag--; // dikey zamanlama sütunu atlanır
            for (int i = 0; i < boyut; i++) {
                // Direction alternates per pair, starting upward from the bottom row, and each row
                // reads the right column before the left.
                int y = yukari ? boyut - 1 - i : i;
                for (int dx = 0; dx < 2; dx++) {
                    int x = sag - dx;
                    if (ayrik[y * boyut + x]) continue; // işlev bölgesi
                    boolean degerBit = m[y * boyut + x] ^ maskeli(maske, y, x);
                    bitDeger = (bitDeger << 1) | (degerBit ? 1 : 0);
                    bit++;
                    if (bit == 8) {
                        // Bits are packed most significant first. Whole bytes beyond the expected
                        // count are dropped, and trailing bits that do not fill a byte are never
                        // stored.
                        if (sayac < kodlar.length) kodlar[sayac++] = (byte) bitDeger;
                        bit = 0; bitDeger = 0;
                    }
                }
            }
            yukari = !yukari;
        }
        // The unmasked data area must yield exactly the expected number of codewords for this
        // size.
        if (sayac != kodlar.length) return null;
        // VERI is indexed by the two level bits and then the version, and the error-correction
        // count is the remainder of TOPLAM. Example: version 1 with level bits 01 gives 19 data
        // and 7 correction codewords.
        int veriKelime = VERI[hataSeviye][version - 1];
        int ecKelime = kodlar.length - veriKelime;
        int[] hamKelimeler = new int[kodlar.length];
        for (int i = 0; i < kodlar.length; i++) hamKelimeler[i] = kodlar[i] & 0xFF;
        if (!ReedSolomon.duzelt(hamKelimeler, ecKelime)) return null;
        return veriOku(hamKelimeler, veriKelime, version);
    }

    /**
     * This returns true where the pattern flips a module. izgaraCoz XORs that result with the
     * sampled module to recover the bit.
     */
    private static boolean maskeli(int desen, int satir, int sutun) {
        switch (desen) {
            case 0: return ((satir + sutun) & 1) == 0;
            case 1: return (satir & 1) == 0;
            case 2: return sutun % 3 == 0;
            case 3: return (satir + sutun) % 3 == 0;
            case 4: return (((satir / 2) + (sutun / 3)) & 1) == 0;
            case 5: return ((satir * sutun) % 2 + (satir * sutun) % 3) == 0;
            case 6: return ((((satir * sutun) % 2 + (satir * sutun) % 3) & 1) == 0);
            default: return ((((satir + sutun) % 2) + (satir * sutun) % 3) & 1) == 0;
        }
    }

    /** İşlev bölgeleri: zamanlama, üç konum karesi (ayraçlarıyla), biçim şeritleri, hizalama. */
    private static boolean[] islevAlanlari(int boyut, int version) {
        // Cells marked true are excluded from the data read. They cover rows and columns 0-8 at
        // the top-left, the 8x9 and 9x8 corner blocks, the timing lines in row and column 6, and
        // for version 2 the 5x5 block at 16..20.
        boolean[] a = new boolean[boyut * boyut];
        kare(a, boyut, 0, 0, 9, 9);                  // üst-sol + ayraç + biçim şeridi
        kare(a, boyut, boyut - 8, 0, 8, 9);          // üst-sağ
        kare(a, boyut, 0, boyut - 8, 9, 8);          // alt-sol
        kare(a, boyut, 6, 9, 1, boyut - 17);         // dikey zamanlama
        kare(a, boyut, 9, 6, boyut - 17, 1);         // yatay zamanlama
        if (version == 2) kare(a, boyut, 16, 16, 5, 5); // hizalama merkezi
        return a;
    }

    /**
     * Here en and boy are the rectangle's width and height, starting at column x and row y.
     */
    private static void kare(boolean[] a, int boyut, int x, int y, int en, int boy) {
        for (int j = y; j < y + boy; j++)
            for (int i = x; i < x + en; i++) a[j * boyut + i] = true;
    }

    /** İki kopyadan oluşan 15 bitlik biçim kodunu çöz (en çok 3 hata düzeltme). */
    static int bicimOku(boolean[] m, int b) {
        // The first copy is read around the top-left finder: row 8 columns 0-5, 7 and 8, then
        // column 8 rows 7 and 5 down to 0. The second copy is read from column 8 rows b-1 to b-7,
        // then row 8 columns b-8 to b-1. Both are read most significant bit first.
        int kopya1 = 0;
        for (int i = 0; i < 6; i++) kopya1 = bit(kopya1, m, b, i, 8);
        kopya1 = bit(kopya1, m, b, 7, 8);
        kopya1 = bit(kopya1, m, b, 8, 8);
        kopya1 = bit(kopya1, m, b, 8, 7);
        for (int i = 5; i >= 0; i--) kopya1 = bit(kopya1, m, b, 8, i);
        int kopya2 = 0;
        for (int i = b - 1; i >= b - 7; i--) kopya2 = bit(kopya2, m, b, 8, i);
        for (int i = b - 8; i < b; i++) kopya2 = bit(kopya2, m, b, i, 8);
        // All 32 valid words are compared with both copies. The closest one wins if its distance
        // is at most 3, and among ties the lowest value is kept. If no word is that close, -1 is
        // returned.
        int enIyi = -1, enAz = 4;
        for (int v = 0; v < 32; v++) {
            int kod = bicimKodu(v);
            int mesafe = Math.min(Integer.bitCount(kod ^ kopya1), Integer.bitCount(kod ^ kopya2));
            if (mesafe < enAz) { enAz = mesafe; enIyi = v; }
        }
        return enIyi;
    }

    private static int bit(int deger, boolean[] m, int b, int x, int y) {
        return (deger << 1) | (m[y * b + x] ? 1 : 0);
    }

    /** 5 veri bitine 10 BCH düzeltme biti + 0x5412 maskesi. */
    static int bicimKodu(int v) {
        // This takes the remainder of v<<10 divided by the 11-bit generator 0x537, working from
        // bit 14 down to bit 10. It appends that remainder and XORs with 0x5412. Example: v = 0
        // leaves a remainder of 0, so the word is 0x5412.
        int temiz = v << 10, kalan = temiz;
        for (int i = 14; i >= 10; i--)
            if ((kalan & (1 << i)) != 0) kalan ^= 0x537 << (i - 10); // 10100110111
        return (temiz | kalan) ^ 0x5412;
    }

    /** Veri kelimesi sayıları: satır biçim kodundaki hata seviyesi (M, L, H, Q), sütun sürüm (1, 2). */
    private static final int[][] VERI = {
            {16, 28}, {19, 34}, {9, 16}, {13, 22}
    };
    private static final int[] TOPLAM = {26, 44};

    /** Bit akışından veri çöz: sayı (1), harf (2), bayt (4). */
    private static String veriOku(int[] s, int veriKelime, int version) {
        // Bitler exposes only the data codewords, so correction bytes are never parsed as content.
        Bitler bit = new Bitler(s, veriKelime);
        StringBuilder sb = new StringBuilder();
        while (bit.kalan() >= 4) {
            int mod = bit.oku(4);
            // Mode 0 ends the stream; any padding after it is ignored.
            if (mod == 0) break;
            if (mod == 1) { // sayı
                int n = bit.oku(10);
                // Digits come in groups of three per 10 bits, with a trailing pair in 7 bits or a
                // single digit in 4. Out-of-range values return null. Example: 0001111011 gives
                // 123, so "123" is appended.
                while (n >= 3) {
                    if (bit.kalan() < 10) return null;
                    int v = bit.oku(10);
                    if (v > 999) return null;
                    sb.append(String.format(Locale.ROOT, "%03d", v));
                    n -= 3;
                }
                if (n == 2) { if (bit.kalan() < 7) return null; int v = bit.oku(7);
                    if (v > 99) return null; sb.append(String.format(Locale.ROOT, "%02d", v)); }
                else if (n == 1) { if (bit.kalan() < 4) return null; int v = bit.oku(4);
                    if (v > 9) return null; sb.append(v); }
            } else if (mod == 2) { // harf
                int n = bit.oku(9);
                while (n >= 2) {
                    if (bit.kalan() < 11) return null;
                    // Each 11-bit value encodes 45*first+second. Example: "AC" is 10*45+12 = 462,
                    // and 462/45 = 10 and 462%45 = 12 map back to 'A' and 'C'.
                    int v = bit.oku(11);
                    if (v >= 45 * 45) return null;
                    sb.append(HARF_RAKAM.charAt(v / 45)).append(HARF_RAKAM.charAt(v % 45));
                    n -= 2;
                }
                if (n == 1) { if (bit.kalan() < 6) return null;
                    int v = bit.oku(6);
                    if (v >= 45) return null;
                    sb.append(HARF_RAKAM.charAt(v)); }
            } else if (mod == 4) { // bayt
                int n = bit.oku(8);
                // The whole byte payload must fit in the remaining data bits before any byte is
                // read.
                if (bit.kalan() < n * 8) return null;
                byte[] b = new byte[n];
                for (int i = 0; i < n; i++) b[i] = (byte) bit.oku(8);
                sb.append(new String(b, StandardCharsets.UTF_8)); // UTF-8 varsayılan
            } else return null; // Kanji vb. — desteklenmiyor
        }
        // An empty result counts as a failure, so coz moves on to the next triple.
        return sb.length() == 0 ? null : sb.toString();
    }

    private static final String HARF_RAKAM =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /**
     * Bitler is a most-significant-bit-first reader over the first son bits of the codeword array.
     * konum is the next bit index, and bits past son read as zero.
     */
    private static final class Bitler {
        private final int[] kod;
        private final int son;
        private int konum = 0;

        Bitler(int[] kod, int veriKelime) { this.kod = kod; this.son = veriKelime * 8; }
        int kalan() { return son - konum; }
        int oku(int adet) {
            int v = 0;
            for (int i = 0; i < adet; i++, konum++) {
                v <<= 1;
                if (konum < son && ((kod[konum >> 3] >> (7 - (konum & 7))) & 1) == 1) v |= 1;
            }
            return v;
        }
    }

    /** GF(256) üzerinde Reed-Solomon hata düzeltme (anahtar denklem çözücüsü). */
    static final class ReedSolomon {
        /**
         * EXP is filled twice over so that LOG[a]+LOG[b], which is at most 508, indexes it without
         * a modulo.
         */
        private static final int[] EXP = new int[512], LOG = new int[256];
        static {
            int x = 1;
            for (int i = 0; i < 255; i++) {
                EXP[i] = x; LOG[x] = i;
                // x is doubled each step and reduced with 0x011D once it reaches 256, so EXP lists
                // successive powers of 2 and LOG inverts them.
                if ((x <<= 1) >= 256) x ^= 0x011D;
            }
            for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
        }
        private static int carp(int a, int b) {
            return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
        }
        /**
         * The divisor must be non-zero. The callers pass bayat, which starts at 1 and is only
         * replaced by a non-zero delta, and payda, which is checked beforehand.
         */
        private static int bol(int a, int b) {
            return a == 0 ? 0 : EXP[(LOG[a] + 255 - LOG[b]) % 255];
        }

        /**
         * c is corrected in place and holds the highest-degree coefficient first. Each syndrome j
         * uses Horner's rule to evaluate the polynomial at EXP[j]. If all syndromes are zero, c is
         * left untouched and true is returned.
         */
        static boolean duzelt(int[] c, int ecKelime) {
            int n = c.length;
            int[] sendrom = new int[ecKelime];
            boolean hata = false;
            for (int j = 0; j < ecKelime; j++) {
                int toplam = 0;
                for (int i = 0; i < n; i++)
                    toplam = carp(toplam, EXP[j]) ^ c[i];
                sendrom[j] = toplam;
                if (toplam != 0) hata = true;
            }
            if (!hata) return true; // hatasız

            // Berlekamp–Massey
            int[] lambda = new int[ecKelime + 1], b = new int[ecKelime + 1];
            // lambda is the error locator being built and b is its copy from the last length
            // change. L is its current degree, m is the shift since that change, and bayat is the
            // discrepancy recorded then.
            lambda[0] = 1; b[0] = 1;
            int L = 0, m = 1, bayat = 1;
            for (int r = 0; r < ecKelime; r++) {
                int delta = sendrom[r];
                for (int i = 1; i <= L; i++)
                    delta ^= carp(lambda[i], sendrom[r - i]);
                if (delta != 0) {
                    int[] eski = lambda.clone();
                    int kat = bol(delta, bayat);
                    for (int i = 0; i + m <= ecKelime; i++)
                        lambda[i + m] ^= carp(kat, b[i]);
                    if (2 * L <= r) { L = r + 1 - L; b = eski; bayat = delta; m = 1; }
                    else m++;
                } else m++;
            }
            // A locator of degree above ecKelime/2 cannot be solved from this many syndromes, so
            // the word is rejected.
            if (2 * L > ecKelime) return false;

            // omega = (sendrom * lambda) mod x^(2t)
            int[] omega = new int[ecKelime];
            // omega keeps only the terms below degree ecKelime of syndromes times lambda, as the
            // evaluator used for error magnitudes.
            for (int i = 0; i < ecKelime; i++)
                for (int j = 0; j <= i && j <= L; j++)
                    omega[i] ^= carp(lambda[j], sendrom[i - j]);

            // Chien araması: lambda kökleri -> katsayı indeksleri
            int bulunan = 0;
            for (int i = 0; i < n; i++) {
                // Position i has degree n-1-i, so tersX is the inverse of that position's locator.
                // A zero of lambda at tersX marks an error at i.
                int tersX = EXP[(255 - ((n - 1 - i) % 255)) % 255];
                int deger = 0, tp = 1;
                for (int j = 0; j <= L; j++) { deger ^= carp(lambda[j], tp); tp = carp(tp, tersX); }
                if (deger != 0) continue;
                int pay = 0, px = 1;
                for (int j = 0; j < ecKelime; j++) { pay ^= carp(omega[j], px); px = carp(px, tersX); }
                int payda = 0; px = 1;
                // In characteristic 2, the formal derivative keeps only the odd-degree terms. px
                // runs as tersX to the power j-1.
                for (int j = 1; j <= L; j++, px = carp(px, tersX))
                    if ((j & 1) == 1) payda ^= carp(lambda[j], px);
                if (payda == 0) return false;
                // The magnitude is omega over the derivative, multiplied by the locator itself,
                // because the syndromes start at power 0.
                c[i] ^= carp(EXP[((n - 1 - i) % 255)], bol(pay, payda));
                bulunan++;
            }
            // The number of roots found must equal the locator's degree, or the errors exceed what
            // can be located.
            if (bulunan != L) return false; // düzeltme kapasitesini aşan hata
            // son doğrulama: düzeltilmiş kelimeler artık sendromu 0 vermeli
            for (int j = 0; j < ecKelime; j++) {
                int t = 0;
                for (int i = 0; i < n; i++) t = carp(t, EXP[j]) ^ c[i];
                if (t != 0) return false;
            }
            return true;
        }
    }
}
