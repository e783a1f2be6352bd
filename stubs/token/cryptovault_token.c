/*
 * Stand-in for the hardware token's native library (libcryptovaulttoken), which cannot be had here. It implements
 * every native method of TokenKeyManager, TokenSignatureConnector and TokenCipherConnector over JNI, keeping the
 * token's keys in software: for each key id, <id>.key (PEM private key), <id>.crt (PEM certificate) and <id>.pin in
 * the folder that the system property cryptovault.token.dir names. RSA signing (SHA-256, PKCS#1 v1.5), RSA
 * decryption (PKCS#1 v1.5) and CSR generation are done for real with OpenSSL's libcrypto. A failure throws
 * java.lang.Exception with its reason.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/bio.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define PATH_SIZE 4096

static EVP_MD_CTX *sign_ctx = NULL;
static EVP_PKEY *decrypt_key = NULL;

static void fail(JNIEnv *env, const char *reason, const char *detail) {
    char message[1024];
    snprintf(message, sizeof message, "%s%s%s", reason, detail ? ": " : "", detail ? detail : "");
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

/* <folder>/<id><suffix> in path; 0 when the folder setting is missing (an exception is then pending). */
static int token_path(JNIEnv *env, jstring id, const char *suffix, char *path) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring dir = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "cryptovault.token.dir"));
    if (dir == NULL) {
        fail(env, "token folder not set (cryptovault.token.dir)", NULL);
        return 0;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(path, PATH_SIZE, "%s/%s%s", d, i, suffix);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->ReleaseStringUTFChars(env, id, i);
    return 1;
}

static EVP_PKEY *load_key(JNIEnv *env, jstring id) {
    char path[PATH_SIZE];
    if (!token_path(env, id, ".key", path)) return NULL;
    FILE *f = fopen(path, "r");
    EVP_PKEY *key = f ? PEM_read_PrivateKey(f, NULL, NULL, NULL) : NULL;
    if (f) fclose(f);
    if (!key) fail(env, "no such token key", path);
    return key;
}

static X509 *load_certificate(JNIEnv *env, jstring id) {
    char path[PATH_SIZE];
    if (!token_path(env, id, ".crt", path)) return NULL;
    FILE *f = fopen(path, "r");
    X509 *cert = f ? PEM_read_X509(f, NULL, NULL, NULL) : NULL;
    if (f) fclose(f);
    if (!cert) fail(env, "no certificate for token key", path);
    return cert;
}

static int save_certificate(JNIEnv *env, jstring id, X509 *cert) {
    char path[PATH_SIZE];
    if (!token_path(env, id, ".crt", path)) return 0;
    FILE *f = fopen(path, "w");
    int ok = f && PEM_write_X509(f, cert);
    if (f) fclose(f);
    if (!ok) fail(env, "cannot write", path);
    return ok;
}

static jbyteArray to_bytes(JNIEnv *env, const unsigned char *data, size_t length) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) length, (const jbyte *) data);
    return out;
}

/* "CN=Host,O=Org\, Inc" (commas in values escaped as \,) as an X509_NAME. */
static X509_NAME *parse_name(const char *text) {
    X509_NAME *name = X509_NAME_new();
    char *copy = strdup(text), *part = malloc(strlen(text) + 1);
    size_t n = 0;
    for (const char *p = copy;; p++) {
        if (*p == '\\' && p[1] == ',') { part[n++] = ','; p++; continue; }
        if (*p == ',' || *p == '\0') {
            part[n] = '\0';
            char *eq = strchr(part, '=');
            char *field = part;
            while (*field == ' ') field++;
            if (eq) {
                *eq = '\0';
                if (!X509_NAME_add_entry_by_txt(name, field, MBSTRING_UTF8, (unsigned char *) eq + 1, -1, -1, 0)) {
                    X509_NAME_free(name); name = NULL; break;
                }
            }
            n = 0;
            if (*p == '\0') break;
            continue;
        }
        part[n++] = *p;
    }
    free(copy); free(part);
    return name;
}

JNIEXPORT jobjectArray JNICALL Java_co_ralravik_cryptovault_model_api_token_TokenKeyManager_getProviderKeys(JNIEnv *env, jobject self) {
    char path[PATH_SIZE];
    jstring none = (*env)->NewStringUTF(env, "");
    if (!token_path(env, none, "", path)) return NULL;
    DIR *dir = opendir(path);
    if (!dir) { fail(env, "cannot read token folder", path); return NULL; }
    jobjectArray ids = (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    struct dirent *e;
    while ((e = readdir(dir)) != NULL) {
        size_t len = strlen(e->d_name);
        if (len > 4 && strcmp(e->d_name + len - 4, ".key") == 0) {
            e->d_name[len - 4] = '\0';
            jsize count = (*env)->GetArrayLength(env, ids);
            jobjectArray more = (*env)->NewObjectArray(env, count + 1, (*env)->FindClass(env, "java/lang/String"), NULL);
            for (jsize i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, more, i, (*env)->GetObjectArrayElement(env, ids, i));
            (*env)->SetObjectArrayElement(env, more, count, (*env)->NewStringUTF(env, e->d_name));
            ids = more;
        }
    }
    closedir(dir);
    return ids;
}

JNIEXPORT jstring JNICALL Java_co_ralravik_cryptovault_model_api_token_TokenKeyManager_getTokenKeyCertificate(JNIEnv *env, jobject self, jstring alias) {
    X509 *cert = load_certificate(env, alias);
    if (!cert) return NULL;
    unsigned char *der = NULL;
    int length = i2d_X509(cert, &der);
    char *text = malloc(4 * ((length + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) text, der, length);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text); OPENSSL_free(der); X509_free(cert);
    return result;
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_model_api_token_TokenKeyManager_createKeystore(JNIEnv *env, jobject self, jstring alias, jstring subject) {
    char path[PATH_SIZE];
    const char *text = (*env)->GetStringUTFChars(env, subject, NULL);
    X509_NAME *name = parse_name(text);
    (*env)->ReleaseStringUTFChars(env, subject, text);
    if (!name) { fail(env, "invalid subject", NULL); return; }
    EVP_PKEY *key = EVP_RSA_gen(2048);
    X509 *cert = X509_new();
    X509_set_version(cert, 2);
    ASN1_INTEGER_set_int64(X509_get_serialNumber(cert), (int64_t) time(NULL));
    X509_gmtime_adj(X509_getm_notBefore(cert), -60);
    X509_gmtime_adj(X509_getm_notAfter(cert), 365L * 24 * 3600);
    X509_set_subject_name(cert, name);
    X509_set_issuer_name(cert, name);
    X509_set_pubkey(cert, key);
    X509_sign(cert, key, EVP_sha256());
    if (token_path(env, alias, ".key", path)) {
        FILE *f = fopen(path, "w");
        int ok = f && PEM_write_PrivateKey(f, key, NULL, NULL, 0, NULL, NULL);
        if (f) fclose(f);
        if (!ok) fail(env, "cannot write", path);
        else save_certificate(env, alias, cert);
    }
    X509_free(cert); EVP_PKEY_free(key); X509_NAME_free(name);
}

JNIEXPORT jstring JNICALL Java_co_ralravik_cryptovault_model_api_token_TokenKeyManager_generateCSR(JNIEnv *env, jobject self, jstring alias) {
    EVP_PKEY *key = load_key(env, alias);
    if (!key) return NULL;
    X509 *cert = load_certificate(env, alias);
    if (!cert) { EVP_PKEY_free(key); return NULL; }
    X509_REQ *request = X509_REQ_new();
    X509_REQ_set_version(request, 0);
    X509_REQ_set_subject_name(request, X509_get_subject_name(cert));
    X509_REQ_set_pubkey(request, key);
    X509_REQ_sign(request, key, EVP_sha256());
    BIO *out = BIO_new(BIO_s_mem());
    PEM_write_bio_X509_REQ(out, request);
    char *data;
    long length = BIO_get_mem_data(out, &data);
    char *text = malloc(length + 1);
    memcpy(text, data, length);
    text[length] = '\0';
    jstring result = (*env)->NewStringUTF(env, text);
    free(text); BIO_free(out); X509_REQ_free(request); X509_free(cert); EVP_PKEY_free(key);
    return result;
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_model_api_token_TokenKeyManager_importCertificateResponse(JNIEnv *env, jobject self, jstring alias, jbyteArray response) {
    jsize length = (*env)->GetArrayLength(env, response);
    unsigned char *data = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, response, 0, length, (jbyte *) data);
    data[length] = '\0';
    X509 *cert = NULL;
    if (length > 10 && memcmp(data, "-----BEGIN", 10) == 0) {
        BIO *in = BIO_new_mem_buf(data, length);
        cert = PEM_read_bio_X509(in, NULL, NULL, NULL);
        BIO_free(in);
    } else {
        unsigned char *der = malloc(length + 1);
        int size = EVP_DecodeBlock(der, data, length);
        while (size > 0 && length > 0 && data[length - 1] == '=') { size--; length--; }
        const unsigned char *p = der;
        cert = size > 0 ? d2i_X509(NULL, &p, size) : NULL;
        free(der);
    }
    free(data);
    if (!cert) { fail(env, "invalid certificate", NULL); return; }
    EVP_PKEY *key = load_key(env, alias);
    if (key) {
        if (X509_check_private_key(cert, key) != 1) fail(env, "certificate does not match the token key", NULL);
        else save_certificate(env, alias, cert);
        EVP_PKEY_free(key);
    }
    X509_free(cert);
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_model_api_token_TokenKeyManager_deleteKeystore(JNIEnv *env, jobject self, jstring alias) {
    char path[PATH_SIZE];
    if (!token_path(env, alias, ".key", path)) return;
    if (remove(path) != 0) { fail(env, "no such token key", path); return; }
    if (token_path(env, alias, ".crt", path)) remove(path);
    if (token_path(env, alias, ".pin", path)) remove(path);
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_model_api_token_TokenKeyManager_setPinPropertyCA(JNIEnv *env, jobject self, jstring alias, jcharArray pin) {
    char path[PATH_SIZE];
    if (!token_path(env, alias, ".pin", path)) return;
    jsize length = (*env)->GetArrayLength(env, pin);
    jchar *chars = (*env)->GetCharArrayElements(env, pin, NULL);
    FILE *f = fopen(path, "w");
    if (!f) fail(env, "cannot write", path);
    else {
        for (jsize i = 0; i < length; i++) fputc((int) chars[i], f);
        fclose(f);
    }
    (*env)->ReleaseCharArrayElements(env, pin, chars, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenSignatureConnector_initToken(JNIEnv *env, jobject self, jstring keyId, jstring alias) {
    EVP_PKEY *key = load_key(env, keyId);
    if (!key) return;
    if (sign_ctx) EVP_MD_CTX_free(sign_ctx);
    sign_ctx = EVP_MD_CTX_new();
    if (EVP_DigestSignInit(sign_ctx, NULL, EVP_sha256(), NULL, key) != 1) fail(env, "cannot start signature", NULL);
    EVP_PKEY_free(key);
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenSignatureConnector_updateToken(JNIEnv *env, jobject self, jbyteArray input, jint length) {
    if (!sign_ctx) { fail(env, "signature not started", NULL); return; }
    jbyte *data = (*env)->GetByteArrayElements(env, input, NULL);
    EVP_DigestSignUpdate(sign_ctx, data, (size_t) length);
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenSignatureConnector_getSignatureBytesToken(JNIEnv *env, jobject self) {
    size_t length = 0;
    if (!sign_ctx || EVP_DigestSignFinal(sign_ctx, NULL, &length) != 1) { fail(env, "signature not started", NULL); return NULL; }
    unsigned char *signature = malloc(length);
    EVP_DigestSignFinal(sign_ctx, signature, &length);
    jbyteArray result = to_bytes(env, signature, length);
    free(signature);
    EVP_MD_CTX_free(sign_ctx);
    sign_ctx = NULL;
    return result;
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenSignatureConnector_closeToken(JNIEnv *env, jobject self) {
    if (sign_ctx) EVP_MD_CTX_free(sign_ctx);
    sign_ctx = NULL;
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenCipherConnector_initDecryptToken(JNIEnv *env, jobject self, jstring keyId) {
    EVP_PKEY *key = load_key(env, keyId);
    if (!key) return;
    if (decrypt_key) EVP_PKEY_free(decrypt_key);
    decrypt_key = key;
}

JNIEXPORT jbyteArray JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenCipherConnector_decryptToken(JNIEnv *env, jobject self, jbyteArray input) {
    if (!decrypt_key) { fail(env, "decryption not started", NULL); return NULL; }
    jsize length = (*env)->GetArrayLength(env, input);
    unsigned char *data = malloc(length);
    (*env)->GetByteArrayRegion(env, input, 0, length, (jbyte *) data);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(decrypt_key, NULL);
    size_t size = 0;
    jbyteArray result = NULL;
    if (EVP_PKEY_decrypt_init(ctx) == 1 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) == 1
            && EVP_PKEY_decrypt(ctx, NULL, &size, data, length) == 1) {
        unsigned char *plain = malloc(size);
        if (EVP_PKEY_decrypt(ctx, plain, &size, data, length) == 1) result = to_bytes(env, plain, size);
        else fail(env, "decryption failed", NULL);
        free(plain);
    } else {
        fail(env, "decryption failed", NULL);
    }
    EVP_PKEY_CTX_free(ctx);
    free(data);
    return result;
}

JNIEXPORT void JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenCipherConnector_closeDecryptToken(JNIEnv *env, jobject self) {
    if (decrypt_key) EVP_PKEY_free(decrypt_key);
    decrypt_key = NULL;
}

JNIEXPORT jint JNICALL Java_co_ralravik_cryptovault_crypto_api_token_TokenCipherConnector_getBlockSizeToken(JNIEnv *env, jobject self) {
    if (!decrypt_key) { fail(env, "decryption not started", NULL); return 0; }
    return EVP_PKEY_get_size(decrypt_key);
}
