package com.syrono.gfacalc.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class FileHelper {
    private final Context mContext;
    public FileHelper(Context context){
        mContext = context;
    }

    /**
     * MODE_PRIVATE without append replaces any earlier content. A failed write is logged and
     * thrown to the caller.
     */
    public void save(String file_name, String msg) throws IOException {
        try (FileOutputStream fos = mContext.openFileOutput(file_name, Context.MODE_PRIVATE)){
            fos.write(msg.getBytes());
        } catch (IOException ioException) {
            Logger.getLogger(FileHelper.class.getName()).warning(ioException.toString());
            throw ioException;
        }
    }

    /**
     * A missing file throws to the caller, and so does a read error after opening, once logged.
     * Every line, including the last, ends with '\n'.
     */
    public String read(String file_name) throws IOException {
        FileInputStream fis;
        fis = mContext.openFileInput(file_name);
        InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(isr)) {
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
        } catch (IOException ioException) {
            Logger.getLogger(FileHelper.class.getName()).warning(ioException.toString());
            throw ioException;
        }
        return sb.toString();
    }
}
