// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void setTranslation(float tx, float ty, float tz) {
    }

    public void setScale(float sx, float sy, float sz) {
    }
}
