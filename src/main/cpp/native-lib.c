#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

/* Name of block `index` of `hash`: 16 hex digits of 64-bit FNV-1a over the hash's bytes, then the
 * index's 8 bytes, least significant first. The stub server names its block files the same way. */
JNIEXPORT jstring JNICALL
Java_cn_jalvivo_l2ea_source_MC_encrypt(JNIEnv *env, jclass clazz, jstring hash, jlong index) {
    const char *chars = (*env)->GetStringUTFChars(env, hash, NULL);
    uint64_t h = 1469598103934665603ULL;
    for (size_t i = 0, n = strlen(chars); i < n; i++) {
        h ^= (unsigned char) chars[i];
        h *= 1099511628211ULL;
    }
    (*env)->ReleaseStringUTFChars(env, hash, chars);
    for (int i = 0; i < 8; i++) {
        h ^= (uint64_t) ((index >> (8 * i)) & 0xff);
        h *= 1099511628211ULL;
    }
    char name[17];
    snprintf(name, sizeof name, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, name);
}
