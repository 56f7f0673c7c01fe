// Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica:ffmpeg-kit, not served here): runs the machine's `ffmpeg`
// on the same command line, split into arguments the way ffmpeg-kit does, and waits for it to end.
package com.arthenica.ffmpegkit;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    /** Runs ffmpeg synchronously, as ffmpeg-kit's execute does. */
    public static FFmpegSession execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.addAll(parseArguments(command));
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            // ffmpeg's combined output is read only to log it on a nonzero exit and is not kept on
            // the session, unlike ffmpeg-kit, whose session offers it through getOutput.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            int rc = process.waitFor();
            if (rc != 0) Log.w("FFmpegKit", "ffmpeg exited with " + rc + ":\n" + output);
            return new FFmpegSession(new ReturnCode(rc), SessionState.COMPLETED, null);
        } catch (Exception e) {
            return new FFmpegSession(null, SessionState.FAILED, Log.getStackTraceString(e));
        }
    }

    /** Splits on spaces outside single or double quotes; the quotes themselves are dropped (as ffmpeg-kit does). */
    static List<String> parseArguments(String command) {
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean single = false, dbl = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            boolean escaped = i > 0 && command.charAt(i - 1) == '\\';
            if (c == ' ' && !single && !dbl) {
                if (current.length() > 0) {
                    list.add(current.toString());
                    current.setLength(0);
                }
            } else if (c == '\'' && !escaped && !dbl) {
                single = !single;
            } else if (c == '"' && !escaped && !single) {
                dbl = !dbl;
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) list.add(current.toString());
        return list;
    }
}
