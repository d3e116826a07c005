/*
 * Keeps named byte files in the app's private storage through the static appContext held by
 * GameView, lowercasing every name so that names differing only in case share one file. Each write
 * replaces the whole file and each read returns the whole file, so an instance acts as a single
 * record.
 */
package unnamed;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStorage {
    private String fileName;

    public FileStorage() {
    }

    public static FileStorage open(String file, boolean create) throws IOException {
        FileStorage instance = new FileStorage();
        instance.fileName = file.toLowerCase();

        // With create false the file is opened and closed only to probe that it exists; a missing
        // file makes open throw.
        if (!create) {
            GameView.appContext.openFileInput(file.toLowerCase()).close();
        }

        return instance;
    }

    public static void delete(String file) {
        GameView.appContext.deleteFile(file.toLowerCase());
    }

    public static String[] listFiles() {
        return GameView.appContext.getFilesDir().list();
    }

    /**
     * Always returns 0; the data replaces the file's contents, as in writeBytes.
     */
    public int writeChunk(byte[] data, int offset, int numBytes) throws IOException {
        this.writeBytes(0, data, offset, numBytes);
        return 0;
    }

    public void writeBytes(int position, byte[] data, int offset, int numBytes) throws IOException {
        // position is ignored; the whole file is rewritten
        FileOutputStream output = GameView.appContext.openFileOutput(this.fileName, Context.MODE_PRIVATE);
        try {
            output.write(data, offset, numBytes);
        } finally {
            output.close();
        }
    }

    public byte[] readAll(int offset) {
        byte[] data = null;
        try {
            FileInputStream input = GameView.appContext.openFileInput(this.fileName);
            // The array is sized by available() for the whole file, and offset is not used. Any
            // failure, a missing file included, yields null.
            data = new byte[input.available()];
            input.read(data);
            input.close();
        } catch (Exception ignored) {
            data = null;
        }
        return data;
    }

    public int getVersion() {
        return 1;
    }

    public int exists() {
        try {
            GameView.appContext.openFileInput(this.fileName).close();
        } catch (Exception ignored) {
            return 0;
        }
        return 1;
    }

    public void close() {
    }
}
