package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;

/**
 * The object runtime used when there is no script image. It keeps the object tables, runs the
 * active list in sort-key order each frame, and holds the frame-capture request and the key
 * interception flags that GameView reads. As a CLevel it shares CLevel's statics, among them
 * scriptData, initObjects and resetState.
 */
public class ScriptObject extends CLevel {
	public static ScriptObject[] objects;
	public static short[] objectOrder;
	// Sort key of each object index (fixed objects first, then dynamic sprites).
	public static int[] sortKeys;
	public static Sprite[] dynamicObjects;
	public static int dynamicCount;
	public static int activeListSize;
	public static int objectCount;
	public static Object pendingRequest;
	public static boolean sessionActive;
	// While keyHandlingEnabled, GameView swallows the intercepted key and sets keyPending.
	public static boolean keyHandlingEnabled;
	public static boolean keyPending;
	// A request to copy the region (captureX, captureY, captureWidth wide, captureHeight high) of
	// the next frame into CLevel.bitmaps[pendingBitmapSlot].
	public static boolean captureRequested;
	public static int pendingBitmapSlot;
	public static int captureX;
	public static int captureY;
	public static int captureWidth;
	public static int captureHeight;
	// The region origin set by setRegion.
	public static int regionX;
	public static int regionY;

	public int id;
	public short flags;
	public int moveMode;

	public ScriptObject(int id, short flags) {
		this.id = id;
		this.flags = flags;
	}

	public static void setRegion(int x, int y) {
		regionX = x;
		regionY = y;
	}

	/**
	 * Restarts the draw-command stream, sorts the active list by sort key and lets each enabled
	 * dynamic sprite draw itself. Indexes from maxObjects on are dynamic sprites.
	 */
	public static void updateObjects() {
		resetCommandStream();
		// With no active list, after reallocateBuffers, nothing is sorted or drawn; the command
		// stream is still restarted.
		if (objectOrder == null) {
			return;
		}
		// Insertion sort is stable, so equal keys keep last frame's order, and it is cheap when
		// the list is still nearly sorted.
		for (int i = 1; i < activeListSize; i++) {
			short entry = objectOrder[i];
			int j = i - 1;
			// sortKeys is indexed by object index, not by position in the list.
			while (j >= 0 && sortKeys[objectOrder[j]] > sortKeys[entry]) {
				objectOrder[j + 1] = objectOrder[j];
				j--;
			}
			objectOrder[j + 1] = entry;
		}
		for (int i = 0; i < activeListSize; i++) {
			// Fixed objects, below maxObjects, are not drawn here: with maxObjects 64, index 66 is
			// dynamicObjects[2].
			int index = objectOrder[i] - maxObjects;
			if (index >= 0 && dynamicObjects[index] != null && dynamicObjects[index].enabled) {
				dynamicObjects[index].draw();
			}
		}
	}

	/** Empties the object tables, as loadLevel does, so that initGame starts clean. */
	public static void reallocateBuffers() {
		// A placeholder with id 0 in slot 0, so objects has one entry rather than none.
		objects = new ScriptObject[] {new ScriptObject(0, (short) 0)};
		objectCount = 0;
		// null marks the active list as absent, which updateObjects checks before sorting.
		objectOrder = null;
		dynamicCount = 0;
	}
}
