/*
 * Exercises IntHeap's static pool directly, without Robolectric: init sets the pool, allocate
 * hands out handles whose blocks are found through start and sizes, and free and compact reclaim
 * space. fill and assertBlock write and check a numbered pattern, so a block that moved can be
 * traced by its values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntHeapTest {
	private static void fill(int handle, int base) {
		for (int i = 0; i < IntHeap.sizes[handle]; i++) {
			IntHeap.data[IntHeap.start[handle] + i] = base + i;
		}
	}

	private static void assertBlock(int handle, int base) {
		for (int i = 0; i < IntHeap.sizes[handle]; i++) {
			assertEquals(base + i, IntHeap.data[IntHeap.start[handle] + i]);
		}
	}

	/** Freed gaps close on compaction and every live block keeps its contents. */
	@Test
	public void compactKeepsEachBlocksContents() {
		IntHeap.init(100, 10);
		int a = IntHeap.allocate(5);
		int b = IntHeap.allocate(7);
		int c = IntHeap.allocate(3);
		int d = IntHeap.allocate(4);
		fill(a, 100);
		fill(b, 200);
		fill(c, 300);
		fill(d, 400);
		assertTrue(IntHeap.free(b));
		assertTrue(IntHeap.free(d));
		IntHeap.compact();
		// Blocks were a 0..4, b 5..11, c 12..14, d 15..18; with b and d gone, c slides down to 5
		// and the top is 5 + 3 = 8.
		assertEquals(8, IntHeap.top);
		assertEquals(5, IntHeap.start[c]);
		assertBlock(a, 100);
		assertBlock(c, 300);
		int e = IntHeap.allocate(6);
		assertEquals(8, IntHeap.start[e]);
		// Word 13 held c's old value 301 before compaction, so this 0 shows the new block comes
		// back cleared.
		assertEquals(0, IntHeap.data[IntHeap.start[e] + 5]);
	}

	/** Handle 0 and a freed handle cannot be freed; allocation past the end grows the pool. */
	@Test
	public void freeRefusesReservedAndUnusedHandlesAndAllocationGrows() {
		IntHeap.init(10, 12);
		assertFalse(IntHeap.free(0));
		int a = IntHeap.allocate(4);
		assertTrue(IntHeap.free(a));
		assertFalse(IntHeap.free(a));
		// 50 words exceed the 10-word pool, so data must grow.
		int big = IntHeap.allocate(50);
		assertTrue(IntHeap.data.length >= 50);
		// Fifteen more handles go past the 12 given to init, so the handle arrays must grow too.
		for (int i = 0; i < 15; i++) {
			assertTrue(IntHeap.allocate(1) > 0);
		}
		assertTrue(IntHeap.start.length > 12);
		assertEquals(50, IntHeap.sizes[big]);
	}
}
