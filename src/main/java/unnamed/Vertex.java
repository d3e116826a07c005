package unnamed;

/**
 * A corner of a TransformQuad: position and texture coordinates, all f16.16.
 */
class Vertex {

	int x;
	int y;
	int u;
	int v;

	/**
	 * The owner quad is not kept, so a vertex holds no reference back to it.
	 */
	Vertex(TransformQuad owner) {
	}

	// The fifth argument is always 0 and is not kept.
	void set(int x, int y, int u, int v, int unused) {
		this.x = x;
		this.y = y;
		this.u = u;
		this.v = v;
	}

}
