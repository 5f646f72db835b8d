/*
 * Collects a model's mesh shapes by id, and getShape returns null for an unknown id.
 */
package com.norrinex.g3dmodelshape;

import java.util.HashMap;
import java.util.Map;

public class ModelShape {
	public final Map<String, MeshShape> shapes = new HashMap<>();

	public MeshShape getShape(String id) {
		return shapes.get(id);
	}
}
