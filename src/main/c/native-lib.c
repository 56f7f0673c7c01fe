/*
 * The eraser's native-lib: EraserView.floodFill.
 * From (x, y), paints `color` into `out` on every pixel that is 4-connected to the seed through
 * pixels of `source` whose A, R, G and B each differ from the seed pixel's by at most `threshold`,
 * and that lies inside the circle of `radius` image pixels around the seed. Pixels are read and
 * written through Bitmap's Java methods (getWidth, getHeight, getPixels, setPixels), so it runs
 * wherever a JVM and those methods run.
 */
#include <jni.h>
#include <stdlib.h>

static int near(jint a, jint b, jint threshold) {
    for (int s = 0; s < 32; s += 8) {
        int d = ((a >> s) & 0xff) - ((b >> s) & 0xff);
        if (d > threshold || -d > threshold) return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_misaza_wemoji_lib_bgeraser_EraserView_floodFill(JNIEnv *env, jobject thiz, jobject source, jobject out,
                                                         jint x, jint y, jint color, jint threshold, jint radius) {
    jclass cls = (*env)->GetObjectClass(env, source);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (!getWidth || !getHeight || !getPixels || !setPixels) return;

    int width = (*env)->CallIntMethod(env, source, getWidth);
    int height = (*env)->CallIntMethod(env, source, getHeight);
    if (radius < 0) radius = 0;
    if (x < 0 || y < 0 || x >= width || y >= height) return;

    /* Only the square around the circle, clipped to the bitmap, is read and written. */
    int left = x - radius < 0 ? 0 : x - radius;
    int top = y - radius < 0 ? 0 : y - radius;
    int right = x + radius >= width ? width - 1 : x + radius;
    int bottom = y + radius >= height ? height - 1 : y + radius;
    int w = right - left + 1, h = bottom - top + 1, n = w * h;

    jintArray srcArray = (*env)->NewIntArray(env, n);
    jintArray outArray = (*env)->NewIntArray(env, n);
    if (!srcArray || !outArray) return;
    (*env)->CallVoidMethod(env, source, getPixels, srcArray, 0, w, left, top, w, h);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, out, getPixels, outArray, 0, w, left, top, w, h);
    if ((*env)->ExceptionCheck(env)) return;

    jint *src = (*env)->GetIntArrayElements(env, srcArray, NULL);
    jint *dst = (*env)->GetIntArrayElements(env, outArray, NULL);
    unsigned char *seen = calloc((size_t) n, 1);
    int *stack = malloc(sizeof(int) * (size_t) n);
    if (src && dst && seen && stack) {
        jint seed = src[(y - top) * w + (x - left)];
        long r2 = (long) radius * radius;
        int sp = 0;
        stack[sp++] = (y - top) * w + (x - left);
        seen[stack[0]] = 1;
        while (sp > 0) {
            int i = stack[--sp];
            int px = i % w, py = i / w;
            dst[i] = color;
            int next[4][2] = {{px - 1, py}, {px + 1, py}, {px, py - 1}, {px, py + 1}};
            for (int k = 0; k < 4; k++) {
                int nx = next[k][0], ny = next[k][1];
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                int j = ny * w + nx;
                if (seen[j]) continue;
                long dx = nx + left - x, dy = ny + top - y;
                if (dx * dx + dy * dy > r2 || !near(src[j], seed, threshold)) continue;
                seen[j] = 1;
                stack[sp++] = j;
            }
        }
    }
    free(seen);
    free(stack);
    if (src) (*env)->ReleaseIntArrayElements(env, srcArray, src, JNI_ABORT);
    if (dst) (*env)->ReleaseIntArrayElements(env, outArray, dst, 0);
    (*env)->CallVoidMethod(env, out, setPixels, outArray, 0, w, left, top, w, h);
    (*env)->DeleteLocalRef(env, srcArray);
    (*env)->DeleteLocalRef(env, outArray);
}
