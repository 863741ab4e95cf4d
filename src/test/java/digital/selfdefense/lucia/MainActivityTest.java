/*
 * Robolectric tests of MainActivity that read back what it logs under the "Lucia Code" tag and
 * check it against the screen. They cover the title and QR image, the byte layout and SHA-256
 * checksum of the code, that the QR decodes to the logged code, and that refreshes happen only
 * after the timestamp changes and stop after pause. The helpers parse the newest log entry's
 * "name: value" lines and its hex strings, so each test relies on the activity logging one entry
 * per code.
 */
package digital.selfdefense.lucia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static List<ShadowLog.LogItem> codeLogs() {
        return ShadowLog.getLogsForTag("Lucia Code");
    }

    /** The value of one "name: value" line of the last logged code. */
    private static String field(String name) {
        // Only the newest entry is read, so after a refresh the fields come from the latest code;
        // an empty log throws IndexOutOfBoundsException.
        String log = codeLogs().get(codeLogs().size() - 1).msg;
        for (String line : log.split("\n")) {
            // Matching on "name: " with the colon keeps a field from also matching a longer name
            // that starts with it.
            if (line.startsWith(name + ": ")) return line.substring(name.length() + 2);
        }
        throw new AssertionError(name + " is not in " + log);
    }

    private static byte[] hex(String hex) {
        // Two hex digits make one byte: "03" gives 3, and "ff" parses to 255, which the cast turns
        // into -1; an odd last digit is dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void startShowsTheCheckInScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(activity.getString(R.string.banner_checkin), activity.getSupportActionBar().getTitle());
        ImageView qrImage = activity.findViewById(R.id.imageView2);
        assertNotNull(((BitmapDrawable) qrImage.getDrawable()).getBitmap());
    }

    @Test
    public void logsTheZ85OfTheCodeFields() throws Exception {
        Robolectric.setupActivity(MainActivity.class);

        assertEquals("03", field("version"));
        assertEquals("01", field("deviceType"));
        // The hex fields are joined in this order, which the assertion below requires to come to
        // 96 bytes.
        byte[] partialCode = hex(field("version") + field("deviceType") + field("keyId")
                + field("timestamp") + field("randomPayload"));
        assertEquals(96, partialCode.length);
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(partialCode);
        byte[] checksum = hex(field("checksum"));
        // The checksum must equal the first 4 bytes of SHA-256 over those 96 bytes.
        assertArrayEquals(Arrays.copyOf(sha256, 4), checksum);

        // Appending the checksum gives 100 bytes, a multiple of 4, which Z85 turns into 100 / 4 *
        // 5 = 125 characters.
        byte[] fullCode = Arrays.copyOf(partialCode, 100);
        System.arraycopy(checksum, 0, fullCode, 96, 4);
        assertEquals(125, field("code").length());
        assertEquals(Z85.encode(fullCode), field("code"));
    }

    @Test
    public void showsTheLoggedCodeAsQr() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
        assertEquals(240, bitmap.getWidth()); // 3/4 of 320x470
        assertEquals(240, bitmap.getHeight());
        int[] pixels = new int[240 * 240];
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        // ZXing binarizes the ARGB pixels and decodes the QR code back to text, which must match
        // the logged code.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        assertEquals(field("code"), new QRCodeReader().decode(image).getText());
    }

    @Test
    public void refreshesOnceTheMinuteChangesAndStopsOnPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(1, codeLogs().size());

        // Waiting one delay while the timestamp is unchanged must not log a new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.delay));
        assertEquals(1, codeLogs().size());

        activity.lastTimestamp = 0; // stands for a new minute
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.delay));
        assertEquals(2, codeLogs().size());

        // After pause, no refresh runs, even across three delays with a changed timestamp.
        controller.pause();
        activity.lastTimestamp = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.delay * 3));
        assertEquals(2, codeLogs().size());
    }
}
