/*
 * Stand-in for the effects SDK's GL helpers (part of com.faceunity.gles): draws an external
 * (GL_TEXTURE_EXTERNAL_OES) texture, such as a camera's SurfaceTexture, on a full-frame quad -
 * ProgramTexture2d with the external sampler.
 */
package com.faceunity.gles;

import android.opengl.GLES11Ext;

public class ProgramTextureOES extends ProgramTexture2d {
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    public ProgramTextureOES() {
        super(FRAGMENT_SHADER_OES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }
}
