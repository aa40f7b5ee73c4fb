/*
 * Holds one segmented region's measurements in final fields, along with its segmented image bytes
 * and a list of named fit errors. The constructor replaces null arrays with shared empty ones, so
 * every method can rely on non-null arrays. Callers read the array data through copies: getFitList
 * returns a new array, and getSegImageData fills a caller-supplied or new buffer.
 */
package com.altavio.nexway;

/**
 * A segmented region with its bounds, centroid, area, orientation and shape fits.
 */
public class Cognit {

	/**
	 * Zero-length arrays cannot be changed, so one instance of each can be shared by every Cognit
	 * built from null arguments.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	private static final Fit[] EMPTY_FIT_ARRAY = new Fit[0];

	private final byte[] segImage;
	private final float minX;
	private final float minY;
	private final float maxX;
	private final float maxY;
	private final float cenX;
	private final float cenY;
	private final float area;
	private final float angle;
	private final float alpha;
	private final float beta;
	private final Fit[] fits;

	public Cognit(byte[] segImage, float minX, float minY,
			float maxX, float maxY, float cenX, float cenY,
			float area, float angle, float alpha, float beta, Fit[] fits) {
		// The caller's array reference is stored without copying, so later changes the caller
		// makes show through getSegImageData.
		this.segImage = segImage != null ? segImage : EMPTY_BYTE_ARRAY;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.cenX = cenX;
		this.cenY = cenY;
		this.area = area;
		this.angle = angle;
		this.alpha = alpha;
		this.beta = beta;
		this.fits = fits != null ? fits : EMPTY_FIT_ARRAY;
	}

	public float getAlpha() {
		return alpha;
	}

	public float getAngle() {
		return angle;
	}

	public float getArea() {
		return area;
	}

	public float getBeta() {
		return beta;
	}

	public float getCenX() {
		return cenX;
	}

	public float getCenY() {
		return cenY;
	}

	public Fit[] getFitList() {
		// A fresh array on each call stops callers from replacing this cognit's entries, though
		// the Fit objects themselves are shared.
		Fit[] copy = new Fit[fits.length];
		System.arraycopy(fits, 0, copy, 0, fits.length);
		return copy;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMaxY() {
		return maxY;
	}

	public float getMinX() {
		return minX;
	}

	public float getMinY() {
		return minY;
	}

	/**
	 * Copies this cognit's segmented image bytes into a buffer.
	 * @param imgBuf A byte array to copy the image data into.  If null or smaller than the image,
	 *               a new byte array is allocated instead.
	 * @return the buffer holding the image data
	 */
	public byte[] getSegImageData(byte[] imgBuf) {
		// For a 100-byte image, a 128-byte imgBuf gets its first 100 bytes overwritten and its
		// last 28 left as they were, while a 64-byte imgBuf is replaced by a new 100-byte array,
		// so callers must use the returned array.
		if (imgBuf == null || imgBuf.length < segImage.length) {
			imgBuf = new byte[segImage.length];
		}

		System.arraycopy(this.segImage, 0, imgBuf, 0, this.segImage.length);

		return imgBuf;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("Cognit ").append("[minX=").append(this.minX).append(",minY=").append(this.minY)
				.append(",maxX=").append(this.maxX).append(",maxY=").append(this.maxY)
				.append(",cenX=").append(this.cenX).append(",cenY=").append(this.cenY)
				.append(",area=").append(area).append(",angle=").append(this.angle)
				.append(",alpha=").append(this.alpha).append(",beta=").append(this.beta);
		sb.append(",fits={");
		// Fit entries are appended back to back with no separator, for example
		// fits={[name=a,error=0.5][name=b,error=1.0]}; the private Fit fields are reachable
		// because Fit is nested here.
		for (int ii = 0; ii < this.fits.length; ++ii) {
			Fit f = this.fits[ii];
			sb.append("[name=").append(f.name).append(",error=").append(f.error).append(']');
		}
		sb.append("}").append(']');

		return sb.toString();
	}

	/**
	 * Pairs a shape name with its fit error, where a null name is stored as an empty string so
	 * getName and toString never produce null.
	 */
	public static class Fit {

		private final float error;
		private final String name;

		public Fit(String name, float error) {
			this.name = name != null ? name : "";
			this.error = error;
		}

		public float getError() {
			return error;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return new StringBuffer().append("CognitFit [name=").append(this.name)
					.append(",error=").append(this.error).append("]").toString();
		}
	}
}
