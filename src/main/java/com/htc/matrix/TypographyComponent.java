/*
 * Immutable value object that bundles a text piece's ids, texture, integer asset size, float mesh
 * size and 3D position; everything is fixed in the constructor and only read afterwards.
 */
package com.htc.matrix;

/** One text piece of a typography effect: its texture, sizes and place in the 3D scene. */
public class TypographyComponent {

    /**
     * Final coordinates: changing a piece's place means building a new Position and a new
     * component.
     */
    public static class Position {
        public final float x, y, z;

        public Position(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Integer fields; the mesh sizes below are floats, so the two pairs of sizes are kept
     * separately.
     */
    private final int mComponentId, mComponentGroup, mTexId, mAssetWidth, mAssetHeight;
    private final float mMeshWidth, mMeshHeight;
    private final Position mPosition;

    public TypographyComponent(int componentId, int componentGroup, int texId, int assetWidth,
            int assetHeight, float meshWidth, float meshHeight, Position position) {
        mComponentId = componentId;
        mComponentGroup = componentGroup;
        mTexId = texId;
        mAssetWidth = assetWidth;
        mAssetHeight = assetHeight;
        mMeshWidth = meshWidth;
        mMeshHeight = meshHeight;
        mPosition = position;
    }

    public int getComponentId() { return mComponentId; }
    public int getComponentGroup() { return mComponentGroup; }
    public int getTexId() { return mTexId; }
    public int getAssetWidth() { return mAssetWidth; }
    public int getAssetHeight() { return mAssetHeight; }
    public float getMeshWidth() { return mMeshWidth; }
    public float getMeshHeight() { return mMeshHeight; }
    public Position getPosition() { return mPosition; }
}
