package com.e1c.mobile;

/**
 * Header of a shared screen image: its id (0 = none), size, density and tile format.
 */
public class ImageTarget {
    public short id;
    public short width;
    public short height;
    public short dpi;
    public byte format;

    public ImageTarget() {
    }

    public ImageTarget(short id, short width, short height, short dpi, byte format) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.format = format;
    }
}
