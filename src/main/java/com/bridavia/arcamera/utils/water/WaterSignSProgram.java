/*
 * Shader program of the watermark: ProgramTexture2d's textured quad, whose colour keeps the
 * texture's alpha, so the watermark can be blended over the frame. Made on the GL thread.
 */
package com.bridavia.arcamera.utils.water;

import com.faceunity.gles.ProgramTexture2d;

public class WaterSignSProgram extends ProgramTexture2d {
}
