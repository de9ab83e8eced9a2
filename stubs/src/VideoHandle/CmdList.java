/*
 * Stand-in for the video-editing library's CmdList (package VideoHandle): the arguments of an ffmpeg
 * command, appended one by one.
 */
package VideoHandle;

import java.util.ArrayList;

public class CmdList extends ArrayList<String> {
    public CmdList append(String s) {
        add(s);
        return this;
    }
}
