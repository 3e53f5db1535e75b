// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public class Camera extends Node {
    private float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (!(fovy > 0.0f && fovy < 180.0f) || !(aspectRatio > 0.0f)
                || !(near > 0.0f) || !(far > 0.0f) || near == far) {
            throw new IllegalArgumentException();
        }
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    // Fills fovy, aspectRatio, near, far in that order.
    public void getPerspective(float[] out) {
        if (out.length < 4) {
            throw new IllegalArgumentException();
        }
        out[0] = fovy;
        out[1] = aspectRatio;
        out[2] = near;
        out[3] = far;
    }
}
