package app.xr.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

import app.xr.gl.ShaderProgram;

/**
 * The eye textures of one frame: leftEye and rightEye, or the two layers of multiView. Made and
 * drawn on the render thread.
 */
public class FrameData {
    public static final float[] LEFT_HALF = {0, 0, 0.5f, 0, 0, 1, 0.5f, 1};
    public static final float[] RIGHT_HALF = {0.5f, 0, 1, 0, 0.5f, 1, 1, 1};
    public static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public final RenderTarget leftEye = new RenderTarget();
    public final RenderTarget rightEye = new RenderTarget();
    public final RenderTarget multiView = new RenderTarget();
    public int eyeWidth = 0, eyeHeight = 0;
    public ShaderProgram shader2d = null;
    public ShaderProgram shaderOes = null;

    /**
     * A texture with one framebuffer per layer.
     */
    public static class RenderTarget {
        public int id = 0;
        public int[] framebuffers = new int[0];

        public void init(int width, int height, int layers) {
            release();
            int target = layers > 1 ? GLES30.GL_TEXTURE_2D_ARRAY : GLES20.GL_TEXTURE_2D;
            id = EglUtils.generateTexture(target);
            GLES20.glBindTexture(target, id);
            if (layers > 1) {
                GLES30.glTexStorage3D(target, 1, GLES30.GL_RGBA8, width, height, layers);
            } else {
                GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
            GLES20.glBindTexture(target, 0);
            framebuffers = new int[layers];
            GLES20.glGenFramebuffers(layers, framebuffers, 0);
            for (int layer = 0; layer < layers; layer++) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[layer]);
                if (layers > 1) {
                    GLES30.glFramebufferTextureLayer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, id, 0, layer);
                } else {
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, id, 0);
                }
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        public void release() {
            if (id != 0) {
                GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
                EglUtils.releseTexture(id);
                id = 0;
                framebuffers = new int[0];
            }
        }
    }

    /**
     * width holds both eyes side by side, so each eye target is half of it.
     */
    public void init(int width, int height, RenderInfo info) {
        eyeWidth = width / 2;
        eyeHeight = height;
        leftEye.init(eyeWidth, eyeHeight, 1);
        rightEye.init(eyeWidth, eyeHeight, 1);
        multiView.init(eyeWidth, eyeHeight, 2);
        shader2d = new ShaderProgram(XrRenderer.VERTEX_SHADER);
        shaderOes = new ShaderProgram(XrRenderer.VERTEX_SHADER, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Draws the left half of the stream texture into the left eye and the right half into the
     * right eye (multiView: layers 0 and 1), each with the renderer's overlay on top when there
     * is a renderer.
     */
    public void render(int texture, boolean oes, boolean multiView, boolean lowLatency, XrRenderer renderer) {
        ShaderProgram shader = oes ? shaderOes : shader2d;
        for (int eye = 0; eye < 2; eye++) {
            boolean isLeft = eye == 0;
            int framebuffer = multiView ? this.multiView.framebuffers[eye] : (isLeft ? leftEye : rightEye).framebuffers[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            shader.drawTexture(texture, ShaderProgram.FULL_VIEW, IDENTITY, 1.0f, eyeWidth, eyeHeight,
                    0, 0, eyeWidth, eyeHeight, isLeft ? LEFT_HALF : RIGHT_HALF);
            if (renderer != null) {
                renderer.draw(isLeft);
            }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The native side reads the textures from its own context: wait for them unless low
        // latency is asked for.
        if (lowLatency) {
            GLES20.glFlush();
        } else {
            GLES20.glFinish();
        }
    }
}
