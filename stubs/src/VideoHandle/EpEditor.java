/*
 * Stand-in for the video-editing library's EpEditor (package VideoHandle): each job runs the
 * system's ffmpeg program on a background thread and reports onSuccess only when ffmpeg exited
 * with 0 and wrote the output file, else onFailure.
 */
package VideoHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EpEditor {

    public static class OutputOption {
        final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    /**
     * Runs the ffmpeg arguments in cmd, split at spaces as the library does; the last one is the
     * output. duration (the output's length, for progress) is not used here.
     */
    public static void execCmd(String cmd, long duration, OnEditorListener listener) {
        run(Arrays.asList(cmd.trim().split(" +")), listener);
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
            cmd.append("-i").append(draw.picPath);
            filter.append(i == 0 ? "" : ";").append('[').append(i + 1).append(":v]scale=")
                    .append(Math.round(draw.width)).append(':').append(Math.round(draw.height)).append("[p").append(i)
                    .append("];[").append(last).append("][p").append(i).append("]overlay=").append(draw.x).append(':')
                    .append(draw.y).append("[v").append(i).append(']');
            last = "v" + i;
        }
        if (filter.length() > 0) {
            cmd.append("-filter_complex").append(filter.toString()).append("-map").append("[" + last + "]");
        } else {
            cmd.append("-map").append("0:v");
        }
        cmd.append("-map").append("0:a?").append("-c:a").append("copy").append("-pix_fmt").append("yuv420p")
                .append(output.outPath);
        run(cmd, listener);
    }

    private static void run(final List<String> args, final OnEditorListener listener) {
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
                    while (reader.readLine() != null) {
                        // ffmpeg's log is read to its end so that it cannot block on a full pipe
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
