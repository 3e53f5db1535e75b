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
}
