/*
 * Persists byte data as named records through FileStorage, keeps a cached list of stored names,
 * and builds an app registry and per-app asset bundles on top of that. Writes go storeData →
 * writeRecord, which splits data above 1 MB into numbered chunk records; reads go
 * readBytes/openStream → readRecord, which put chunks back together. storedNames is loaded on
 * first use and rebuilt by reloadEntries after each writeRecord and after batches of deletes, and
 * exists answers from that cache rather than from storage. The registry lives in the static app_*
 * arrays and is mirrored in the "applist" record by saveAppList and loadAppList. Each app's assets
 * are records named by appPrefix plus an index, and a "list" record indexes them; readAsset
 * searches that list and decompresses the asset where it can.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class AssetStore {
    /**
     * Cache of the names returned by FileStorage.listFiles(). It is null until the first lookup
     * loads it and is replaced by reloadEntries. exists, deleteEntry and readBytes answer from it,
     * so a record removed with reload false stays listed until the next reloadEntries.
     */
    public static Vector storedNames;

    public static boolean storeFlag = false;

    /**
     * Status codes returned by writeRecord, which also returns 1 when the name exists and autoRm
     * is false. Only STORE_IAL_ERROR, from an unexpected exception, is retried.
     */
    private static final int STORE_OK = 0;
    private static final int STORE_IO_ERROR = 3;
    private static final int STORE_PARAMETER_ERROR = 4;
    private static final int STORE_IAL_ERROR = 5;

    /**
     * Returns the byte length of an app asset as readAsset delivers it, decompressed where
     * readAsset decompresses. It returns 0 when the asset is missing or reading fails.
     */
    public static int getAssetSize(int appId, String assetName) {
        int count = 0;
        byte[] data = loadBytes(appId, assetName);

        if (data != null) {
            ByteArrayInputStream in =
                    new ByteArrayInputStream(data);

            if (in != null) {
                try {
                    // Try to get available count, if the InputStream support that
                    count = in.available();
                    // The stream is walked in 1024-byte skips only when available() reports 0,
                    // adding each skip until skip returns 0. For an empty byte-array stream the
                    // loop ends at once with 0.
                    if (count == 0) {

                        // Huck our way around size
                        while (true) {
                            long bytesSkipped = in.skip(1024);

                            if (bytesSkipped <= 0) {
                                in.close();
                                return count; // We have all data!
                            }
                            count += (int) bytesSkipped;
                        }
                    }
                }
                catch (IOException ex) {
                    count = 0;
                }
            }
        }

        return count;
    }

    /**
     * Writes dataLen bytes as records named storeName0, storeName1, ..., skipping any index whose
     * name already exists, and returns how many bytes were written. Chunks start at 50 KB. A
     * failed write halves the size and retries the same chunk, e.g. 51200 → 25600 → 12800 → 6400.
     * A failure at 6400, which is below 10 KB, stops the loop and purges. With purge set, or after
     * such a failure, every storeNameN from 0 up to the first missing index is deleted, yet the
     * byte count is still returned.
     */
    public static int storeChunked(String storeName, int dataLen, boolean purge) {
        int chunkSize = 50 * 1024;
        int totalStored = 0;
        int bytesLeft = dataLen;

        if (dataLen > 0) {

            // Steal back some memory
            int chunkNbr = 0;
            // Garbage is collected before the chunk buffer is allocated. Every chunk is written
            // from this new array, so the records hold zero-valued bytes.
            System.gc();
            byte[] byteBuf = new byte[chunkSize];

            while (bytesLeft > 0) {
                String chunkName = storeName + chunkNbr;
                // Existing names are left untouched and their indices skipped, so new chunks fill
                // the first free indices.
                if (exists(chunkName)) {
                    chunkNbr++;
                    continue;
                }

                // Example: dataLen of 120 KB with no failures gives chunks of 50, 50 and 20 KB.
                int toStore = bytesLeft > chunkSize ? chunkSize : bytesLeft;

                // purge=true here replaces only a same-named entry. Any non-zero status counts as
                // a failure.
                int storeRet = storeData(chunkName, byteBuf, 0, toStore, true);

                if (storeRet == 0) {
                    bytesLeft -= toStore;
                    totalStored += toStore;
                    chunkNbr++;
                } else {

                    // If failed, try to decrease the chunk size
                    if (chunkSize < (10 * 1024)) {
                        purge = true;
                        break;

                    } else {
                        chunkSize /= 2;
                    }
                }
            }

            System.gc();
        }

        if (bytesLeft < 0 || purge) {

            // Remove all chunks for this node
            int purgeNbr = 0;
            while (true) {
                // Deletion stops at the first missing index, so chunks after a gap are kept.
                String chunkName = storeName + purgeNbr++;
                if (!exists(chunkName)) {
                    break;
                }
                deleteEntry(chunkName, false);
            }

            // Reload
            reloadEntries();
        }
        return (totalStored);
    }

    /**
     * Normalises the name (lowercased, one leading "/" dropped; the name must be non-empty) and
     * writes it through writeRecord, returning its status. Data longer than 1 MB goes into records
     * baseName+"chunk"+n of at most 1 MB each: 2.5 MB gives chunk0 and chunk1 of 1 MB and chunk2
     * of 0.5 MB. Exactly 1 MB is still one plain record.
     */
    public static int storeData(String storeName, byte[] data, int ofs, int len, boolean purge) {
        String baseName = storeName.toLowerCase();
        if (baseName.charAt(0) == '/') {
            baseName = baseName.substring(1);
        }

        // Purging through deleteEntry removes either a plain record or a whole chunk series under
        // this name, so stale chunks from a larger earlier value do not remain.
        if (purge) {
            deleteEntry(baseName, false);
        }

        // Data above 1 MB is stored in numbered chunk records
        int ret;
        if (len > 1024 * 1024)
        {
            int nchunks = 0;
            for (int i = 0; i < len; nchunks++) {
                String store = baseName + CONST_ASSET_CHUNK_NAME + nchunks;
                int max =
                        (len - i) < 1024 * 1024 ? (len - i) : 1024 * 1024;
                ret = writeRecord(store, data, ofs + i, max, purge);
                // If any chunk fails, the whole series written so far is deleted and the cache
                // reloaded before the status is returned.
                if (ret != 0) {
                    deleteEntry(baseName, true);
                    return ret;
                }
                i += max;
            }

            return 0; // All is OK
        } else {
            ret = writeRecord(baseName, data, ofs, len, purge);
        }

        return ret;
    }

    /**
     * Writes count bytes of dataBuf, starting at pos, as one FileStorage record. Returns 0 on
     * success, 1 when the name exists and autoRm is false, and an error code otherwise. The name
     * is lowercased and one leading "/" dropped, as in storeData.
     */
    public static int writeRecord(String storeName, byte[] dataBuf, int pos, int count, boolean autoRm) {
        String baseName = storeName.toLowerCase();

        // Skip leading "/"
        if (baseName.charAt(0) == '/') {
            baseName = baseName.substring(1);
        }

        // exists consults the cached name list, which is loaded on first use.
        if (exists(baseName)) {
            if (autoRm) {
                deleteEntry(baseName, false);
            } else {
                return 1; // File exists
            }
        }

        // Retry while the store reports unexpected errors
        FileStorage fileStoreChunk = null;
        int exStatus = STORE_IAL_ERROR;
        // Up to five attempts are made, 100 ms apart. I/O and argument errors end the loop at
        // once, so only other exceptions are retried.
        for (int maxtries = 0; maxtries < 5; maxtries++) {
            exStatus = STORE_IO_ERROR;

            try {
                fileStoreChunk = FileStorage.open(baseName, true);
                // The count from exists() on the opened store decides between overwriting at index
                // 0 with writeBytes and adding with writeChunk.
                int recs = fileStoreChunk.exists();
                if (recs > 0) {
                    fileStoreChunk.writeBytes(0, dataBuf, pos, count);

                } else {
                    fileStoreChunk.writeChunk(dataBuf, pos, count);
                }
                exStatus = STORE_OK;
            }
            catch (IOException e) {
                exStatus = STORE_IO_ERROR;
            }
            catch (IllegalArgumentException e) {
                exStatus = STORE_PARAMETER_ERROR;
            }
            catch (Exception e) {
                exStatus = STORE_IAL_ERROR;
            }

            if (exStatus == STORE_OK || exStatus == STORE_IO_ERROR || exStatus == STORE_PARAMETER_ERROR) {
                break;
            }

            sleepFor(100);
        }

        // The switch has only a default branch, so closing the store and reloading the cache
        // happen on success and on every error alike.
        switch (exStatus) {
            default:
                try {
                    if (fileStoreChunk != null) {
                        fileStoreChunk.close();
                    }
                }
                catch (Exception e) {
                }

                // Release the store and refresh the cached name list
                reloadEntries();
        }

        return (exStatus);
    }

    /**
     * Deletes a plain record or, when name+"chunk0" is cached, the chunk series chunk0, chunk1,
     * ... up to the first missing index. A null or empty name counts as success. The name is not
     * lowercased, so it must match the stored lowercase form. Returns false if any exception
     * escapes; reload decides whether the name cache is rebuilt afterwards.
     */
    public static boolean deleteEntry(String aName, boolean reload) {
        boolean ok = true;
        try {
            if (aName == null || aName.length() == 0) {
                return (true);
            }

            // Skip leading "/"
            String baseName = aName;
            if (baseName.charAt(0) == '/') {
                baseName = baseName.substring(1);
            }

            if (storedNames == null) {
                reloadEntries();
            }

            if (storedNames.contains(baseName + CONST_ASSET_CHUNK0_NAME)) {
                int nChunks = 0;
                while (true) {
                    // Cool way to produce save names
                    String chunkName =
                            baseName + CONST_ASSET_CHUNK_NAME + nChunks;
                    if (!storedNames.contains(chunkName)) {
                        break;
                    }

                    // Chunk deletes skip the reload; when one is requested, a single reload at the
                    // end covers the whole series.
                    deleteRecord(chunkName, false);
                    nChunks++;
                }

                // OK, chunks removed as requested, maybe update
                if (reload) {
                    reloadEntries();
                }
                return (ok);
            } else {
                ok = deleteRecord(baseName, reload);
            }
        }
        catch (Exception ex) {
            ok = false;
        }

        return (ok);
    }

    /**
     * Makes up to three attempts, 100 ms apart, to delete the record if the cache lists it. If all
     * of them threw, it makes one last unconditional FileStorage.delete. Returns true once any
     * attempt completes without an exception; a name absent from the cache counts as deleted
     * without touching storage.
     */
    public static boolean deleteRecord(String aName, boolean reload) {
        boolean ok = false;

        int maxTries = 0;
        while (maxTries < 3) {
            try {
                if (exists(aName)) {
                    FileStorage.delete(aName);
                }
                ok = true; // All is OK, and done
                break;
            }
            catch (Exception ex) {
                sleepFor(100);
                maxTries++;
            }
        }

        try {
            // The final attempt calls delete without the exists check. If it throws, the exception
            // is ignored and ok stays false.
            if (!ok) {
                FileStorage.delete(aName);
                ok = true;
            }
        }
        catch (Exception ex) {
        }

        if (reload) {
            reloadEntries();
        }

        return ok;
    }

    /**
     * Waits at least a_miliSecs by sleeping half the interval at a time until the clock passes the
     * end time. For example, 100 ms sleeps 50 ms repeatedly and returns after about 100–150 ms.
     * For 0 or 1 the half is 0, so it yields in a loop until the clock moves on. Any exception,
     * including an interrupt, ends the wait early.
     */
    public static void sleepFor(int a_miliSecs) {
        try {
            long endTime = System.currentTimeMillis() + a_miliSecs;

            while (System.currentTimeMillis() <= endTime) {
                Thread.yield();
                Thread.sleep(a_miliSecs / 2);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Answers from the cached name list only: true for a plain record or for a chunk series
     * (name+"chunk0"). The name is not lowercased and must be non-empty; one leading "/" is
     * ignored.
     */
    public static boolean exists(String aName) {
        boolean exists = false;

        // Skip leading "/"
        String baseName = (aName.charAt(0) == '/') ?
                aName.substring(1) : aName;

        if (storedNames == null) {
            reloadEntries();
        }

        if (storedNames.contains(baseName) ||
                storedNames.contains(baseName + CONST_ASSET_CHUNK0_NAME)) {
            exists = true;
        }

        return exists;
    }

    /**
     * Rebuilds storedNames from FileStorage.listFiles() and drops hashCache. A null listing leaves
     * an empty cache, so exists then reports false for every name.
     */
    public static void reloadEntries() {
        clearHashCache();
        storedNames = new Vector();

        String[] files = FileStorage.listFiles();
        //Add the files to the list
        if (files != null)
        {
            for (int i = 0; i < files.length; i++) {
                storedNames.addElement(files[i]);
            }
        }
    }

    public static void clearHashCache() {
        hashCache = null;
    }


    /**
     * Same as readAsset: looks the asset up through the app's list record.
     */
    public static byte[] loadBytes(int appId, String resourceName) {
        return readAsset(appId, resourceName);
    }

    /**
     * Wraps readBytes in a stream, or returns null when nothing is stored under the name.
     */
    public static InputStream openStream(String resourceName) {
        byte[] data = readBytes(resourceName);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Returns the whole value stored under a name. When name+"chunk0" is cached, that is the
     * concatenation of its chunk records; when the plain name is cached, it is the single record;
     * otherwise it is null. Uses the same lowercase and leading-"/" normalisation as storeData.
     */
    public static byte[] readBytes(String resourceName) {
        String baseName = resourceName.toLowerCase();

        if (baseName.charAt(0) == '/') {
            baseName = baseName.substring(1);
        }

        if (storedNames == null) {
            reloadEntries();
        }

        if (storedNames.contains(baseName + CONST_ASSET_CHUNK0_NAME)) {
            int nChunks = 0;
            ByteArrayOutputStream baos =
                    new ByteArrayOutputStream();
            while (true) {
                // Cool way to produce save names
                String chunkName =
                        baseName + CONST_ASSET_CHUNK_NAME + nChunks;
                // Reading stops at the first chunk readRecord cannot return, so the series is read
                // up to its first gap.
                byte[] data = readRecord(chunkName);

                if (data == null) {
                    break;
                }

                try {
                    baos.write(data);
                    nChunks++;
                }
                catch (Exception e) {
                    System.err.println("LoadFromRMS: unknown error");
                    return null;
                }
            }
            return baos.toByteArray();
        } else if (storedNames.contains(baseName)) {
            return readRecord(baseName);
        }

        return null;
    }

    /**
     * Returns the bytes readAll yields for index getVersion() - 1 of the opened record, or null if
     * any step throws.
     */
    public static byte[] readRecord(String storeName) {
        FileStorage fileStoreRead;
        byte[] result;
        try {
            fileStoreRead = FileStorage.open(storeName, false);

            result = fileStoreRead.readAll(fileStoreRead.getVersion() - 1);

            fileStoreRead.close();
        }
        catch (Exception ex) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the byte length of a single record by reading it fully. It returns 0 when the name
     * is not cached as a plain record or the read fails, so chunk series are not measured. It
     * neither lowercases nor loads storedNames, so the cache must already be loaded; totalSize
     * ensures this by calling exists first.
     */
    public static int getEntryLength(String entryName) {

        int totalLen = 0;

        FileStorage entryStore;

        // Skip leading "/"
        if (entryName.charAt(0) == '/') {
            entryName = entryName.substring(1);
        }

        if (storedNames.contains(entryName)) {
            try {
                entryStore = FileStorage.open(entryName, false);
                totalLen = entryStore.readAll(entryStore.getVersion() - 1).length;
                entryStore.close();
            }
            catch (Exception ex) {
            }
        }

        return (totalLen);
    }

    /**
     * Builds the prefix shared by an app's records: appID 7 gives "app_7_". The records used with
     * it are the numbered assets, "list" and, in removeEntries, "reg".
     */
    public static String appPrefix(int appID) {
        return "app_" + appID + CONST_ASSET_STORE_SEPARATOR;
    }

    /**
     * Registers an app and stores its bundle. The old registration and records are removed first,
     * and the app is appended to the registry arrays. Then the bundle's assets and list are
     * written, and the registry is saved to "applist". Returns true only if both the bundle and
     * the registry were stored.
     */
    public static boolean storeApp(int appId, String appName, int version, int versionSize,
                                   byte[] bundle, int appPos, int appSize) {

        // Purge old stuff
        removeApp(appId);

        String bundleName = appPrefix(appId);

        // Add new write to the list
        String[] oldNames = app_names;
        // These are the arrays left by removeApp, which has already dropped any earlier entry for
        // appId.
        int[] oldIDs = app_IDs;
        int[] oldVers = app_versions;
        int[] oldSizes = app_versionSizes;
        // A null registry counts as empty. The copy keeps the existing order and puts the new app
        // last.
        int oldLen = oldIDs == null ? 0 : oldNames.length;
        String[] newNames = new String[oldLen + 1];
        int[] newIDs = new int[oldLen + 1];
        int[] newVers = new int[oldLen + 1];
        int[] newSizes = new int[oldLen + 1];

        for (int i = 0; i < oldLen; i++) {
            newNames[i] = oldNames[i];
            newIDs[i] = oldIDs[i];
            newVers[i] = oldVers[i];
            newSizes[i] = oldSizes[i];
        }

        newNames[oldLen] = appName;
        newIDs[oldLen] = appId;
        newVers[oldLen] = version;
        newSizes[oldLen] = versionSize;

        // The bundle is written before the list is saved. If saving the list fails, the bundle
        // records are removed too and the cached list goes back to the one without the app, so
        // the list and the stored data stay consistent.
        boolean stored = storeAppBundle(bundleName, bundle, appPos, appSize);
        if (stored) {
            stored = saveAppList(newNames, newIDs, newVers, newSizes);

            // Oops, failed - purge stored data to keep consistent
            if (!stored) {
                removeEntries(bundleName);
                app_names = oldNames;
                app_IDs = oldIDs;
                app_versions = oldVers;
                app_versionSizes = oldSizes;
            }
        }

        return (stored);
    }

    /**
     * Splits a bundle into one record per asset and writes an index record. If any write fails, it
     * deletes what it wrote and returns false. The bundle layout from srcOfs is a word holding the
     * entry count, then for each entry a Pascal string name, a little-endian int offset and a
     * little-endian int size. Each asset's bytes start offset bytes after the end of its own
     * header.
     */
    public static boolean storeAppBundle(String appPrefix, byte[] bndlData, int srcOfs, int srcLen) {
        ByteArrayInputStream bndlStream =
                new ByteArrayInputStream(bndlData, srcOfs, srcLen);

        // Each entry is stored as <appPrefix><index>
        int pos = srcOfs;
        int nofEntries = CLevel.readWord(bndlStream);

        // Read entries and write out each asset
        int[] idArray = new int[nofEntries];
        int[] versArray = new int[nofEntries];
        int[] sizeArray = new int[nofEntries];
        String[] nameArray = new String[nofEntries];

        boolean isOk = true;

        // pos mirrors the stream position as an absolute index into bndlData. The increments
        // assume the word takes 2 bytes and each name takes one length byte plus one byte per
        // character.
        pos += 2;
        Vector names = new Vector();
        for (int i = 0; i < nofEntries; i++) {
            String entryName = CLevel.readPascalString(bndlStream, 1, 1);
            int versionOfs = CLevel.readIntLittleEndian(bndlStream);
            int versionSize = CLevel.readIntLittleEndian(bndlStream);

            pos += entryName.length() + 1;
            pos += 4 + 4;

            // The list record gets version 0 and the entry's index as its ID. readAsset reads the
            // version field back as the offset into the record, so assets are read from the start
            // of their record.
            versArray[i] = 0;
            idArray[i] = i;
            sizeArray[i] = versionSize;
            nameArray[i] = entryName;

            String bndlName = appPrefix + i;
            names.addElement(bndlName);
            // Example: srcOfs 0 and a first entry named "a.png" with offset 0 put pos at 2 + 6 + 8
            // = 16. That asset is then bytes 16 to 16+size-1, stored as appPrefix+"0".
            if (storeData(bndlName, bndlData, pos + versionOfs, versionSize, true)
                    != 0) {
                isOk = false;
                break;
            }
        }

        try {
            bndlStream.close();
        }
        catch (Exception ex) {
        }

        // If all went well, create asset list to support fast look-up
        //    <appPrefix>list:
        //    intLS: Number of entries
        //    entries
        //       pasBS<name>: asset name
        //       intLS: Entry ID (maps to <appPrefix><ID>)
        //       intLS: Entry version nbr
        //       intLS: Entry size
        if (isOk) {
            // The list uses the same string arguments (1, 1) that readAsset reads with, so the two
            // must change together.
            String listName = appPrefix + "list";

            // Write out version list
            ByteArrayOutputStream resStream = new ByteArrayOutputStream();
            CLevel.writeIntLittleEndian(resStream, nofEntries);
            for (int i = 0; i < nofEntries; i++) {
                CLevel.writePascalString(resStream, nameArray[i], 1, 1);
                CLevel.writeIntLittleEndian(resStream, idArray[i]);
                CLevel.writeIntLittleEndian(resStream, versArray[i]);
                CLevel.writeIntLittleEndian(resStream, sizeArray[i]);
            }

            byte[] entryArray = resStream.toByteArray();
            if (storeData(listName, entryArray, 0, entryArray.length, true)
                    != 0) {
                // The list name is added so the cleanup below deletes whatever remains under it.
                isOk = false;
                names.addElement(listName);
            }
        }

        // If we failed, still try to clean up all data for this Bndl
        if (!isOk) {
            // Only names already attempted are deleted: the numbered assets up to the failing one,
            // plus the list if its write failed.
            for (int i = 0; i < names.size(); i++) {
                deleteEntry((String) names.elementAt(i), false);
            }
            reloadEntries();
        }

        return isOk;
    }


    /**
     * Serialises the registry and stores it as "applist": a leading int 0, the entry count, then
     * for each entry a Pascal string name followed by ID, version and size. The static arrays are
     * replaced before the write, so they hold the new list even when storing fails; storeApp
     * restores them in that case. The layout must match loadAppList, which purges everything when
     * the leading int is non-zero.
     */
    public static boolean saveAppList(String[] names, int[] ids, int[] ver, int[] sizes) {
        boolean isOk = false;

        // Write out version list
        ByteArrayOutputStream resStream = new ByteArrayOutputStream();
        CLevel.writeIntLittleEndian(resStream, 0); // Registered!

        CLevel.writeIntLittleEndian(resStream, names.length);
        for (int i = 0; i < names.length; i++) {
            CLevel.writePascalString(resStream, names[i], 2, 1);
            CLevel.writeIntLittleEndian(resStream, ids[i]);
            CLevel.writeIntLittleEndian(resStream, ver[i]);
            CLevel.writeIntLittleEndian(resStream, sizes[i]);
        }

        // Store against this list
        app_names = names;
        app_IDs = ids;
        app_versions = ver;
        app_versionSizes = sizes;

        byte[] entryArray = resStream.toByteArray();
        if (storeData("applist", entryArray, 0, entryArray.length, true)
                == 0) {
            isOk = true;
        }

        return isOk;
    }

    /**
     * Registry of installed apps, kept as parallel arrays: name, ID, version and size share an
     * index. All four are null when no list is loaded, and every assignment in this class sets the
     * four together.
     */
    public static String[] app_names;
    public static int[] app_IDs,
            app_versions,
            app_versionSizes;

    public static void clearAppList() {
        app_names = null;
        app_IDs = null;
        app_versions = null;
        app_versionSizes = null;
    }

    /**
     * Returns the version of a registered app. An unregistered app gets 1000000 for ID 0 (1.0.0 in
     * getVersionString) and -1 for any other ID.
     */
    public static int getAppVersion(int appId) {
        if (app_versions != null) {
            for (int i = 0; i < app_versions.length; i++) {
                if (app_IDs[i] == appId) {
                    return app_versions[i];
                }
            }

            return appId == 0 ? 1000000 : -1;
        } else {
            return appId == 0 ? 1000000 : -1;
        }
    }

    /**
     * Splits the version into three base-1000 fields, e.g. 1002003 gives "1.2.3".
     */
    public static String getVersionString(int appId) {
        int version = getAppVersion(appId);
        int revNbr = version % 1000;
        int minorNbr = (version / 1000) % 1000;
        int majorNbr = (version / 1000 / 1000) % 1000;

        return majorNbr + "." + minorNbr + "." + revNbr;
    }

    /**
     * Returns the size stored for the app in the registry, or -1 when it is not registered or no
     * list is loaded.
     */
    public static int getAppSize(int appId) {
        if (app_versions != null) {
            for (int i = 0; i < app_versionSizes.length; i++) {
                if (app_IDs[i] == appId) {
                    return app_versionSizes[i];
                }
            }
            return -1; // No app!?

        } else {
            return -1; // No app!?
        }
    }

    /**
     * The empty string for an unknown app also serves as the "not registered" signal in removeApp,
     * so an app registered with an empty name is handled as unregistered there.
     */
    public static String getAppName(int appId) {
        if (app_IDs != null) {
            for (int i = 0; i < app_IDs.length; i++) {
                if (app_IDs[i] == appId) {
                    return app_names[i];
                }
            }
        }

        return ""; // No such app!
    }

    /**
     * Rebuilds the registry arrays from the "applist" record. Without that record the arrays stay
     * null, meaning no apps. A non-zero leading int triggers purgeAll. Any exception while parsing
     * also triggers purgeAll, after CLevel.waitWithStatus is called with 20000 and the error text.
     */
    public static void loadAppList() {
        app_names = null;
        app_IDs = null;
        app_versions = null;
        app_versionSizes = null;
        try {
            String lListName = "applist";
            InputStream s = openStream(lListName);

            if (s != null) {
                // Should be 0
                int conflict = CLevel.readIntLittleEndian(s);

                if (conflict != 0) {
                    purgeAll();
                    return;
                }

                int n = CLevel.readIntLittleEndian(s);
                app_names = new String[n];
                app_IDs = new int[n];
                app_versions = new int[n];
                app_versionSizes = new int[n];

                for (int i = 0; i < n; i++) {
                    // Names are read with the (2, 1) string arguments used by saveAppList.
                    app_names[i] = CLevel.readPascalString(s, 2, 1);
                    app_IDs[i] = CLevel.readIntLittleEndian(s);
                    app_versions[i] = CLevel.readIntLittleEndian(s);
                    app_versionSizes[i] = CLevel.readIntLittleEndian(s);
                }
                s.close();
            }
        }
        catch (Exception ex) {
            String msg = "App list cache is broken:\n" + ex.toString();
            CLevel.waitWithStatus(20000, msg);

            // Clear cache
            purgeAll();
        }
    }

    /**
     * Deletes every stored file except those whose name contains "ia" or "purchasesave" (names are
     * stored lowercased), then rebuilds both caches.
     */
    public static void purgeAll() {

        String[] fileNames = FileStorage.listFiles();

        if (fileNames != null) {

            // Purge all files except those containing "ia" or "purchasesave"
            for (int i = 0; i < fileNames.length; i++) {
                // This is a substring match: any name containing "ia" anywhere survives, e.g. one
                // ending in "trial".
                if (fileNames[i].indexOf("ia") != -1 || fileNames[i].indexOf("purchasesave") != -1) {
                    continue;
                }

                deleteEntry(fileNames[i], false);
            }

            // The name cache is rebuilt first, then the registry. "applist" is among the deleted
            // names, so unless its delete failed, loadAppList finds no list and leaves the
            // registry null.
            reloadEntries();

            loadAppList();
        }
    }

    /**
     * Unregisters an app and deletes its records. For an unregistered ID, only the prefixed
     * records are removed and true is returned. Otherwise the registry is rebuilt without the ID,
     * the "c4m"+ID entry and the prefixed records are deleted, and the result of saving the
     * shortened registry is returned.
     */
    public static boolean removeApp(int appId) {
        boolean isOk = false;

        // Is the app/version really stored?
        String bundlePref = appPrefix(appId);
        if (getAppName(appId).length() == 0) {
            // Not registered: only remove the stored records
            removeEntries(bundlePref);
            isOk = true;

        } else {
            String[] oldNames = app_names;
            int[] oldIDs = app_IDs;
            int[] oldVers = app_versions;
            int[] oldSizes = app_versionSizes;
            // The new arrays are sized for exactly one matching entry; the copy loop keeps every
            // other entry in order.
            String[] newNames = new String[oldNames.length - 1];
            int[] newIDs = new int[oldIDs.length - 1];
            int[] newVers = new int[oldIDs.length - 1];
            int[] newSizes = new int[oldIDs.length - 1];

            int j = 0;
            for (int i = 0; i < oldIDs.length; i++) {
                if (oldIDs[i] != appId) {
                    newNames[j] = oldNames[i];
                    newIDs[j] = oldIDs[i];
                    newVers[j] = oldVers[i];
                    newSizes[j] = oldSizes[i];
                    j++;
                }
            }

            deleteEntry("c4m" + appId, false);
            removeEntries(bundlePref);
            if (saveAppList(newNames, newIDs, newVers, newSizes)) {
                isOk = true;
            }
        }

        return isOk;
    }

    /**
     * Deletes an app's list and reg records and its numbered records from index 0 up to the first
     * missing one. The cache is then reloaded once for all these deletes.
     */
    public static void removeEntries(String bundlePref) {

        deleteEntry(bundlePref + "list", false);
        // Remove old version record
        deleteEntry(bundlePref + "reg", false);

        // Wipe out all available stored records
        for (int i = 0; ; i++) {
            String entryName = bundlePref + i;
            // A gap ends the sweep, so numbered records after a missing index are left in place.
            if (!exists(entryName)) {
                break;
            }

            // Remove them from RMS
            deleteEntry(entryName, false);
        }

        // Wipe out all registered names
        reloadEntries();
    }

    /**
     * Sums the lengths of records appPrefix+0, +1, ... up to the first missing index; exists loads
     * the cache that getEntryLength needs. A numbered record kept as a chunk series is found by
     * exists but measured as 0 by getEntryLength.
     */
    public static int totalSize(int appId) {

        String bundleName = appPrefix(appId);

        int totalSize = 0;

        // Sum the sizes of the contiguous numbered records
        for (int sno = 0; ; sno++) {
            String aName = bundleName + sno;
            if (!exists(aName)) {
                break;
            }
            totalSize += getEntryLength(aName);
        }
        return totalSize;
    }

    /**
     * Set to null through clearHashCache whenever reloadEntries rebuilds the name cache.
     */
    public static Hashtable hashCache;

    /**
     * Finds an asset by path in the app's list record and returns its bytes, decompressed when
     * that succeeds. Returns null if the bundle, the entry or its data is missing, or if any step
     * throws. The path is lowercased, a leading "/snd" dropped and a leading "/" ensured. It is
     * then compared against each list name with "/" prepended.
     */
    public static byte[] readAsset(int appID, String resourceName) {
        byte[] data;
        String assetName = resourceName.toLowerCase();

        String bndlPref = appPrefix(appID);

        // Drop a leading "/snd" folder
        if (assetName.startsWith("/snd")) {
            // Removes the first four characters ("/snd"); the check below puts a "/" in front of a
            // remainder that has none, so "/snd/a.ogg" and "/snd3" give "/a.ogg" and "/3".
            assetName = assetName.substring(4);
        }

        // If first character is not "/", prepend this to the asset name
        if (!assetName.startsWith("/")) {
            assetName = '/' + assetName;
        }

        try {
            // Access list
            InputStream resList = openStream(bndlPref + "list");
            if (resList != null) // Does the Bundle exist?
            {
                // Each entry is a name followed by three ints, so a non-matching entry is passed
                // by skipping 12 bytes.
                int nOfEntries = CLevel.readIntLittleEndian(resList);

                // Read in and find correct name
                for (int i = 0; i < nOfEntries; i++) {
                    // Names in the list carry no leading "/", so one is added to match assetName.
                    String name = '/' + CLevel.readPascalString(resList, 1, 1);
                    if (name.compareTo(assetName) == 0) {
                        // storeAppBundle writes these three ints as ID, version and size; here
                        // they serve as record index, offset within that record and length.
                        int id = CLevel.readIntLittleEndian(resList);
                        int ofs = CLevel.readIntLittleEndian(resList);
                        int len = CLevel.readIntLittleEndian(resList);

                        if (len <= 0) // should always contain data
                        {
                            return null;
                        }

                        // openStream returns the whole record, putting it back together if it was
                        // stored as chunks.
                        InputStream resInput = openStream(bndlPref + id);
                        if (resInput == null) {
                            return null;
                        }
                        resInput.skip(ofs);
                        data = new byte[len];
                        int nread = resInput.read(data, 0, len);

                        // Attempt to close asset stream
                        try {
                            resInput.close();
                        }
                        catch (Exception e) {
                        }

                        // Did we get all data? The rest is in the following records
                        if (nread < len) {
                            // Continues in records id+1, id+2, ..., copying only what is still
                            // missing. For example, len 300 with 200 bytes read takes 100 bytes
                            // from the next record.
                            int proc, iter = id;
                            while (nread < len) {
                                byte[] iterData = readBytes(bndlPref + ++iter);

                                proc = iterData.length;

                                // Make sure to not overrun within this block
                                if (proc >= len - nread) {
                                    proc = len - nread; // Yes, last step
                                }

                                System.arraycopy(iterData, 0, data, nread, proc);
                                nread += proc;
                            }
                        }

                        // Uncompress?
                        byte[] dcData = null;

                        // Decompression is tried unless the path contains ".gz" or ".mp3" anywhere
                        // or the data starts with the PNG signature bytes. If it throws or returns
                        // null, the raw data is returned.
                        if (assetName.indexOf(".gz") == -1 &&
                                assetName.indexOf(".mp3") == -1 &&

                                // Also check if the "Image PNG Magic Number" is present
                                !(data[0] == (byte) 0x89 &&
                                        data[1] == (byte) 'P' &&
                                        data[2] == (byte) 'N' &&
                                        data[3] == (byte) 'G')) {
                            try {
                                dcData = Decompressor.decompress(data);
                            }
                            catch (IOException e) {
                            }  // Not a problem, data is raw

                            if (dcData != null) {
                                data = dcData;
                            }
                        }

                        return data;
                    } else {
                        resList.skip(4 * 3); // Skip ID, ofs and len
                    }
                }

                if (resList != null) {
                    resList.close();
                }
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * appPrefix puts this separator after "app_" + ID. A value over 1 MB is stored as records
     * base+"chunk"+n, and exists, deleteEntry and readBytes treat the "chunk0" name as the marker
     * of such a series.
     */
    public static final String CONST_ASSET_STORE_SEPARATOR = "_";
    public static final String CONST_ASSET_CHUNK_NAME = "chunk";

    public static final String CONST_ASSET_CHUNK0_NAME =
            CONST_ASSET_CHUNK_NAME + "0";

}
