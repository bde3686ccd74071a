package com.raltatia.datacollection.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import com.raltatia.datacollection.R;
import com.raltatia.datacollection.collectors.LocationData.LocationColumn;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Writes cursor contents as CSV to a new file in the app's directory on external storage. If any
 * setup step fails, writer stays null and writeCursor writes nothing.
 */
public class DatabaseAssistant {
    private Context  context;
    private String   namePrefix;
    private File     file;
    private CsvWriter writer;

    private String buildFileName() {
        String fileName = namePrefix + "_" + DateFormat.getDateTimeInstance().format(new Date());
        // Spaces become underscores, slashes dashes and colons are removed. The date text follows
        // the device's default locale.
        return (fileName + ".csv").replaceAll(" ", "_").replaceAll("/", "-").replaceAll(":", "");
    }

    private String getStoragePath() {
        return Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_directory_name) + "/";
    }

    public DatabaseAssistant(Context context, String namePrefix) {
        this.context = context;
        this.namePrefix = namePrefix;

        createOutputFile();
    }

    private void createOutputFile() {
        if(Environment.getExternalStorageDirectory().canWrite()){

            // check for target directory
            File directory = new File(getStoragePath());

            if(!directory.exists()) {
                // mkdir creates only the last path segment, which is enough here because the
                // storage root was checked as writable above.
                if(!directory.mkdir()) {
                    Logger.logInfo("DatabaseAssistant", "Cannot write to this SDCard");
                    return;
                }
            }

            // set-up output file
            String fileName = buildFileName();
            file = new File(directory, fileName);
            try {
                // createNewFile returns false when the file already exists. This is only logged,
                // and the stream below still opens the file and truncates it.
                if(!file.createNewFile()) {
                    Logger.logInfo("DatabaseAssistant", "Failed at createNewFile. Possible problem writing to SDCard");
                }
            } catch (IOException e) {
                Logger.logError("DatabaseAssistant", e, "Unable to create new file");

            }

            try {
                FileOutputStream fos         = new FileOutputStream(file);
                BufferedOutputStream buffered = new BufferedOutputStream(fos);
                writer = new CsvWriter(buffered);

            } catch (FileNotFoundException e) {
                Logger.logError("DatabaseAssistant", e, "createFile() FileNotFoundException");

            }
        } else {
            Logger.logInfo("DatabaseAssistant", "Cannot write to this SDCard");
        }
    }


    /**
     * Writes a header of column names, then every row of the cursor. The stream is flushed and
     * closed here, so each assistant writes one cursor. The cursor's position moves, and the cursor
     * is left open.
     */
    public void writeCursor(Cursor cursor) throws IOException {
        int columnCount = cursor.getColumnCount();

        if (writer != null) {

            // write the header
            for (int i=0; i<columnCount; i++) {
                boolean isLast = i == columnCount -1;
                writer.writeColumn(cursor.getColumnName(i), isLast);
            }
            writer.newLine();

            // write each row to the file
            cursor.moveToFirst();

            int total = cursor.getCount();
            while (cursor.getPosition() < total) {
                for (int i=0; i<columnCount; i++) {
                    String value;
                    // Latitude and longitude are read with getDouble. Other float columns go
                    // through getFloat and lose precision beyond float.
                    if(cursor.getColumnName(i).equals(LocationColumn.LATITUDE.name()) || cursor.getColumnName(i).equals(LocationColumn.LONGITUDE
                            .name())) {
                        value = ""+cursor.getDouble(i);
                    } else {
                        // Cursor.getType exists only from API 11. Older devices read every value
                        // with getString.
                        if (Build.VERSION.SDK_INT > 10 && cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                            value = cursor.getFloat(i) + "";
                        } else {
                            value = cursor.getString(i);
                        }
                    }

                    boolean isLast = i == columnCount -1;
                    writer.writeColumn(value, isLast);
                }
                writer.newLine();

                cursor.moveToNext();
            }

            writer.flush();
            writer.close();
        }
    }



    class CsvWriter {
        private BufferedOutputStream stream;

        public CsvWriter(BufferedOutputStream stream) {
            this.stream = stream;
        }

        public void newLine() throws IOException {
            stream.write("\n".getBytes());
        }

        public void flush() throws IOException {
            stream.flush();
        }

        public void close() throws IOException {
            stream.close();
        }

        public void writeColumn(String column, boolean last) {
            try {
                // Every value is wrapped in double quotes, with its own quotes doubled, and a null
                // value becomes the text null. Bytes use the platform default charset. Write errors
                // are logged and that column is skipped.
                String raw = "\"" + String.valueOf(column).replace("\"", "\"\"") + "\"" + (last ? "" : ",");
                stream.write(raw.getBytes());
            } catch (Exception e) {
                Logger.logError("DatabaseAssistant", e, "writeColumn failed");
            }
        }
    }
}
