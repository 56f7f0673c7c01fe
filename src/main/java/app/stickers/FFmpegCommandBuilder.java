package app.stickers;

import android.graphics.Matrix;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one ffmpeg command that overlays each input onto the result of the inputs before it. The
 * first input is the base layer.
 */
public class FFmpegCommandBuilder {
    public static class Input {
        public String path;
        private Matrix transform; // transformation applied to this input when overlaying
        /**
         * Placed before "-i", so these options apply to this input, not to the output.
         */
        private String inputOptions;

        public Input(String path) {
            this.path = path;
        }

        /** Converts the {@link Input} to the string represents its args in
         * ffmpeg command.
         */
        public String buildInputArgs() {

            StringBuilder result = new StringBuilder();
            // Example: options "opt" and path "a.gif" give " opt -i a.gif". The path is appended
            // unquoted.
            if (inputOptions != null && !inputOptions.isEmpty()) {
                result.append(" ").append(inputOptions);
            }
            result.append(" -i ").append(path);

            return result.toString();
        }

        /**
         * Converts this input to the ffmpeg overlay filter.
         * You can check the official FFmpeg documentation to better understand how all these
         * commands work.
         *
         * @param inputIndex the index of this input
         * @param overlayCount the number of overlay filters already built
         * @param foundFirstTransform whether an earlier input had a transformation;
         *                            if so, the overlay gets ":shortest=1"
         * @return string that represents the ffmpeg command.
         */
        public String buildOverlayFilter(int inputIndex, int overlayCount, boolean foundFirstTransform) {

            // Input 0 is the base and gets no filter of its own.
            if (inputIndex == 0) return "";
            StringBuilder result = new StringBuilder();

            // The first overlay reads the raw previous stream; later ones chain from the last
            // output. Example: index 2 with overlayCount 1 gives "[v0][2]overlay[v1];".
            String previousOutput = "[" + (overlayCount == 0 ? (inputIndex - 1) : ("v" + (overlayCount - 1))) + "]";
            String input = "[" + inputIndex + "]";
            String inputOut = "[v" + overlayCount + "];";

            if (transform == null) {
                result.append(previousOutput)
                        .append(input)
                        .append("overlay")
                        .append(inputOut);

            } else {
                // Intermediate label for this input after scaling and rotating, before it is
                // overlaid.
                String inputOutTemp = "[n" + inputIndex + "]";
                float[] m = new float[9];
                transform.getValues(m);

                // Rotation is read from the matrix and rounded to whole degrees, e.g. 44.6 gives
                // "45.0*PI/180".
                final double rotationRad = Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]);
                final double rotationDeg = 180.0 / Math.PI * rotationRad;
                float rotation =  (float) Math.round(rotationDeg);
                String angle = rotation + "*" + "PI/180";
                // scale (the length of each matrix column, so rotation leaves it unchanged), then
                // pad so that the image's top-left corner is the centre the rotation turns about
                result.append(input)
                        .append("scale=iw*").append(Math.hypot(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y]))
                        .append(":ih*").append(Math.hypot(m[Matrix.MSCALE_Y], m[Matrix.MSKEW_X]))
                        .append(",pad=iw*2:ih*2:iw:ih:color=black@0,")
                        .append("rotate='")
                        .append(angle)
                        .append(":ow=rotw(").append(angle).append("):oh=roth(").append(angle).append("):c=none")
                        .append("'")
                        .append(inputOutTemp).append(";");

                // The matrix translation is where the image's top-left corner lands, which is the
                // centre of the rotated, padded overlay (w x h).
                String overlay = "overlay=" + m[Matrix.MTRANS_X] + "-w/2:" + m[Matrix.MTRANS_Y] + "-h/2";
                // Only inputs after the first transformed one get shortest=1. The first
                // transformed input itself does not, because the flag is set after its filter is
                // built.
                if (foundFirstTransform) {
                    overlay +=  ":shortest=1";
                }

                result.append(previousOutput)
                        .append(inputOutTemp)
                        .append(overlay)
                        .append(inputOut);
            }


            return result.toString();
        }

        /**
         * inputOptions must be non-null, since trim() is called on it.
         */
        public Input(String path, Matrix transform, String inputOptions) {
            this.path = path;
            this.transform = transform;
            this.inputOptions = inputOptions.trim();
        }
    }

    private List<Input> inputs;
    private String outputPath;
    private String extraOptions;
    private String postFilter;

    public FFmpegCommandBuilder() {
        initInputs();
    }

    private void initInputs() {
        inputs = new ArrayList<>();
    }

    /**
     * Adds a new input media to the processing chain.
     * @param input the media
     */
    public void addInput(Input input) {
        inputs.add(input);
    }

    /**
     * Executes the ffmpeg builder commands
     */
    public long execute() throws Exception {
        // setOutputPath and setPostFilter must be called first; a null value throws
        // NullPointerException here. extraOptions is concatenated into the command as-is.
        if (inputs.size() == 0) throw new Exception("There should be at least 1 input!");
        if (outputPath.isEmpty()) throw new Exception("The output is empty");

        StringBuilder inputArgsBuilder = new StringBuilder();
        StringBuilder videoFilterBuilder = new StringBuilder();
        int x = 0;
        int overlayCount = 0;
        boolean foundFirstTransform = false;
        for (Input input : inputs) {
            String inputArgument = input.buildInputArgs();
            inputArgsBuilder.append(inputArgument);

            // x is the input index; overlayCount is the number of overlays built so far, which
            // names the next output label.
            String overlayCommand = input.buildOverlayFilter(x, overlayCount, foundFirstTransform);
            if (!overlayCommand.isEmpty()) {
                videoFilterBuilder.append(overlayCommand);
                if (!foundFirstTransform && input.transform != null) {
                    foundFirstTransform = true;
                }
                // This counts every overlay, whether transformed or not.
                overlayCount++;
            }

            x += 1;
        }

        // The last output: the last overlay's, or input 0 itself when there is no overlay.
        String lastOutput = overlayCount == 0 ? "0" : "v" + (overlayCount - 1);
        // The post filter reads the last output. Example: with two inputs, [v0] goes through
        // postFilter into [v1].
        if (!postFilter.isEmpty()) {
            videoFilterBuilder.append("[").append(lastOutput).append("]")
                     .append(postFilter)
                    .append("[").append("v").append(overlayCount).append("]");
            lastOutput = "v" + overlayCount;
        } else if (videoFilterBuilder.length() > 0) {
            // Without a post filter the last overlay's ";" would end the graph with an empty
            // filter, which ffmpeg refuses.
            videoFilterBuilder.setLength(videoFilterBuilder.length() - 1);
        }


        String inputArgs = inputArgsBuilder.toString();
        String videoFilters = videoFilterBuilder.toString();

        String videoFiltersArgs = videoFilters.isEmpty() ? "" : "-filter_complex \""+ videoFilters +"\"";
        // Maps the last output: a filter's label in brackets, or stream 0 when nothing filters it.
        String mapArgs = lastOutput.equals("0") ? "-map 0" : "-map \"[" + lastOutput + "]\"" ;
        // "-y" overwrites an existing output file.
        String command = "-y" + inputArgs + " " + videoFiltersArgs + " " + mapArgs + " " + extraOptions + " " + outputPath;

        // let's log to see how output commands looks like!
        Log.d("FFmpegCommandBuilder", "Command:" + command);

        // FFmpegKit.execute runs synchronously and blocks the calling thread until ffmpeg ends.
        FFmpegSession session = FFmpegKit.execute(command);

        File outputFile = new File(outputPath);

        // Success returns the output size in bytes. Cancel and failure delete any partial output
        // and throw.
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            // SUCCESS
            long outputFileSize = outputFile.length();
            Log.d("FFmpegCommandBuilder", "Command success. File Size Bytes:" + outputFileSize);
            return outputFileSize;
        } else if (ReturnCode.isCancel(session.getReturnCode())) {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // CANCEL
            throw new Exception(String.format("Command cancel with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace()));
        } else {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // FAILURE
            throw new Exception(String.format("Command failed with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace()));
        }
    }

    public void setExtraOptions(String tailOptions) {
        this.extraOptions = tailOptions;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setPostFilter(String postFilter) {
        this.postFilter = postFilter;
    }
}
