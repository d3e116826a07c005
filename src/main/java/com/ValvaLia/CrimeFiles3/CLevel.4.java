package com.ValvaLia.CrimeFiles3;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import unnamed.FileStorage;
import unnamed.Renderer;
import unnamed.GameView;
import unnamed.Sprite;
import unnamed.BitmapCanvas;
import unnamed.ScriptObject;
import unnamed.ScriptEngine;
import unnamed.AssetStore;
import unnamed.SpriteSet;

/**
 * Static-only level state and helpers: tile map loading, camera and view layout, the scrolling
 * tile cache, resource reading and the sorted key/value table. All fields are static, so every
 * caller shares one level at a time.
 */
public abstract class CLevel {

	/**
	 * 将某个分组的键（以及可选的值）依次写入列表槽位，重复的键会被跳过。
	 */
	public static boolean fillGroupEntries(int group, int count, int keySlot, int valueSlot) {
		boolean found = false;
		if (addedCount > 0 && group >= 0) {
			// Returns -1 when no group matches; in that case nothing is written and the method
			// returns false.
			int start = indexOfGroup(group);
			if (start != -1) {
				// The loop bound counts entries in keywordOrder, and index also stops at
				// pimCountB. For example, start 4 and count 3 normally visit 4, 5 and 6, but each
				// duplicate visited raises count by one, so one duplicate stretches the walk to 7.
				for (int index = start; index < start + count && index < pimCountB; index++) {
					// A key equal to the one just before it is skipped, so only the first of a run
					// of equal keys reaches a slot.
					if (index != start
							&& sortedKeys[keywordOrder[index]].compareTo(sortedKeys[keywordOrder[index - 1]]) == 0) {
						count++;
					} else {
						int nextKeySlot = keySlot + 1;
						setListEntry(keySlot, sortedKeys[keywordOrder[index]]);
						// valueSlot -1 means keys only; otherwise keys and values go to two
						// parallel runs of slots that advance together.
						if (valueSlot != -1) {
							setListEntry(valueSlot, keyValues[keywordOrder[index]]);
							valueSlot++;
							keySlot = nextKeySlot;
						} else {
							keySlot = nextKeySlot;
						}
					}
				}
				found = true;
			}
		}
		return found;
	}

	/**
	 * 解析应用包头部并保存应用数据。
	 */
	public static boolean installApp(int gameId, byte[] data, int length, boolean noGameId) {
		// With noGameId set the app is stored under -1 instead of a game id.
		int defaultId = -1;
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		// The header is a 2-byte format version, a 4-byte package id, a 4-byte app version and a
		// 1-byte-length name. Format 1 and later add a 2-byte extra field.
		int formatVersion = readUnsignedShort(stream);
		int packageId = readIntLittleEndian(stream);
		int appVersion = readIntLittleEndian(stream);
		String name = readPascalString(stream, 1, 1);
		int extra;
		int extraSize;
		if (formatVersion >= 1) {
			extra = readUnsignedShort(stream);
			extraSize = 2;
		} else {
			extra = -1;
			extraSize = 0;
		}
		// An explicit gameId wins over the package id read from the header, unless noGameId forces
		// -1.
		int targetId = !noGameId ? gameId != -1 ? gameId : packageId : defaultId;
		// The header is 2+4+4 bytes plus the 1-byte name length, plus the name bytes and the
		// optional extra. For a 5-char name in format 1 that is 2 + 5 + 10 + 1 = 18 bytes, and the
		// payload is the remaining length - 18 bytes.
		int headerSize = extraSize + (name.length() + 10 + 1);
		return AssetStore.storeApp(targetId, name, appVersion, extra, data, headerSize, length - headerSize);
	}

	protected static boolean loadLevel(String name, int layer, int unused) {
		String path = "/" + name + ".bin";
		InputStream stream;
		// Only an error is reported here. A null stream then throws inside the try below, and that
		// path returns false.
		if ((stream = openResource(path)) == null) {
			reportError("Unable to load level data: " + name + ".bin");
		}

		try {
			int first;
			// A nonzero first byte is the width in one byte, followed by a one-byte height. A zero
			// byte marks a wider format in which width and height follow as two 2-byte values.
			if ((first = stream.read()) != 0) {
				originalWidthTiles = first;
				originalHeightTiles = stream.read();
			} else {
				originalWidthTiles = readUnsignedShort(stream);
				originalHeightTiles = readUnsignedShort(stream);
			}

			levelWidthTiles = originalWidthTiles;
			levelHeightTiles = originalHeightTiles;
			tileWidth = stream.read();
			tileHeight = stream.read();
			tileCount = originalWidthTiles * originalHeightTiles;
			// The byte after the tile size selects the storage: 1 means one byte per tile,
			// anything else means two bytes per tile.
			if (stream.read() != 1) {
				// With botlay enabled, layer 0 fills the main tile arrays and any other layer
				// fills the alt arrays. Without it, the main arrays are always used.
				if (botlayEnabled) {
					if (layer == 0) {
						tileFlagShorts = new short[tileCount];
						tileFlagBytes = null;
						compactTileFlags = false;
					} else {
						altTileIds = new short[tileCount];
						altTileTypes = null;
						altTilesAreBytes = false;
					}
				} else {
					tileFlagShorts = new short[tileCount];
					tileFlagBytes = null;
					compactTileFlags = false;
				}

				// Set again here, so the two-byte path always leaves compactTileFlags false.
				compactTileFlags = false;
				short[] target = tileFlagShorts;
				if (botlayEnabled && layer == 1) {
					target = altTileIds;
				}

				for (int index = 0; index < tileCount; ++index) {
					target[index] = (short) readUnsignedShort(stream);
				}
			} else {
				if (botlayEnabled) {
					if (layer == 0) {
						tileFlagBytes = new byte[tileCount];
						tileFlagShorts = null;
						compactTileFlags = true;
					} else {
						altTileTypes = new byte[tileCount];
						altTileIds = null;
						altTilesAreBytes = true;
					}
				} else {
					tileFlagBytes = new byte[tileCount];
					tileFlagShorts = null;
					compactTileFlags = true;
				}

				byte[] target = tileFlagBytes;
				if (botlayEnabled && layer == 1) {
					target = altTileTypes;
				}

				readFully(stream, target, 0, tileCount);
			}

			// Per-tile flags are read only for the main layer. When the flag byte is not 1, the
			// array stays all zero.
			if (!botlayEnabled || layer == 0) {
				tileFlags = new byte[tileCount];
				if (stream.read() == 1) {
					readFully(stream, tileFlags, 0, tileCount);
				}
			}

			stream.close();
			boolean result = true;
			return result;
		} catch (Exception e) {
			reportError("Failed to read: " + name);
			return false;
		}
	}

	public static byte[] readResource(String name, boolean cache) {
		// The name is lowercased before lookup, so asset names are case-insensitive to callers.
		String lowerName = name.toLowerCase();
		byte[] data;
		try {
			String path = (!lowerName.startsWith("/") ? "/" + lowerName : lowerName).toLowerCase();
			// Lookup order: stored assets by path, then this game's store, then the shared store
			// (-1), then a bundled resource. The first non-null result wins.
			if (AssetStore.exists(path)) {
				data = AssetStore.readBytes(path);
			} else {
				data = AssetStore.loadBytes(activeGameId, path);
				if (data == null) {
					data = AssetStore.loadBytes(-1, lowerName);
					if (data == null) {
						int size = getResourceSize(lowerName);
						InputStream stream = openResource(lowerName);
						if (stream == null) {
							data = null;
						} else {
							data = new byte[size];
							int read = readFully(stream, data, 0, size);
							stream.close();
							// A short read throws the data away instead of returning a partly
							// filled array.
							if (size != read) {
								reportError("readFile failed. readByteArray returned wrong size " + size + " read " + read);
								data = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			data = null;
		}

		return data;
	}

	/**
	 * Little-endian: the low byte goes first. Only the low 16 bits matter, because write takes the
	 * low 8 bits of each argument.
	 */
	public static boolean writeShort(OutputStream stream, int value) {
		int lowByte = value & 255;

		try {
			stream.write(lowByte);
			stream.write(value >> 8);
			return true;
		} catch (IOException e) {
			reportError("writeInt2 failed");
			return false;
		}
	}

	/**
	 * lengthSize 1, 2 or 4 writes the length in that many bytes. Any other value writes no length
	 * prefix at all. charSize 2 or more writes each char as two little-endian bytes; otherwise
	 * only its low byte is written.
	 */
	public static boolean writePascalString(OutputStream stream, String text, int lengthSize, int charSize) {
		try {
			int length = text.length();
			switch (lengthSize) {
			case 1:
				stream.write(length);
				break;
			case 2:
				writeShort(stream, length);
				break;
			case 4:
				writeIntLittleEndian(stream, length);
			}

			for (int index = 0; index < text.length(); ++index) {
				char ch = text.charAt(index);
				stream.write(ch);
				if (charSize >= 2) {
					stream.write(ch >> 8);
				}
			}

			return true;
		} catch (IOException e) {
			reportError("writePascalString failed");
			return false;
		}
	}

	public static boolean initLevel() {
		ScriptObject.objects = new ScriptObject[1];
		ScriptObject.objects[0] = new ScriptObject(0, (short) 0);
		ScriptObject.setRegion(0, 0);
		scrollX = 0;
		scrollY = 0;
		ScriptObject.initObjects();
		// Ten pending id slots, all starting at -1 to mean empty.
		pendingIds = new int[10];

		for (int index = 0; index < 10; ++index) {
			pendingIds[index] = -1;
		}

		initVisitFlags();
		modeA = 0;
		modeB = 1;
		modeC = 2;
		GameView.soundPending = true;
		resetView();
		return true;
	}

	/**
	 * 初始化游戏对象列表，包括创建对象数组、精灵数组并设置默认对象。
	 */
	public static void initObjects() {
		// When camera-relative mode is on, the existing object arrays are kept as they are.
		if (!cameraRelative) {
			ScriptObject.dynamicCount = 0;
			ScriptObject.dynamicObjects = new Sprite[maxSprites];
			// The order and sort-key arrays have room for both the fixed objects and the dynamic
			// sprites.
			ScriptObject.objectOrder = new short[settingTimeoutB + maxSprites];
			ScriptObject.sortKeys = new int[ScriptObject.objectOrder.length];
			ScriptObject.activeListSize = 1;
			ScriptObject.objectCount = 1;
			ScriptObject.objects = new ScriptObject[settingTimeoutB];
			ScriptObject first = new ScriptObject(0, (short) 0);
			ScriptObject.objects[0] = first;
			ScriptObject.objectOrder[0] = 0;
			activeLayerCount = -1;
			activeLayerStart = -1;
		}
	}

	public static void resetView() {
		renderFrame(true);
	}

	public static void buildSortedTable() {
		int size = pendingKeys.size();
		sortedKeys = new String[size];
		keyValues = new String[size];
		keywordOrder = new int[size];
		addedCount = keywordCount = 0;

		try {
			// Pairs are drained from the front of both vectors until either one runs out, so
			// unmatched trailing keys or values are dropped. An exception stops the copy early and
			// keeps what was copied so far.
			while (pendingKeys.size() != 0 && pendingValues.size() != 0) {
				sortedKeys[addedCount] = (String) pendingKeys.elementAt(0);
				keyValues[addedCount] = (String) pendingValues.elementAt(0);
				pendingKeys.removeElementAt(0);
				pendingValues.removeElementAt(0);
				keywordOrder[keywordCount++] = addedCount++;
			}
		} catch (Exception e) {
		}

		sortAndDedupe();
	}

	/**
	 * Shell sort with the 3h+1 gap sequence (1, 4, 13, 40…), moving each key together with its
	 * value. Afterwards pimCountB counts distinct keys; the keys themselves stay in the arrays.
	 */
	public static void sortAndDedupe() {
		int index = 0;

		try {
			int gap = 1;
			while (gap <= keywordCount / 3) {
				gap = gap * 3 + 1;
			}

			for (; gap > 0; gap = (gap - 1) / 3) {
				for (int current = gap; current < keywordCount; ++current) {
					String key = sortedKeys[current];
					String value = keyValues[current];

					int slot;
					// Using >= means equal keys are shifted too, so the relative order of
					// duplicates is not preserved.
					for (slot = current; slot > gap - 1 && sortedKeys[slot - gap].compareTo(key) >= 0; slot -= gap) {
						sortedKeys[slot] = sortedKeys[slot - gap];
						keyValues[slot] = keyValues[slot - gap];
					}

					sortedKeys[slot] = key;
					keyValues[slot] = value;
				}
			}
		} catch (Exception e) {
		}

		try {
			pimCountB = 0;
			for (; index < addedCount; ++index) {
				if (index == 0 || sortedKeys[index].compareTo(sortedKeys[index - 1]) != 0) {
					++pimCountB;
				}
			}
		} catch (Exception e) {
		}

	}

	public static void computeLayout() {
		if (layoutDirty) {
			if (marginsScaled) {
				// Scaled margins are in 1/64 tile units: (m * tileWidth * 2) >> 7. For example, m
				// = 32 with 16-px tiles gives 32*16*2/128 = 8 px.
				clipLeft = (short) (baseMarginLeft * tileWidth << 1 >> 7);
				clipTop = (short) (baseMarginTop * tileHeight << 1 >> 7);
				clipRight = (short) (baseMarginRight * tileWidth << 1 >> 7);
				bottomMargin = (short) (baseMarginBottom * tileHeight << 1 >> 7);
			} else {
				clipLeft = baseMarginLeft;
				clipTop = baseMarginTop;
				clipRight = baseMarginRight;
				bottomMargin = baseMarginBottom;
			}

			layoutDirty = false;
		}

		viewWidth = clipWidth - clipLeft - clipRight;
		viewHeight = clipHeight - clipTop - bottomMargin;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		// Camera coordinates are fixed point with 7 fractional bits, so a value << 7 is pixels *
		// 128.
		centerX = halfViewWidth << 7;
		centerY = halfViewHeight << 7;
		pixelWidth = levelWidthTiles * tileWidth;
		pixelHeight = levelHeightTiles * tileHeight;
		// The aligned size is rounded up past the next tile edge when the view is not a whole
		// number of tiles. For example, 100 px with 16-px tiles gives 116, which is 7 tiles.
		if (viewWidth % tileWidth == 0) {
			viewWidthAligned = viewWidth;
		} else {
			viewWidthAligned = viewWidth + tileWidth;
		}

		if (viewHeight % tileHeight == 0) {
			viewHeightAligned = viewHeight;
		} else {
			viewHeightAligned = viewHeight + tileHeight;
		}

		// The camera centre is clamped to half a view (<<6 is half of <<7) away from each map
		// edge. If the map is smaller than the view, max falls below min.
		minCamX = viewWidth << 6;
		maxCamX = (pixelWidth << 7) - minCamX;
		minCamY = viewHeight << 6;
		maxCamY = (pixelHeight << 7) - minCamY;
		viewTilesX = viewWidthAligned / tileWidth;
		viewTilesY = viewHeightAligned / tileHeight;
		clipBottom = 0;
		clipRight2 = 0;
		clipTop2 = 0;
		clipLeft2 = 0;
		// One extra tile each way covers the partly visible tile while scrolling.
		drawTilesX = viewTilesX + 1;
		drawTilesY = viewTilesY + 1;
		cullRightPx = drawTilesX * tileWidth;
		cullBottomPx = drawTilesY * tileHeight;
	}

	protected static void clampCamera() {
		if (targetX < minCamX) {
			targetX = minCamX;
		} else if (targetX > maxCamX) {
			targetX = maxCamX;
		}

		if (targetY < minCamY) {
			targetY = minCamY;
		} else if (targetY > maxCamY) {
			targetY = maxCamY;
		}

	}

	protected static void updateCamera() {
		if (dirty) {
			if (mapState == 0 || mapState == 4) {
				deltaX = targetX - cameraX;
				deltaY = targetY - cameraY;
				// Each frame moves the camera 1/scrollDamping of the remaining distance, an easing
				// that stops within scrollDamping/128 px of the target because of integer
				// division.
				cameraX += deltaX / scrollDamping;
				cameraY += deltaY / scrollDamping;
			}

			// Converts the camera centre back to the top-left scroll position in whole pixels.
			scrollX = cameraX - centerX >> 7;
			scrollY = cameraY - centerY >> 7;
			if (!layerReady) {
				scrollTiles();
			}
		}

	}

	public static void update() {
		if (pendingStart) {
			hideOverlay = true;
			pendingStart = false;
		}

		if (pendingStop) {
			hideOverlay = false;
			pendingStop = false;
		}

		// Camera-relative mode resets the camera state and runs the script frame before the camera
		// moves. Otherwise the camera moves before the objects update.
		if (cameraRelative) {
			resetCamera();
			ScriptEngine.runFrame();
			updateCamera();
		} else {
			updateCamera();
			ScriptObject.updateObjects();
		}

	}

	public static void loadRegistry() {
		try {
			// The registry record is a 4-byte id followed by three single-byte fields. Any
			// failure, including a missing store, is ignored and the current values are kept.
			FileStorage storage = FileStorage.open(AssetStore.appPrefix(activeGameId) + "reg", false);
			storage.exists();
			byte[] data = storage.readAll(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			registryId = readIntLittleEndian(stream);
			registryFlagA = stream.read() != 0;
			lastLevelId = stream.read();
			if (stream.read() != 0) {
				paused = true;
			}

			storage.close2();
		} catch (Exception e) {
		}
	}

	public static void applyLevelSettings() {
		connectionsOpen = false;
		levelReady = true;
		currentLevelName2 = pendingLevelName;
		currentLevel = new SpriteSet(currentLevelName2, true);
		// A sprite set that failed to load is dropped, leaving currentLevel null.
		if (currentLevel != null && !currentLevel.loaded) {
			currentLevel = null;
		}

		savedFlagA = pendingFlagA;
		savedValueA = pendingValueA;
		savedValueB = pendingValueB;
		savedRegionA = pendingRegionA;
		savedRegionB = pendingRegionB;
		savedRegionC = pendingRegionC;
	}

	public static boolean installAutoLevels() {
		releaseResources(true);
		int index = 0;
		boolean success = true;

		// Tries auto0.gz, auto1.gz … in turn until one is missing. Each package is installed only
		// if its game has no name yet or an older version is stored.
		while (true) {
			byte[] data = readResource("auto" + index + ".gz", false);
			System.err.println("auto" + index + ".gz is " + data);
			index++;
			if (data == null) {
				ensureTiles();
				return success;
			}

			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			int formatVersion = readUnsignedShort(stream);
			// An unknown header format stops the scan and returns false without calling
			// ensureTiles.
			if (formatVersion > 1) {
				break;
			}

			int gameId = readIntLittleEndian(stream);
			int version = readIntLittleEndian(stream);
			String name = readPascalString(stream, 1, 1);
			int extra = -1;
			int extraSize;
			if (formatVersion >= 1) {
				extra = readUnsignedShort(stream);
				extraSize = 2;
			} else {
				extraSize = 0;
			}

			int headerSize = extraSize + (name.length() + 10 + 1);
			System.err.println("auto install, gameId " + gameId + " game name " + name);
			boolean needsInstall = AssetStore.getAppName(gameId).length() == 0 || AssetStore.getAppVersion(gameId) < version;
			// Only the last package's result is returned; an earlier failure is overwritten by a
			// later success.
			success = needsInstall
					? AssetStore.storeApp(gameId, name, version, extra, data, headerSize, data.length - headerSize)
					: true;
		}

		success = false;
		return success;
	}

	public static void ensureTiles() {
		if (!noRender && lockCount == 0) {
			// Calls are nested: the tile buffers are rebuilt only when the outermost load finishes
			// and a view size has been computed.
			--loadDepth;
			if (loadDepth <= 0 && viewWidthAligned != 0 && viewHeightAligned != 0) {
				if (itemCount > 0) {
					cachedShortsC = new short[itemCount];
					glyphAdvance = new short[itemCount];
					buffer = new byte[itemCount];
					clearFlags();
				}

				try {
					createTileBitmap();
					if (!levelLoading) {
						drawTiles();
					}
				} catch (Exception e) {
				}

			}
		}
	}

	public static void createTileBitmap() {
		int cols = drawTilesX;
		int rows = drawTilesY;
		cachedShortsA = null;
		cachedShortsB = null;
		redrawNeeded = true;

		try {
			if (backBitmap != null) {
				backBitmap.recycle();
				backBitmap = null;
			}

			backBitmap = null;
			backBuffer = null;
			if (backBitmap == null) {
				// The back buffer is one tile larger than the aligned view in each direction.
				backBitmap = Bitmap.createBitmap(viewWidthAligned + tileWidth, viewHeightAligned + tileHeight,
						Bitmap.Config.RGB_565);
			}
		} catch (NullPointerException e) {
		}

		backBuffer = new BitmapCanvas(backBitmap);
		cachedShortsA = new short[cols * rows];
		if (botlayEnabled) {
			cachedShortsB = new short[cols * rows];
		}

		// -1 marks every cached cell as not drawn yet, so the first draw fills them all.
		for (int index = 0; index < cols * rows; ++index) {
			cachedShortsA[index] = -1;
			if (botlayEnabled) {
				cachedShortsB[index] = -1;
			}
		}

	}

	public static void drawTiles() {
		if ((mapState & 4) != 0 && layerCount > 0) {
			drawLayers();
		} else {
			int cols = drawTilesX;
			int rows = drawTilesY;
			// Skips the redraw when nothing has scrolled and no redraw was requested.
			if (redrawNeeded || forceRedraw || scrollX != lastScrollX || scrollY != lastScrollY) {
				lastScrollX = scrollX;
				lastScrollY = scrollY;
				redrawNeeded = false;
				frameCounter = scrollX / tileWidth;
				loadCounter = scrollY / tileHeight;
				int colEnd = frameCounter + cols;
				// Columns and rows are clipped to the map size. The area past the map edge is not
				// drawn.
				int colLimit = colEnd > originalWidthTiles ? originalWidthTiles : colEnd;
				int rowEnd = loadCounter + rows;
				int rowLimit = rowEnd > originalHeightTiles ? originalHeightTiles : rowEnd;
				int rowSlotStart;
				int colSlot;
				// The back buffer wraps like a ring: map column c goes to slot c % cols, so
				// scrolling can reuse the cells already drawn. Map state 2 instead fixes the start
				// at slot 0.
				if (mapState != 2) {
					colSlot = frameCounter % cols;
					rowSlotStart = loadCounter % rows;
				} else {
					rowSlotStart = 0;
					colSlot = 0;
				}

				for (int col = frameCounter; col < colLimit; ++col) {
					int row = loadCounter;
					int rowSlot = rowSlotStart;

					for (; row < rowLimit; ++row) {
						drawTile(col, row, colSlot, rowSlot, -1, (Renderer) null);
						if (++rowSlot == rows) {
							rowSlot = 0;
						}
					}

					++colSlot;
					if (colSlot == cols) {
						colSlot = 0;
					}
				}

				lastStartX = frameCounter;
				lastPosition = loadCounter;
			}

		}
	}

	/**
	 * 滚动时只重绘新进入视野的瓦片列和行；位移过大时整体重绘。
	 */
	static void scrollTiles() {
		boolean onlyNewRows = true;
		if ((mapState & 4) != 0 && layerCount > 0) {
			drawLayers();
		} else {
			frameCounter = scrollX / tileWidth;
			loadCounter = scrollY / tileHeight;
			// Negative scroll positions draw nothing.
			if (frameCounter >= 0 && loadCounter >= 0) {
				// An incremental update works only while the old and new windows overlap by less
				// than a full buffer in each axis. Otherwise, or when a redraw is pending,
				// everything is redrawn.
				if (frameCounter - lastStartX < drawTilesX && frameCounter - lastStartX > -drawTilesX
						&& loadCounter - lastPosition < drawTilesY && loadCounter - lastPosition > -drawTilesY
						&& !redrawNeeded) {
					int colSlot = frameCounter % drawTilesX;
					int rowSlotStart = loadCounter % drawTilesY;
					// colBound and colStop first bound the column pass, then the column range of the row pass
					int colBound;
					int nextColSlot;
					int colStop;
					// The column pass draws the newly exposed columns across all rows. Scrolling
					// right starts where the old window ended; scrolling left draws from the new
					// start.
					if (lastStartX != frameCounter) {
						int shift;
						boolean onlyNewCols;
						boolean allCols;
						if (lastStartX < frameCounter) {
							int oldStart = lastStartX;
							colBound = drawTilesX + oldStart;
							shift = frameCounter - lastStartX;
							onlyNewCols = true;
							allCols = false;
						} else {
							shift = lastStartX - frameCounter;
							colBound = frameCounter;
							onlyNewCols = false;
							allCols = true;
						}
						colStop = (shift > drawTilesX ? drawTilesX : shift) + colBound;
						int rowEnd = loadCounter + drawTilesY;
						if (colStop > originalWidthTiles) {
							colStop = originalWidthTiles;
						}
						int rowLimit = rowEnd > originalHeightTiles ? originalHeightTiles : rowEnd;
						int col = frameCounter;
						nextColSlot = colSlot;
						for (; col < colStop; ++col) {
							if (onlyNewCols && col >= colBound || allCols) {
								int row = loadCounter;
								int rowSlot = rowSlotStart;
								for (; row < rowLimit; ++row) {
									drawTile(col, row, nextColSlot, rowSlot, -1, (Renderer) null);
									++rowSlot;
									if (rowSlot == drawTilesY) {
										rowSlot = 0;
									}
								}
							}

							++nextColSlot;
							if (nextColSlot == drawTilesX) {
								nextColSlot = 0;
							}
						}
					} else {
						nextColSlot = colSlot;
						colBound = -1;
						colStop = 0;
					}

					// The row pass draws only the newly exposed rows. Its column range leaves out
					// the columns the column pass has already drawn.
					if (lastPosition != loadCounter) {
						int shift;
						boolean allRows;
						int rowBound;
						if (lastPosition < loadCounter) {
							int oldStart = lastPosition;
							rowBound = drawTilesY + oldStart;
							shift = loadCounter - lastPosition;
							allRows = false;
						} else {
							shift = lastPosition - loadCounter;
							rowBound = loadCounter;
							allRows = true;
							onlyNewRows = false;
						}

						int firstCol = frameCounter;
						if (lastStartX <= frameCounter) {
							colStop = firstCol;
						}

						int colEnd = frameCounter + drawTilesX;
						if (lastStartX >= frameCounter) {
							colSlot = nextColSlot;
							colBound = colEnd;
						}

						int rowEnd = (shift > drawTilesY ? drawTilesY : shift) + rowBound;
						if (colBound > originalWidthTiles) {
							colBound = originalWidthTiles;
						}
						int rowLimit = rowEnd > originalHeightTiles ? originalHeightTiles : rowEnd;

						for (; colStop < colBound; ++colStop) {
							int row = loadCounter;
							int rowSlot = rowSlotStart;

							for (; row < rowLimit; ++row) {
								if (onlyNewRows && row >= rowBound || allRows) {
									drawTile(colStop, row, colSlot, rowSlot, -1, (Renderer) null);
								}

								++rowSlot;
								if (rowSlot == drawTilesY) {
									rowSlot = 0;
								}
							}

							++colSlot;
							if (colSlot == drawTilesX) {
								colSlot = 0;
							}
						}
					}

					lastStartX = frameCounter;
					lastPosition = loadCounter;
				} else {
					drawTiles();
				}
			}

		}
	}

	public static void clearTileState() {
		loadCounter = frameCounter = 0;
		lastPosition = lastStartX = 0;
		if (backBitmap != null) {
			backBitmap.recycle();
			backBitmap = null;
		}

		backBitmap = null;
		backBuffer = null;
		cachedShortsA = null;
		cachedShortsB = null;
		cachedIntIndex = null;
		layerCount = 0;
		activeLayerStart = 0;
		activeLayerCount = 0;
	}

	public static void clearFlags() {
		for (int index = 0; index < itemCount; ++index) {
			cachedShortsC[index] = -1;
		}

		if (ScriptEngine.strings != null) {
			for (int index = 0; index < ScriptEngine.strings.length; ++index) {
				ScriptEngine.stringFlags[index] = -1;
			}
		}

	}

	public static void resetState() {
		itemsLoaded = false;
		itemsName = null;
		itemCount = 0;
		itemIds = null;
		textChars = null;
		cachedShortsC = null;
		glyphAdvance = null;
		buffer = null;
		alphaLevel = charSpacing = 0;
		defaultByte = -1;
	}

	public static void initVisitFlags() {
		packedWords = new int[visitCapacity];
		onLevelInit();
	}

	public static void onLevelInit() {
	}

	public static void onLevelStart() {
	}

	public static void resetCamera() {
		// bitCount starts at -10 and the three cached levels at 100.
		packedWords[0] = bitBuffer = cameraResetX = bitOffset = 0;
		cachedLevelC = cachedLevelB = cachedLevelA = 100;
		cachedInvC = cachedInvB = cachedInvA = 0;
		bitCount = -10;
		cameraMarkA = -1;
		cameraMarkB = -1;
		cameraMarkC = 0;
	}

	public static boolean connectionsOpen;
	public static boolean levelReady;
	static String currentLevelName;
	public static int lockCount;
	public static SpriteSet defaultSpriteSet;
	public static SpriteSet currentLevel;
	public static short levelVersion;
	public static boolean levelReady2;
	public static boolean forceRedraw;
	public static byte[] tileFlagBytes;
	public static short[] tileFlagShorts;
	public static boolean compactTileFlags;
	public static byte[] tileFlags;
	public static int clipWidth;
	public static int clipHeight;
	public static int viewWidth;
	public static int viewHeight;
	public static short clipLeft;
	public static short clipTop;
	public static short clipRight;
	public static short bottomMargin;
	public static short baseMarginLeft;
	public static int savedRegionA;
	public static int savedRegionB;
	public static int savedRegionC;
	public static boolean savedFlagA;
	public static int savedValueA;
	public static int savedValueB;
	public static int pendingRegionA;
	public static int pendingRegionB;
	public static int pendingRegionC;
	public static boolean pendingFlagA;
	public static int pendingValueA;
	public static int pendingValueB;
	public static short defaultShort;
	public static boolean redrawNeeded;
	public static int mapState;
	public static int levelHeightTiles;
	public static int tileCount;
	public static int pixelWidth;
	public static int pixelHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int viewWidthAligned;
	public static int viewHeightAligned;
	public static int minCamX;
	public static int maxCamX;
	public static int minCamY;
	public static int maxCamY;
	public static int viewTilesX;
	public static int viewTilesY;
	public static int drawTilesX;
	public static int drawTilesY;
	public static int cullRightPx;
	public static int cullBottomPx;
	public static int scrollX;
	public static int scrollY;
	public static int lastScrollX;
	public static int lastScrollY;
	public static int cameraX;
	public static short baseMarginTop;
	public static short baseMarginRight;
	public static short baseMarginBottom;
	public static boolean layoutDirty;
	public static boolean marginsScaled;
	public static short clipLeft2;
	public static short clipTop2;
	public static short clipRight2;
	public static short clipBottom;
	public static int originalWidthTiles;
	public static int originalHeightTiles;
	public static int levelWidthTiles;
	private static int frameCounter;
	public static int[] pendingIds;
	public static int modeA;
	public static int modeB;
	public static int modeC;
	static String[] sortedKeys;
	static String[] keyValues;
	static int[] keywordOrder;
	static int keywordCount;
	static int addedCount;
	static int pimCountB;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int deltaX;
	public static int deltaY;
	public static int halfViewWidth;
	public static int halfViewHeight;
	public static int centerX;
	public static int centerY;
	public static String currentLevelName2;
	public static String pendingLevelName;
	private static int loadCounter;
	public static byte[] altTileTypes;
	public static short[] altTileIds;
	public static boolean altTilesAreBytes;
	private static int lastStartX;
	public static int cameraResetX;
	public static int bitOffset;
	public static int bitBuffer;
	protected static Renderer backBuffer;
	public static short[] cachedShortsA;
	public static short[] cachedShortsB;
	public static int[] cachedIntIndex;
	public static int layerCount;
	public static int activeLayerStart;
	public static int activeLayerCount;
	public static boolean itemsLoaded;
	public static String itemsName;
	public static int itemCount;
	public static int[] itemIds;
	public static char[] textChars;
	public static short[] cachedShortsC;
	public static byte alphaLevel;
	public static byte charSpacing;
	public static int[] packedWords;
	private static int lastPosition;
	private static short[] glyphAdvance;
	private static byte[] buffer;
	private static short cachedLevelA;
	private static short cachedInvA;
	private static short cachedLevelB;
	private static short cachedInvB;
	private static short cachedLevelC;
	private static short cachedInvC;
	private static int bitCount;
	private static byte cameraMarkA;
	private static short cameraMarkB;
	private static short cameraMarkC;
	public static boolean cameraRelative = false;
	public static int activeGameId = 0;
	public static boolean pendingStart = false;
	public static boolean pendingStop = false;
	public static boolean hideOverlay = false;
	public static boolean registryFlagA = false;
	public static boolean paused = false;
	public static int lastLevelId = -1;
	public static String platformName = "android 480x800";
	public static boolean featureFlag = false;
	public static long timestamp = 0L;
	public static int stepSize = 1;
	public static int startIndex = 0;
	static int autoIndex = 0;
	static int registryId = -1;
	public static boolean[] optionFlags = null;
	public static boolean levelLoading = false;
	public static boolean layerReady = true;
	public static int scrollDamping = 8;
	public static boolean dirty = false;
	static Vector pendingKeys = new Vector<>();
	static Vector pendingValues = new Vector<>();
	public static int maxSprites = 10;
	public static int settingTimeoutB = 70;
	public static boolean botlayEnabled = true;
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	static int loadDepth = 0;
	public static boolean noRender = false;
	protected static Bitmap backBitmap = null;
	public static byte defaultByte = -1;
	private static char[] charBuffer = null;
	public static int visitCapacity = 2000;
	public int state = 0;

}
