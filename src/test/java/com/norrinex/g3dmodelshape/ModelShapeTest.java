/*
 * Tests shape-key loading and morphing inside a headless libGDX application. Each test loads the
 * JSON file through MorphExample.load, which registers ModelShapeLoader on a new AssetManager and
 * blocks in finishLoading, then inspects or morphs the shapes it returns. A mesh must be bound
 * with setMesh before calculate can write positions into it.
 */
package com.norrinex.g3dmodelshape;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.norrinex.g3dmodelshape.example.MorphExample;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Loads shape keys through an AssetManager and morphs meshes inside a headless application.
 */
public class ModelShapeTest {
	/**
	 * Started once for the whole class so the Gdx globals exist before any asset load, and exited
	 * after all tests.
	 */
	static HeadlessApplication app;

	@BeforeClass
	public static void start() {
		app = new HeadlessApplication(new ApplicationAdapter() {});
	}

	@AfterClass
	public static void stop() {
		app.exit();
	}

	static ModelShape load(String fileName) {
		return MorphExample.load(new AssetManager(new AbsoluteFileHandleResolver()), fileName);
	}

	/**
	 * Reloads the file on every call, so weights set in one test never reach another.
	 */
	static MeshShape sample(String id) {
		return load("src/test/resources/shapes.json").getShape(id);
	}

	@Test
	public void loadsEachShapeWithTheFirstKeyAsBasis() {
		ModelShape model = load("src/test/resources/shapes.json");
		assertEquals(2, model.shapes.size());
		MeshShape face = model.getShape("face");
		assertEquals(3, face.keys.size());
		assertArrayEquals(new float[] {0, 2, 0, 1, 2, 0}, face.get("smile").positions, 0);
		assertEquals("Basis", face.getBasis().name);
		// The second "body" replaces the first.
		assertEquals("Rest", model.getShape("body").getBasis().name);
		assertNull(model.getShape("hand"));
	}

	@Test
	public void badFilesFailTheLoad() {
		// Each string breaks one rule: four positions do not make whole xyz triples, the second
		// entry has no id, and the third key has no name.
		String[] bad = {
			"{shapes:[{id:a,keys:[{name:k,positions:[1,2,3,4]}]}]}",
			"{shapes:[{keys:[{name:k,positions:[1,2,3]}]}]}",
			"{shapes:[{id:a,keys:[{positions:[1,2,3]}]}]}"};
		for (String json : bad) {
			FileHandle file = FileHandle.tempFile("shape");
			file.file().deleteOnExit();
			file.writeString(json, false);
			try {
				load(file.path());
				// Reached only if the load succeeded, and the message names the JSON that should
				// have failed.
				fail(json);
			} catch (GdxRuntimeException expected) {
			}
		}
	}

	@Test
	public void setsResetsAndRejectsWeights() {
		MeshShape face = sample("face");
		assertTrue(face.setKey("smile", 0.5f));
		// An unknown key returns false and adds no entry, so three keys remain.
		assertFalse(face.setKey("frown", 1f));
		assertEquals(0.5f, face.get("smile").value, 0);
		assertEquals(3, face.keys.size());
		face.reset();
		assertEquals(0f, face.get("smile").value, 0);
		face.setBasis("open");
		assertEquals("open", face.getBasis().name);
	}

	@Test
	public void morphsTheBoundMesh() {
		MeshShape face = sample("face");
		// Binds a position-only mesh filled with the basis positions: six floats, so two vertices.
		face.setMesh(MorphExample.node(face.getBasis().positions, VertexAttribute.Position()));
		face.setKey("smile", 0.5f);
		face.setKey("open", 0.25f);
		face.calculate();
		assertArrayEquals(new float[] {1, 1, 0, 1, 1, 1}, face.getMesh().getVertices(new float[6]), 1e-6f);
	}

	@Test
	public void writesOnlyThePositionsOfTheMeshBoundLast() {
		MeshShape body = sample("body");
		body.setMesh(MorphExample.node(new float[] {1, 1, 1}, VertexAttribute.Position()));
		body.calculate();
		// Position after texture coordinates: binding re-reads the layout and keeps the coordinates.
		body.setMesh(MorphExample.node(new float[] {7, 8, 0, 0, 0}, VertexAttribute.TexCoords(0), VertexAttribute.Position()));
		body.setKey("fat", 0.5f);
		body.calculate();
		// The result after this second call must still match the expected positions, so repeated
		// calls must not stack the morph.
		body.calculate();
		assertArrayEquals(new float[] {7, 8, 2, 1, 1}, body.getMesh().getVertices(new float[5]), 1e-6f);
	}
}
