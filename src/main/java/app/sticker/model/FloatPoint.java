/*
 * A mutable pair of float coordinates; toString prints it as "x, y".
 */
package app.sticker.model;

public class FloatPoint {
    public float x;
    public float y;

    @Override
    public String toString() {
        return x + ", " + y;
    }
}
