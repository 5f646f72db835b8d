/*
 * Holds one named shape key: a flat x, y, z array per vertex and its blend weight.
 */
package com.norrinex.g3dmodelshape;

public class ShapeKey {
    public final String name;
    public final float positions[];
    public float value;

    public ShapeKey(String name, float value, float[] positions) {
        this.name = name;
        this.value = value;
        this.positions = positions;
    }
}
