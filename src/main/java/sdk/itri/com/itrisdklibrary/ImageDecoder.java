/*
 * Copies the first plane of each camera Image into a byte array and passes it to the native
 * imageDecode, returning its string. The native library loads when the class initializes.
 */
package sdk.itri.com.itrisdklibrary;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * 解碼影像
 * @Class Description : JAVA 與 C++解碼 互動 Class
 */

public final class ImageDecoder {
    static{
        System.loadLibrary("MyOpencvLibs");
    }

    private static int frameCount = -1;

    private static long startTime;

    private static int width, height;

    private static double scale = 1;

    public static String decode(Image image){
        frameCount = frameCount + 1;
        if(frameCount == 0) {
            width = image.getWidth();
            height = image.getHeight();
            // Width, height and scale come only from the first frame; integer division makes scale
            // 0 when height exceeds 1080.
            scale = 1080 / height;
            startTime = System.currentTimeMillis();
        }
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return OpencvNativeClass.imageDecode(height, width, bytes);
    }
}
