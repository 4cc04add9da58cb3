package sdk.itri.com.itrisdklibrary;

/**
 * 置入C++解碼 API
 * @Class Description : JAVA 與 C++ 解碼 互動 API
 */

public class OpencvNativeClass {
    /**
     * Takes height before width, then the first plane's raw bytes.
     */
    public static native String imageDecode(int h, int w, byte[] bytes);
}
