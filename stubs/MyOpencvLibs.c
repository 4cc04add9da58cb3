/*
 * Stand-in for the native decoder library MyOpencvLibs, which no registry serves.
 * It exports only the function behind OpencvNativeClass.imageDecode(int h, int w, byte[] bytes).
 * It reads the bytes as the frame's luminance plane, w bytes a row, at most h whole rows, and
 * averages each row. Where no row was read, or the brightest and darkest row averages differ by
 * less than 32, there is no code: "0". Otherwise a row is bright at or above the midpoint of the
 * two, and the code is the number of bright bands (runs of neighbouring bright rows) in decimal.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_sdk_itri_com_itrisdklibrary_OpencvNativeClass_imageDecode(JNIEnv *env, jclass cls,
                                                               jint h, jint w, jbyteArray bytes)
{
    jsize len = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    int rows = w > 0 ? len / w : 0;
    if (rows > h) rows = h;
    if (rows <= 0) return (*env)->NewStringUTF(env, "0");

    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    double *avg = malloc(sizeof(double) * rows);
    double min = 0, max = 0;
    for (int r = 0; r < rows; r++) {
        long sum = 0;
        for (int c = 0; c < w; c++) sum += (unsigned char) data[(long) r * w + c];
        avg[r] = (double) sum / w;
        if (r == 0 || avg[r] < min) min = avg[r];
        if (r == 0 || avg[r] > max) max = avg[r];
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);

    int bands = 0;
    if (max - min >= 32) {
        double mid = (max + min) / 2;
        for (int r = 0; r < rows; r++) {
            if (avg[r] >= mid && (r == 0 || avg[r - 1] < mid)) bands++;
        }
    }
    free(avg);
    char text[16];
    snprintf(text, sizeof text, "%d", bands);
    return (*env)->NewStringUTF(env, text);
}
