/*
 * Reads a JSON shape file into a ModelShape for the libGDX AssetManager. loadSync parses the file
 * and walks the "shapes" array. It builds a MeshShape from each entry's id and stores every item
 * in its "keys" list as a ShapeKey with its name, its flat position list and weight 0. The first
 * key listed for a shape becomes its basis. loadAsync does nothing and getDependencies declares no
 * dependencies, so all the work happens in the synchronous step.
 */
package com.norrinex.g3dmodelshape;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class ModelShapeLoader extends AsynchronousAssetLoader<ModelShape, ModelShapeLoader.ModelShapeLoaderParameters> {
	private final BaseJsonReader reader;

	public ModelShapeLoader (FileHandleResolver resolver, BaseJsonReader reader) {
		super(resolver);
		this.reader = reader;
	}
		
	@Override
	public void loadAsync (AssetManager manager, String fileName, FileHandle file, ModelShapeLoaderParameters parameter) {
	}

	@Override
	public ModelShape loadSync (AssetManager manager, String fileName, FileHandle file, ModelShapeLoaderParameters parameter) {
		JsonValue json = reader.parse(file);
		JsonValue shapes = json.get("shapes");
		ModelShape data = new ModelShape();
		for (JsonValue shape = shapes.child; shape != null; shape = shape.next) {
			MeshShape mshape = new MeshShape(shape.require("id").asString());
			JsonValue keys = shape.get("keys");
			for (JsonValue key = keys.child; key != null; key = key.next) {
				String kname = key.require("name").asString();
				JsonValue positions = key.get("positions");
				// Sized to the count of JSON values, so each vertex takes three slots for x, y and
				// z.
				float kpositions[] = new float[positions.size];
				int i = 0;
				// Each pass reads three consecutive values, moving pos forward inside the body for
				// y and z.
				for (JsonValue pos = positions.child; pos != null; pos = pos.next) {
					kpositions[i++] = pos.asFloat();
					kpositions[i++] = (pos = pos.next).asFloat();
					kpositions[i++] = (pos = pos.next).asFloat();
				}
				ShapeKey mkey = new ShapeKey(kname, 0f, kpositions);
				// A repeated key name replaces the earlier map entry, but a basis set earlier
				// still refers to the first object.
				mshape.keys.put(mkey.name, mkey);
				if (mshape.getBasis() == null) mshape.setBasis(mkey);
			}
			data.shapes.put(mshape.id, mshape);
		}

		return data;
	}

	@Override
	public Array<AssetDescriptor> getDependencies (String fileName, FileHandle file, ModelShapeLoaderParameters parameter) {
		return null;
	}

	static public class ModelShapeLoaderParameters extends AssetLoaderParameters<ModelShape> {
	}
}
