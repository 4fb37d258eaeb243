/*
 * Plain holder for image bytes together with their size and top-left position.
 */
package com.e1c.mobile;

public class ImageBuffer {
    public byte[] data;
    public short width;
    public short height;
    public short top;
    public short left;
}
