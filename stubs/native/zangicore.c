/*
 * Stand-in for the native core library "zangicore" (the VoIP and messaging engine, not rebuilt
 * here). It only lets ReLinker's load of the library succeed; the Java side of the stand-in is
 * stubs/com/zalrebex/zangi/core/wrapper/ZangiWrapper.java.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
