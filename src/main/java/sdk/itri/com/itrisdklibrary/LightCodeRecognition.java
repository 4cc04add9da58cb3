package sdk.itri.com.itrisdklibrary;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;

/**
 * 光觸碼 螢光密碼
 * @Class Description : JAVA 層的光觸碼流程,包含 Camara API 與 解碼部分
 */



public class LightCodeRecognition {

    private CameraConfigurator configurator = new CameraConfigurator();

    private ImageDecoder decoder = new ImageDecoder();

    private String deviceModel = android.os.Build.MODEL;

    private int sdkVersion = android.os.Build.VERSION.SDK_INT;

    private int skipCounter = 0;
    private String lastResult = "";
    private long lastResultTime = 0;

    public LightCodeRecognition(){}

    /**
     * 用於攝影機取像設置
     */
    public CaptureRequest.Builder Camera2LCCamera(CaptureRequest.Builder builder, CameraCharacteristics camChaProp, int modeID){
        android.util.Log.d("KHL", "LightCode SDK Version PILI0123");
        // Returns null when the device is excluded or LightCode cannot be configured, so callers
        // must check for null.
        return configurator.configure(builder, camChaProp, modeID);
    }

    /**
     * Turns auto exposure and auto white balance back on after LightCode's manual settings.
     */
    public CaptureRequest.Builder Camera2LCcameraClean(CaptureRequest.Builder builder) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
        return builder;
    }

    /**
     * 用於辨識結果的觸發(同步)與刪選
     */
    public String imageRecognition(Image image){
        String result = "";
        // On API 26+ models whose name contains "SM", only every sixth call is decoded. The
        // counter runs 0..5, and the skipped calls return "".
        if (sdkVersion >= android.os.Build.VERSION_CODES.O && (deviceModel.contains("SM"))){
            if (skipCounter == 5) {
                result = decoder.decode(image);
                skipCounter = 0;
            } else skipCounter++;
        }
        else {
            result = decoder.decode(image);
        }
        // A result of "0" is treated as no code found.
        if(result.equals("0"))result="";
        // Repeats of the last code are suppressed; frames with no code leave it in place. A new
        // code and each repeat refresh lastResultTime. When 5000 ms or more have passed since it
        // was last seen, lastResult is cleared, so the next identical decode is reported again.
        if(result.equals(lastResult))
        {
            result="";
            if(System.currentTimeMillis()-lastResultTime>=5000)
            {
                lastResult="";
            }
            lastResultTime=System.currentTimeMillis();
        }else if(!result.equals(""))
        {
            lastResult=result;
            lastResultTime=System.currentTimeMillis();
        }
        return result;
    }
}
