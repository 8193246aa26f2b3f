/* Stand-in for libHMSGallery_sunny, the native renderer behind com.htc.album.Sunny.
 * Draws nothing and touches no Surface or Bitmap: every Create* gives a distinct non-zero
 * handle, setup calls succeed, and values that are set read back from a per-handle store. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <stdint.h>

enum { K_VISIBLE = 1, K_USERDATA, K_USERFLAG, K_ORDER, K_ORDERMODE, K_ROOT, K_CAMERA, K_VIEWPORT,
       K_OES, K_PARENT, K_ALPHA, K_POS = 16, K_ROT = 20, K_SCALE = 24, K_TEXINFO = 64 };

typedef struct kv { int key; jlong val; } kv;
typedef struct obj { jint h; int n, cap; kv *kv; struct obj *next; } obj;

#define NB 4096
static obj *buckets[NB];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jint next_handle = 0x100;

static jint new_handle(void) { return __sync_add_and_fetch(&next_handle, 1); }

static obj *find(jint h, int create) {
    obj **p = &buckets[(unsigned)h % NB];
    for (; *p; p = &(*p)->next) if ((*p)->h == h) return *p;
    if (!create) return NULL;
    *p = calloc(1, sizeof(obj));
    if (*p) (*p)->h = h;
    return *p;
}

/* lookups and stores below expect mu held */
static kv *slot(jint h, int key, int create) {
    obj *o = find(h, create);
    if (!o) return NULL;
    for (int i = 0; i < o->n; i++) if (o->kv[i].key == key) return &o->kv[i];
    if (!create) return NULL;
    if (o->n == o->cap) {
        kv *n = realloc(o->kv, sizeof(kv) * (o->cap ? o->cap * 2 : 8));
        if (!n) return NULL;
        o->kv = n; o->cap = o->cap ? o->cap * 2 : 8;
    }
    o->kv[o->n].key = key; o->kv[o->n].val = 0;
    return &o->kv[o->n++];
}

static int get(jint h, int key, jlong *out) {
    pthread_mutex_lock(&mu);
    kv *s = slot(h, key, 0);
    if (s) *out = s->val;
    pthread_mutex_unlock(&mu);
    return s != NULL;
}

/* stores val under key, returns the previous value (0 if none) */
static jlong set(jint h, int key, jlong val) {
    jlong old = 0;
    pthread_mutex_lock(&mu);
    kv *s = slot(h, key, 1);
    if (s) { old = s->val; s->val = val; }
    pthread_mutex_unlock(&mu);
    return old;
}

static void destroy(JNIEnv *env, jint h) {
    pthread_mutex_lock(&mu);
    obj **p = &buckets[(unsigned)h % NB];
    while (*p && (*p)->h != h) p = &(*p)->next;
    obj *o = *p;
    if (o) *p = o->next;
    pthread_mutex_unlock(&mu);
    if (!o) return;
    for (int i = 0; i < o->n; i++)
        if (o->kv[i].key == K_USERDATA && o->kv[i].val) (*env)->DeleteGlobalRef(env, (jobject)(intptr_t)o->kv[i].val);
    free(o->kv);
    free(o);
}

/* the handle that `owner` keeps under key, made on first use */
static jint child_handle(jint owner, int key) {
    pthread_mutex_lock(&mu);
    kv *s = slot(owner, key, 1);
    if (s && !s->val) s->val = new_handle();
    jint h = s ? (jint)s->val : new_handle();
    pthread_mutex_unlock(&mu);
    return h;
}

static jlong fbits(float f) { union { float f; jint i; } u; u.f = f; return u.i; }
static void set3(jint h, int key, float x, float y, float z) { set(h, key, fbits(x)); set(h, key + 1, fbits(y)); set(h, key + 2, fbits(z)); }

#define F(ret, name, ...) JNIEXPORT ret JNICALL Java_com_htc_album_Sunny_##name(JNIEnv *env, jclass cls, __VA_ARGS__)
#define F0(ret, name) JNIEXPORT ret JNICALL Java_com_htc_album_Sunny_##name(JNIEnv *env, jclass cls)
#define OK return JNI_TRUE

/* environment, context, creation and destruction */
F0(jint, InitEnvironment) { return new_handle(); }
F(jint, InitEnvironmentWithConfig, jint a, jint b, jint c, jint d, jint e, jint f, jint g) { return new_handle(); }
F(void, DeinitEnvironment, jint h) { destroy(env, h); }
F(void, Environment_1LogStatus, jint h) { }
F(jint, CreateContext, jint e, jint a, jint b, jint c, jint d, jint f, jint g, jint i) { return new_handle(); }
F(jboolean, Context_1RunOnCurrentThread, jint h) { OK; }
F(void, Context_1RemoveFromCurrentThread, jint h) { }
F(jint, CreateBitmap, jint e) { return new_handle(); }
F(jint, CreateBlurSprite, jint e) { return new_handle(); }
F(jint, CreateScene, jint e) { return new_handle(); }
F(jint, CreateSceneNode, jint e) { return new_handle(); }
F(jint, CreateScissor, jint e) { return new_handle(); }
F(jint, CreateSprite, jint e, jint layers) { return new_handle(); }
F(jint, CreateSpriteWithConfig, jint e, jint layers, jboolean c) { return new_handle(); }
F(jint, CreateTexture, jint e) { return new_handle(); }
F(jint, CreateWindow, jint e) { return new_handle(); }
F(jint, CreateWindowByContext, jint e, jint c) { return new_handle(); }
F(void, DestroyBitmap, jint h) { destroy(env, h); }
F(void, DestroyBlurSprite, jint h) { destroy(env, h); }
F(void, DestroyContext, jint h) { destroy(env, h); }
F(void, DestroyScene, jint h) { destroy(env, h); }
F(void, DestroySceneNode, jint h) { destroy(env, h); }
F(void, DestroyScissor, jint h) { destroy(env, h); }
F(void, DestroySprite, jint h) { destroy(env, h); }
F(void, DestroyTexture, jint h) { destroy(env, h); }
F(void, DestroyWindow, jint h) { destroy(env, h); }

/* bitmaps: the Android Bitmap is not touched */
F(jboolean, Bitmap_1Set, jint h, jobject bmp) { OK; }
F(jboolean, Bitmap_1SetAndConvert, jint h, jobject bmp, jint a, jint b, jint c, jint d) { OK; }
F(jboolean, BlurSprite_1SetBlurParameter, jint h, jint type, jfloat v) { OK; }
F(jboolean, BlurSprite_1SetTexture, jint h, jint layer, jint tex, jfloat v) { OK; }

/* scene, camera, viewport */
F(jint, Scene_1GetRootNode, jint scene) { return child_handle(scene, K_ROOT); }
F(jint, Scene_1GetDefaultCamera, jint scene) { return child_handle(scene, K_CAMERA); }
F(void, Camera_12DIsometricSetup, jint h, jfloat w, jfloat ht, jfloat d) { set3(h, K_SCALE, w, ht, d); }
F(void, Viewport_1LinkCamera, jint vp, jint cam) { set(vp, K_CAMERA, cam); }
F(void, Scissor_1SetArea, jint h, jint x, jint y, jint w, jint ht) { set(h, K_POS, x); set(h, K_POS + 1, y); set(h, K_POS + 2, w); set(h, K_POS + 3, ht); }

/* scene nodes */
F(jboolean, SceneNode_1AddChild, jint node, jint child) { set(child, K_PARENT, node); OK; }
F(void, SceneNode_1RemoveChild, jint node, jint child) { jlong p; if (get(child, K_PARENT, &p) && p == node) set(child, K_PARENT, 0); }
F(void, SceneNode_1AddPartialSceneRenderFlag, jint h, jint flag, jboolean rec) { }
F(void, SceneNode_1RemovePartialSceneRenderFlag, jint h, jint flag, jboolean rec) { }
F(void, SceneNode_1SetChildrenRenderOrderMode, jint h, jint m) { set(h, K_ORDERMODE, m); }
F(jint, SceneNode_1GetChildrenRenderOrderMode, jint h) { jlong v = 0; get(h, K_ORDERMODE, &v); return (jint)v; }
F(void, SceneNode_1SetRenderOrder, jint h, jint o) { set(h, K_ORDER, o); }
F(jint, SceneNode_1GetRenderOrder, jint h) { jlong v = 0; get(h, K_ORDER, &v); return (jint)v; }
F(void, SceneNode_1SetUserFlag, jint h, jint f) { set(h, K_USERFLAG, f); }
F(jint, SceneNode_1GetUserFlag, jint h) { jlong v = 0; get(h, K_USERFLAG, &v); return (jint)v; }
F(void, SceneNode_1SetVisible, jint h, jboolean v) { set(h, K_VISIBLE, v ? 1 : 2); }
F(jboolean, SceneNode_1GetVisible, jint h) { jlong v = 1; get(h, K_VISIBLE, &v); return v != 2; }
F(void, SceneNode_1SetGroupAlpha, jint h, jfloat a) { set(h, K_ALPHA, fbits(a)); }
F(void, SceneNode_1SetPosition, jint h, jfloat x, jfloat y, jfloat z) { set3(h, K_POS, x, y, z); }
F(void, SceneNode_1SetRotate, jint h, jfloat x, jfloat y, jfloat z) { set3(h, K_ROT, x, y, z); }
F(void, SceneNode_1SetScale, jint h, jfloat x, jfloat y, jfloat z) { set3(h, K_SCALE, x, y, z); }
F(void, SceneNode_1SetUserData, jint h, jobject data) {
    jobject ref = data ? (*env)->NewGlobalRef(env, data) : NULL;
    jobject old = (jobject)(intptr_t)set(h, K_USERDATA, (jlong)(intptr_t)ref);
    if (old) (*env)->DeleteGlobalRef(env, old);
}
F(jobject, SceneNode_1GetUserData, jint h) {
    pthread_mutex_lock(&mu); /* held so the ref is not deleted while copied */
    kv *s = slot(h, K_USERDATA, 0);
    jobject r = s && s->val ? (*env)->NewLocalRef(env, (jobject)(intptr_t)s->val) : NULL;
    pthread_mutex_unlock(&mu);
    return r;
}

/* sprites */
F(void, Sprite_1EnableColorBlending, jint h, jint l, jboolean e) { }
F(void, Sprite_1SetAlpha, jint h, jint l, jint a) { }
F(void, Sprite_1SetColor, jint h, jint l, jint r, jint g, jint b) { }
F(void, Sprite_1SetLayerRenderable, jint h, jint l, jboolean v) { }
F(void, Sprite_1SetLayerTouchable, jint h, jint l, jboolean v) { }
F(void, Sprite_1SetLayerVisible, jint h, jint l, jboolean v) { }
F(void, Sprite_1SetRGBOperation, jint h, jint l, jint op) { }
F(jboolean, Sprite_1SetTexture, jint h, jint l, jint tex, jint opt) { OK; }
F(void, Sprite_1SetTextureCoordinatesBy2P, jint h, jint l, jfloat a, jfloat b, jfloat c, jfloat d) { }
F(void, Sprite_1SetTextureCoordinatesBy4P, jint h, jint l, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f, jfloat g, jfloat i) { }
F(void, Sprite_1SetTouchable, jint h, jboolean t) { }
F(void, Sprite_1SetupGeometry, jint h, jint l, jfloat x, jfloat y, jfloat z, jfloat w, jfloat ht) { }

/* textures */
F(jint, Texture_1QueryInfo, jint h, jint type) { jlong v = 0; get(h, K_TEXINFO + type, &v); return (jint)v; }
F(void, Texture_1RecordInfo, jint h, jint type, jint value) { set(h, K_TEXINFO + type, value); }
F(void, Texture_1Realize, jint h) { }
F(jboolean, Texture_1RealizeBlankTexture, jint h, jint w, jint ht, jint fmt) { OK; }
F(jboolean, Texture_1RealizeBorder, jint h, jint w, jint ht, jint b, jint flags, jint color, jint fmt) { OK; }
F(jboolean, Texture_1RealizeSubTexture, jint h, jint x, jint y, jobject bmp, jint sx, jint sy, jint w, jint ht) { OK; }
F(jint, Texture_1SetOESTextureTransform, jint h, jfloat m0, jfloat m1, jfloat m2, jfloat m3, jfloat m4, jfloat m5, jfloat m6, jfloat m7,
  jfloat m8, jfloat m9, jfloat m10, jfloat m11, jfloat m12, jfloat m13, jfloat m14, jfloat m15) { return 0; }
F(jboolean, Texture_1SetupByAndroidBitmapAndRealize, jint h, jobject bmp) { OK; }
F(jboolean, Texture_1SetupByBitmap, jint h, jint bmp, jboolean opt) { OK; }
F(jboolean, Texture_1SetupByBitmap_1InRenderThread, jint h, jint bmp, jboolean opt) { OK; }
F(jboolean, Texture_1SetupByNativeBitmap, jint h, jint bmp, jboolean opt) { OK; }
F(jboolean, Texture_1SetupByNativeBitmapAndRealize, jint h, jint bmp) { OK; }
F(jint, Texture_1SetupOESTexture, jint h) { return child_handle(h, K_OES); }

/* windows */
F(jboolean, Window_1BindSurface, jint h, jobject surface, jint w, jint ht) { OK; }
F(void, Window_1UnbindSurface, jint h) { }
F(jint, Window_1GetDefaultViewport, jint h) { return child_handle(h, K_VIEWPORT); }
F(jint, Window_1HitTest, jint h, jint x, jint y) { return 0; }
F(jboolean, Window_1NativeRenderOESTextureToTexture, jint h, jint oes, jint tex, jfloat x, jfloat y, jfloat w, jfloat ht) { OK; }
F(jboolean, Window_1NativeRenderPartialSceneToTexture, jint h, jint tex, jint flag, jint x, jint y, jint w, jint ht, jboolean d) { OK; }
F(void, Window_1Present, jint h) { }
F(jboolean, Window_1QuerySceneNodeOriginPositionOnViewport, jint h, jint vp, jint node) { return JNI_FALSE; }
F(void, Window_1Render, jint h) { }
F(void, Window_1RenderWithoutPresent, jint h) { }
F(void, Window_1SetClearColor, jint h, jfloat r, jfloat g, jfloat b, jfloat a) { }
F(void, Window_1SetShowFrameInfoThreshold, jint h, jint t) { }

F0(jint, getMaxTextureSize) { return 4096; }
F0(jfloat, getOutputVectorX) { return 0; }
F0(jfloat, getOutputVectorY) { return 0; }
F0(jfloat, getOutputVectorZ) { return 0; }
