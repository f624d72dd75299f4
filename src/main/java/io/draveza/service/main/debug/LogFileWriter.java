/*
 * Appends action flow records to a file as one JSON object per line, keeping a single
 * BufferedWriter open between calls. write is synchronized on the instance, so lines written from
 * different threads do not interleave. A record of type 4097 closes the writer, and the next write
 * opens the file again.
 */
package io.draveza.service.main.debug;

import io.draveza.common.JsonUtil;
import io.draveza.service.main.model.ActionFlowModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public class LogFileWriter implements Serializable {

    private File file;
    private BufferedWriter writer = null;

    public LogFileWriter(File file) {
        this.file = file;
    }

    public File getFile(){
        return file;
    }

    public void write(ActionFlowModel actionFlow) throws IOException {
        try {
            synchronized (this) {
                if(actionFlow.isValid()) return;

                // An existing file is opened in append mode so earlier lines are kept; otherwise a
                // new file is created.
                if (writer == null) {
                    if (file.exists()) {
                        writer = new BufferedWriter(new FileWriter(this.file, true));
                    } else {
                        writer = new BufferedWriter(new FileWriter(this.file));
                    }
                }
                writer.write(JsonUtil.toJson(actionFlow));
                writer.write("\n");
                // Flushed after each line so the data reaches the file while the writer stays
                // open.
                writer.flush();

                if(actionFlow.getType() == 4097){
                    writer.close();
                    writer = null;
                }
            }
        } catch (Exception e) {
            // Any failure, including one from toJson, closes and drops the writer so the next call
            // opens the file again. The exception is not passed on to the caller.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                }
                writer = null;
            }
        }
    }
}
