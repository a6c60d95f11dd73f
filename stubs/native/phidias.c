/*
 * Stand-in for libphidias, the native imaging engine of the phidias SDK (com.obmelio.phidias).
 * The engine itself is not rebuilt: this file computes plain, simple results from its input.
 *
 * Label conventions (the editor keeps the same ones):
 *   Labels: 0 = background, 1 = foreground.
 *   LAB blob: width and height as 32-bit little-endian, then one label byte per pixel, row by row.
 *   SP bytes: the block grid's width and height as 32-bit little-endian, then per 16x16 block the
 *     foreground share scaled to 0..255.
 *   Label bitmap (ARGB, as Bitmap.getPixels gives it), the colours it is written in:
 *     background 0x80000000 (half-transparent black), foreground 0x00000000 (transparent).
 *   Strokes the editor paints onto the label bitmap:
 *     background stroke 0xFFFF0000 (red), foreground stroke 0xFF0000FF (blue). Any pixel whose red
 *     (blue) channel exceeds the other two by more than 64 counts as one, so half-transparent
 *     strokes blended over the shown colours count too. Other pixels: alpha >= 0x40 is
 *     background, less is foreground.
 *   Foreground at extraction: the pixel's colour differs from the mean colour of the image's
 *   outermost pixel ring by more than 60 (sum of the RGB differences).
 *   mattImageNative(image, output, labels, mattOnColor): the output is the image where the labels
 *   (scaled to the image) say foreground; elsewhere white, or transparent without mattOnColor.
 *
 * Camera analysis: CameraEventsManager's natives keep the latest preview frame's Y plane (NV21)
 * at the preview size. analyzeImage and updateMarkers read every 4th pixel of every 4th row
 * (PhiCamera.ANALYSIS_STEP): the background level is the median of that grid's border; a sample
 * is object when it differs from it by more than 32; 4-connected regions of at least 1/400 of the
 * grid are objects, the largest is "the object".
 *   result[0] brightness (mean / 255), result[1] contrast (standard deviation / 255),
 *   result[2] the object's share of the frame, result[3] the number of rows in contours.
 *   Rows (DetectionMapper, grid coordinates): {5, centre x, share}, {6, centre y, share} when an
 *   object is found, then one hint row, the first that holds: {23} busy background (more than 8
 *   object/background changes along the border); {24} no object; {22} the object touches the
 *   frame edge; {25} none of those. rects[0]: the object's box in preview pixels; countOut[0]: the object count.
 *   updateMarkers: result[0..1] the object's centre in [-1,1] (-2 when none), result[2..3] its
 *   size in preview pixels, points: its box corners (top-left, top-right, bottom-right,
 *   bottom-left) as x,y normalised to the preview (0..1), indices: their grid sample indices;
 *   returns the number of points (4, or 0 without an object).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BG_COLOUR 0x80000000u
#define FG_COLOUR 0x00000000u
#define STEP 4
#define BLOCK 16

static int show_log;

/* ---------- bitmaps through Java's getPixels/setPixels ---------- */

static void get_size(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
}

static uint32_t *get_pixels(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    get_size(env, bmp, w, h);
    int n = *w * *h;
    jintArray arr = (*env)->NewIntArray(env, n);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"),
                           arr, 0, *w, 0, 0, *w, *h);
    uint32_t *px = malloc((size_t) n * 4 + 4);
    (*env)->GetIntArrayRegion(env, arr, 0, n, (jint *) px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

static void put_pixels(JNIEnv *env, jobject bmp, const uint32_t *px, int w, int h) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *) px);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"),
                           arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

static int colour_dist(uint32_t a, uint32_t b) {
    return abs((int) ((a >> 16) & 255) - (int) ((b >> 16) & 255))
         + abs((int) ((a >> 8) & 255) - (int) ((b >> 8) & 255)) + abs((int) (a & 255) - (int) (b & 255));
}

/* 0 background, 1 foreground, 2 background stroke, 3 foreground stroke. */
static int classify(uint32_t p) {
    int a = p >> 24, r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    if (r > g + 64 && r > b + 64) return 2;
    if (b > r + 64 && b > g + 64) return 3;
    return a >= 0x40 ? 0 : 1;
}

static void put_le32(unsigned char *p, int v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, int n) {
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) data);
    return arr;
}

/* Labels by the difference from the mean colour of the outermost pixel ring. */
static unsigned char *segment(const uint32_t *px, int w, int h) {
    long sum[3] = {0, 0, 0}, n = 0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x += (y == 0 || y == h - 1) ? 1 : (w > 1 ? w - 1 : 1), n++)
            for (int k = 0; k < 3; k++) sum[k] += (px[y * w + x] >> (16 - 8 * k)) & 255;
    uint32_t mean = 0xFF000000u;
    for (int k = 0; k < 3 && n; k++) mean |= (uint32_t) (sum[k] / n) << (16 - 8 * k);
    unsigned char *lab = malloc((size_t) w * h + 1);
    for (int i = 0; i < w * h; i++) lab[i] = colour_dist(px[i], mean) > 60;
    return lab;
}

/* Writes the label bitmap, SP (outputBytes[0]) and LAB (outputBytes[1]). */
static void write_results(JNIEnv *env, jobject map, jobjectArray out, const unsigned char *lab, int w, int h) {
    uint32_t *px = malloc((size_t) w * h * 4 + 4);
    for (int i = 0; i < w * h; i++) px[i] = lab[i] ? FG_COLOUR : BG_COLOUR;
    put_pixels(env, map, px, w, h);
    free(px);
    int bw = (w + BLOCK - 1) / BLOCK, bh = (h + BLOCK - 1) / BLOCK;
    unsigned char *sp = calloc(8 + (size_t) bw * bh, 1);
    put_le32(sp, bw); put_le32(sp + 4, bh);
    for (int by = 0; by < bh; by++)
        for (int bx = 0; bx < bw; bx++) {
            int fg = 0, n = 0;
            for (int y = by * BLOCK; y < h && y < (by + 1) * BLOCK; y++)
                for (int x = bx * BLOCK; x < w && x < (bx + 1) * BLOCK; x++, n++) fg += lab[y * w + x];
            sp[8 + by * bw + bx] = n ? fg * 255 / n : 0;
        }
    unsigned char *blob = malloc(8 + (size_t) w * h);
    put_le32(blob, w); put_le32(blob + 4, h);
    memcpy(blob + 8, lab, (size_t) w * h);
    (*env)->SetObjectArrayElement(env, out, 0, to_java(env, sp, 8 + bw * bh));
    (*env)->SetObjectArrayElement(env, out, 1, to_java(env, blob, 8 + w * h));
    free(sp); free(blob);
}

/* ---------- ImageData ---------- */

JNIEXPORT jbyteArray JNICALL Java_com_obmelio_phidias_ImageData_encodeLabelsNative(JNIEnv *env, jobject self, jobject bmp) {
    int w, h;
    uint32_t *px = get_pixels(env, bmp, &w, &h);
    unsigned char *blob = malloc(8 + (size_t) w * h);
    put_le32(blob, w); put_le32(blob + 4, h);
    for (int i = 0; i < w * h; i++) blob[8 + i] = classify(px[i]) & 1;
    jbyteArray arr = to_java(env, blob, 8 + w * h);
    free(px); free(blob);
    return arr;
}

JNIEXPORT void JNICALL Java_com_obmelio_phidias_ImageData_decodeLabelsNative(JNIEnv *env, jobject self, jbyteArray data, jobject bmp) {
    int w, h, len = (*env)->GetArrayLength(env, data) - 8;
    uint32_t *px = get_pixels(env, bmp, &w, &h);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i < w * h; i++) px[i] = (i < len && b[8 + i]) ? FG_COLOUR : BG_COLOUR;
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    put_pixels(env, bmp, px, w, h);
    free(px);
}

/* ---------- PhiImageEditor ---------- */

static struct { int w, h; uint32_t *img; unsigned char *lab; } session;

static void keep_session(uint32_t *img, unsigned char *lab, int w, int h) {
    free(session.img); free(session.lab);
    session.img = img; session.lab = lab; session.w = w; session.h = h;
}

JNIEXPORT void JNICALL Java_com_obmelio_phidias_PhiImageEditor_extractImageDataForGalleryNative(JNIEnv *env, jobject self,
        jobject bmp, jobject map, jobjectArray out, jint exif, jint device) {
    int w, h, mw, mh;
    uint32_t *px = get_pixels(env, bmp, &w, &h);
    get_size(env, map, &mw, &mh);
    unsigned char *lab = segment(px, w, h);
    /* Turned like ImageData turns the source (exif + device degrees, clockwise). */
    int r = (((exif + device) % 360) + 360) % 360 / 90 * 90;
    if (mw != ((r % 180) ? h : w)) r = (r + 90) % 360;
    unsigned char *rot = malloc((size_t) w * h + 1);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int i = r == 0 ? y * mw + x : r == 90 ? x * mw + (h - 1 - y)
                  : r == 180 ? (h - 1 - y) * mw + (w - 1 - x) : (w - 1 - x) * mw + y;
            rot[i] = lab[y * w + x];
        }
    write_results(env, map, out, rot, mw, mh);
    free(px); free(lab); free(rot);
}

JNIEXPORT void JNICALL Java_com_obmelio_phidias_PhiImageEditor_editImageRecreateNative(JNIEnv *env, jobject self,
        jobject bmp, jobject map, jobjectArray out) {
    int w, h;
    uint32_t *px = get_pixels(env, bmp, &w, &h);
    unsigned char *lab = segment(px, w, h);
    write_results(env, map, out, lab, w, h);
    keep_session(px, lab, w, h);
}

/* Keeps the image and the labels of the session; the SP summary is not needed by the stand-in. */
JNIEXPORT void JNICALL Java_com_obmelio_phidias_PhiImageEditor_editImageInitialNative(JNIEnv *env, jobject self,
        jobject bmp, jbyteArray sp, jobject labels) {
    int w, h, lw, lh;
    uint32_t *px = get_pixels(env, bmp, &w, &h);
    uint32_t *lp = get_pixels(env, labels, &lw, &lh);
    unsigned char *lab = malloc((size_t) lw * lh + 1);
    for (int i = 0; i < lw * lh; i++) lab[i] = classify(lp[i]) & 1;
    free(lp);
    keep_session(px, lab, w, h);
}

/*
 * Strokes become labels; from each stroke pixel the connected pixels of the other label whose
 * image colour is within 48 of the stroke pixel's take the stroke's label. The bitmap is
 * rewritten in the shown colours.
 */
JNIEXPORT void JNICALL Java_com_obmelio_phidias_PhiImageEditor_editImageNative(JNIEnv *env, jobject self, jobject labels, jboolean debug) {
    int w, h, n, strokes = 0, changed = 0;
    uint32_t *px = get_pixels(env, labels, &w, &h);
    n = w * h;
    unsigned char *cls = malloc((size_t) n + 1), *lab = malloc((size_t) n + 1);
    for (int i = 0; i < n; i++) { cls[i] = classify(px[i]); lab[i] = cls[i] & 1; }
    int grow = session.img && session.w == w && session.h == h;
    int *stack = malloc(sizeof(int) * ((size_t) n + 1));
    for (int s = 0; s < n; s++) {
        if (cls[s] < 2) continue;
        strokes++;
        if (!grow) continue;
        int top = 0, target = cls[s] & 1;
        stack[top++] = s;
        while (top) {
            int i = stack[--top], x = i % w, y = i / w;
            int nb[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int k = 0; k < 4; k++) {
                int j = nb[k];
                if (j >= 0 && cls[j] < 2 && lab[j] != target && colour_dist(session.img[j], session.img[s]) < 48) {
                    lab[j] = target; changed++;
                    stack[top++] = j;
                }
            }
        }
    }
    for (int i = 0; i < n; i++) px[i] = lab[i] ? FG_COLOUR : BG_COLOUR;
    put_pixels(env, labels, px, w, h);
    if (grow) memcpy(session.lab, lab, (size_t) n);
    if (debug || show_log) fprintf(stderr, "phidias: edit %dx%d, %d stroke pixels, %d grown\n", w, h, strokes, changed);
    free(px); free(cls); free(lab); free(stack);
}

JNIEXPORT void JNICALL Java_com_obmelio_phidias_PhiImageEditor_mattImageNative(JNIEnv *env, jobject self,
        jobject image, jobject output, jobject labels, jboolean mattOnColor) {
    int w, h, lw, lh;
    uint32_t *px = get_pixels(env, image, &w, &h);
    uint32_t *lp = get_pixels(env, labels, &lw, &lh);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (!(classify(lp[(int) ((long) y * lh / h) * lw + (int) ((long) x * lw / w)]) & 1))
                px[y * w + x] = mattOnColor ? 0xFFFFFFFFu : 0;
    put_pixels(env, output, px, w, h);
    free(px); free(lp);
}

/* ---------- camera frames and analysis ---------- */

static struct store { pthread_mutex_t lock; int w, h; unsigned char *y; } store = {PTHREAD_MUTEX_INITIALIZER, 0, 0, NULL};

JNIEXPORT void JNICALL Java_com_obmelio_phidias_CameraEventsManager_setPreviewSizeN(JNIEnv *env, jobject self, jint w, jint h) {
    pthread_mutex_lock(&store.lock);
    free(store.y);
    store.y = calloc((size_t) w * h + 1, 1);
    store.w = w; store.h = h;
    pthread_mutex_unlock(&store.lock);
}

/* Both calls for one frame hand in the same data; the first one copies its Y plane. */
JNIEXPORT void JNICALL Java_com_obmelio_phidias_CameraEventsManager_setImageDataN(JNIEnv *env, jobject self, jbyteArray buf, jboolean first, jboolean history) {
    if (!first) return;
    pthread_mutex_lock(&store.lock);
    int n = (*env)->GetArrayLength(env, buf);
    if (store.y) (*env)->GetByteArrayRegion(env, buf, 0, n < store.w * store.h ? n : store.w * store.h, (jbyte *) store.y);
    pthread_mutex_unlock(&store.lock);
}

/* The stand-in samples with its fixed step whatever scale is passed. */
JNIEXPORT void JNICALL Java_com_obmelio_phidias_CameraEventsManager_setImageDataN2(JNIEnv *env, jobject self, jbyteArray buf, jboolean first, jboolean history, jfloat scale) {
    Java_com_obmelio_phidias_CameraEventsManager_setImageDataN(env, self, buf, first, history);
}

JNIEXPORT jlong JNICALL Java_com_obmelio_phidias_PhiCamera_openStoreN(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) &store;
}

JNIEXPORT void JNICALL Java_com_obmelio_phidias_PhiCamera_setShowLogN(JNIEnv *env, jclass c, jboolean on) {
    show_log = on;
}

struct det { int gw, gh, count, area, x0, y0, x1, y1, edge, changes, hint; double mean, sd; };

static void detect(struct store *s, struct det *d) {
    memset(d, 0, sizeof *d);
    pthread_mutex_lock(&s->lock);
    int gw = d->gw = s->w / STEP, gh = d->gh = s->h / STEP, n = gw * gh;
    unsigned char *g = malloc((size_t) n + 1);
    int have = s->y != NULL;
    for (int i = 0; i < n && have; i++) g[i] = s->y[(i / gw) * STEP * s->w + (i % gw) * STEP];
    pthread_mutex_unlock(&s->lock);
    if (!n || !have) { free(g); d->hint = 24; return; }
    long hist[256] = {0}, border = 0;
    double sum = 0, sq = 0;
    for (int i = 0; i < n; i++) {
        int x = i % gw, y = i / gw;
        sum += g[i]; sq += (double) g[i] * g[i];
        if (x == 0 || y == 0 || x == gw - 1 || y == gh - 1) { hist[g[i]]++; border++; }
    }
    d->mean = sum / n;
    d->sd = sq / n - d->mean * d->mean > 0 ? sqrt(sq / n - d->mean * d->mean) : 0;
    int bg = 0;
    for (long acc = 0; bg < 255 && (acc += hist[bg]) * 2 < border; bg++);
    unsigned char *m = malloc((size_t) n + 1);
    for (int i = 0; i < n; i++) m[i] = abs(g[i] - bg) > 32;
    /* Object/background changes walking around the border ring. */
    int prev = -1, firstv = -1;
    for (int k = 0; k < 2 * (gw + gh) - 4 && gw > 1 && gh > 1; k++) {
        int x, y;
        if (k < gw) { x = k; y = 0; }
        else if (k < gw + gh - 1) { x = gw - 1; y = k - gw + 1; }
        else if (k < 2 * gw + gh - 2) { x = gw - 1 - (k - gw - gh + 2); y = gh - 1; }
        else { x = 0; y = gh - 1 - (k - 2 * gw - gh + 3); }
        int v = m[y * gw + x];
        if (prev >= 0 && v != prev) d->changes++;
        if (firstv < 0) firstv = v;
        prev = v;
    }
    if (prev >= 0 && prev != firstv) d->changes++;
    int *stack = malloc(sizeof(int) * ((size_t) n + 1)), min = n / 400 > 4 ? n / 400 : 4;
    for (int s0 = 0; s0 < n; s0++) {
        if (m[s0] != 1) continue;
        int top = 0, area = 0, x0 = gw, y0 = gh, x1 = -1, y1 = -1, edge = 0;
        stack[top++] = s0; m[s0] = 2;
        while (top) {
            int i = stack[--top], x = i % gw, y = i / gw;
            area++;
            x0 = x < x0 ? x : x0; x1 = x > x1 ? x : x1; y0 = y < y0 ? y : y0; y1 = y > y1 ? y : y1;
            if (x == 0 || y == 0 || x == gw - 1 || y == gh - 1) edge = 1;
            int nb[4] = {x > 0 ? i - 1 : -1, x < gw - 1 ? i + 1 : -1, y > 0 ? i - gw : -1, y < gh - 1 ? i + gw : -1};
            for (int k = 0; k < 4; k++)
                if (nb[k] >= 0 && m[nb[k]] == 1) { m[nb[k]] = 2; stack[top++] = nb[k]; }
        }
        if (area < min) continue;
        d->count++;
        if (area > d->area) { d->area = area; d->x0 = x0; d->y0 = y0; d->x1 = x1; d->y1 = y1; d->edge = edge; }
    }
    d->hint = d->changes > 8 ? 23 : !d->count ? 24 : d->edge ? 22 : 25;
    free(g); free(m); free(stack);
}

static jfloatArray row(JNIEnv *env, float a, float b, float c, int len) {
    float v[3] = {a, b, c};
    jfloatArray arr = (*env)->NewFloatArray(env, len);
    (*env)->SetFloatArrayRegion(env, arr, 0, len, v);
    return arr;
}

JNIEXPORT void JNICALL Java_com_obmelio_phidias_PhiCamera_analyzeImage(JNIEnv *env, jclass c, jlong handle,
        jdoubleArray result, jobjectArray contours, jobjectArray rects, jintArray countOut) {
    struct det d;
    detect((struct store *) (intptr_t) handle, &d);
    double share = d.gw > 0 && d.gh > 0 ? (double) d.area / (d.gw * d.gh) : 0;
    int rows = 0;
    if (d.count) {
        (*env)->SetObjectArrayElement(env, contours, rows++, row(env, 5, (d.x0 + d.x1 + 1) / 2.0f, (float) share, 3));
        (*env)->SetObjectArrayElement(env, contours, rows++, row(env, 6, (d.y0 + d.y1 + 1) / 2.0f, (float) share, 3));
    }
    (*env)->SetObjectArrayElement(env, contours, rows++, row(env, d.hint, 0, 0, 1));
    double res[4] = {d.mean / 255, d.sd / 255, share, rows};
    (*env)->SetDoubleArrayRegion(env, result, 0, 4, res);
    jobject rect = (*env)->GetObjectArrayElement(env, rects, 0);
    jclass rc = (*env)->GetObjectClass(env, rect);
    int box[4] = {d.x0 * STEP, d.y0 * STEP, (d.x1 + 1) * STEP, (d.y1 + 1) * STEP};
    const char *names[4] = {"left", "top", "right", "bottom"};
    for (int k = 0; k < 4; k++) (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rc, names[k], "I"), d.count ? box[k] : 0);
    (*env)->SetIntArrayRegion(env, countOut, 0, 1, &d.count);
    if (show_log) fprintf(stderr, "phidias: analyze mean %.0f sd %.0f share %.2f objects %d hint %d\n", d.mean, d.sd, share, d.count, d.hint);
}

JNIEXPORT jint JNICALL Java_com_obmelio_phidias_PhiCamera_updateMarkers(JNIEnv *env, jclass c,
        jintArray indices, jdoubleArray result, jdoubleArray points) {
    struct det d;
    detect(&store, &d);
    double res[4] = {-2, -2, 0, 0};
    if (!d.count) { (*env)->SetDoubleArrayRegion(env, result, 0, 4, res); return 0; }
    res[0] = (d.x0 + d.x1 + 1) / (double) d.gw - 1;
    res[1] = (d.y0 + d.y1 + 1) / (double) d.gh - 1;
    res[2] = (d.x1 + 1 - d.x0) * STEP;
    res[3] = (d.y1 + 1 - d.y0) * STEP;
    int cx[4] = {d.x0, d.x1 + 1, d.x1 + 1, d.x0}, cy[4] = {d.y0, d.y0, d.y1 + 1, d.y1 + 1}, idx[4];
    double pts[8];
    for (int k = 0; k < 4; k++) {
        pts[2 * k] = (double) cx[k] / d.gw;
        pts[2 * k + 1] = (double) cy[k] / d.gh;
        idx[k] = (cy[k] < d.gh ? cy[k] : d.gh - 1) * d.gw + (cx[k] < d.gw ? cx[k] : d.gw - 1);
    }
    (*env)->SetDoubleArrayRegion(env, result, 0, 4, res);
    (*env)->SetDoubleArrayRegion(env, points, 0, 8, pts);
    (*env)->SetIntArrayRegion(env, indices, 0, 4, idx);
    return 4;
}
