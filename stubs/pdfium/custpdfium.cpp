// Stand-in for the native PDF library libcustpdfium: the JNI methods of
// pl.melterel.template.NativeMethods, carried out by Debian's poppler-cpp.
#include <jni.h>
#include <poppler-document.h>
#include <poppler-page.h>
#include <poppler-page-renderer.h>
#include <algorithm>
#include <string>
#include <vector>

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_pl_melterel_template_NativeMethods_##name

static poppler::document *doc(jlong h) { return reinterpret_cast<poppler::document *>(h); }
static poppler::page *page(jlong h) { return reinterpret_cast<poppler::page *>(h); }

// Page size in points as shown, i.e. after the page's own /Rotate.
static void pageSize(poppler::page *p, double &w, double &h) {
    poppler::rectf r = p->page_rect();
    w = r.width();
    h = r.height();
    if (p->orientation() == poppler::page::landscape || p->orientation() == poppler::page::seascape)
        std::swap(w, h);
}

static jlong checked(poppler::document *d) {
    if (d && d->is_locked()) {
        delete d;
        d = nullptr;
    }
    return reinterpret_cast<jlong>(d);
}

JNI(void, initLibrary)(JNIEnv *, jclass) {}

JNI(void, destroyLibrary)(JNIEnv *, jclass) {}

JNI(jlong, loadDocument)(JNIEnv *env, jclass, jstring path, jstring password) {
    const char *cpath = env->GetStringUTFChars(path, nullptr);
    std::string file(cpath), pass;
    env->ReleaseStringUTFChars(path, cpath);
    if (password) {
        const char *cpass = env->GetStringUTFChars(password, nullptr);
        pass = cpass;
        env->ReleaseStringUTFChars(password, cpass);
    }
    return checked(poppler::document::load_from_file(file, pass, pass));
}

// load_from_data swaps the bytes into the document, so they live as long as it.
JNI(jlong, loadMemDocument)(JNIEnv *env, jclass, jbyteArray data, jint length) {
    poppler::byte_array bytes(length);
    env->GetByteArrayRegion(data, 0, length, reinterpret_cast<jbyte *>(bytes.data()));
    return checked(poppler::document::load_from_data(&bytes));
}

JNI(jint, getPageCount)(JNIEnv *, jclass, jlong d) {
    return d ? doc(d)->pages() : 0;
}

JNI(void, getPageSizeByIndex)(JNIEnv *env, jclass, jlong d, jint index, jdoubleArray size) {
    poppler::page *p = d ? doc(d)->create_page(index) : nullptr;
    if (!p)
        return;
    jdouble wh[2];
    pageSize(p, wh[0], wh[1]);
    delete p;
    env->SetDoubleArrayRegion(size, 0, 2, wh);
}

JNI(jintArray, findText)(JNIEnv *env, jclass, jlong d, jstring text, jintArray pageIndexes) {
    jsize n = env->GetArrayLength(pageIndexes);
    std::vector<jint> indexes(n), found;
    env->GetIntArrayRegion(pageIndexes, 0, n, indexes.data());
    const jchar *chars = env->GetStringChars(text, nullptr);
    poppler::ustring needle;
    needle.assign(chars, chars + env->GetStringLength(text));
    env->ReleaseStringChars(text, chars);
    for (jint i : indexes) {
        poppler::page *p = d ? doc(d)->create_page(i) : nullptr;
        poppler::rectf r;
        if (p && p->search(needle, r, poppler::page::search_from_top, poppler::case_insensitive))
            found.push_back(i);
        delete p;
    }
    jintArray out = env->NewIntArray(found.size());
    env->SetIntArrayRegion(out, 0, found.size(), found.data());
    return out;
}

JNI(jlong, loadPage)(JNIEnv *, jclass, jlong d, jint index) {
    return d ? reinterpret_cast<jlong>(doc(d)->create_page(index)) : 0;
}

// Draws the page scaled to sizeX x sizeY with its top left at (startX, startY) into the
// bmpWidth x bmpHeight buffer of 0xAARRGGBB ints; pixels off the page become transparent.
JNI(void, renderPage)(JNIEnv *env, jclass, jlong pg, jint bmpWidth, jint bmpHeight, jintArray argb,
        jint startX, jint startY, jint sizeX, jint sizeY, jint, jint) {
    poppler::page *p = page(pg);
    double pw, ph;
    pageSize(p, pw, ph);
    int x0 = std::max(0, -startX), y0 = std::max(0, -startY);
    int x1 = std::min(sizeX, bmpWidth - startX), y1 = std::min(sizeY, bmpHeight - startY);
    poppler::image img;
    if (x1 > x0 && y1 > y0 && pw > 0 && ph > 0) {
        poppler::page_renderer renderer;
        renderer.set_render_hints(poppler::page_renderer::antialiasing | poppler::page_renderer::text_antialiasing);
        renderer.set_image_format(poppler::image::format_argb32);
        img = renderer.render_page(p, 72.0 * sizeX / pw, 72.0 * sizeY / ph, x0, y0, x1 - x0, y1 - y0);
    }
    jint *buf = static_cast<jint *>(env->GetPrimitiveArrayCritical(argb, nullptr));
    std::fill(buf, buf + bmpWidth * bmpHeight, 0);
    if (img.is_valid()) {
        int w = std::min(img.width(), x1 - x0), h = std::min(img.height(), y1 - y0);
        for (int y = 0; y < h; y++) {
            const jint *row = reinterpret_cast<const jint *>(img.const_data() + y * img.bytes_per_row());
            std::copy(row, row + w, buf + (y0 + startY + y) * bmpWidth + x0 + startX);
        }
    }
    env->ReleasePrimitiveArrayCritical(argb, buf, 0);
}

JNI(void, closePage)(JNIEnv *, jclass, jlong pg) {
    delete page(pg);
}

JNI(void, closeDocument)(JNIEnv *, jclass, jlong d) {
    delete doc(d);
}
