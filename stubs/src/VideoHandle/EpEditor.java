/*
 * Stand-in for the video-editing library's EpEditor (package VideoHandle): each job runs the
 * system's ffmpeg program on a background thread, reports onProgress from ffmpeg's "time=" output,
 * and onSuccess only when ffmpeg exited with 0 and wrote the output file, else onFailure.
 */
package VideoHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpEditor {
    private static final Pattern TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d+):(\\d+(\\.\\d+)?)");

    public static class OutputOption {
        final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    /**
     * Runs the ffmpeg arguments in cmd, split at spaces as the library does; the last one is the
     * output. duration is the output's length in microseconds for onProgress (0: the input's length).
     */
    public static void execCmd(String cmd, long duration, OnEditorListener listener) {
        run(Arrays.asList(cmd.trim().split(" +")), duration, listener);
    }

    /**
     * Draws the picture of each EpDraw over the video, scaled to its size at its place, into the
     * output path; the audio is kept.
     */
    public static void exec(EpVideo video, OutputOption output, OnEditorListener listener) {
        CmdList cmd = new CmdList();
        cmd.append("-i").append(video.videoPath);
        StringBuilder filter = new StringBuilder();
        String last = "0:v";
        for (int i = 0; i < video.draws.size(); i++) {
            EpDraw draw = video.draws.get(i);
            if (draw.animated) {
                cmd.append("-ignore_loop").append("0");
            }
            cmd.append("-i").append(draw.picPath);
            filter.append(i == 0 ? "" : ";").append('[').append(i + 1).append(":v]scale=")
                    .append(Math.round(draw.width)).append(':').append(Math.round(draw.height)).append("[p").append(i)
                    .append("];[").append(last).append("][p").append(i).append("]overlay=").append(draw.x).append(':')
                    .append(draw.y).append(draw.animated ? ":shortest=1" : "").append("[v").append(i).append(']');
            last = "v" + i;
        }
        if (filter.length() > 0) {
            cmd.append("-filter_complex").append(filter.toString()).append("-map").append("[" + last + "]");
        } else {
            cmd.append("-map").append("0:v");
        }
        cmd.append("-map").append("0:a?").append("-c:a").append("copy").append("-pix_fmt").append("yuv420p")
                .append(output.outPath);
        run(cmd, 0, listener);
    }

    private static void run(final List<String> args, final long duration, final OnEditorListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
                command.addAll(args);
                File out = new File(args.get(args.size() - 1));
                boolean ok = false;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    double total = duration / 1e6;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Matcher m = TIME.matcher(line);
                        while (m.find()) {
                            double s = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60
                                    + Double.parseDouble(m.group(4));
                            if (m.group(1).startsWith("D")) {
                                if (total <= 0) {
                                    total = s;
                                }
                            } else if (total > 0) {
                                listener.onProgress((float) Math.min(1, s / total));
                            }
                        }
                    }
                    ok = process.waitFor() == 0 && out.length() > 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ok) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }, "EpEditor").start();
    }
}
