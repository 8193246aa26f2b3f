/* Stand-in for libHMSGallery_imagelib, the image codec behind com.htc.album.imagelib.ImageLib.
 * The natives that the code calls hand the work on to the platform through JNI: BitmapFactory
 * decodes (with the requested size, degree, scale type and colour depth), Bitmap / Matrix scale,
 * rotate and crop, Bitmap.compress encodes, android.media.ExifInterface reads and writes EXIF.
 * A handle carries the state of one begin / iterate / end sequence or one native bitmap.
 * Android classes are loaded through the class loader of ImageLib (Robolectric's sandbox). */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <math.h>

#define LIB_VERSION 1
enum { OK = 0, FAILED = -1, EMPTY_HANDLE = -2, INVALID_HANDLE = -3, INVALID_PARAMETER = -4 };
enum { DECODE_FINISH = 1, ENCODE_FINISH = 2, LOAD_FINISH = 3 };
enum { H_DECODE = 1, H_ENCODE, H_EXIF, H_NBMP };
enum { SRC_NONE, SRC_PATH, SRC_FD, SRC_STREAM, SRC_BYTES, SRC_BITMAP };
enum { SCALE_FOR_3D, SCALE_FIT, SCALE_FILL };

typedef struct {
    int kind;
    /* decode */
    int degree, pw, ph, scale, depth, exifFirst, useNative, fromExif, loaded, decoded;
    int w, h;                 /* source size, turned by degree */
    long long roff; int rsize;
    int src; jobject in;      /* path, FileDescriptor, InputStream, byte[] or Bitmap */
    /* decode result, native bitmap pixels, encode source */
    jobject bmp;
    /* encode */
    jobject path; int quality;
    /* exif */
    jobject exif;
} H;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static H **table; static int ntable, nexth = 1;

static int put(H *x) {
    pthread_mutex_lock(&mu);
    if (nexth >= ntable) {
        int n = ntable ? ntable * 2 : 256;
        H **t = realloc(table, sizeof(H *) * n);
        if (!t) { pthread_mutex_unlock(&mu); free(x); return 0; }
        memset(t + ntable, 0, sizeof(H *) * (n - ntable));
        table = t; ntable = n;
    }
    int h = nexth++;
    table[h] = x;
    pthread_mutex_unlock(&mu);
    return h;
}
static H *hget(int h, int kind) {
    H *x = NULL;
    pthread_mutex_lock(&mu);
    if (h > 0 && h < nexth && table[h] && table[h]->kind == kind) x = table[h];
    pthread_mutex_unlock(&mu);
    return x;
}
static H *take(int h, int kind) {
    H *x = NULL;
    pthread_mutex_lock(&mu);
    if (h > 0 && h < nexth && table[h] && table[h]->kind == kind) { x = table[h]; table[h] = NULL; }
    pthread_mutex_unlock(&mu);
    return x;
}
static int newh(int kind) { H *x = calloc(1, sizeof(H)); if (!x) return 0; x->kind = kind; return put(x); }
static void unref(JNIEnv *e, jobject *o) { if (*o) (*e)->DeleteGlobalRef(e, *o); *o = NULL; }
static void hfree(JNIEnv *e, H *x) {
    if (!x) return;
    unref(e, &x->in); unref(e, &x->bmp); unref(e, &x->path); unref(e, &x->exif);
    free(x);
}
static jobject gref(JNIEnv *e, jobject o) { return o ? (*e)->NewGlobalRef(e, o) : NULL; }

/* ---- JNI calls through the class loader of ImageLib ---- */
typedef struct { JNIEnv *e; jobject self; jobject loader; int err; } J;

static int exc(J *j) {
    if (!(*j->e)->ExceptionCheck(j->e)) return 0;
    if (getenv("IMAGELIB_DEBUG")) (*j->e)->ExceptionDescribe(j->e);
    (*j->e)->ExceptionClear(j->e);
    j->err = 1;
    return 1;
}
static jclass cls(J *j, const char *name) {
    JNIEnv *e = j->e;
    if (!strncmp(name, "java/", 5)) { jclass c = (*e)->FindClass(e, name); exc(j); return c; }
    if (!j->loader) {
        jclass self = (*e)->GetObjectClass(e, j->self);
        jclass cc = (*e)->FindClass(e, "java/lang/Class");
        j->loader = (*e)->CallObjectMethod(e, self, (*e)->GetMethodID(e, cc, "getClassLoader", "()Ljava/lang/ClassLoader;"));
        if (exc(j)) return NULL;
    }
    char dotted[128]; size_t i;
    for (i = 0; name[i] && i < sizeof dotted - 1; i++) dotted[i] = name[i] == '/' ? '.' : name[i];
    dotted[i] = 0;
    jclass lc = (*e)->FindClass(e, "java/lang/ClassLoader");
    jobject r = j->loader ? (*e)->CallObjectMethod(e, j->loader,
        (*e)->GetMethodID(e, lc, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), (*e)->NewStringUTF(e, dotted))
        : (*e)->FindClass(e, name);
    return exc(j) ? NULL : (jclass)r;
}
/* ret: 'L' object, 'I' int, 'Z' boolean, 'V' void; obj NULL with cn set means a static call,
 * name "<init>" means a constructor */
static jvalue call(J *j, char ret, jobject obj, const char *cn, const char *m, const char *sig, ...) {
    JNIEnv *e = j->e; jvalue v; v.j = 0;
    if (j->err) return v;
    jclass c = cn ? cls(j, cn) : (*e)->GetObjectClass(e, obj);
    if (!c) { j->err = 1; return v; }
    int st = !obj && strcmp(m, "<init>");
    jmethodID id = st ? (*e)->GetStaticMethodID(e, c, m, sig) : (*e)->GetMethodID(e, c, m, sig);
    if (exc(j)) return v;
    va_list ap; va_start(ap, sig);
    if (!strcmp(m, "<init>")) v.l = (*e)->NewObjectV(e, c, id, ap);
    else if (st) switch (ret) {
        case 'L': v.l = (*e)->CallStaticObjectMethodV(e, c, id, ap); break;
        case 'I': v.i = (*e)->CallStaticIntMethodV(e, c, id, ap); break;
        case 'Z': v.z = (*e)->CallStaticBooleanMethodV(e, c, id, ap); break;
        default: (*e)->CallStaticVoidMethodV(e, c, id, ap);
    } else switch (ret) {
        case 'L': v.l = (*e)->CallObjectMethodV(e, obj, id, ap); break;
        case 'I': v.i = (*e)->CallIntMethodV(e, obj, id, ap); break;
        case 'Z': v.z = (*e)->CallBooleanMethodV(e, obj, id, ap); break;
        default: (*e)->CallVoidMethodV(e, obj, id, ap);
    }
    va_end(ap);
    exc(j);
    return v;
}
static void setInt(J *j, jobject o, const char *f, jint v) {
    if (j->err) return;
    (*j->e)->SetIntField(j->e, o, (*j->e)->GetFieldID(j->e, (*j->e)->GetObjectClass(j->e, o), f, "I"), v);
    exc(j);
}
static jint getInt(J *j, jobject o, const char *f) {
    if (j->err) return 0;
    jint v = (*j->e)->GetIntField(j->e, o, (*j->e)->GetFieldID(j->e, (*j->e)->GetObjectClass(j->e, o), f, "I"));
    exc(j); return v;
}
static void setBool(J *j, jobject o, const char *f, jboolean v) {
    if (j->err) return;
    (*j->e)->SetBooleanField(j->e, o, (*j->e)->GetFieldID(j->e, (*j->e)->GetObjectClass(j->e, o), f, "Z"), v);
    exc(j);
}
static jobject staticField(J *j, const char *cn, const char *f, const char *sig) {
    if (j->err) return NULL;
    jclass c = cls(j, cn);
    if (!c) return NULL;
    jobject r = (*j->e)->GetStaticObjectField(j->e, c, (*j->e)->GetStaticFieldID(j->e, c, f, sig));
    exc(j); return r;
}
#define CFG "Landroid/graphics/Bitmap$Config;"
static jobject config(J *j, int depth) {
    return staticField(j, "android/graphics/Bitmap$Config", depth == 16 ? "RGB_565" : "ARGB_8888", CFG);
}
static int bw(J *j, jobject b) { return call(j, 'I', b, NULL, "getWidth", "()I").i; }
static int bh(J *j, jobject b) { return call(j, 'I', b, NULL, "getHeight", "()I").i; }
static void logd(J *j, const char *msg) {
    call(j, 'I', NULL, "android/util/Log", "d", "(Ljava/lang/String;Ljava/lang/String;)I",
         (*j->e)->NewStringUTF(j->e, "ImageLib"), (*j->e)->NewStringUTF(j->e, msg));
}

/* ---- decode ---- */
#define BF "android/graphics/BitmapFactory"
#define BFO "Landroid/graphics/BitmapFactory$Options;"
#define BMP "Landroid/graphics/Bitmap;"

/* decodes x->in (or the EXIF thumbnail bytes) with the options */
static jobject bfdecode(J *j, H *x, jobject opts) {
    if (x->src == SRC_PATH)
        return call(j, 'L', NULL, BF, "decodeFile", "(Ljava/lang/String;" BFO ")" BMP, x->in, opts).l;
    jsize n = (*j->e)->GetArrayLength(j->e, x->in);
    return call(j, 'L', NULL, BF, "decodeByteArray", "([BII" BFO ")" BMP, x->in, 0, n, opts).l;
}

static jbyteArray readAll(J *j, jobject stream) {
    return call(j, 'L', stream, "java/io/InputStream", "readAllBytes", "()[B").l;
}

/* bytes [off, off+size) of a file */
static jbyteArray readRegion(J *j, const char *path, long long off, int size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    char *buf = malloc(size);
    jbyteArray a = NULL;
    if (buf && fseeko(f, off, SEEK_SET) == 0 && fread(buf, 1, size, f) == (size_t)size) {
        a = (*j->e)->NewByteArray(j->e, size);
        if (a) (*j->e)->SetByteArrayRegion(j->e, a, 0, size, (jbyte *)buf);
    }
    free(buf); fclose(f);
    return a;
}

static int turned(H *x) { return x->degree == 90 || x->degree == 270; }

/* reads the source's header: its size, and the EXIF thumbnail instead when asked for and big enough */
static int loadHeader(J *j, H *x) {
    JNIEnv *e = j->e;
    if (x->loaded) return LOAD_FINISH;
    jobject data = NULL;
    if (x->src == SRC_PATH && x->roff > 0 && x->rsize > 0) {
        const char *p = (*e)->GetStringUTFChars(e, x->in, NULL);
        data = readRegion(j, p, x->roff, x->rsize);
        (*e)->ReleaseStringUTFChars(e, x->in, p);
        if (!data) return FAILED;
    } else if (x->src == SRC_FD) {
        jobject s = call(j, 'L', NULL, "java/io/FileInputStream", "<init>", "(Ljava/io/FileDescriptor;)V", x->in).l;
        data = s ? readAll(j, s) : NULL;
    } else if (x->src == SRC_STREAM) {
        data = readAll(j, x->in);
    }
    if (j->err) return FAILED;
    if (data) { unref(e, &x->in); x->in = gref(e, data); x->src = SRC_BYTES; }
    int sw, sh;
    if (x->src == SRC_BITMAP) {
        sw = bw(j, x->in); sh = bh(j, x->in);
    } else if (x->src == SRC_PATH || x->src == SRC_BYTES) {
        jobject o = call(j, 'L', NULL, BF "$Options", "<init>", "()V").l;
        setBool(j, o, "inJustDecodeBounds", JNI_TRUE);
        if (!j->err) bfdecode(j, x, o);
        sw = getInt(j, o, "outWidth"); sh = getInt(j, o, "outHeight");
        if (!j->err && x->exifFirst && x->pw > 0 && x->ph > 0) {
            jobject ex = x->src == SRC_PATH
                ? call(j, 'L', NULL, "android/media/ExifInterface", "<init>", "(Ljava/lang/String;)V", x->in).l
                : call(j, 'L', NULL, "android/media/ExifInterface", "<init>", "(Ljava/io/InputStream;)V",
                       call(j, 'L', NULL, "java/io/ByteArrayInputStream", "<init>", "([B)V", x->in).l).l;
            jobject th = ex ? call(j, 'L', ex, NULL, "getThumbnailBytes", "()[B").l : NULL;
            j->err = 0; /* a file without EXIF decodes in full */
            if (th) {
                jobject t = call(j, 'L', NULL, BF "$Options", "<init>", "()V").l;
                setBool(j, t, "inJustDecodeBounds", JNI_TRUE);
                call(j, 'L', NULL, BF, "decodeByteArray", "([BII" BFO ")" BMP, th, 0, (*e)->GetArrayLength(e, th), t);
                int tw = getInt(j, t, "outWidth"), tt = getInt(j, t, "outHeight");
                if (turned(x)) { int s = tw; tw = tt; tt = s; }
                if (!j->err && tw >= x->pw && tt >= x->ph) {
                    unref(e, &x->in); x->in = gref(e, th); x->src = SRC_BYTES; x->fromExif = 1;
                    sw = turned(x) ? tt : tw; sh = turned(x) ? tw : tt;
                }
                j->err = 0;
            }
        }
    } else return FAILED;
    if (j->err || sw <= 0 || sh <= 0) return FAILED;
    x->w = turned(x) ? sh : sw; x->h = turned(x) ? sw : sh;
    x->loaded = 1;
    return LOAD_FINISH;
}

/* decodes, samples, turns, scales and crops into x->bmp */
static int decode(J *j, H *x) {
    JNIEnv *e = j->e;
    if (x->decoded) return DECODE_FINISH;
    if (loadHeader(j, x) != LOAD_FINISH) return FAILED;
    double w = x->w, h = x->h, s = 1;
    int pw = x->pw, ph = x->ph, crop = 0;
    if (pw == 0 && ph == 0) {                       /* IMAGELIB_PREFER_5MB_SIZE */
        if (w * h > 5.0 * 1024 * 1024) s = sqrt(5.0 * 1024 * 1024 / (w * h));
    } else if (pw > 0 || ph > 0) {
        double sx = pw > 0 ? pw / w : 0, sy = ph > 0 ? ph / h : 0;
        if (x->scale == SCALE_FILL && pw > 0 && ph > 0) { s = sx > sy ? sx : sy; crop = 1; }
        else { s = pw <= 0 ? sy : ph <= 0 ? sx : (sx < sy ? sx : sy); if (s > 1) s = 1; }
    }                                               /* -1: IMAGELIB_PREFER_ORIGINAL_SIZE */
    int tw = (int)lround(w * s), th = (int)lround(h * s);
    if (tw < 1) tw = 1;
    if (th < 1) th = 1;
    jobject cfg = config(j, x->depth);
    jobject b;
    if (x->src == SRC_BITMAP) b = x->in;
    else {
        int ss = 1;
        while (ss * 2 * s <= 1.0) ss *= 2;
        jobject o = call(j, 'L', NULL, BF "$Options", "<init>", "()V").l;
        setInt(j, o, "inSampleSize", ss);
        if (!j->err) (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "inPreferredConfig", CFG), cfg);
        b = j->err ? NULL : bfdecode(j, x, o);
    }
    if (!b || j->err) return FAILED;
    int cw = bw(j, b), ch = bh(j, b);
    double rw = turned(x) ? ch : cw, rh = turned(x) ? cw : ch;
    if (x->degree || fabs(tw - rw) >= 1 || fabs(th - rh) >= 1) {
        jobject m = call(j, 'L', NULL, "android/graphics/Matrix", "<init>", "()V").l;
        call(j, 'Z', m, NULL, "postRotate", "(F)Z", (jfloat)x->degree);
        call(j, 'Z', m, NULL, "postScale", "(FF)Z", (jfloat)(tw / rw), (jfloat)(th / rh));
        b = call(j, 'L', NULL, "android/graphics/Bitmap", "createBitmap", "(" BMP "IIIILandroid/graphics/Matrix;Z)" BMP,
                 b, 0, 0, cw, ch, m, JNI_TRUE).l;
        if (!b || j->err) return FAILED;
        tw = bw(j, b); th = bh(j, b);
    }
    if (crop && (tw > pw || th > ph)) {
        int cw2 = tw < pw ? tw : pw, ch2 = th < ph ? th : ph;
        b = call(j, 'L', NULL, "android/graphics/Bitmap", "createBitmap", "(" BMP "IIII)" BMP,
                 b, (tw - cw2) / 2, (th - ch2) / 2, cw2, ch2).l;
    }
    if (b && !j->err && x->depth && !(*e)->IsSameObject(e, call(j, 'L', b, NULL, "getConfig", "()" CFG).l, cfg))
        b = call(j, 'L', b, NULL, "copy", "(" CFG "Z)" BMP, cfg, JNI_TRUE).l;
    if (!b || j->err) return FAILED;
    unref(e, &x->bmp); x->bmp = gref(e, b);
    unref(e, &x->in);
    x->decoded = 1;
    return DECODE_FINISH;
}

#define IL(ret, name, ...) JNIEXPORT ret JNICALL Java_com_htc_album_imagelib_ImageLib_##name(JNIEnv *env, jobject self, __VA_ARGS__)
#define IL0(ret, name) JNIEXPORT ret JNICALL Java_com_htc_album_imagelib_ImageLib_##name(JNIEnv *env, jobject self)
#define JJ J j = { env, self, NULL, 0 }
#define DEC(hd) H *x = hget(hd, H_DECODE); if (!x) return hd ? INVALID_HANDLE : EMPTY_HANDLE

IL0(jint, getLibVersion) { return LIB_VERSION; }
IL0(void, printLibVersion) { JJ; char m[64]; snprintf(m, sizeof m, "imagelib stand-in version %d", LIB_VERSION); logd(&j, m); }
IL0(void, printResourceLog) {
    JJ; int live = 0; char m[64];
    pthread_mutex_lock(&mu);
    for (int i = 1; i < nexth; i++) live += table[i] != NULL;
    pthread_mutex_unlock(&mu);
    snprintf(m, sizeof m, "imagelib handles in use: %d", live); logd(&j, m);
}

IL0(jint, decodeBegin) { return newh(H_DECODE); }
IL(jint, setDegree, jint hd, jint deg) { DEC(hd); deg = ((deg % 360) + 360) % 360; if (deg % 90) return INVALID_PARAMETER; x->degree = deg; return OK; }
IL(jint, setPreferSize, jint hd, jint w, jint h) { DEC(hd); x->pw = w; x->ph = h; return OK; }
IL(jint, setScaleType, jint hd, jint t) { DEC(hd); if (t < 0 || t > 2) return INVALID_PARAMETER; x->scale = t; return OK; }
IL(jint, setLoadFromExifFirst, jint hd, jboolean b) { DEC(hd); x->exifFirst = b; return OK; }
IL(jint, setBitmapColorDepth, jint hd, jint bpp) { DEC(hd); if (bpp != 16 && bpp != 32) return INVALID_PARAMETER; x->depth = bpp; return OK; }
IL(jint, setUseNativeBitmap, jint hd) { DEC(hd); x->useNative = 1; return OK; }
IL(jint, setDecodedImageBufferRegionInFile, jint hd, jint off, jint size, jint tag) { DEC(hd); x->roff = off; x->rsize = size; return OK; }
IL(jboolean, isLoadFromExif, jint hd) { H *x = hget(hd, H_DECODE); return x && x->fromExif; }
IL(jint, getWidth, jint hd) { H *x = hget(hd, H_DECODE); return x ? x->w : 0; }
IL(jint, getHeight, jint hd) { H *x = hget(hd, H_DECODE); return x ? x->h : 0; }
IL(jint, getDecodeWidth, jint hd) { JJ; H *x = hget(hd, H_DECODE); return x && x->bmp ? bw(&j, x->bmp) : 0; }
IL(jint, getDecodeHeight, jint hd) { JJ; H *x = hget(hd, H_DECODE); return x && x->bmp ? bh(&j, x->bmp) : 0; }

static jint setSource(JNIEnv *env, jint hd, int src, jobject in, int now, jobject self) {
    DEC(hd);
    if (!in) return INVALID_PARAMETER;
    unref(env, &x->in); x->in = gref(env, in); x->src = src; x->loaded = x->decoded = x->fromExif = 0;
    if (!now) return OK;
    JJ;
    return loadHeader(&j, x) == LOAD_FINISH ? OK : FAILED;
}
IL(jint, loadFromFilePath, jint hd, jstring p) { return setSource(env, hd, SRC_PATH, p, 1, self); }
IL(jint, loadFromFilePathIteration, jint hd, jstring p, jboolean it) { return setSource(env, hd, SRC_PATH, p, !it, self); }
IL(jint, loadFromFileDescriptor, jint hd, jobject fd, jboolean it) { return setSource(env, hd, SRC_FD, fd, !it, self); }
IL(jint, loadFromInputStream, jint hd, jobject is, jboolean it) { return setSource(env, hd, SRC_STREAM, is, !it, self); }
IL(jint, loadFromBitmap, jint hd, jobject b) { return setSource(env, hd, SRC_BITMAP, b, 1, self); }
static jint loadIterate(JNIEnv *env, jobject self, jint hd) { DEC(hd); JJ; return loadHeader(&j, x); }
IL(jint, loadFilePathIterate, jint hd, jlong ms) { return loadIterate(env, self, hd); }
IL(jint, loadFDIterate, jint hd, jlong ms) { return loadIterate(env, self, hd); }
IL(jint, loadInputStreamIterate, jint hd, jlong ms) { return loadIterate(env, self, hd); }
IL(jint, decodeIterate, jint hd, jlong ms) { DEC(hd); JJ; return decode(&j, x); }

/* draws the decoded picture into the caller's bitmap and ends the sequence */
IL(jboolean, decodeEnd, jint hd, jobject out) {
    JJ; H *x = take(hd, H_DECODE);
    int ok = 0;
    if (x && x->bmp && out) {
        int w = bw(&j, out), h = bh(&j, out);
        call(&j, 'V', out, NULL, "eraseColor", "(I)V", 0);
        jobject c = call(&j, 'L', NULL, "android/graphics/Canvas", "<init>", "(" BMP ")V", out).l;
        jobject r = call(&j, 'L', NULL, "android/graphics/Rect", "<init>", "(IIII)V", 0, 0, w, h).l;
        jobject p = call(&j, 'L', NULL, "android/graphics/Paint", "<init>", "(I)V", 2 /* FILTER_BITMAP_FLAG */).l;
        call(&j, 'V', c, NULL, "drawBitmap", "(" BMP "Landroid/graphics/Rect;Landroid/graphics/Rect;Landroid/graphics/Paint;)V",
             x->bmp, NULL, r, p);
        ok = !j.err;
    }
    hfree(env, x);
    return ok;
}
IL(jint, decodeEndForNativeBitmap, jint hd, jint nb) {
    H *x = take(hd, H_DECODE);
    if (!x) return hd ? INVALID_HANDLE : EMPTY_HANDLE;
    H *n = hget(nb, H_NBMP);
    int rc = n && x->bmp ? OK : FAILED;
    if (rc == OK) { pthread_mutex_lock(&mu); jobject old = n->bmp; n->bmp = x->bmp; x->bmp = old; pthread_mutex_unlock(&mu); }
    hfree(env, x);
    return rc;
}

/* native bitmaps: a handle that holds a Bitmap */
IL0(jint, createNativeBitmap) { return newh(H_NBMP); }
IL(void, destroyNativeBitmap, jint nb) { hfree(env, take(nb, H_NBMP)); }
IL(jint, getNativeBitmapWidth, jint nb) { JJ; H *n = hget(nb, H_NBMP); return n && n->bmp ? bw(&j, n->bmp) : 0; }
IL(jint, getNativeBitmapHeight, jint nb) { JJ; H *n = hget(nb, H_NBMP); return n && n->bmp ? bh(&j, n->bmp) : 0; }
IL(void, swapNativeBitmap, jint a, jint b) {
    pthread_mutex_lock(&mu);
    H *x = a > 0 && a < nexth ? table[a] : NULL, *y = b > 0 && b < nexth ? table[b] : NULL;
    if (x && y && x->kind == H_NBMP && y->kind == H_NBMP) { jobject t = x->bmp; x->bmp = y->bmp; y->bmp = t; }
    pthread_mutex_unlock(&mu);
}

/* encode */
static jint encBegin(JNIEnv *env, jobject b, jstring path, jint q) {
    if (!b || !path) return 0;
    int hd = newh(H_ENCODE);
    H *x = hget(hd, H_ENCODE);
    if (!x) return 0;
    x->bmp = gref(env, b); x->path = gref(env, path); x->quality = q > 0 && q <= 100 ? q : 90;
    return hd;
}
IL(jint, encodeBegin, jobject b, jstring path, jint q, jint a, jint c) { return encBegin(env, b, path, q); }
IL(jint, encodeBeginByNativeBitmap, jint nb, jboolean two, jstring path, jint q, jint a, jint c) {
    H *n = hget(nb, H_NBMP);
    return n ? encBegin(env, n->bmp, path, q) : 0;
}
IL(jint, encodeIterate, jint hd, jlong ms) {
    JJ; H *x = hget(hd, H_ENCODE);
    if (!x) return hd ? INVALID_HANDLE : EMPTY_HANDLE;
    const char *p = (*env)->GetStringUTFChars(env, x->path, NULL);
    size_t n = strlen(p);
    int png = n > 4 && !strcasecmp(p + n - 4, ".png");
    (*env)->ReleaseStringUTFChars(env, x->path, p);
    jobject fmt = staticField(&j, "android/graphics/Bitmap$CompressFormat", png ? "PNG" : "JPEG", "Landroid/graphics/Bitmap$CompressFormat;");
    jobject os = call(&j, 'L', NULL, "java/io/FileOutputStream", "<init>", "(Ljava/lang/String;)V", x->path).l;
    jboolean ok = call(&j, 'Z', x->bmp, NULL, "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z", fmt, x->quality, os).z;
    if (os) { int err = j.err; j.err = 0; call(&j, 'V', os, NULL, "close", "()V"); j.err |= err; }
    return ok && !j.err ? ENCODE_FINISH : FAILED;
}
IL(jint, encodeEnd, jint hd) { H *x = take(hd, H_ENCODE); if (!x) return hd ? INVALID_HANDLE : EMPTY_HANDLE; hfree(env, x); return OK; }

/* ---- EXIF through android.media.ExifInterface ---- */
enum { T0 = 0, TE = 1, TI = 2, TG = 3, TT = 4, NOCOPY = 8, RATIONAL = 16 };
static const struct { int sec, tag; const char *name; } tags[] = {
    {T0,0x100,"ImageWidth"},{T0,0x101,"ImageLength"},{T0,0x102,"BitsPerSample"},{T0,0x103,"Compression"},
    {T0,0x106,"PhotometricInterpretation"},{T0,0x10E,"ImageDescription"},{T0,0x10F,"Make"},{T0,0x110,"Model"},
    {T0|NOCOPY,0x111,"StripOffsets"},{T0,0x112,"Orientation"},{T0,0x115,"SamplesPerPixel"},
    {T0|NOCOPY,0x116,"RowsPerStrip"},{T0|NOCOPY,0x117,"StripByteCounts"},{T0,0x11A,"XResolution"},
    {T0,0x11B,"YResolution"},{T0,0x11C,"PlanarConfiguration"},{T0,0x128,"ResolutionUnit"},
    {T0,0x12D,"TransferFunction"},{T0,0x131,"Software"},{T0,0x132,"DateTime"},{T0,0x13B,"Artist"},
    {T0,0x13E,"WhitePoint"},{T0,0x13F,"PrimaryChromaticities"},{T0|NOCOPY,0x201,"JPEGInterchangeFormat"},
    {T0|NOCOPY,0x202,"JPEGInterchangeFormatLength"},{T0,0x211,"YCbCrCoefficients"},{T0,0x212,"YCbCrSubSampling"},
    {T0,0x213,"YCbCrPositioning"},{T0,0x214,"ReferenceBlackWhite"},{T0,0x8298,"Copyright"},
    {TE|RATIONAL,0x829A,"ExposureTime"},{TE|RATIONAL,0x829D,"FNumber"},{TE,0x8822,"ExposureProgram"},
    {TE,0x8824,"SpectralSensitivity"},{TE,0x8827,"ISOSpeedRatings"},{TE,0x8828,"OECF"},{TE,0x9000,"ExifVersion"},
    {TE,0x9003,"DateTimeOriginal"},{TE,0x9004,"DateTimeDigitized"},{TE,0x9101,"ComponentsConfiguration"},
    {TE,0x9102,"CompressedBitsPerPixel"},{TE,0x9201,"ShutterSpeedValue"},{TE,0x9202,"ApertureValue"},
    {TE,0x9203,"BrightnessValue"},{TE,0x9204,"ExposureBiasValue"},{TE,0x9205,"MaxApertureValue"},
    {TE|RATIONAL,0x9206,"SubjectDistance"},{TE,0x9207,"MeteringMode"},{TE,0x9208,"LightSource"},{TE,0x9209,"Flash"},
    {TE,0x920A,"FocalLength"},{TE,0x9214,"SubjectArea"},{TE,0x927C,"MakerNote"},{TE,0x9286,"UserComment"},
    {TE,0x9290,"SubSecTime"},{TE,0x9291,"SubSecTimeOriginal"},{TE,0x9292,"SubSecTimeDigitized"},
    {TE,0xA000,"FlashpixVersion"},{TE,0xA001,"ColorSpace"},{TE,0xA002,"PixelXDimension"},{TE,0xA003,"PixelYDimension"},
    {TE,0xA004,"RelatedSoundFile"},{TE,0xA20B,"FlashEnergy"},{TE,0xA20C,"SpatialFrequencyResponse"},
    {TE,0xA20E,"FocalPlaneXResolution"},{TE,0xA20F,"FocalPlaneYResolution"},{TE,0xA210,"FocalPlaneResolutionUnit"},
    {TE,0xA214,"SubjectLocation"},{TE,0xA215,"ExposureIndex"},{TE,0xA217,"SensingMethod"},{TE,0xA300,"FileSource"},
    {TE,0xA301,"SceneType"},{TE,0xA302,"CFAPattern"},{TE,0xA401,"CustomRendered"},{TE,0xA402,"ExposureMode"},
    {TE,0xA403,"WhiteBalance"},{TE|RATIONAL,0xA404,"DigitalZoomRatio"},{TE,0xA405,"FocalLengthIn35mmFilm"},
    {TE,0xA406,"SceneCaptureType"},{TE,0xA407,"GainControl"},{TE,0xA408,"Contrast"},{TE,0xA409,"Saturation"},
    {TE,0xA40A,"Sharpness"},{TE,0xA40B,"DeviceSettingDescription"},{TE,0xA40C,"SubjectDistanceRange"},
    {TE,0xA420,"ImageUniqueID"},{TI,1,"InteroperabilityIndex"},
    {TG,0,"GPSVersionID"},{TG,1,"GPSLatitudeRef"},{TG,2,"GPSLatitude"},{TG,3,"GPSLongitudeRef"},{TG,4,"GPSLongitude"},
    {TG,5,"GPSAltitudeRef"},{TG,6,"GPSAltitude"},{TG,7,"GPSTimeStamp"},{TG,8,"GPSSatellites"},{TG,9,"GPSStatus"},
    {TG,10,"GPSMeasureMode"},{TG,11,"GPSDOP"},{TG,12,"GPSSpeedRef"},{TG,13,"GPSSpeed"},{TG,14,"GPSTrackRef"},
    {TG,15,"GPSTrack"},{TG,16,"GPSImgDirectionRef"},{TG,17,"GPSImgDirection"},{TG,18,"GPSMapDatum"},
    {TG,19,"GPSDestLatitudeRef"},{TG,20,"GPSDestLatitude"},{TG,21,"GPSDestLongitudeRef"},{TG,22,"GPSDestLongitude"},
    {TG,23,"GPSDestBearingRef"},{TG,24,"GPSDestBearing"},{TG,25,"GPSDestDistanceRef"},{TG,26,"GPSDestDistance"},
    {TG,27,"GPSProcessingMethod"},{TG,28,"GPSAreaInformation"},{TG,29,"GPSDateStamp"},{TG,30,"GPSDifferential"},
    {TT|NOCOPY,0x100,"ThumbnailImageWidth"},{TT|NOCOPY,0x101,"ThumbnailImageLength"},
};
#define NTAGS (int)(sizeof tags / sizeof tags[0])
/* TIFF (0) and EXIF (1) tag numbers don't collide, so either section finds either */
static int tagIndex(int sec, int tag) {
    for (int i = 0; i < NTAGS; i++) {
        int s = tags[i].sec & 7;
        if (tags[i].tag == tag && (s == sec || (s <= TE && sec <= TE))) return i;
    }
    return -1;
}
#define EXIF "android/media/ExifInterface"
static jint exifBegin(JNIEnv *env, jobject self, jstring path) {
    JJ;
    if (!path) return 0;
    jobject ex = call(&j, 'L', NULL, EXIF, "<init>", "(Ljava/lang/String;)V", path).l;
    if (!ex || j.err) return 0;
    int hd = newh(H_EXIF);
    H *x = hget(hd, H_EXIF);
    if (x) { x->exif = gref(env, ex); x->path = gref(env, path); }
    return hd;
}
IL(jint, readExifDataBegin, jstring path) { return exifBegin(env, self, path); }
IL(jint, modifyExifDataBegin, jstring path) { return exifBegin(env, self, path); }
IL(jint, readExifDataEnd, jint hd) { H *x = take(hd, H_EXIF); if (!x) return hd ? INVALID_HANDLE : EMPTY_HANDLE; hfree(env, x); return OK; }
static jstring attr(J *j, H *x, int i) {
    return call(j, 'L', x->exif, NULL, "getAttribute", "(Ljava/lang/String;)Ljava/lang/String;", (*j->e)->NewStringUTF(j->e, tags[i].name)).l;
}
IL(jint, getExifTagInt, jint hd, jint sec, jint tag) {
    JJ; H *x = hget(hd, H_EXIF); int i = tagIndex(sec, tag);
    if (!x || i < 0) return FAILED;
    jint v = call(&j, 'I', x->exif, NULL, "getAttributeInt", "(Ljava/lang/String;I)I", (*env)->NewStringUTF(env, tags[i].name), FAILED).i;
    return j.err ? FAILED : v;
}
/* rational tags come back as "numerator/denominator" */
IL(jstring, getExifTagString, jint hd, jint sec, jint tag) {
    JJ; H *x = hget(hd, H_EXIF); int i = tagIndex(sec, tag);
    if (!x || i < 0) return NULL;
    jstring s = attr(&j, x, i);
    if (!s || j.err || !(tags[i].sec & RATIONAL)) return j.err ? NULL : s;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char buf[64];
    if (strchr(c, '/')) snprintf(buf, sizeof buf, "%s", c);
    else snprintf(buf, sizeof buf, "%lld/1000000", (long long)llround(atof(c) * 1e6));
    (*env)->ReleaseStringUTFChars(env, s, c);
    return (*env)->NewStringUTF(env, buf);
}
IL(jint, setExifTagInt, jint hd, jint sec, jint tag, jint value) {
    JJ; H *x = hget(hd, H_EXIF); int i = tagIndex(sec, tag);
    if (!x) return hd ? INVALID_HANDLE : EMPTY_HANDLE;
    if (i < 0) return INVALID_PARAMETER;
    char buf[16]; snprintf(buf, sizeof buf, "%d", value);
    call(&j, 'V', x->exif, NULL, "setAttribute", "(Ljava/lang/String;Ljava/lang/String;)V",
         (*env)->NewStringUTF(env, tags[i].name), (*env)->NewStringUTF(env, buf));
    return j.err ? FAILED : OK;
}
/* writes the (modified) EXIF of the source into dst: in place, or copied tag by tag onto dst */
IL(jint, modifyExifDataEnd, jint hd, jstring dst) {
    JJ; H *x = take(hd, H_EXIF);
    if (!x) return hd ? INVALID_HANDLE : EMPTY_HANDLE;
    jobject to = x->exif;
    jboolean same = !dst || call(&j, 'Z', x->path, NULL, "equals", "(Ljava/lang/Object;)Z", dst).z;
    if (!same) {
        to = call(&j, 'L', NULL, EXIF, "<init>", "(Ljava/lang/String;)V", dst).l;
        for (int i = 0; to && !j.err && i < NTAGS; i++) {
            if (tags[i].sec & NOCOPY) continue;
            jstring v = attr(&j, x, i);
            if (v) {
                jstring n = (*env)->NewStringUTF(env, tags[i].name);
                call(&j, 'V', to, NULL, "setAttribute", "(Ljava/lang/String;Ljava/lang/String;)V", n, v);
                (*env)->DeleteLocalRef(env, n); (*env)->DeleteLocalRef(env, v);
            }
        }
    }
    if (to) call(&j, 'V', to, NULL, "saveAttributes", "()V");
    hfree(env, x);
    return to && !j.err ? OK : FAILED;
}
