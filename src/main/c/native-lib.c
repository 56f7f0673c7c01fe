/* The eraser's native-lib: EraserView.floodFill (being written, issue 9). */
#include <jni.h>
