#include <jni.h>
#include <cmath>
#include <vector>

// Native side of com.lorvivia.collageeditor.utils.Clipper. A handle owns the polygons added to it
// as flat x,y pairs. Offsetting moves every vertex on its own (miter join), so each polygon comes
// back with the same points in the same order, which SvgPath.buildPath reads by index.
typedef std::vector<std::vector<double> > Polygons;

extern "C" {

JNIEXPORT jlong JNICALL Java_com_lorvivia_collageeditor_utils_Clipper_jniNewClipperOffset(JNIEnv *, jobject) {
    return (jlong) new Polygons();
}

JNIEXPORT jboolean JNICALL Java_com_lorvivia_collageeditor_utils_Clipper_jniAddOffsetPoly(JNIEnv *env, jobject, jlong handle, jdoubleArray pts) {
    jsize len = env->GetArrayLength(pts);
    std::vector<double> poly(len);
    env->GetDoubleArrayRegion(pts, 0, len, poly.data());
    ((Polygons *) handle)->push_back(poly);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lorvivia_collageeditor_utils_Clipper_jniDispose(JNIEnv *, jobject, jlong handle) {
    delete (Polygons *) handle;
}

// Outward unit normal of the edge from point a to point b; orient is +1 or -1 by winding.
static void normal(const std::vector<double> &p, int a, int b, double orient, double &nx, double &ny) {
    double dx = p[2 * b] - p[2 * a], dy = p[2 * b + 1] - p[2 * a + 1];
    double len = std::sqrt(dx * dx + dy * dy);
    nx = orient * dy / len;
    ny = -orient * dx / len;
}

static bool same(const std::vector<double> &p, int a, int b) {
    return p[2 * a] == p[2 * b] && p[2 * a + 1] == p[2 * b + 1];
}

// Each polygon moves outward by delta (inward when negative), then is scaled about
// (halfWidth, halfHeight) by widthScale and heightScale.
JNIEXPORT jobjectArray JNICALL Java_com_lorvivia_collageeditor_utils_Clipper_jniOffsetPolygon(JNIEnv *env, jobject, jlong handle, jdouble delta, jdouble widthScale, jdouble heightScale, jdouble halfWidth, jdouble halfHeight) {
    Polygons *polys = (Polygons *) handle;
    jobjectArray result = env->NewObjectArray(polys->size(), env->FindClass("[D"), NULL);
    for (size_t k = 0; k < polys->size(); k++) {
        const std::vector<double> &p = (*polys)[k];
        int n = p.size() / 2;
        double area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        double orient = area < 0 ? -1 : 1;
        std::vector<double> out(p);
        for (int i = 0; i < n; i++) {
            // neighbours are the nearest points that differ from this one, so repeated points
            // (such as a closing point equal to the first) move together
            int prev = (i + n - 1) % n, next = (i + 1) % n;
            while (prev != i && same(p, prev, i))
                prev = (prev + n - 1) % n;
            while (next != i && same(p, next, i))
                next = (next + 1) % n;
            double x = p[2 * i], y = p[2 * i + 1];
            if (prev != i) {
                double n1x, n1y, n2x, n2y;
                normal(p, prev, i, orient, n1x, n1y);
                normal(p, i, next, orient, n2x, n2y);
                double miter = 1 + n1x * n2x + n1y * n2y;
                // the miter point lies delta away from both edges; an edge turning straight back
                // has none, so the point moves along the first edge's normal
                if (miter < 1e-9) {
                    n2x = n1x;
                    n2y = n1y;
                    miter = 2;
                }
                x += delta * (n1x + n2x) / miter;
                y += delta * (n1y + n2y) / miter;
            }
            out[2 * i] = halfWidth + (x - halfWidth) * widthScale;
            out[2 * i + 1] = halfHeight + (y - halfHeight) * heightScale;
        }
        jdoubleArray arr = env->NewDoubleArray(out.size());
        env->SetDoubleArrayRegion(arr, 0, out.size(), out.data());
        env->SetObjectArrayElement(result, k, arr);
        env->DeleteLocalRef(arr);
    }
    return result;
}

}
