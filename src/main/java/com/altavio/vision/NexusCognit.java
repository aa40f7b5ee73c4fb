/*
 * Holds the features of one segmented object, the type Vision.extractCognits returns as an array.
 * The constructor hands the bounding box, center, area, orientation, eigenvalues, segment image
 * and fits to the Cognit superclass. It keeps the remaining measurements in final fields, along
 * with its own references to the segment image and fits. Getters return the stored arrays
 * themselves, not copies, while getWireImageData copies the wire image into a buffer.
 */
package com.altavio.vision;

import com.altavio.nexway.Cognit;

/**
 * Implementation of the Cognit class.
 *
 */
public class NexusCognit extends com.altavio.nexway.Cognit {

    private final byte[] segImage;
    private final int size;
    private final byte[] wireImage;
    private final Cognit.Fit[] fits;
    private final float perimeter;
    private final float Vxx, Vxy, Vyx, Vyy;
    private final float eccentricity;
    private final float compactness;
    private final float[] centralMoments;
    private final float holesRatio, holesRatioArea;
    private final float[] centralMomentsHoles;
    private final float[] radialProfile;

    public NexusCognit(byte[] segImage, byte[] wireImage, Cognit.Fit[] fits, int size, float minX, float minY, float maxX, float maxY, float centerX, float centerY, float perimeter, float area, float orientation, float Vxx, float Vxy, float Vyx, float Vyy, float eigenValueMin, float eigenValueMax, float eccentricity, float compactness, float[] centralMoments, float holesRatio, float holesRatioArea, float[] centralMomentsHoles, float[] radialProfile)
    {
        // segImage and fits go to super and are also stored here, so the array getters below can
        // return them directly.
        super(segImage, minX, minY, maxX, maxY, centerX, centerY, area, orientation, eigenValueMin, eigenValueMax,fits);
        this.segImage = segImage;
        this.fits = fits;
        this.wireImage = wireImage;
        this.size = size;
        this.perimeter = perimeter;
        this.Vxx = Vxx;
        this.Vxy = Vxy;
        this.Vyx = Vyx;
        this.Vyy = Vyy;
        this.eccentricity = eccentricity;
        this.compactness = compactness;
        this.centralMoments = centralMoments;
        this.holesRatio = holesRatio;
        this.holesRatioArea = holesRatioArea;
        this.centralMomentsHoles = centralMomentsHoles;
        this.radialProfile = radialProfile;
    }

    public float[] getCentralMoments()
    {
        return centralMoments;
    }

    public float[] getCentralMomentsHoles()
    {
        return centralMomentsHoles;
    }

    public float getCompactness()
    {
        return compactness;
    }

    public float getEccentricity()
    {
        return eccentricity;
    }

    public Cognit.Fit[] getFitListArray() {
        return fits;
    }

    public float getHolesRatio()
    {
        return holesRatio;
    }

    public float getHolesRatioArea()
    {
        return holesRatioArea;
    }

    public float getPerimeter()
    {
        return perimeter;
    }

    public float[] getRadialProfile()
    {
        return radialProfile;
    }

    /**
     * Returns the same array held in the field, so writes by the caller change this object's
     * image.
     */
    public byte[] getSegImageArray() {
        return segImage;
    }

    public int getSize()
    {
        return size;
    }

    public float getVxx()
    {
        return Vxx;
    }

    public float getVxy()
    {
        return Vxy;
    }

    public float getVyx()
    {
        return Vyx;
    }

    public float getVyy()
    {
        return Vyy;
    }

    public byte[] getWireImageArray() {
        return wireImage;
    }

    public byte[] getWireImageData(byte[] imageBuf) {
        // A caller buffer at least as long as the wire image is reused. With 64 image bytes, a
        // 100-byte buffer has bytes 0 to 63 overwritten and the rest left unchanged. A null or
        // 32-byte buffer is replaced by a new 64-byte array.
        if ((imageBuf == null) || (imageBuf.length < wireImage.length))
            imageBuf = new byte[wireImage.length];
        System.arraycopy(wireImage, 0, imageBuf, 0, wireImage.length);
        return imageBuf;
    }
}
