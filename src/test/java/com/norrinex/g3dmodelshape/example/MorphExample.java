package com.norrinex.g3dmodelshape.example;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.utils.JsonReader;
import com.norrinex.g3dmodelshape.MeshShape;
import com.norrinex.g3dmodelshape.ModelShape;
import com.norrinex.g3dmodelshape.ModelShapeLoader;

/**
 * Loads a shape-key file, morphs one shape's mesh by the given weights and prints its positions.
 * Arguments: the file, the shape id, then name=weight pairs.
 */
public class MorphExample extends ApplicationAdapter {
	private final String[] args;
	private AssetManager manager;

	public MorphExample(String[] args) {
		this.args = args;
	}

	public static void main(String[] args) {
		new HeadlessApplication(new MorphExample(args));
	}

	/**
	 * Registers the shape loader with the manager and loads the file.
	 */
	public static ModelShape load(AssetManager manager, String fileName) {
		manager.setLoader(ModelShape.class, new ModelShapeLoader(manager.getFileHandleResolver(), new JsonReader()));
		manager.load(fileName, ModelShape.class);
		manager.finishLoading();
		return manager.get(fileName, ModelShape.class);
	}

	/**
	 * A node with one part whose mesh holds the vertices. A vertex array mesh needs no GL.
	 */
	public static Node node(float[] vertices, VertexAttribute... attributes) {
		Mesh mesh = new Mesh(Mesh.VertexDataType.VertexArray, false, vertices.length, 0, attributes);
		mesh.setVertices(vertices);
		Node node = new Node();
		node.parts.add(new NodePart(new MeshPart("part", mesh, 0, 0, GL20.GL_TRIANGLES), null));
		return node;
	}

	@Override
	public void create() {
		manager = new AssetManager(new AbsoluteFileHandleResolver());
		MeshShape shape = load(manager, args[0]).getShape(args[1]);
		if (shape == null) {
			System.out.println("No shape " + args[1]);
		} else {
			float[] basis = shape.getBasis().positions;
			shape.setMesh(node(basis, VertexAttribute.Position()));
			for (int i = 2; i < args.length; i++) {
				String[] pair = args[i].split("=");
				if (!shape.setKey(pair[0], Float.parseFloat(pair[1]))) System.out.println("No key " + pair[0]);
			}
			shape.calculate();
			float[] vertices = shape.getMesh().getVertices(new float[basis.length]);
			for (int i = 0; i < vertices.length; i += 3) {
				System.out.println(vertices[i] + " " + vertices[i + 1] + " " + vertices[i + 2]);
			}
		}
		Gdx.app.exit();
	}

	@Override
	public void dispose() {
		manager.dispose();
	}
}
