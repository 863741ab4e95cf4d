/*
 * Shows a check-in QR code rebuilt from the clock and a random UUID made once per activity
 * instance. onCreate draws it once, onResume starts a five-second timer that reposts itself and
 * calls createCode, and onPause cancels that timer. createCode joins a version byte, a device-type
 * byte, a derived key id, a minute-aligned timestamp and an 89-byte derived payload. It appends
 * the first four bytes of their SHA-256, encodes the result with Z85 and hands the string to
 * showQrCode. Both derived parts are seeded with the UUID and the minute, so one instance gives
 * one code per minute, and lastTimestamp skips the rebuild until the minute changes.
 */
package digital.selfdefense.lucia;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.WriterException;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends AppCompatActivity {
    Handler handler = new Handler();
    /**
     * Holds the timer task created in onResume so that onPause can remove that same instance; each
     * resume replaces it.
     */
    Runnable runnable;
    final int delay = 5000; // 5000 milliseconds == 5 seconds
    /**
     * Minute-aligned seconds of the last code built; starting at 0 lets the first call build a
     * code.
     */
    long lastTimestamp = 0;
    /**
     * A recreated activity gets a new UUID, so its key id and payload differ even within the same
     * minute.
     */
    UUID randomTemporaryUuid = UUID.randomUUID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(R.string.banner_checkin);

        // Draws right away, because the timer posted in onResume first fires only after the delay.
        createCode();
    }

    @Override
    protected void onResume() {
        // The task reposts itself before building, so the five-second cycle continues even when
        // createCode returns early; about twelve runs fall in each minute, and only the first one
        // after the minute changes builds and shows a new code.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                handler.postDelayed(runnable, delay);
                createCode();
            }
        }, delay);

        super.onResume();
    }

    // If onPause() is not included the threads will double up when you
    // reload the activity

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    protected void createCode() {
        // Generate the various parts of the code
        // magic byte
        byte[] version = new byte[]{3}; // 3rd time's the charm

        byte[] deviceType = new byte[]{1}; // user/device

        // Time
        long timestamp = (System.currentTimeMillis() / 1000 / 60) * 60; // 60 sec == 1 min
        // The timestamp is in seconds floored to a whole minute: 125000 ms gives 125 s, then 2
        // min, then 120. The bytes are little-endian, so the first four are the low 32 bits; 120
        // gives 78 00 00 00.
        byte[] timestampBytes = Arrays.copyOfRange(longToBytesLE(timestamp), 0, 4); // first 4 bytes is 136 years

        // Same UUID and minute always give the same byte, because generateRandomBytes is a
        // deterministic HMAC chain over this seed.
        byte[] keyId = generateRandomBytes(1, "lucia:code:part:keyId:uuid-"+randomTemporaryUuid.toString()+":ts-"+timestamp);

        byte[] randomPayload = generateRandomBytes(89, "lucia:code:part:randomPayload:uuid-"+randomTemporaryUuid.toString()+":ts-"+timestamp);

        // Glop it all together
        byte[] partialCode = new byte[1 + 1 + keyId.length + 4 + randomPayload.length]; // magic byte, device type byte, keyId.length, Unix timestamp = 4 bytes, 89 random bytes
        // Later runs in the same minute would rebuild an identical code, so they stop here and the
        // shown QR stays as it is.
        if(lastTimestamp == timestamp){
            // Our previous loop has the same code
            // Pause the runnable and don't do anything else.
            return;
        }
        // Set before the checksum step, so a failed digest is not retried until the next minute.
        lastTimestamp = timestamp;

        // Layout of the 96 bytes: version at 0, device type at 1, key id at 2, timestamp at 3..6,
        // payload at 7..95.
        System.arraycopy(version, 0, partialCode, 0, 1);
        System.arraycopy(deviceType, 0, partialCode, 1, 1);
        System.arraycopy(keyId, 0, partialCode, 1 + 1, keyId.length);
        System.arraycopy(timestampBytes, 0, partialCode, (1 + 1 + keyId.length), timestampBytes.length);
        System.arraycopy(randomPayload, 0, partialCode, (1 + 1 + keyId.length + timestampBytes.length), randomPayload.length);

        // Calculate 4-byte checksum
        byte[] checksum = new byte[4];
        boolean checksumOK = false;

        try {
            MessageDigest sha256digest = MessageDigest.getInstance("SHA-256");
            sha256digest.update(partialCode);
            byte[] sha256digestBytes = sha256digest.digest();
            // Only the first four of the 32 digest bytes are kept as the checksum.
            System.arraycopy(sha256digestBytes, 0, checksum, 0, 4);
            checksumOK = true;
        } catch (NoSuchAlgorithmException e) {
            // This is bad...
            e.printStackTrace();
        }

        if(!checksumOK) return;


        // Glop to it together with the checksum
        byte[] fullCode = new byte[partialCode.length + checksum.length];
        // fullCode is 100 bytes: the 96-byte body followed by its 4-byte checksum.
        System.arraycopy(partialCode, 0, fullCode, 0, partialCode.length);
        System.arraycopy(checksum, 0, fullCode, partialCode.length, checksum.length);

        String finalCode = Z85.encode(fullCode);

        // Let's send out the code to be displayed as QR code and text
        showQrCode(finalCode);

        // Log the bytes in a human readable way
        String humanReadableRepresentation = "{\n";
        humanReadableRepresentation += "version: "+ bytesToHex(version) +"\n";
        humanReadableRepresentation += "deviceType: "+ bytesToHex(deviceType) +"\n";
        humanReadableRepresentation += "keyId: "+ bytesToHex(keyId) +"\n";
        humanReadableRepresentation += "timestamp: "+ bytesToHex(timestampBytes) +"\n";
        humanReadableRepresentation += "randomPayload: "+ bytesToHex(randomPayload) +"\n";
        humanReadableRepresentation += "checksum: "+ bytesToHex(checksum) +"\n";
        humanReadableRepresentation += "code: "+finalCode+"\n";
        humanReadableRepresentation += "}";

        Log.i("Lucia Code", humanReadableRepresentation);
    }

    /**
     * Derives a first key as HMAC-SHA256 of the counter 0 keyed with the seed, then concatenates
     * HMAC-SHA256 blocks of counters 1, 2, … under that key and cuts the result to length.
     */
    protected byte[] generateRandomBytes(int length, String seed){
        try {
            byte[] hmacKey = hmac("HmacSHA256", seed.getBytes(), intToBytesBE(0));

            byte[] key = new byte[]{};

            // Each block is 32 bytes, so length/4+1 blocks always give more than enough: 89 needs
            // 23 blocks (736 bytes), and 1 needs a single 32-byte block.
            for (int i = 1; i <= length/4 + 1; i++) {
                byte[] digestI = hmac("HmacSHA256", hmacKey, intToBytesBE(i));
                byte[] newKey = new byte[key.length + digestI.length];
                // copy bytes from A
                System.arraycopy(key, 0, newKey, 0, key.length);
                // copy bytes from B right after those of A
                System.arraycopy(digestI, 0, newKey, key.length, digestI.length);

                key = newKey;
            }

            // Truncate
            return Arrays.copyOfRange(key, 0, length);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // fall back to all-zero bytes below
        }
            byte[] onlyzeroes = new byte[length];

            for (int i = 0; i < length; i++) {
                onlyzeroes[i] = 0;
            }
            return onlyzeroes;
    }
    public static byte[] hmac(String algorithm, byte[] key, byte[] message)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Throws NoSuchAlgorithmException if the platform lacks the named MAC and
        // InvalidKeyException if init rejects the key.
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(message);
    }

    protected void showQrCode(String codeStr) {
        QRGEncoder qrgEncoder;
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);

        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Sized to three quarters of the shorter screen side: on a 1080×1920 display, 1080 * 3 / 4
        // = 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;

        qrgEncoder = new QRGEncoder(codeStr, null, "TEXT_TYPE", smallerDimension);

        Bitmap qrBits;
        ImageView qrImage = findViewById(R.id.imageView2);

        try {
            // On WriterException the ImageView keeps whatever bitmap it showed before.
            qrBits = qrgEncoder.encodeAsBitmap();
            qrImage.setImageBitmap(qrBits);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0..255 so the nibble indexes stay in
            // range: 0xA5 gives 165, 165 >>> 4 = 10 → 'A', 165 & 0x0F = 5 → '5'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static byte[] intToBytesBE(int myInteger){
        // Most significant byte first: 1 becomes 00 00 00 01. These are the HMAC counter messages.
        return new byte[]{
                (byte) ((myInteger >> 24) & 0xFF),
                (byte) ((myInteger >> 16) & 0xFF),
                (byte) ((myInteger >> 8) & 0xFF),
                (byte) ((myInteger >> 0) & 0xFF)
        };
    }

    private static byte[] longToBytesLE(long myLong){
        // Least significant byte first, the reverse of intToBytesBE, which makes a prefix of the
        // array the low-order bytes.
        return new byte[] {
                (byte)(myLong >> 0 &  0xFF),
                (byte)(myLong >> 8 &  0xFF),
                (byte)(myLong >> 16 & 0xFF),
                (byte)(myLong >> 24 & 0xFF),
                (byte)(myLong >> 32 & 0xFF),
                (byte)(myLong >> 40 & 0xFF),
                (byte)(myLong >> 48 & 0xFF),
                (byte)(myLong >> 56 & 0xFF)
        };
    }

    /**
     * Uppercase hex digits indexed by nibble value 0..15.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
}
