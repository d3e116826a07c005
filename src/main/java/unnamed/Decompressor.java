package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a gzip-compressed asset. Data that is not gzip throws an IOException, which
 * AssetStore.readAsset takes to mean the asset is stored raw.
 */
public class Decompressor {
	public static byte[] decompress(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		// Twice the compressed size is a first guess; the output grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		// Closing the gzip stream also closes the byte array stream under it.
		in.close();
		return out.toByteArray();
	}
}
