package com.e1c.mobile;

public class ImageBuffer {
    public byte[] pixels;
    public short width;
    public short height;
}
