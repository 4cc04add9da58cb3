/*
 * Exercises LightCodeRecognition under Robolectric: camera characteristics are built through the
 * shadow, capture builders start from empty metadata, and frames are fake 8x12 luminance images.
 * The camera tests check what Camera2LCCamera writes into a builder for modes 0 and 1, and when it
 * returns null instead. The recognition tests feed frames through one instance, so its state
 * across calls (repeat suppression, per-model call counting) is what is checked. Device models are
 * switched with ShadowBuild.setModel before an instance is created.
 */
package sdk.itri.com.itrisdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.Image;
import android.util.Range;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class LightCodeRecognitionTest {

    // The worked example of the code's comments: 4000x3000, max zoom 8, ISO 100-6400, up to 100 ms.
    private static CameraCharacteristics camera(Range<Long> exposure, float maxZoom, Range<Integer>... fps) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(ch);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 6400));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposure);
        // The varargs array is stored as is, so the ranges are listed in the order the tests pass
        // them and any range selection is made over that order.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        return ch;
    }

    private static CameraCharacteristics camera() {
        return camera(new Range<>(1000L, 100_000_000L), 8f, new Range<>(30, 30));
    }

    private static CaptureRequest.Builder builder() {
        // Empty metadata means every key reads null until the code under test sets it, so a null
        // crop region later shows the call left it unset.
        return new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", null);
    }

    /** A 8x12 luminance frame as an ImageReader gives it: '1' marks a bright row, '0' a dark one. */
    private static Image frame(String rows) {
        // Row-major 8 columns by 12 rows; rows needs at least 12 characters or charAt throws.
        byte[] bytes = new byte[8 * 12];
        for (int i = 0; i < bytes.length; i++) {
            // i / 8 is the row, so every pixel in a row gets the same value; for example i = 17
            // lies in row 2 and takes rows.charAt(2).
            bytes[i] = (byte) (rows.charAt(i / 8) == '1' ? 220 : 20);
        }
        Image.Plane plane = new Image.Plane() {
            // Stride 8 with pixel stride 1 describes a tightly packed plane with no padding,
            // matching the byte array exactly.
            @Override public int getRowStride() { return 8; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
        return new Image() {
            // 35 is the value of ImageFormat.YUV_420_888, but only the luminance plane is
            // supplied.
            @Override public int getFormat() { return 35; }
            @Override public int getWidth() { return 8; }
            @Override public int getHeight() { return 12; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
            @Override public void close() {}
        };
    }

    @Test
    public void setsUpTheCameraForLightCodes() {
        CaptureRequest.Builder builder = builder();
        // assertSame shows the builder is changed in place and returned rather than copied.
        assertSame(builder, new LightCodeRecognition().Camera2LCCamera(builder, camera(), 0));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) builder.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        // Exposure is in nanoseconds, so mode 0 on the default model asks for 0.125 ms at ISO 650.
        assertEquals(125000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(650, (int) builder.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(new Range<>(30, 30), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // Android Rect right and bottom are exclusive, so the expected crop spans 2959 by 2209
        // pixels of the 4000x3000 array.
        assertEquals(new Rect(540, 415, 3499, 2624), builder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void modeOneSetsLongerExposureHigherIsoAndNoCrop() {
        CaptureRequest.Builder builder = new LightCodeRecognition().Camera2LCCamera(builder(), camera(), 1);
        assertEquals(200000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(2166, (int) builder.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertNull(builder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void listedModelsGetALongerExposure() {
        ShadowBuild.setModel("SM-A505F");
        LightCodeRecognition recognition = new LightCodeRecognition();
        // Here mode 0 gets the 200000 ns that mode 1 gets on the default model, and mode 1 rises
        // to 250000 ns.
        assertEquals(200000L, (long) recognition.Camera2LCCamera(builder(), camera(), 0)
                .get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(250000L, (long) recognition.Camera2LCCamera(builder(), camera(), 1)
                .get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    @Test
    public void takesTheHighestFpsRangeUpTo30WhenNoExactOne() {
        CaptureRequest.Builder builder = new LightCodeRecognition().Camera2LCCamera(builder(),
                camera(new Range<>(1000L, 100_000_000L), 8f, new Range<>(60, 60), new Range<>(15, 30)), 1);
        assertEquals(new Range<>(15, 30), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void returnsNullWhenLightCodeCannotBeSetUp() {
        LightCodeRecognition recognition = new LightCodeRecognition();
        // Null is returned for a missing exposure range, and in mode 0 also for a maximum zoom of
        // 2.
        assertNull(recognition.Camera2LCCamera(builder(), camera(null, 8f, new Range<>(30, 30)), 0));
        assertNull(recognition.Camera2LCCamera(builder(),
                camera(new Range<>(1000L, 100_000_000L), 2f, new Range<>(30, 30)), 0));
        ShadowBuild.setModel("SM-G960F");
        // A fresh instance is made after the model changes; for this model mode 1 yields null.
        assertNull(new LightCodeRecognition().Camera2LCCamera(builder(), camera(), 1));
    }

    @Test
    public void restoresAutoExposure() {
        CaptureRequest.Builder builder = builder();
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        assertSame(builder, new LightCodeRecognition().Camera2LCcameraClean(builder));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Test
    public void decodesAFrame() {
        assertEquals("3", new LightCodeRecognition().imageRecognition(frame("110011100110")));
    }

    @Test
    public void suppressesRepeatsAndFramesWithNoCode() {
        LightCodeRecognition recognition = new LightCodeRecognition();
        assertEquals("2", recognition.imageRecognition(frame("001100000110")));
        // A frame with no bright rows decodes to the empty string.
        assertEquals("", recognition.imageRecognition(frame("000000000000")));
        // The earlier "2" is still remembered after the blank frame, so the same code stays
        // suppressed.
        assertEquals("", recognition.imageRecognition(frame("001100000110")));
        assertEquals("", recognition.imageRecognition(frame("001100000110")));
    }

    @Test
    public void samsungModelsDecodeOnlyEverySixthCall() {
        ShadowBuild.setModel("SM-S911B");
        LightCodeRecognition recognition = new LightCodeRecognition();
        for (int i = 0; i < 5; i++) {
            assertEquals("", recognition.imageRecognition(frame("100000000000")));
        }
        // Only the sixth call decodes.
        assertEquals("1", recognition.imageRecognition(frame("100000000000")));
        // The next sixth call, the twelfth overall, also returns "" because it would decode the
        // same "1" again and the repeat is suppressed.
        for (int i = 0; i < 6; i++) {
            assertEquals("", recognition.imageRecognition(frame("100000000000")));
        }
    }
}
