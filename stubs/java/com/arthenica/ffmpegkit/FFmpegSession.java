// Stand-in for ffmpeg-kit's FFmpegSession (not served here): the outcome of one FFmpegKit.execute run.
package com.arthenica.ffmpegkit;

/**
 * Only the return code, state and fail trace are kept here; ffmpeg-kit's session also offers
 * output, logs and duration.
 */
public class FFmpegSession {
    private final ReturnCode returnCode;
    private final SessionState state;
    private final String failStackTrace;

    FFmpegSession(ReturnCode returnCode, SessionState state, String failStackTrace) {
        this.returnCode = returnCode;
        this.state = state;
        this.failStackTrace = failStackTrace;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public SessionState getState() {
        return state;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
