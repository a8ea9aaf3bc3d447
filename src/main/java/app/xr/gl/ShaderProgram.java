package app.xr.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture on a unit quad from -0.5 to 0.5 with the given vertex shader (attributes in_pos
 * and in_tc, uniforms proj_mat and tex_mat, varying tc) and a fragment shader that samples the
 * texture and applies the alpha. Must be made and used on a thread with a current GL context.
 */
public class ShaderProgram {
    /**
     * Texture coordinates of the whole texture, in the quad's vertex order.
     */
    public static final float[] WHOLE_TEXTURE = {0, 0, 1, 0, 0, 1, 1, 1};
    /**
     * A matrix that stretches the unit quad across the whole viewport.
     */
    public static final float[] FULL_VIEW = {2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static final float[] QUAD = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};

    public final int target;
    public final int program;
    public final int posLocation, tcLocation, projLocation, texMatLocation, texLocation, alphaLocation;
    public final FloatBuffer quad = floatBuffer(8).put(QUAD);
    public final FloatBuffer texCoords = floatBuffer(8);

    public ShaderProgram(String vertexShader) {
        this(vertexShader, GLES20.GL_TEXTURE_2D);
    }

    /**
     * target is GL_TEXTURE_2D or GLES11Ext.GL_TEXTURE_EXTERNAL_OES, the kind of texture drawn.
     */
    public ShaderProgram(String vertexShader, int target) {
        this.target = target;
        boolean oes = target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        String fragmentShader = (oes ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\n"
                + "varying vec2 tc;\n"
                + "uniform " + (oes ? "samplerExternalOES" : "sampler2D") + " tex;\n"
                + "uniform float alpha;\n"
                + "void main() {\n"
                + "  vec4 color = texture2D(tex, tc);\n"
                + "  gl_FragColor = vec4(color.rgb, color.a * alpha);\n"
                + "}\n";
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        posLocation = GLES20.glGetAttribLocation(program, "in_pos");
        tcLocation = GLES20.glGetAttribLocation(program, "in_tc");
        projLocation = GLES20.glGetUniformLocation(program, "proj_mat");
        texMatLocation = GLES20.glGetUniformLocation(program, "tex_mat");
        texLocation = GLES20.glGetUniformLocation(program, "tex");
        alphaLocation = GLES20.glGetUniformLocation(program, "alpha");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Draws texture with the model-view-projection mvp into the given viewport of a frame of
     * frameWidth by frameHeight. texCoords picks the part of the texture on the quad, in the
     * quad's vertex order; null draws the whole texture.
     */
    public void drawTexture(int texture, float[] mvp, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                            int viewportX, int viewportY, int viewportWidth, int viewportHeight, float[] texCoords) {
        GLES20.glUseProgram(program);
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(texLocation, 0);
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glUniformMatrix4fv(projLocation, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(texMatLocation, 1, false, texMatrix, 0);

        quad.position(0);
        this.texCoords.position(0);
        this.texCoords.put(texCoords == null ? WHOLE_TEXTURE : texCoords).position(0);
        GLES20.glEnableVertexAttribArray(posLocation);
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(tcLocation);
        GLES20.glVertexAttribPointer(tcLocation, 2, GLES20.GL_FLOAT, false, 0, this.texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(posLocation);
        GLES20.glDisableVertexAttribArray(tcLocation);
        GLES20.glBindTexture(target, 0);
    }
}
