/*
 * Deforms the position attribute of a libGDX mesh by blending shape keys on top of a basis key.
 * setMesh attaches the mesh and marks the cached buffer stale, and setKey or reset change key
 * weights. calculate then rebuilds every position from the basis, adds each other key's weighted
 * offset, and uploads the buffer. A mesh and a basis must be set before calculate is called.
 */
package com.norrinex.g3dmodelshape;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.MathUtils;

import java.util.HashMap;
import java.util.Map;

public class MeshShape {
	public final String id;
	/**
	 * Keyed by shape-key name; the basis is normally one of these entries and is skipped when
	 * blending.
	 */
	public final Map<String, ShapeKey> keys = new HashMap<>();
	protected ShapeKey basis;
	protected Mesh mesh;
	protected int offset;
	protected int numVertices;
	protected int vertexSize;
	/**
	 * Copy of the whole interleaved vertex array; only the position floats are rewritten, so other
	 * attributes keep the values read when the buffer was filled.
	 */
	protected float[] buf;
	/**
	 * Stays true until calculate has read the current mesh into buf; setMesh sets it again.
	 */
	protected boolean dirty = true;

	public MeshShape(String id) {
		this.id = id;
	}

	public ShapeKey getBasis() {
		return basis;
	}

	public void setBasis(String key) {
		setBasis(get(key));
	}

	public void setBasis(ShapeKey key) {
		basis = key;
	}

	public void reset() {
		for (ShapeKey key : keys.values()) key.value = 0f;
	}

	public ShapeKey get(String key) {
		return keys.get(key);
	}

	/**
	 * Returns false and changes nothing when no key has that name.
	 */
	public boolean setKey(String key, float value) {
		ShapeKey k = keys.get(key);
		if (k != null) k.value = value;
		return k != null;
	}


	// Calculates the vertices buffer for rendering
	public void calculate() {
		if (dirty) {
			// Offset and vertex size come in bytes; dividing by 4 gives float indices, e.g. a
			// 32-byte vertex with position at byte 0 gives stride 8 from index 0.
			offset = this.mesh.getVertexAttribute(Usage.Position).offset / 4;
			numVertices = this.mesh.getNumVertices();
			vertexSize = this.mesh.getVertexSize() / 4;
			buf = new float[numVertices * vertexSize];
			this.mesh.getVertices(buf);
			dirty = false;
		}
		// Restoring the basis first keeps repeated calls from stacking offsets on top of earlier
		// results.
		resetToBasis(offset, numVertices, vertexSize, buf, this.basis);
		calculateShapeKeys(offset, numVertices, vertexSize, buf, this.basis);
		this.mesh.setVertices(buf);
	}

	protected void resetToBasis(int offset, int numVertices, int vertexSize, float[] vertices, ShapeKey basis) {
		for (int i = 0, idx = offset; i < numVertices; i ++, idx += vertexSize) {
			int ix = idx, iy = idx+1, iz = idx+2;
			int kx = i * 3, ky = kx+1, kz = kx+2;
			vertices[ix] = basis.positions[kx];
			vertices[iy] = basis.positions[ky];
			vertices[iz] = basis.positions[kz];
		}
	}

	protected void calculateShapeKeys(int offset, int numVertices, int vertexSize, float[] vertices, ShapeKey basis) {
		for (ShapeKey key : keys.values()) {
			if (key == basis) continue;
			for (int i = 0, idx = offset; i < numVertices; i ++, idx += vertexSize) {
				int ix = idx, iy = idx+1, iz = idx+2;
				int kx = i * 3, ky = kx+1, kz = kx+2;
				// lerp(b, k, v) - b equals v * (k - b): basis x 1, key x 3 and weight 0.5 add 1,
				// while weight 0 adds nothing.
				vertices[ix] += MathUtils.lerp(basis.positions[kx], key.positions[kx], key.value) - basis.positions[kx];
				vertices[iy] += MathUtils.lerp(basis.positions[ky], key.positions[ky], key.value) - basis.positions[ky];
				vertices[iz] += MathUtils.lerp(basis.positions[kz], key.positions[kz], key.value) - basis.positions[kz];
			}
		}
	}

	public void setMesh(Node node) {
		// Only the node's first part supplies the mesh.
		this.mesh = node.parts.get(0).meshPart.mesh;
		this.dirty = true;
	}

	public Mesh getMesh() {
		return mesh;
	}
}
