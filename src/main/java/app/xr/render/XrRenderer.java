/*
 * Draws a stereo loading screen: a background, a logo and a footer, fading in and then out over
 * 200 frame pairs. The constructor builds a projection per eye from FOV angles, sets up eye
 * offsets and starts fetching the logo and footer bitmaps, calling the ready listener as each one
 * arrives. initTextures then uploads whatever bitmaps are present and must run with a current GL
 * context. updatePose turns a head pose into per-eye view matrices, and draw renders one eye per
 * call until it returns false.
 */
package app.xr.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.XrSystem;
import com.evvirex.cloudlarkxrkit.vrcontexts.TrackedPose;

import app.xr.gl.GlMatrixUtil;
import app.xr.gl.ShaderProgram;
import app.xr.gl.TextureUtil;

import java.util.Arrays;

public class XrRenderer {
    public static final String VERTEX_SHADER =
            "varying vec2 tc;\n"
                    + "attribute vec4 in_pos;\n"
                    + "attribute vec4 in_tc;\n"
                    + "uniform mat4 tex_mat;\n"
                    + "uniform mat4 proj_mat;\n"
                    + "void main() {\n"
                    + "  gl_Position = proj_mat * in_pos;\n"
                    + "  tc = (tex_mat * in_tc).xy;\n"
                    + "}\n";

    public final ShaderProgram shader = new ShaderProgram(VERTEX_SHADER);

    public int viewWidth = 960;
    public int viewHeight = 1080;

    public final float[] texMatrix;
    public int bgTexture = 0;
    public int leftTexture = 0, rightTexture = 0, multiViewTexture = 0;

    public ReadyListener readyListener = null;
    public Bitmap logoBitmap = null;
    public int logoTexture = 0;
    public Bitmap footerBitmap = null;
    public int footerTexture = 0;

    public int logoX = 0, logoY = 0, logoWidth = 0, logoHeight = 0;
    public int footerX = 0, footerY = 0, footerWidth = 0, footerHeight = 0;
    public int frameCount = 0;

    public float[] projLeft = new float[16];
    public float[] projRight = new float[16];
    public float[] viewLeft = new float[16];
    public float[] viewRight = new float[16];

    public float[] eyeInvLeft = new float[16];
    public float[] eyeInvRight = new float[16];

    public float[] logoMatrix = new float[16];
    public float[] logoMvpLeft = new float[16];
    public float[] logoMvpRight = new float[16];

    public float[] footerMatrix = new float[16];
    public float[] footerMvpLeft = new float[16];
    public float[] footerMvpRight = new float[16];

    /**
     * Each tangent is the frustum's half-extent at the near plane, because the near plane sits at
     * distance 1. Left and down are negated, so fov.left and fov.down are read as positive
     * magnitudes; for example, 45 degrees left and right gives l = r = 1 and a frustum spanning
     * -1..1, which is 90 degrees across. The far plane at 10 contains the quads placed at z = -6.
     */
    public final float[] buildProjection(FovAngles fov) {
        float l = (float) Math.tan(Math.toRadians(fov.left));
        float r = (float) Math.tan(Math.toRadians(fov.right));
        float t = (float) Math.tan(Math.toRadians(fov.up));
        float b = (float) Math.tan(Math.toRadians(fov.down));

        float nearD = 1.0f;
        float farD = 10.0f;

        float[] m = new float[16];
        Matrix.frustumM(m, 0, -l, r, -b, t, nearD, farD);

        android.util.Log.v("c", "project matrix " + l + " " + r + " " + b + " " + t);
        android.util.Log.v("c", "project matrix " + Arrays.toString(m));

        return m;
    }

    public XrRenderer(final boolean flip, RenderInfo info, ReadyListener listener) {

        // The two eyes sit side by side, so each gets half the width; a 1920 by 1080 target gives
        // 960 by 1080 per eye.
        viewWidth = info.width / 2;
        viewHeight = info.height;

        projLeft = buildProjection(info.fovLeft);
        projRight = buildProjection(info.fovRight);

        // Inverting the translations gives a shift of -0.032 on x for the left eye and +0.032 for
        // the right. updatePose applies these shifts after the head transform.
        float eyeOffset = 0.032f;

        float[] leftOffset = new float[16];
        Matrix.setIdentityM(leftOffset, 0);
        Matrix.translateM(leftOffset, 0, eyeOffset, 0, 0);

        float[] rightOffset = new float[16];
        Matrix.setIdentityM(rightOffset, 0);
        Matrix.translateM(rightOffset, 0, -eyeOffset, 0, 0);

        Matrix.setIdentityM(eyeInvLeft, 0);
        Matrix.invertM(eyeInvLeft, 0, leftOffset, 0);

        Matrix.setIdentityM(eyeInvRight, 0);
        Matrix.invertM(eyeInvRight, 0, rightOffset, 0);

        // This call must come after eyeInv* are set, because it multiplies by them; it fills
        // viewLeft and viewRight before any real pose arrives.
        updatePose(new TrackedPose());

        Log.d("c", "loading render fov " + info);

        final android.graphics.Matrix texBmpMatrix = new android.graphics.Matrix();
        texBmpMatrix.reset();
        // The pre-operations act on a coordinate in reverse order of the calls, so v maps to (v -
        // 0.5) * -1 + 0.5 = 1 - v; for example, 0.25 becomes 0.75.
        if (flip) {
            // Flip texture coordinates vertically around the center
            texBmpMatrix.preTranslate(0.5f, 0.5f);
            texBmpMatrix.preScale(1.0f, -1.0f);
            texBmpMatrix.preTranslate(-0.5f, -0.5f);
        }
        this.texMatrix = GlMatrixUtil.convertMatrix(texBmpMatrix);

        // The listener is stored before either load starts, because both callbacks read this
        // field. It fires once for each image that loads, so it may fire twice, and it does not
        // fire for a failed image.
        readyListener = listener;

        ImageFetcher logoFetcher = new ImageFetcher(ImageFetcher.LOGO_PATH);
        logoFetcher.load(new ImageFetcher.LoadListener() {

            @Override
            public void onLoaded(Bitmap bmp) {
                logoBitmap = bmp;
                readyListener.onReady();
            }

            @Override
            public void onFailed(String error) {
                android.util.Log.w("c", "get logo failed. " + error);
            }
        });

        ImageFetcher footerFetcher = new ImageFetcher(ImageFetcher.FOOTER_PATH);
        footerFetcher.load(new ImageFetcher.LoadListener() {
            @Override
            public void onLoaded(Bitmap bmp) {
                footerBitmap = bmp;
                readyListener.onReady();
            }

            @Override
            public void onFailed(String error) {
                android.util.Log.w("c", "get footer failed" + error);
            }
        });



    }

    /**
     * Each texture is uploaded only while its id is still 0, so a later call uploads just the
     * bitmaps that have arrived since the previous call.
     */
    public void initTextures() {

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        // Blending lets the fade alpha passed to drawTexture make the quads translucent.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (XrSystem.getBgBitmap() != null) {
            if (bgTexture == 0) {
                Log.d("c", "init bg bit map");
                bgTexture = TextureUtil.loadTexture(XrSystem.getBgBitmap(), GLES20.GL_TEXTURE_2D);
            }
        }

        if (logoBitmap != null) {
            if (logoTexture == 0) {
                android.util.Log.d("c", "ini logo bitmap " + logoBitmap.getWidth() + " "  + logoBitmap.getHeight());
                logoWidth = logoBitmap.getWidth();
                logoHeight = logoBitmap.getHeight();
                // These are pixel positions that centre the logo in one eye's view; a 200 by 100
                // logo in 960 by 1080 gives 380, 490.
                logoX = viewWidth / 2 - logoWidth / 2;
                logoY = viewHeight / 2 - logoHeight / 2;
                logoTexture = TextureUtil.loadTexture(logoBitmap, GLES20.GL_TEXTURE_2D);
                android.util.Log.d("c", "ini logo texture finished "
                        + logoTexture + " " + logoWidth + " "
                        + logoHeight + " " + logoX + " " + logoY);

                // A configured scale is used only when it lies strictly between 0.1 and 2.0;
                // otherwise the default 0.4 is used, so 2.5 becomes 0.4.
                float scale = (XrSystem.getLoadingCenterScale() > 0.1f && XrSystem.getLoadingCenterScale() < 2.0f) ? XrSystem.getLoadingCenterScale() : 0.4f;
                // Multiplying by 1.0f forces float division. A 400 by 200 logo gives ar = 2, so at
                // the default scale the quad is 0.8 wide and 0.4 tall.
                float ar = logoWidth / (logoHeight * 1.0f);
                Matrix.setIdentityM(logoMatrix, 0);
                // The scale is applied after the translate in the matrix, so it sizes the quad in
                // local space. The quad is then placed 6 units ahead and 1.5 below the centre.
                Matrix.translateM(logoMatrix, 0, 0.0f, -1.5f, -6.0f);
                Matrix.scaleM(logoMatrix, 0, ar * scale, 1 * scale, 1.0f);
                android.util.Log.v("c", "transform matrix " + Arrays.toString(logoMatrix));

            }
        }

        if (footerBitmap != null) {
            if (footerTexture == 0) {
                android.util.Log.d("c", "init footer bitmap w " + footerBitmap.getWidth() + " h " + footerBitmap.getHeight());
                footerWidth = footerBitmap.getWidth();
                footerHeight = footerBitmap.getHeight();
                footerX = viewWidth - footerWidth - 220;
                footerY = viewHeight / 2 + 170;
                footerTexture = TextureUtil.loadTexture(footerBitmap, GLES20.GL_TEXTURE_2D);

                // The footer accepts scales strictly between 0.45 and 2.0 and falls back to 1.0.
                float scale = (XrSystem.getLoadingFooterScale() > 0.45f && XrSystem.getLoadingFooterScale() < 2.0f) ? XrSystem.getLoadingFooterScale() : 1.0f;
                Matrix.setIdentityM(footerMatrix, 0);
                Matrix.translateM(footerMatrix, 0, 1.5f, -0.3f, -6.0f);
                float base = 0.12f * scale;
                float ar = footerWidth / (footerHeight * 1.0f);
                // The height is 0.12 * scale and the width keeps the bitmap's aspect ratio; a 600
                // by 100 footer at scale 1 becomes 0.72 by 0.12.
                Matrix.scaleM(footerMatrix, 0, ar * 0.12f * scale, base, 1.0f);
                android.util.Log.v("c", "transform matrix " + Arrays.toString(footerMatrix));

                android.util.Log.d("c", "init footer texture finised "
                        + footerTexture + " " + footerWidth + " "
                        + footerHeight + " " + footerX + " " + footerY + " "
                        + footerTexture);
            }
        }
    }

    /**
     * Returns proj * view * model in new arrays, so the model transform acts on vertices first.
     */
    public final float[] multiplyChain(float[] proj, float[] view, float[] model) {
        float[] vm = new float[16];
        Matrix.multiplyMM(vm, 0, view, 0, model, 0);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, proj, 0, vm, 0);
        return result;
    }

    /**
     * Only x and z of the position are negated for the translation, and the quaternion's y is
     * negated before the rotation is built.
     */
    public void updatePose(TrackedPose poseData) {
        float[] viewMatrix = new float[16];

        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.translateM(viewMatrix, 0, -poseData.px, poseData.py, -poseData.pz);

        // Rotation matrix from the pose quaternion (y axis mirrored)
        float qx = poseData.rx;
        float qy = -poseData.ry;
        float qz = poseData.rz;
        float qw = poseData.rw;
        float[] rot = new float[16];
        // The standard quaternion rotation is written in the column-major order used by
        // android.opengl.Matrix, so rot[1] is row 1 of column 0.
        rot[0] = 1.0f - 2.0f * qy * qy - 2.0f * qz * qz;
        rot[1] = 2.0f * qx * qy + 2.0f * qw * qz;
        rot[2] = 2.0f * qx * qz - 2.0f * qw * qy;
        rot[3] = 0.0f;
        rot[4] = 2.0f * qx * qy - 2.0f * qw * qz;
        rot[5] = 1.0f - 2.0f * qx * qx - 2.0f * qz * qz;
        rot[6] = 2.0f * qy * qz + 2.0f * qw * qx;
        rot[7] = 0.0f;
        rot[8] = 2.0f * qx * qz + 2.0f * qw * qy;
        rot[9] = 2.0f * qy * qz - 2.0f * qw * qx;
        rot[10] = 1.0f - 2.0f * qx * qx - 2.0f * qy * qy;
        rot[11] = 0.0f;
        rot[12] = 0.0f;
        rot[13] = 0.0f;
        rot[14] = 0.0f;
        rot[15] = 1.0f;

        float[] headMat = new float[16];
        // The multiply order rot * translation moves points by the translation first and rotates
        // them second; the eye shift comes last, below.
        Matrix.multiplyMM(headMat, 0, rot, 0, viewMatrix, 0);

        Matrix.multiplyMM(viewLeft, 0, eyeInvLeft, 0, headMat, 0);
        Matrix.multiplyMM(viewRight, 0, eyeInvRight, 0, headMat ,0);
    }

    // Fades in over the first 100 frames, then out over the next 100
    public float getFadeAlpha() {
        int fade = 100;
        int overflowFrames = frameCount - fade;
        if (overflowFrames > 0) {
            return 1.0f - (overflowFrames / 100.0f);
        } else {
            return frameCount / 100.0f;
        }
    }

    /**
     * Returns false after 200 left-eye calls, ending the loading screen. The MVPs are rebuilt on
     * each call so that the latest pose from updatePose is used.
     */
    public boolean draw(boolean isLeft) {

        if (frameCount >= 200) {
            return false;
        }

        logoMvpLeft = multiplyChain(projLeft, viewLeft, logoMatrix);
        logoMvpRight = multiplyChain(projRight, viewRight, logoMatrix);

        footerMvpLeft = multiplyChain(projLeft, viewLeft, footerMatrix);
        footerMvpRight = multiplyChain(projRight, viewRight, footerMatrix);

        // The background fills the eye's view, behind the logo and footer.
        if (bgTexture != 0) {
            // The background is passed no eye or pose matrix, so head motion does not move it.
            shader.drawTexture(bgTexture, ShaderProgram.FULL_VIEW, texMatrix, getFadeAlpha(), viewWidth, viewHeight, 0, 0, viewWidth, viewHeight, null);
        }

        if (logoTexture != 0) {
            shader.drawTexture(logoTexture, isLeft? logoMvpLeft : logoMvpRight, texMatrix, getFadeAlpha(), viewWidth, viewHeight, 0, 0, viewWidth, viewHeight, null);
        }

        if (footerTexture != 0) {
            shader.drawTexture(footerTexture, isLeft? footerMvpLeft : footerMvpRight, texMatrix, getFadeAlpha(), viewWidth, viewHeight, 0, 0, viewWidth, viewHeight, null);
        }

        // Only left-eye calls advance the count, so a left-right pair counts as one frame of the
        // fade.
        if (isLeft) {
            frameCount++;
        }
        return true;
    }

    /**
     * Called once for each bitmap that loads successfully.
     */
    public interface ReadyListener {
        void onReady();
    }
}
