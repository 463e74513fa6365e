/*
 * Tests image loading, texture upload and media saving in MainActivity against small generated
 * images packed into a temporary zip that is added as an asset path. Two shadows intercept the
 * platform: Gl captures the pixel array passed to glTexImage2D, and Decoder can keep alpha on
 * decoded bitmaps. The @Before method launches the activity, writes the zip once per JVM, attaches
 * it and clears both shadows' static fields. As a result, every test sees the same assets and no
 * upload or alpha setting left over from an earlier test.
 */
package com.telbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowGLES20;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MediaTest extends AppTestBase {

    // Records the pixels that loadTexture uploads (registered in robolectric.properties).
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        /**
         * Static so a test can read it after the call; it is reset to null before each test, so
         * null means nothing was uploaded.
         */
        static int[] uploaded;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height,
                int border, int format, int type, Buffer pixels) {
            // Keeps the buffer's backing array, which requires the pixels to arrive as an
            // array-backed IntBuffer; any other buffer would throw.
            uploaded = ((IntBuffer) pixels).array();
        }
    }

    // Legacy graphics decode every image without alpha; this keeps it where a test asks
    // (registered in robolectric.properties).
    @Implements(BitmapFactory.class)
    public static class Decoder extends ShadowBitmapFactory {
        /**
         * Reset to false before each test, and only the listed-image test turns it on.
         */
        static boolean withAlpha;

        @Implementation
        protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
            // Delegates to Robolectric's own decoding, then marks the bitmap as having alpha when
            // asked. A null result passes through unchanged.
            Bitmap bitmap = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
            if (withAlpha && bitmap != null) {
                bitmap.setHasAlpha(true);
            }
            return bitmap;
        }
    }

    /**
     * Static so the zip is written once and reused by later tests; deleteOnExit removes it when
     * the JVM ends.
     */
    private static File assets;

    @Before
    public void startWithAssets() throws IOException {
        start();
        if (assets == null) {
            assets = File.createTempFile("media", ".apk");
            assets.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(assets))) {
                // Each size serves a case: 300x1 needs padding to 512, and 512x2 is already a
                // power of two. both.* checks that PNG wins over JPG, and atlas is stored at 6x3
                // but listed in the index at 5x2.
                put(zip, "wide.png", 300, 1);
                put(zip, "pot.jpg", 512, 2);
                put(zip, "both.png", 1, 1);
                put(zip, "both.jpg", 2, 2);
                put(zip, "atlas.png", 6, 3);
                // The index line gives the atlas a logical 5x2 size inside its stored 6x3 image.
                zip.putNextEntry(new ZipEntry("assets/" + ImageSizes.INDEX_FILE));
                zip.write("atlas 5 2\n".getBytes());
            }
        }
        // Attached again for every test, since Robolectric creates a fresh application per test.
        activity.getApplicationContext().getAssets().addAssetPath(assets.getPath());
        Gl.uploaded = null;
        Decoder.withAlpha = false;
    }

    /**
     * Entries go under assets/ so the asset manager finds them by bare name, such as wide.png.
     */
    private static void put(ZipOutputStream zip, String name, int width, int height) throws IOException {
        zip.putNextEntry(new ZipEntry("assets/" + name));
        zip.write(encode(width, height, name.endsWith(".png")));
    }

    /**
     * Only the top-left pixel is set, to opaque 0xFF112233, and the rest stays 0. The bitmap is
     * then encoded as PNG or as quality-100 JPEG.
     */
    private static byte[] encode(int width, int height, boolean png) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, 0xFF112233);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns logical width and height, then real width and height, for example 300, 1, 512, 1
     * after loading wide.
     */
    private static int[] sizes() {
        return new int[]{MainActivity.getWidth(), MainActivity.getHeight(), MainActivity.getRealWidth(),
                MainActivity.getRealHeight()};
    }

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void loadImageTriesPngThenJpg() {
        // both exists as PNG (1 wide) and as JPG (2 wide), so a width of 1 shows the PNG is tried
        // first. none exists in neither form, so loadImage returns null.
        assertEquals(1, MainActivity.loadImage("both").getWidth());
        assertEquals(512, MainActivity.loadImage("pot").getWidth());
        assertNull(MainActivity.loadImage("none"));
    }

    @Test
    public void loadTexturePadsToPowerOfTwoAndSwapsRedAndBlue() {
        // Texture ids are positive and, as the next load shows, rise by one per load.
        long id = MainActivity.loadTexture("wide");
        assertTrue(id > 0);
        assertArrayEquals(new int[]{300, 1, 512, 1}, sizes());
        assertEquals(512, Gl.uploaded.length);
        // The first pixel 0xFF112233 arrives as 0xFF332211: red and blue bytes are swapped while
        // alpha and green stay. Index 300 is the first padding pixel past the 300-wide image, and
        // it is 0.
        assertEquals(0xFF332211, Gl.uploaded[0]);
        assertEquals(0, Gl.uploaded[300]);
        // Robolectric's legacy graphics decode every image without alpha.
        assertNull(MainActivity.getAlpha("wide"));

        Gl.uploaded = null;
        // pot is already 512 wide, so its logical and real sizes match and no Buffer upload is
        // recorded.
        assertEquals(id + 1, MainActivity.loadTexture("pot"));
        assertArrayEquals(new int[]{512, 2, 512, 2}, sizes());
        assertNull(Gl.uploaded);
    }

    @Test
    public void listedImagesKeepTheirStoredSizeAndFailuresResetSizes() {
        // A listed image takes its logical size from the index (5x2) while its real size stays the
        // stored 6x3.
        assertTrue(MainActivity.loadTexture("atlas") > 0);
        assertArrayEquals(new int[]{5, 2, 6, 3}, sizes());
        // A missing image returns id 0 and zeroes all four sizes.
        assertEquals(0, MainActivity.loadTexture("none"));
        assertArrayEquals(new int[4], sizes());
        assertNull(MainActivity.getAlpha("none"));

        Decoder.withAlpha = true;
        // With alpha kept, getAlpha returns one byte per logical pixel, 5 * 2 = 10. The first byte
        // is the top-left pixel's alpha, 0xFF, and the next is the transparent pixel beside it.
        byte[] alpha = MainActivity.getAlpha("atlas");
        assertEquals(10, alpha.length);
        assertEquals((byte) 0xFF, alpha[0]);
        assertEquals(0, alpha[1]);
    }

    @Test
    public void savesPhotoAsJpegAndScansIt() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The file is named Game_ plus the last path segment with a .jpg extension. The bytes are
        // re-encoded: a PNG goes in, yet the file starts with the JPEG start marker FF D8.
        MainActivity.AndroidSaveToPhotos("levels/art/12", encode(3, 2, true));
        File file = new File(dir, "Game_12.jpg");
        byte[] saved = Files.readAllBytes(file.toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(saved, 2));
        assertEquals(3, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
        // After saving, the file is announced to the media scanner by broadcast.
        Intent scan = broadcasts().get(broadcasts().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());

        int sent = broadcasts().size();
        // For undecodable bytes, length 0 covers both an empty file and no file at all, and the
        // unchanged count shows no broadcast was sent.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable bytes give null, as on a device
        MainActivity.AndroidSaveToPhotos("levels/art/bad", new byte[]{1, 2, 3});
        assertEquals(0, new File(dir, "Game_bad.jpg").length());
        assertEquals(sent, broadcasts().size());
    }

    @Test
    public void savesMusicBytesUnchanged() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        // Music bytes are written exactly as given, under Game_ plus the last path segment with an
        // .mp3 extension, and are announced the same way.
        byte[] song = {73, 68, 51, 4, 0, -1};
        MainActivity.AndroidSaveToMusics("sounds/theme", song);
        File file = new File(dir, "Game_theme.mp3");
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(Uri.fromFile(file), broadcasts().get(broadcasts().size() - 1).getData());
    }
}
