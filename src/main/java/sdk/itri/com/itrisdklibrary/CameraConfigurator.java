/*
 * Adjusts a camera2 capture request for light-code capture. Blacklisted device models get null.
 * Otherwise, on API 21 and above, it fixes focus, turns off flash and auto-exposure, and sets a
 * manual exposure time, frame-rate range and sensitivity chosen by modeID and device model. Mode 0
 * also gets a crop region. Null also signals a missing exposure range, a failed crop check or any
 * exception; otherwise the same builder is returned.
 */
package sdk.itri.com.itrisdklibrary;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import java.util.Arrays;

public final class CameraConfigurator {


    /**
     * Each configure call appends to this string, and nothing here ever resets it, so it grows
     * across calls.
     */
    private String debugLog = "";

    public final CaptureRequest.Builder configure(
            CaptureRequest.Builder builder,
            CameraCharacteristics camChaProp,
            int modeID
    ){
        String deviceModel = android.os.Build.MODEL;
        String deviceBrand = android.os.Build.BRAND;


        // This is a substring match, so a model such as "SM-G960F" matches "SM-G96" and gets null
        // before the builder is touched.
        for(int i = 0; i < blackList.length; i++){
            if(deviceModel.contains(blackList[i])) return null;
        }

        // The brand must match exactly; while the list is empty this check never rejects.
        boolean containBlackBrand = Arrays.asList(blackBrand).contains(deviceBrand);
        if(containBlackBrand) return null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            try {  //關閉自動對焦
                try {
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    // In camera2, a focus distance of 0 diopters means infinity, so with autofocus
                    // off the lens stays fixed at infinity.
                    builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } catch (Exception e) {
                    android.util.Log.e("LCCamera", "Camera not support " + e);
                }
                    // Auto-exposure must be off for the manual exposure time and sensitivity below
                    // to apply. An exception here reaches the outer catch and yields null.
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                try {
                    debugLog += "EXPOSURE:";
                    Range<Long> exposureTimeRange = camChaProp.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                    Long maxExposureTime = exposureTimeRange.getUpper();
                    Long exposureTime;
                    // Values are nanoseconds: 125000 ns (1/8000 s) in mode 0 and 200000 ns
                    // otherwise. Models in exposureLimitList get 200000 or 250000 instead.
                    if(modeID==0){
                        exposureTime = 125000L;
                    }
                    else{
                        exposureTime = 200000L;
                    }
                    for(int i = 0; i < exposureLimitList.length; i++){
                        if(deviceModel.contains(exposureLimitList[i])){
                            if(modeID==0){
                                exposureTime = 200000L;
                            }
                            else{
                                exposureTime = 250000L;
                            }
                        }
                    }
                    // The time is clamped to the sensor maximum. A missing range throws
                    // NullPointerException, which aborts with null here, while the FPS and ISO
                    // steps only log.
                    if (exposureTime > maxExposureTime)
                        exposureTime = maxExposureTime;
                    builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,exposureTime);
                    debugLog += "set exposure time " + exposureTime +"\n";
                }catch (NullPointerException e){
                    debugLog += "exposure time null\n";
                    return null;
                }
                try{
                    Range<Integer>[] fpsRanges = camChaProp.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);     // 輸出類別內可用的FPS...
                    Range<Integer> fpsRequest = new Range<Integer>(0,0);     // 預期的FPS
                    Range<Integer> expReqFPS = new Range<Integer>(30,30);
                    // Range equality compares both bounds, so an exact [30,30] wins. Otherwise the
                    // sorted list is scanned from the end for the first upper bound of 30 or less.
                    // For example, {[7,30],[15,24],[15,30]} sorts to [15,24],[7,30],[15,30], and
                    // [15,30] is picked. If nothing qualifies, the request stays [0,0].
                    if (!Arrays.asList(fpsRanges).contains(expReqFPS)) {
                        fpsRanges = sortRanges(fpsRanges);
                        for (int i = fpsRanges.length - 1; i >= 0; i--){
                            if(fpsRanges[i].getUpper() <= 30){
                                fpsRequest = fpsRanges[i];
                                break;
                            }
                        }
                    }
                    else fpsRequest = expReqFPS;
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,fpsRequest);
                    debugLog += "fps " + fpsRequest +"\n";
                }catch (NullPointerException e){
                    debugLog += "fps null\n";
                }

                try{
                    debugLog += "ISO:";
                    Range<Integer> ISORange = camChaProp.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                    debugLog += " Range:" + ISORange.toString() + "\n";
                    Integer maxISO = ISORange.getUpper(), minISO = ISORange.getLower(),expectISO = 0;
                    // The base value depends on the sensor maximum; mode 0, the ASUS model and any
                    // "SM" model then override it in that order. Example: the range [100,6400]
                    // gives 6500/3 = 2166, mode 0 makes it 650, and an "SM" model ends at 3250.
                    if (maxISO <= 1600) expectISO = maxISO;
                    else if (maxISO > 1600 && maxISO <= 3200) expectISO = (maxISO + minISO)/2;
                    else if (maxISO > 3200 && maxISO < 8000) expectISO = (maxISO+minISO)/3;
                    else  expectISO = (maxISO + minISO)/4;
                    if(modeID==0){
                        expectISO = (maxISO + minISO)/10;
                    }
                    if(deviceModel.equals("ASUS_X00QD") ) expectISO = (maxISO + minISO)/4;
                    if(deviceModel.contains("SM")) {
                        if(maxISO>4000) expectISO=(maxISO+minISO)/2;
                        else expectISO = maxISO;
                    }
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY, expectISO);
                    debugLog += "set ISO " + expectISO +"\n";
                }catch (NullPointerException e){
                    debugLog += "ISO null\n";
                }
                // Only mode 0 goes on to set a crop region.
                if(modeID!=0) {
                    return builder;
                }
                Rect mRect;
                mRect = camChaProp.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // Half the max digital zoom, truncated to int. A max zoom below 2 makes this 0, so
                // the divisions below throw ArithmeticException, and the outer catch returns null.
                Integer zoomRatio = camChaProp.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue()/2;
                Integer maxZR = camChaProp.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
                Integer newCenterX = mRect.centerX();    // 畫面中心X座標
                Integer newCenterY = mRect.centerY();    // 畫面中心Y座標

                // Example with a 4000x3000 array at the origin and max zoom 4: zoomRatio is 2, the
                // centre is (2000,1500), these give 2999 and 2249, and the minimum crops are 1008
                // and 766.
                Integer rectHalfWidth = mRect.right - (newCenterX*100/100)/zoomRatio - 1;
                Integer rectHalfHeight = mRect.bottom - (newCenterY*100/100)/zoomRatio - 1;
                Integer minCropWidth = ((newCenterX*100)/zoomRatio)/100 + 8;  // 最小裁剪區域寬
                Integer minCropHeight = ((newCenterY*100)/zoomRatio)/100 + 16; // 最小裁剪區域高
                // 裁剪區域須不小於最大數位變焦下的畫面
                if(rectHalfWidth - minCropWidth < mRect.right/maxZR
                        || rectHalfHeight - minCropHeight < mRect.bottom/maxZR) return null;

                // The left and top sit 40 pixels past centre/zoomRatio, and the right and bottom
                // repeat the values above. In the example this gives Rect(1040, 790, 2999, 2249),
                // after the check passes because 1991 ≥ 1000 and 1483 ≥ 750.
                Rect expectCropArea = new Rect(
                        ((newCenterX*100)/zoomRatio)/100 + 40,  // left
                        ((newCenterY*100)/zoomRatio)/100 + 40,     // top
                        mRect.right - (newCenterX*100/100)/zoomRatio - 1,  // right
                        mRect.bottom - (newCenterY*100/100)/zoomRatio - 1

                );
                builder.set(CaptureRequest.SCALER_CROP_REGION, expectCropArea);
            }
            catch (Exception e){
                // Any other runtime failure, such as a missing characteristic, cancels
                // configuration with null.
                android.util.Log.e("LCCamera", "Camera not support LightCode" + e);
                return null;
            }
        }
        return builder;
    }


    /**
     * Sorts the array in place and returns it: one bubble sort by lower bound, then one by upper
     * bound. Because bubble sort is stable, ranges with the same upper bound stay ordered by lower
     * bound. Each sort stops early after a sweep with no swap.
     */
    private static Range<Integer>[] sortRanges(Range<Integer>[] Ranges) {
        boolean flag;
        for(int i=Ranges.length-1;i>0;i--){          //最多做N-1趟排序
            flag = true;                      //排序的標誌
            for(int j=0;j<i;j++){
                if(Ranges[j].getLower()>Ranges[j+1].getLower()){     //交換Range
                    Range<Integer> temp = Ranges[j];
                    Ranges[j] = Ranges[j+1];
                    Ranges[j+1] = temp;
                    flag = false;            //發生了數據交換
                }
            }
            if(flag)
                break;
        }
        for(int i=Ranges.length-1;i>0;i--){          //最多做N-1趟排序
            flag = true;                      //排序的標誌
            for(int j=0;j<i;j++){
                if(Ranges[j].getUpper()>Ranges[j+1].getUpper()){     //交換Range
                    Range<Integer> temp = Ranges[j];
                    Ranges[j] = Ranges[j+1];
                    Ranges[j+1] = temp;
                    flag = false;            //發生了數據交換
                }
            }
            if(flag)
                break;
        }
        return Ranges;
    }

    // Camera Black lists to disable LightCode
    private String blackList[] = {"SM-G96", "SM-N96"};

    // Devices that get a longer exposure time
    private String exposureLimitList[] = {"SM-N92", "SM-J6", "SM-G92",
            "SM-A5", "SM-A6", "SM-A7", "SM-J4", "SM-J5", "SM-J7"};

    // Brands for which LightCode is disabled
    private String blackBrand[] = {};
}
