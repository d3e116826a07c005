package unnamed;

/**
 * The vertices of a TransformQuad layer and how many of them are in use.
 */
class Polygon {

	Vertex[] vertices;
	int vertexCount;

	Polygon(TransformQuad owner) {
	}

}
