/*
 * libGmCryptoN: the JNI library behind cn.lorriren.gmcrypto.GmCryptoNativeUtil in both parts,
 * doing SM2, SM3 and SM4 with OpenSSL's libcrypto.
 *
 * Conventions of every method: hex input in either case, hex output lowercase; "Text" input is the
 * string's UTF-8 bytes and "Text" output the UTF-8 decoding of the result; bad input gives null
 * (the verify methods: 0).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>

#define FN(name) JNICALL Java_cn_lorriren_gmcrypto_GmCryptoNativeUtil_##name

/* SM2 signatures use the default user ID of GB/T 32918.2 in their Z value. */
#define SM2_USER_ID "1234567812345678"

/* A byte buffer; p is NULL when an input was bad or an operation failed. */
typedef struct {
    unsigned char *p;
    size_t n;
} buf;

static const buf fail = {NULL, 0};

static buf new_buf(size_t n) {
    buf b = {malloc(n + 1), n};
    return b.p ? b : fail;
}

/* b when ok, else b freed and fail. */
static buf check(int ok, buf b) {
    if (ok) {
        return b;
    }
    free(b.p);
    return fail;
}

//====================== arguments and results ======================
static buf get_data(JNIEnv *env, jbyteArray data) {
    buf b = data ? new_buf((*env)->GetArrayLength(env, data)) : fail;
    if (b.p) {
        (*env)->GetByteArrayRegion(env, data, 0, (jsize)b.n, (jbyte *)b.p);
    }
    return b;
}

static int hex_digit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

static buf get_hex(JNIEnv *env, jstring hex) {
    const char *h = hex ? (*env)->GetStringUTFChars(env, hex, NULL) : NULL;
    size_t len = h ? strlen(h) : 0;
    buf b = h && len % 2 == 0 ? new_buf(len / 2) : fail;
    for (size_t i = 0; b.p && i < b.n; i++) {
        int hi = hex_digit(h[2 * i]), lo = hex_digit(h[2 * i + 1]);
        b = check(hi >= 0 && lo >= 0, b);
        if (b.p) {
            b.p[i] = (unsigned char)(hi << 4 | lo);
        }
    }
    if (h) {
        (*env)->ReleaseStringUTFChars(env, hex, h);
    }
    return b;
}

static buf get_text(JNIEnv *env, jstring text) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    return get_data(env, text ? (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8")) : NULL);
}

/* The put_ functions free b and give null for a failed b. */
static jbyteArray put_data(JNIEnv *env, buf b) {
    jbyteArray data = b.p ? (*env)->NewByteArray(env, (jsize)b.n) : NULL;
    if (data) {
        (*env)->SetByteArrayRegion(env, data, 0, (jsize)b.n, (jbyte *)b.p);
    }
    free(b.p);
    return data;
}

static jstring put_hex(JNIEnv *env, buf b) {
    static const char digits[] = "0123456789abcdef";
    char *h = b.p ? malloc(b.n * 2 + 1) : NULL;
    jstring hex = NULL;
    if (h) {
        for (size_t i = 0; i < b.n; i++) {
            h[2 * i] = digits[b.p[i] >> 4];
            h[2 * i + 1] = digits[b.p[i] & 0x0f];
        }
        h[b.n * 2] = '\0';
        hex = (*env)->NewStringUTF(env, h);
        free(h);
    }
    free(b.p);
    return hex;
}

static jstring put_text(JNIEnv *env, buf b) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    jbyteArray data = put_data(env, b);
    return data ? (*env)->NewObject(env, string, init, data, (*env)->NewStringUTF(env, "UTF-8")) : NULL;
}

/*
 * How each method takes and gives its values, by its suffix: Data takes and gives bytes; Hex takes
 * and gives hex; Text takes and gives its plaintext as text, and keys, IVs, ciphertexts and
 * signatures as hex.
 */
#define JT_Data jbyteArray
#define JT_Hex jstring
#define JT_Text jstring
#define PLAIN_IN_Data get_data
#define PLAIN_IN_Hex get_hex
#define PLAIN_IN_Text get_text
#define PLAIN_OUT_Data put_data
#define PLAIN_OUT_Hex put_hex
#define PLAIN_OUT_Text put_text
#define CODED_IN_Data get_data
#define CODED_IN_Hex get_hex
#define CODED_IN_Text get_hex
#define CODED_OUT_Data put_data
#define CODED_OUT_Hex put_hex
#define CODED_OUT_Text put_hex

JNIEXPORT jstring FN(getVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, GMCRYPTO_VERSION);
}

//====================== sm3 ======================
static buf sm3(buf in) {
    buf out = in.p ? new_buf(32) : fail;
    out = check(out.p && EVP_Digest(in.p, in.n, out.p, NULL, EVP_sm3(), NULL), out);
    free(in.p);
    return out;
}

#define SM3(K) \
    JNIEXPORT JT_##K FN(sm3EncryptFrom##K)(JNIEnv *env, jobject self, JT_##K data) { \
        return CODED_OUT_##K(env, sm3(PLAIN_IN_##K(env, data))); \
    }
SM3(Data)
SM3(Hex)
SM3(Text)

//====================== sm4 ======================
/* SM4 in ECB or CBC; pad: PKCS#7 padding, else the input must be whole 16-byte blocks. */
static buf sm4(const EVP_CIPHER *cipher, int pad, int enc, buf in, buf key, buf iv) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = ctx && in.p && key.p && key.n == 16 && iv.n == (size_t)EVP_CIPHER_get_iv_length(cipher);
    buf out = ok ? new_buf(in.n + 16) : fail;
    int n1 = 0, n2 = 0;
    out = check(out.p && EVP_CipherInit_ex(ctx, cipher, NULL, key.p, iv.p, enc)
            && EVP_CIPHER_CTX_set_padding(ctx, pad)
            && EVP_CipherUpdate(ctx, out.p, &n1, in.p, (int)in.n)
            && EVP_CipherFinal_ex(ctx, out.p + n1, &n2), out);
    out.n = out.p ? (size_t)(n1 + n2) : 0;
    EVP_CIPHER_CTX_free(ctx);
    free(in.p);
    free(key.p);
    free(iv.p);
    return out;
}

#define SM4_ECB(M, PAD, K) \
    JNIEXPORT JT_##K FN(sm4##M##EncryptFrom##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K key) { \
        return CODED_OUT_##K(env, sm4(EVP_sm4_ecb(), PAD, 1, PLAIN_IN_##K(env, data), CODED_IN_##K(env, key), fail)); \
    } \
    JNIEXPORT JT_##K FN(sm4##M##DecryptTo##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K key) { \
        return PLAIN_OUT_##K(env, sm4(EVP_sm4_ecb(), PAD, 0, CODED_IN_##K(env, data), CODED_IN_##K(env, key), fail)); \
    }
#define SM4_CBC(M, PAD, K) \
    JNIEXPORT JT_##K FN(sm4##M##EncryptFrom##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K key, JT_##K iv) { \
        return CODED_OUT_##K(env, sm4(EVP_sm4_cbc(), PAD, 1, PLAIN_IN_##K(env, data), CODED_IN_##K(env, key), CODED_IN_##K(env, iv))); \
    } \
    JNIEXPORT JT_##K FN(sm4##M##DecryptTo##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K key, JT_##K iv) { \
        return PLAIN_OUT_##K(env, sm4(EVP_sm4_cbc(), PAD, 0, CODED_IN_##K(env, data), CODED_IN_##K(env, key), CODED_IN_##K(env, iv))); \
    }
#define SM4_ALL(MODE, M, PAD) MODE(M, PAD, Data) MODE(M, PAD, Hex) MODE(M, PAD, Text)
SM4_ALL(SM4_ECB, Ecb, 1)
SM4_ALL(SM4_CBC, Cbc, 1)
SM4_ALL(SM4_ECB, EcbNoPadding, 0)
SM4_ALL(SM4_CBC, CbcNoPadding, 0)

//====================== sm2 keys ======================
/* pub = 04||X||Y of prv*G; 0 unless the private key lies in [1, n-1]. */
static int sm2_pub(const unsigned char prv[32], unsigned char pub[65]) {
    EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
    EC_POINT *point = group ? EC_POINT_new(group) : NULL;
    BIGNUM *d = BN_bin2bn(prv, 32, NULL);
    int ok = point && d && !BN_is_zero(d) && BN_cmp(d, EC_GROUP_get0_order(group)) < 0
            && EC_POINT_mul(group, point, d, NULL, NULL, NULL)
            && EC_POINT_point2oct(group, point, POINT_CONVERSION_UNCOMPRESSED, pub, 65, NULL) == 65;
    BN_clear_free(d);
    EC_POINT_free(point);
    EC_GROUP_free(group);
    return ok;
}

/* An SM2 key from a 32-byte private key (prv) or a 65-byte public key 04||X||Y; NULL if bad. */
static EVP_PKEY *sm2_key(buf k, int prv) {
    unsigned char pub[65];
    int ok = prv ? k.n == 32 && sm2_pub(k.p, pub) : k.n == 65 && k.p[0] == 4;
    if (ok && !prv) {
        memcpy(pub, k.p, 65);
    }
    BIGNUM *d = ok && prv ? BN_bin2bn(k.p, 32, NULL) : NULL;
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    EVP_PKEY *key = NULL;
    if (ok && bld && ctx && OSSL_PARAM_BLD_push_utf8_string(bld, OSSL_PKEY_PARAM_GROUP_NAME, SN_sm2, 0)
            && OSSL_PARAM_BLD_push_octet_string(bld, OSSL_PKEY_PARAM_PUB_KEY, pub, 65)
            && (!prv || OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, d))
            && (params = OSSL_PARAM_BLD_to_param(bld)) && EVP_PKEY_fromdata_init(ctx) > 0) {
        EVP_PKEY_fromdata(ctx, &key, prv ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params);
    }
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    BN_clear_free(d);
    free(k.p);
    return key;
}

JNIEXPORT jobjectArray FN(generateKeyPair)(JNIEnv *env, jobject self) {
    buf prv = new_buf(32), pub = new_buf(65);
    int ok = prv.p && pub.p;
    jobjectArray pair = NULL;
    // a random private key, drawn again in the rare case that it is 0 or not below the order n
    while (ok && (ok = RAND_priv_bytes(prv.p, 32) > 0) && !sm2_pub(prv.p, pub.p)) {
    }
    if (ok) {
        pair = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    }
    if (pair) {
        (*env)->SetObjectArrayElement(env, pair, 0, put_hex(env, prv));
        (*env)->SetObjectArrayElement(env, pair, 1, put_hex(env, pub));
    } else {
        free(prv.p);
        free(pub.p);
    }
    return pair;
}

JNIEXPORT jstring FN(getPublicKey)(JNIEnv *env, jobject self, jstring prvk) {
    buf prv = get_hex(env, prvk);
    buf pub = prv.n == 32 ? new_buf(65) : fail;
    pub = check(pub.p && sm2_pub(prv.p, pub.p), pub);
    free(prv.p);
    return put_hex(env, pub);
}

//====================== sm2 encrypt ======================
/* OpenSSL's SM2 encryption or decryption; the ciphertext is DER (GM/T 0009). */
static buf sm2_pkey_crypt(int enc, EVP_PKEY *key, buf in) {
    int (*op)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t)
            = enc ? EVP_PKEY_encrypt : EVP_PKEY_decrypt;
    EVP_PKEY_CTX *ctx = key && in.p ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    size_t n = 0;
    buf out = ctx && (enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
            && op(ctx, NULL, &n, in.p, in.n) > 0 ? new_buf(n) : fail;
    out = check(out.p && op(ctx, out.p, &out.n, in.p, in.n) > 0, out);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    free(in.p);
    return out;
}

/* DER SEQUENCE { INTEGER x1, INTEGER y1, OCTET STRING C3, OCTET STRING C2 } to [04]||x1||y1||C3||C2. */
static buf sm2_der_to_plain(buf der, int prefix) {
    const unsigned char *q = der.p;
    ASN1_SEQUENCE_ANY *seq = der.p ? d2i_ASN1_SEQUENCE_ANY(NULL, &q, (long)der.n) : NULL;
    int ok = seq && sk_ASN1_TYPE_num(seq) == 4;
    for (int i = 0; ok && i < 4; i++) {
        ok = ASN1_TYPE_get(sk_ASN1_TYPE_value(seq, i)) == (i < 2 ? V_ASN1_INTEGER : V_ASN1_OCTET_STRING);
    }
    ASN1_OCTET_STRING *c3 = ok ? sk_ASN1_TYPE_value(seq, 2)->value.octet_string : NULL;
    ASN1_OCTET_STRING *c2 = ok ? sk_ASN1_TYPE_value(seq, 3)->value.octet_string : NULL;
    buf out = ok ? new_buf(prefix + 64 + c3->length + c2->length) : fail;
    for (int i = 0; out.p && i < 2; i++) {
        BIGNUM *xy = ASN1_INTEGER_to_BN(sk_ASN1_TYPE_value(seq, i)->value.integer, NULL);
        out = check(xy && BN_bn2binpad(xy, out.p + prefix + 32 * i, 32) == 32, out);
        BN_free(xy);
    }
    if (out.p && prefix) {
        out.p[0] = 4;
    }
    if (out.p) {
        memcpy(out.p + prefix + 64, c3->data, c3->length);
        memcpy(out.p + prefix + 64 + c3->length, c2->data, c2->length);
    }
    sk_ASN1_TYPE_pop_free(seq, ASN1_TYPE_free);
    free(der.p);
    return out;
}

/* [04]||x1||y1||C3||C2, C3 being 32 bytes, to DER SEQUENCE { x1, y1, C3, C2 }. */
static buf sm2_plain_to_der(buf in, int prefix) {
    ASN1_SEQUENCE_ANY *seq = sk_ASN1_TYPE_new_null();
    int ok = seq && in.p && in.n >= (size_t)prefix + 96 && (!prefix || in.p[0] == 4);
    for (int i = 0; ok && i < 4; i++) {
        const unsigned char *part = in.p + prefix + 32 * i;
        BIGNUM *xy = i < 2 ? BN_bin2bn(part, 32, NULL) : NULL;
        ASN1_STRING *value = i < 2 ? BN_to_ASN1_INTEGER(xy, NULL) : ASN1_OCTET_STRING_new();
        ASN1_TYPE *type = value ? ASN1_TYPE_new() : NULL;
        if (type) {
            ASN1_TYPE_set(type, i < 2 ? V_ASN1_INTEGER : V_ASN1_OCTET_STRING, value);
        } else {
            ASN1_STRING_free(value);
        }
        ok = type && (i < 2 || ASN1_OCTET_STRING_set(value, part, i == 2 ? 32 : (int)(in.n - prefix - 96)))
                && sk_ASN1_TYPE_push(seq, type);
        if (!ok) {
            ASN1_TYPE_free(type);
        }
        BN_free(xy);
    }
    int n = ok ? i2d_ASN1_SEQUENCE_ANY(seq, NULL) : 0;
    buf out = n > 0 ? new_buf(n) : fail;
    unsigned char *q = out.p;
    out = check(out.p && i2d_ASN1_SEQUENCE_ANY(seq, &q) == n, out);
    sk_ASN1_TYPE_pop_free(seq, ASN1_TYPE_free);
    free(in.p);
    return out;
}

/* form: -1 DER; 1 C1||C3||C2 with C1 = 04||x1||y1; 0 the same without the 04. */
static buf sm2_encrypt(int form, EVP_PKEY *key, buf in) {
    buf der = sm2_pkey_crypt(1, key, in);
    return form < 0 ? der : sm2_der_to_plain(der, form);
}

static buf sm2_decrypt(int form, EVP_PKEY *key, buf in) {
    return sm2_pkey_crypt(0, key, form < 0 ? in : sm2_plain_to_der(in, form));
}

#define SM2_CRYPT(K) \
    JNIEXPORT JT_##K FN(sm2EncryptFrom##K)(JNIEnv *env, jobject self, jint mode, JT_##K pubk, JT_##K data) { \
        return CODED_OUT_##K(env, sm2_encrypt(mode != 0, sm2_key(CODED_IN_##K(env, pubk), 0), PLAIN_IN_##K(env, data))); \
    } \
    JNIEXPORT JT_##K FN(sm2DecryptTo##K)(JNIEnv *env, jobject self, jint mode, JT_##K prvk, JT_##K data) { \
        return PLAIN_OUT_##K(env, sm2_decrypt(mode != 0, sm2_key(CODED_IN_##K(env, prvk), 1), CODED_IN_##K(env, data))); \
    } \
    JNIEXPORT JT_##K FN(sm2EncryptASN1From##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K pubk) { \
        return CODED_OUT_##K(env, sm2_encrypt(-1, sm2_key(CODED_IN_##K(env, pubk), 0), PLAIN_IN_##K(env, data))); \
    } \
    JNIEXPORT JT_##K FN(sm2DecryptASN1To##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K prvk) { \
        return PLAIN_OUT_##K(env, sm2_decrypt(-1, sm2_key(CODED_IN_##K(env, prvk), 1), CODED_IN_##K(env, data))); \
    }
SM2_CRYPT(Data)
SM2_CRYPT(Hex)
SM2_CRYPT(Text)

//====================== sm2 sign ======================
/* A digest context for SM2 with SM3 and the default user ID, set up to sign or to verify. */
static EVP_MD_CTX *sm2_md_ctx(int sign, EVP_PKEY *key) {
    EVP_MD_CTX *mctx = key ? EVP_MD_CTX_new() : NULL;
    EVP_PKEY_CTX *pctx = NULL;
    if (mctx && ((sign ? EVP_DigestSignInit(mctx, &pctx, EVP_sm3(), NULL, key)
                       : EVP_DigestVerifyInit(mctx, &pctx, EVP_sm3(), NULL, key)) <= 0
            || EVP_PKEY_CTX_set1_id(pctx, SM2_USER_ID, (int)strlen(SM2_USER_ID)) <= 0)) {
        EVP_MD_CTX_free(mctx);
        mctx = NULL;
    }
    return mctx;
}

/* DER SEQUENCE { r, s } to r||s, 32 bytes each. */
static buf sm2_sig_to_plain(buf der) {
    const unsigned char *q = der.p;
    ECDSA_SIG *sig = der.p ? d2i_ECDSA_SIG(NULL, &q, (long)der.n) : NULL;
    buf out = sig ? new_buf(64) : fail;
    out = check(out.p && BN_bn2binpad(ECDSA_SIG_get0_r(sig), out.p, 32) == 32
            && BN_bn2binpad(ECDSA_SIG_get0_s(sig), out.p + 32, 32) == 32, out);
    ECDSA_SIG_free(sig);
    free(der.p);
    return out;
}

/* r||s to DER SEQUENCE { r, s }. */
static buf sm2_sig_to_der(buf plain) {
    ECDSA_SIG *sig = plain.n == 64 ? ECDSA_SIG_new() : NULL;
    BIGNUM *r = sig ? BN_bin2bn(plain.p, 32, NULL) : NULL, *s = sig ? BN_bin2bn(plain.p + 32, 32, NULL) : NULL;
    int ok = r && s && ECDSA_SIG_set0(sig, r, s);
    if (!ok) {
        BN_free(r);
        BN_free(s);
    }
    int n = ok ? i2d_ECDSA_SIG(sig, NULL) : 0;
    buf out = n > 0 ? new_buf(n) : fail;
    unsigned char *q = out.p;
    out = check(out.p && i2d_ECDSA_SIG(sig, &q) == n, out);
    ECDSA_SIG_free(sig);
    free(plain.p);
    return out;
}

static buf sm2_sign(int asn1, EVP_PKEY *key, buf in) {
    EVP_MD_CTX *mctx = in.p ? sm2_md_ctx(1, key) : NULL;
    buf sig = mctx ? new_buf(EVP_PKEY_get_size(key)) : fail;
    sig = check(sig.p && EVP_DigestSign(mctx, sig.p, &sig.n, in.p, in.n) > 0, sig);
    EVP_MD_CTX_free(mctx);
    EVP_PKEY_free(key);
    free(in.p);
    return asn1 ? sig : sm2_sig_to_plain(sig);
}

static jint sm2_verify(int asn1, EVP_PKEY *key, buf in, buf sig) {
    EVP_MD_CTX *mctx = in.p ? sm2_md_ctx(0, key) : NULL;
    if (!asn1) {
        sig = sm2_sig_to_der(sig);
    }
    jint valid = mctx && sig.p && EVP_DigestVerify(mctx, sig.p, sig.n, in.p, in.n) == 1;
    EVP_MD_CTX_free(mctx);
    EVP_PKEY_free(key);
    free(in.p);
    free(sig.p);
    return valid;
}

#define SM2_SIGN(A, ASN1, K) \
    JNIEXPORT JT_##K FN(sm2Sign##A##From##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K prvk) { \
        return CODED_OUT_##K(env, sm2_sign(ASN1, sm2_key(CODED_IN_##K(env, prvk), 1), PLAIN_IN_##K(env, data))); \
    } \
    JNIEXPORT jint FN(sm2VerifySign##A##From##K)(JNIEnv *env, jobject self, JT_##K data, JT_##K pubk, JT_##K sig) { \
        return sm2_verify(ASN1, sm2_key(CODED_IN_##K(env, pubk), 0), PLAIN_IN_##K(env, data), CODED_IN_##K(env, sig)); \
    }
SM2_SIGN(, 0, Data)
SM2_SIGN(, 0, Hex)
SM2_SIGN(, 0, Text)
SM2_SIGN(ASN1, 1, Data)
SM2_SIGN(ASN1, 1, Hex)
SM2_SIGN(ASN1, 1, Text)
