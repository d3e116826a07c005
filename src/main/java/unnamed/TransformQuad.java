package unnamed;

/**
 * Holds four corners and their bounding box in whole pixels; corner positions are f16.16.
 */
class TransformQuad {

	Vertex[] corners = new Vertex[4];
	HostRef[] edges = new HostRef[4];
	Polygon[] layers = new Polygon[2];
	Polygon layer = new Polygon(this);
	HostRef leftSide = new HostRef(this);
	HostRef rightSide = new HostRef(this);

	public int minX = 0;
	public int maxX = 0;
	public int minY = 0;
	public int maxY = 0;

	public TransformQuad() {

		corners[0] = new Vertex(this);
		corners[1] = new Vertex(this);
		corners[2] = new Vertex(this);
		corners[3] = new Vertex(this);
		edges[0] = new HostRef(this);
		edges[1] = new HostRef(this);
		edges[2] = new HostRef(this);
		edges[3] = new HostRef(this);

		for (int i = 0; i < 2; i++) {
			layers[i] = new Polygon(this);
			// Each layer has room for 16 vertices; the count starts at zero.
			layers[i].vertices = new Vertex[16];

			for (int n = 0; n < 16; n++) {
				layers[i].vertices[n] = new Vertex(this);
			}
			layers[i].vertexCount = 0;
		}

	}

	// sine of an f16.16 angle in degrees, scaled by 2^24
	public static int sinFixed(int value) {
		// Example: 90 << 16 gives sin = 1, returned as 16777216.
		return (int) (Math.sin(((double) value / 65536.0) * Math.PI / 180.0) * 16777216.0);
	}

	// cosine of an f16.16 angle in degrees, scaled by 2^24
	public static int cosFixed(int value) {
		return (int) (Math.cos(((double) value / 65536.0) * Math.PI / 180.0) * (0x1000000));
	}

	// modifies the corners coordinates to reflect transforming them about
	// a centre point
	public void transform(int cx, int cy, int scx, int scy, int angle, int sx, int sy) {
		// angle is in degrees with 2^16 precision

		// convert to f0.16
		int sinAngle = (TransformQuad.sinFixed(angle) >> 8);
		int cosAngle = (TransformQuad.cosFixed(angle) >> 8);

		// convert to f16.16
		int t1 = (int) (((long) scx * (long) sinAngle) >> 16);
		int t2 = (int) (((long) scx * (long) cosAngle) >> 16);
		int t3 = (int) (((long) scy * (long) sinAngle) >> 16);
		int t4 = (int) (((long) cosAngle * (long) scy) >> 16);

		for (int i = 0; i < 4; i++) {
			int dx = corners[i].x - cx;
			int dy = corners[i].y - cy;

			// Standard rotation by angle with the scale applied, then moved to sx, sy.
			corners[i].x = (int) (((long) dx * (long) t2) >> 16) - (int) (((long) dy * (long) t3) >> 16) + sx;

			corners[i].y = (int) (((long) dx * (long) t1) >> 16) + (int) (((long) dy * (long) t4) >> 16) + sy;

		}

		// A negative scale on exactly one axis mirrors the polygon,
		// so the corner order is reversed.
		if ((scx < 0 && scy >= 0) || (scx >= 0 && scy < 0)) {
			for (int i = 0; i < 2; i++) {
				Vertex temp = corners[i];
				corners[i] = corners[3 - i];
				corners[3 - i] = temp;

			}
		}
	}

	public void setGeometry(int sx, int sy, int width, int height, int cx, int cy, int scx, int scy, int angle) {
		// convert angle from tenths of a degree to f16.16
		angle = ((angle << 16) / 10);
		scx = ((scx << 16) / 100);
		scy = ((scy << 16) / 100);
		cx = (cx << 16);
		cy = (cy << 16);
		sx = (sx << 16);
		sy = (sy << 16);
		width = width << 16;
		height = height << 16;

		corners[0].set(0, 0, 0, 0, 0);
		// The last three arguments place texture coordinates at the corners on a 0..1 scale in
		// f16.16.
		corners[1].set(width, 0, (1 << 16), 0, 0);
		corners[2].set(width, height, (1 << 16), (1 << 16), 0);
		corners[3].set(0, height, 0, (1 << 16), 0);

		// reset the vertex counts of the layers
		for (int i = 0; i < 2; i++)
			layers[i].vertexCount = 0;

		// corners are now in the their correct position relative to the origin.
		// so transform (translate, rotate and scale) the polygon to its final
		// positions.
		this.transform(cx, cy, scx, scy, angle, sx, sy);
		layer.vertexCount = 4;
		layer.vertices = corners;

		// We calculate the final geometric positions in pixels and we
		// convert back to integer format.
		int cminX = 0x7FFFFFFF;
		int cminY = 0x7FFFFFFF;
		// These start at Integer.MIN_VALUE so the first corner always replaces them.
		int cmaxX = 0x80000000;
		int cmaxY = 0x80000000;

		for (int n = 0; n < layer.vertexCount; n++) {
			int tempX = (corners[n].x >> 16);
			int tempY = (corners[n].y >> 16);
			if (tempX < cminX)
				cminX = tempX;
			if (tempX > cmaxX)
				cmaxX = tempX;
			if (tempY < cminY)
				cminY = tempY;
			if (tempY > cmaxY)
				cmaxY = tempY;
		}

		// Finally the geometric max and mins are assigned to
		// globals for use in clipping and scan line lists
		minX = cminX;
		maxX = cmaxX;
		minY = cminY;
		maxY = cmaxY;

	}

}
