package net.minecraft;

import java.nio.ByteBuffer;

import static org.lwjgl.opengl.GL30.*;

/** Stand-in for the game's framebuffer: a real GL framebuffer with a colour and a depth texture. */
public final class class_276 {
    public int field_1476;
    public int field_1482;
    public int field_1481;
    private int colorTexture;
    private int depthTexture;

    public class_276(int width, int height) {
        create(width, height);
    }

    public void resize(int width, int height) {
        glDeleteFramebuffers(field_1476);
        glDeleteTextures(colorTexture);
        glDeleteTextures(depthTexture);
        create(width, height);
    }

    private void create(int width, int height) {
        field_1482 = width;
        field_1481 = height;
        colorTexture = texture(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE);
        depthTexture = texture(GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT, GL_FLOAT);
        field_1476 = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, field_1476);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTexture, 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depthTexture, 0);
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("main framebuffer incomplete");
        }
        // The new textures are left uncleared, whereas the game's framebuffer clears them once it
        // has created them.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    private int texture(int internalFormat, int format, int type) {
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, field_1482, field_1481, 0, format, type, (ByteBuffer) null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glBindTexture(GL_TEXTURE_2D, 0);
        return texture;
    }
}
