/*
 * Runs as a background thread that, while started, repeatedly executes iostat -x and reads its
 * output up to the seventh line. It splits that line on whitespace and takes the twelfth field. A
 * failure, such as a line with fewer fields, is logged with the text read so far, and the reader
 * is closed after every pass.
 */
package com.welrarix.gframe.monitor;

import com.welrarix.gframe.common.DataProcessThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * IO利用率监控
 *
 */
public class IOMonitor extends DataProcessThread {

    @Override
    public void dispose() {
        while (isStart()) {
            BufferedReader bufr = null;
            String text = "";
            try {
                // Each pass starts a fresh iostat process and waits for it to exit before reading
                // its output.
                Process p = Runtime.getRuntime().exec("iostat -x");
                p.waitFor();
                bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                int i=0;
                while ((line = bufr.readLine()) != null) {
                    text += line + "\n";
                    if (++i==7) {
                        String res[] = line.trim().split("\\s+");
                        String unit=res[11];
                        break;
                    }
                }
            } catch(Exception e) {
                log.error("IO利用率监控异常," + "正文[" + text+"]",e);
            } finally {
                if (bufr != null) {
                    try {
                        bufr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                bufr = null;
            }
        }
    }

}
