/*
 * Computes a SHA-1 digest over bytes fed in one at a time. Bytes are packed little-endian into a
 * 16-word buffer, and every 64th byte runs transformBlock, which byte-swaps the words, expands
 * them in place and runs 80 steps over a copy of the five chaining values. reset() must run before
 * the first update, since the constructor leaves the chaining values at zero; finish() pads,
 * hashes the length and fills digest, which getHexDigest formats.
 */
package unnamed;

/*
 * public synchronized void update(byte [] input)
 * public synchronized void update (byte [] input, int index, int len)
 *     Updates the digest using the specified array of bytes, 
 *      starting at the specified offset.
 *      
 *   public void reset()
 *   public void finish() 
 *    Computes the final hash value.
 *    
 *    public String getHexDigest()
 * 
 *    
 */
public final class Sha1 {

	public Sha1()
	{
		m_hashState = new int[5];
		m_totalBits = 0;

		if (m_wordBuffer == null)
			m_wordBuffer = new int[16];

		
		digest = new byte[20];
		digestReady = false;
	}
	
	/**
	 * The step calls rotate the roles of the five registers instead of moving values, so the
	 * argument pattern repeats every five steps; steps 0-15 take words through byteSwapWord, steps
	 * 16-79 through expandWord.
	 */
	final void transformBlock()
	{
		workState[0] = m_hashState[0];
		workState[1] = m_hashState[1];
		workState[2] = m_hashState[2];
		workState[3] = m_hashState[3];
		workState[4] = m_hashState[4];

		round1Step(workState, 0, 1, 2, 3, 4, 0);
		round1Step(workState, 4, 0, 1, 2, 3, 1);
		round1Step(workState, 3, 4, 0, 1, 2, 2);
		round1Step(workState, 2, 3, 4, 0, 1, 3);
		round1Step(workState, 1, 2, 3, 4, 0, 4);
		round1Step(workState, 0, 1, 2, 3, 4, 5);
		round1Step(workState, 4, 0, 1, 2, 3, 6);
		round1Step(workState, 3, 4, 0, 1, 2, 7);
		round1Step(workState, 2, 3, 4, 0, 1, 8);
		round1Step(workState, 1, 2, 3, 4, 0, 9);
		round1Step(workState, 0, 1, 2, 3, 4, 10);
		round1Step(workState, 4, 0, 1, 2, 3, 11);
		round1Step(workState, 3, 4, 0, 1, 2, 12);
		round1Step(workState, 2, 3, 4, 0, 1, 13);
		round1Step(workState, 1, 2, 3, 4, 0, 14);
		round1Step(workState, 0, 1, 2, 3, 4, 15);
		round2Step(workState, 4, 0, 1, 2, 3, 16);
		round2Step(workState, 3, 4, 0, 1, 2, 17);
		round2Step(workState, 2, 3, 4, 0, 1, 18);
		round2Step(workState, 1, 2, 3, 4, 0, 19);
		round3Step(workState, 0, 1, 2, 3, 4, 20);
		round3Step(workState, 4, 0, 1, 2, 3, 21);
		round3Step(workState, 3, 4, 0, 1, 2, 22);
		round3Step(workState, 2, 3, 4, 0, 1, 23);
		round3Step(workState, 1, 2, 3, 4, 0, 24);
		round3Step(workState, 0, 1, 2, 3, 4, 25);
		round3Step(workState, 4, 0, 1, 2, 3, 26);
		round3Step(workState, 3, 4, 0, 1, 2, 27);
		round3Step(workState, 2, 3, 4, 0, 1, 28);
		round3Step(workState, 1, 2, 3, 4, 0, 29);
		round3Step(workState, 0, 1, 2, 3, 4, 30);
		round3Step(workState, 4, 0, 1, 2, 3, 31);
		round3Step(workState, 3, 4, 0, 1, 2, 32);
		round3Step(workState, 2, 3, 4, 0, 1, 33);
		round3Step(workState, 1, 2, 3, 4, 0, 34);
		round3Step(workState, 0, 1, 2, 3, 4, 35);
		round3Step(workState, 4, 0, 1, 2, 3, 36);
		round3Step(workState, 3, 4, 0, 1, 2, 37);
		round3Step(workState, 2, 3, 4, 0, 1, 38);
		round3Step(workState, 1, 2, 3, 4, 0, 39);
		round4Step(workState, 0, 1, 2, 3, 4, 40);
		round4Step(workState, 4, 0, 1, 2, 3, 41);
		round4Step(workState, 3, 4, 0, 1, 2, 42);
		round4Step(workState, 2, 3, 4, 0, 1, 43);
		round4Step(workState, 1, 2, 3, 4, 0, 44);
		round4Step(workState, 0, 1, 2, 3, 4, 45);
		round4Step(workState, 4, 0, 1, 2, 3, 46);
		round4Step(workState, 3, 4, 0, 1, 2, 47);
		round4Step(workState, 2, 3, 4, 0, 1, 48);
		round4Step(workState, 1, 2, 3, 4, 0, 49);
		round4Step(workState, 0, 1, 2, 3, 4, 50);
		round4Step(workState, 4, 0, 1, 2, 3, 51);
		round4Step(workState, 3, 4, 0, 1, 2, 52);
		round4Step(workState, 2, 3, 4, 0, 1, 53);
		round4Step(workState, 1, 2, 3, 4, 0, 54);
		round4Step(workState, 0, 1, 2, 3, 4, 55);
		round4Step(workState, 4, 0, 1, 2, 3, 56);
		round4Step(workState, 3, 4, 0, 1, 2, 57);
		round4Step(workState, 2, 3, 4, 0, 1, 58);
		round4Step(workState, 1, 2, 3, 4, 0, 59);
		round5Step(workState, 0, 1, 2, 3, 4, 60);
		round5Step(workState, 4, 0, 1, 2, 3, 61);
		round5Step(workState, 3, 4, 0, 1, 2, 62);
		round5Step(workState, 2, 3, 4, 0, 1, 63);
		round5Step(workState, 1, 2, 3, 4, 0, 64);
		round5Step(workState, 0, 1, 2, 3, 4, 65);
		round5Step(workState, 4, 0, 1, 2, 3, 66);
		round5Step(workState, 3, 4, 0, 1, 2, 67);
		round5Step(workState, 2, 3, 4, 0, 1, 68);
		round5Step(workState, 1, 2, 3, 4, 0, 69);
		round5Step(workState, 0, 1, 2, 3, 4, 70);
		round5Step(workState, 4, 0, 1, 2, 3, 71);
		round5Step(workState, 3, 4, 0, 1, 2, 72);
		round5Step(workState, 2, 3, 4, 0, 1, 73);
		round5Step(workState, 1, 2, 3, 4, 0, 74);
		round5Step(workState, 0, 1, 2, 3, 4, 75);
		round5Step(workState, 4, 0, 1, 2, 3, 76);
		round5Step(workState, 3, 4, 0, 1, 2, 77);
		round5Step(workState, 2, 3, 4, 0, 1, 78);
		round5Step(workState, 1, 2, 3, 4, 0, 79);

		m_hashState[0] += workState[0];
		m_hashState[1] += workState[1];
		m_hashState[2] += workState[2];
		m_hashState[3] += workState[3];
		m_hashState[4] += workState[4];
	}

	final int byteSwapWord(int item)
	{
		// Reverses one word's byte order in place, turning updateByte's little-endian packing into
		// big-endian words: 0x11223344 rotated by 24 and masked gives 0x44002200, rotated by 8 and
		// masked gives 0x00330011, and their OR is 0x44332211.
		m_wordBuffer[item] =
			((rotateLeft(m_wordBuffer[item], 24)))
				& 0xff00ff00
				| ((rotateLeft(m_wordBuffer[item], 8)))
					& 0x00ff00ff;
		return m_wordBuffer[item];
	}

	final int rotateLeft(int value, int bits)
	{
		return (value << bits) | (value >>> (32 - bits));
	}

	public synchronized void updateByte(byte input)
	{
		// Byte position p lands in word p >> 2 at bit (p & 3) * 8, so position 5 goes to word 1
		// shifted by 8; the old byte is cleared first because the buffer still holds expanded
		// words from the previous block.
		int shifter = (m_bufferPos & 3) * 8;
		m_totalBits += 8;
		m_wordBuffer[m_bufferPos >> 2] &= ~(255 << shifter);
		m_wordBuffer[m_bufferPos >> 2] |= (input & 255) << shifter;
		m_bufferPos++;
		if (m_bufferPos == 64)
		{
			transformBlock();
			m_bufferPos = 0;
		}
	}
	
	public void updateString(String input) {
		for(int i = 0, len = input.length(); i < len; i++) {
			// Only the low 8 bits of each char are hashed, so characters above 0xFF lose their
			// high byte.
			updateByte((byte)(input.charAt(i) & 0xff));
		}
	}

	public synchronized void update(byte[] input)
	{
		update(input, 0, input.length);
	}

	public synchronized void update(byte[] input, int off, int len)
	{
		len += off;
		for (int i = off; i < len; i++)
			updateByte(input[i]);
	}

	final void round1Step(int[] state, int a, int b, int c, int d, int e, int item)
	{
		state[e] += ((state[b] & (state[c] ^ state[d])) ^ state[d]) + byteSwapWord(item) + 0x5a827999 + rotateLeft(state[a], 5);
		state[b] = rotateLeft(state[b], 30);
	}

	final int expandWord(int index)
	{
		// Rolling 16-word window: slot index & 15 holds W[t-16] and is replaced by rotl1 of
		// W[t-3], W[t-8], W[t-14] and W[t-16], found at offsets 13, 8, 2 and 0 modulo 16; for
		// index 16 these are slots 13, 8, 2 and 0.
		m_wordBuffer[index & 15] =
			rotateLeft(
				(m_wordBuffer[(index + 13) & 15]
					^ m_wordBuffer[(index + 8) & 15]
					^ m_wordBuffer[(index + 2) & 15]
					^ m_wordBuffer[index & 15]), 1);
		return m_wordBuffer[index & 15];
	}

	public void reset()
	{
		m_hashState[0] = 0x67452301;
		m_hashState[1] = 0xefcdab89;
		m_hashState[2] = 0x98badcfe;
		m_hashState[3] = 0x10325476;
		m_hashState[4] = 0xc3d2e1f0;
		m_totalBits = 0;

		digest = new byte[20];
		digestReady = false;
		m_bufferPos = 0;
	}

	final void round2Step(int[] state, int a, int b, int c, int d, int e, int item)
	{
		state[e] += ((state[b] & (state[c] ^ state[d])) ^ state[d]) + expandWord(item) + 0x5a827999 + rotateLeft(state[a], 5);
		state[b] = rotateLeft(state[b], 30);
	}

	public void finish()
	{
		int i;
		// The bit count is captured before padding because the padding bytes also raise
		// m_totalBits.
		byte[] size = new byte[8];
		for (i = 0; i < 8; i++)
			size[i] = (byte) ((m_totalBits >>> (8 * (7 - i))) & 255);
		// Padding is one 0x80 byte, zeros up to position 56, then the 8-byte big-endian length,
		// which completes the last block. With 55 input bytes the 0x80 reaches 56 at once and one
		// block follows; with 56 the zeros wrap through a full block, so two follow.
		updateByte((byte) 128);
		while (m_bufferPos != 56)
			updateByte((byte) 0);
		update(size);
		for (i = 0; i < 20; i++)
		{
			// Each chaining word is emitted most significant byte first: byte i comes from word i
			// >> 2 shifted right by (3 - (i & 3)) * 8.
			digest[i] = (byte) ((m_hashState[i >> 2] >> ((3 - (i & 3)) * 8)) & 255);
		}

		digestReady = true;
	}

	final void round3Step(int[] state, int a, int b, int c, int d, int e, int item)
	{
		state[e] += ((state[b] ^ state[c]) ^ state[d]) + expandWord(item) + 0x6ed9eba1 + rotateLeft(state[a], 5);
		state[b] = rotateLeft(state[b], 30);
	}

	public String getHexDigest()
	{
		StringBuffer buf = new StringBuffer();
		int i;
		char h, l;
		for (i = 0; i < 20; i++)
		{
			// The byte is sign-extended when promoted to int, so the mask keeps just the high
			// nibble: 0xAB gives 0xA, written 'a', and its low nibble 'b'; the result is 40
			// lowercase hex characters.
			h = (char) (((digest[i]) >>> 4) & 0x0f);
			l = (char) (((digest[i])) & 0x0f);
			if (h > 9)
				h = (char) (h - 10 + 'a');
			else
				h = (char) (h + '0');
			if (l > 9)
				l = (char) (l - 10 + 'a');
			else
				l = (char) (l + '0');
			buf.append(h);
			buf.append(l);
		}
		return buf.toString();
	}
	
	
	final void round4Step(int[] state, int a, int b, int c, int d, int e, int item)
	{
		// Majority of b, c and d for steps 40-59.
		state[e] +=
			((((state[b] | state[c]) & state[d]) | (state[b] & state[c]))
				+ expandWord(item)
				+ 0x8f1bbcdc
				+ rotateLeft(state[a], 5));
		state[b] = rotateLeft(state[b], 30);
	}

	final void round5Step(int[] state, int a, int b, int c, int d, int e, int item)
	{
		state[e] += ((state[b] ^ state[c]) ^ state[d]) + expandWord(item) + 0xca62c1d6 + rotateLeft(state[a], 5);
		state[b] = rotateLeft(state[b], 30);
	}

	private int[] m_hashState = new int[5];
	private long m_totalBits;
	int[] workState = new int[5];
	private int[] m_wordBuffer = new int[16];
	private int m_bufferPos;
	public byte[] digest;
	public boolean digestReady;
}
