/*
 * Stand-in for the native cipher library of br.com.ixvebex.cryptoapi (libcryptoapi64 /
 * libcryptolibapi). The device library is not available here, so this small JNI library,
 * written for this project, supplies the native methods of br.com.ixvebex.cryptoapi.Crypto
 * with a real, reversible block cipher: Blowfish (OpenSSL's BF_* API, 64-bit blocks).
 *
 * Key: the 56 bytes read from the application key file, or, when no key is given, the bytes
 * of the device name. Each handle owns its own key schedule, so separate Crypto instances can
 * be used from separate threads.
 *
 * Block operations work on whole 8-byte blocks independently (ECB), matching the Java streams,
 * which pad every 1024-byte chunk to a multiple of 8 and may decipher any chunk on its own. A
 * trailing partial block (fewer than 8 bytes) is left untouched.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/blowfish.h>

#define CRYPTOAPI_MAX_KEY 72 /* Blowfish accepts at most 72 key bytes */

static const char FALLBACK_KEY[] = "cryptoapi-stand-in-default-key";

typedef struct {
    BF_KEY schedule;
} cryptoapi_ctx;

static cryptoapi_ctx *ctx_from_handle(jlong handle)
{
    return (cryptoapi_ctx *) (intptr_t) handle;
}

static void load_block(const unsigned char *p, BF_LONG v[2])
{
    v[0] = ((BF_LONG) p[0] << 24) | ((BF_LONG) p[1] << 16) | ((BF_LONG) p[2] << 8) | (BF_LONG) p[3];
    v[1] = ((BF_LONG) p[4] << 24) | ((BF_LONG) p[5] << 16) | ((BF_LONG) p[6] << 8) | (BF_LONG) p[7];
}

static void store_block(unsigned char *p, const BF_LONG v[2])
{
    int i;
    for (i = 0; i < 2; i++) {
        p[i * 4]     = (unsigned char) ((v[i] >> 24) & 0xff);
        p[i * 4 + 1] = (unsigned char) ((v[i] >> 16) & 0xff);
        p[i * 4 + 2] = (unsigned char) ((v[i] >> 8) & 0xff);
        p[i * 4 + 3] = (unsigned char) (v[i] & 0xff);
    }
}

JNIEXPORT jlong JNICALL
Java_br_com_ixvebex_cryptoapi_Crypto_initializeCryptoAPI(JNIEnv *env, jobject self,
                                                         jstring deviceName, jbyteArray key)
{
    unsigned char material[CRYPTOAPI_MAX_KEY];
    int len = 0;
    cryptoapi_ctx *ctx;

    (void) self;
    if (key != NULL) {
        jsize n = (*env)->GetArrayLength(env, key);
        if (n > CRYPTOAPI_MAX_KEY) {
            n = CRYPTOAPI_MAX_KEY;
        }
        if (n > 0) {
            (*env)->GetByteArrayRegion(env, key, 0, n, (jbyte *) material);
            if ((*env)->ExceptionCheck(env)) {
                return 0;
            }
            len = (int) n;
        }
    } else if (deviceName != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
        if (name == NULL) {
            return 0; /* OutOfMemoryError pending */
        }
        len = (int) strlen(name);
        if (len > CRYPTOAPI_MAX_KEY) {
            len = CRYPTOAPI_MAX_KEY;
        }
        memcpy(material, name, (size_t) len);
        (*env)->ReleaseStringUTFChars(env, deviceName, name);
    }
    if (len == 0) {
        len = (int) strlen(FALLBACK_KEY);
        memcpy(material, FALLBACK_KEY, (size_t) len);
    }

    ctx = (cryptoapi_ctx *) malloc(sizeof(cryptoapi_ctx));
    if (ctx == NULL) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom != NULL) {
            (*env)->ThrowNew(env, oom, "cryptoapi: cannot allocate cipher context");
        }
        return 0;
    }
    BF_set_key(&ctx->schedule, len, material);
    memset(material, 0, sizeof(material));
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL
Java_br_com_ixvebex_cryptoapi_Crypto_finalizeCryptoAPI(JNIEnv *env, jobject self, jlong handle)
{
    cryptoapi_ctx *ctx = ctx_from_handle(handle);
    (void) env;
    (void) self;
    if (ctx != NULL) {
        memset(ctx, 0, sizeof(*ctx));
        free(ctx);
    }
}

static void base_op(JNIEnv *env, jlong handle, jintArray block, int encrypt)
{
    cryptoapi_ctx *ctx = ctx_from_handle(handle);
    jint words[2];
    BF_LONG data[2];

    if (ctx == NULL || block == NULL || (*env)->GetArrayLength(env, block) < 2) {
        return;
    }
    (*env)->GetIntArrayRegion(env, block, 0, 2, words);
    data[0] = (BF_LONG) (uint32_t) words[0];
    data[1] = (BF_LONG) (uint32_t) words[1];
    if (encrypt) {
        BF_encrypt(data, &ctx->schedule);
    } else {
        BF_decrypt(data, &ctx->schedule);
    }
    words[0] = (jint) (uint32_t) data[0];
    words[1] = (jint) (uint32_t) data[1];
    (*env)->SetIntArrayRegion(env, block, 0, 2, words);
}

static void block_op(JNIEnv *env, jlong handle, jbyteArray block, jlong length, int encrypt)
{
    cryptoapi_ctx *ctx = ctx_from_handle(handle);
    jsize size;
    jlong blocks, i;
    jbyte *bytes;
    BF_LONG data[2];

    if (ctx == NULL || block == NULL || length <= 0) {
        return;
    }
    size = (*env)->GetArrayLength(env, block);
    if (length > size) {
        length = size;
    }
    blocks = length / 8;
    if (blocks == 0) {
        return;
    }
    bytes = (*env)->GetByteArrayElements(env, block, NULL);
    if (bytes == NULL) {
        return;
    }
    for (i = 0; i < blocks; i++) {
        unsigned char *p = (unsigned char *) bytes + i * 8;
        load_block(p, data);
        if (encrypt) {
            BF_encrypt(data, &ctx->schedule);
        } else {
            BF_decrypt(data, &ctx->schedule);
        }
        store_block(p, data);
    }
    (*env)->ReleaseByteArrayElements(env, block, bytes, 0);
}

JNIEXPORT void JNICALL
Java_br_com_ixvebex_cryptoapi_Crypto_blockDecipher(JNIEnv *env, jobject self, jlong handle,
                                                   jbyteArray block, jlong length)
{
    (void) self;
    block_op(env, handle, block, length, 0);
}

JNIEXPORT void JNICALL
Java_br_com_ixvebex_cryptoapi_Crypto_blockEncipher(JNIEnv *env, jobject self, jlong handle,
                                                   jbyteArray block, jlong length)
{
    (void) self;
    block_op(env, handle, block, length, 1);
}

JNIEXPORT void JNICALL
Java_br_com_ixvebex_cryptoapi_Crypto_baseDecipher(JNIEnv *env, jobject self, jlong handle,
                                                  jintArray block)
{
    (void) self;
    base_op(env, handle, block, 0);
}

JNIEXPORT void JNICALL
Java_br_com_ixvebex_cryptoapi_Crypto_baseEncipher(JNIEnv *env, jobject self, jlong handle,
                                                  jintArray block)
{
    (void) self;
    base_op(env, handle, block, 1);
}
