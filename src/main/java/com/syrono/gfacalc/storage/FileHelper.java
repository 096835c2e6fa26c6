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
     * MODE_PRIVATE without append replaces any earlier content. An IOException is caught here, so
     * the caller cannot tell that a write failed.
     */
    public void save(String file_name, String msg){
        try (FileOutputStream fos = mContext.openFileOutput(file_name, Context.MODE_PRIVATE)){
            fos.write(msg.getBytes());
        } catch (IOException ioException) {
            Logger.getLogger(ioException.toString());
        }
    }

    /**
     * A missing file throws to the caller. A read error after opening returns the text read so
     * far. Every line, including the last, ends with '\n'.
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
            Logger.getLogger(ioException.toString());
        }
        return sb.toString();
    }
}
