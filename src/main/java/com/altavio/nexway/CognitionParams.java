package com.altavio.nexway;

/**
 * Instances of this class contain values for the parameters used by the object
 * recognition engine. See the method descriptions for each parameter for details on
 * what these parameters do.
 */
public class CognitionParams {

  // parameters (all access must be synchronized on "this")
  private boolean brightObjects;
  private float thresholdGain;
  private float redGain;
  private float greenGain;
  private float blueGain;
  private int bgPolyOrder;
  private int minBlobPixels;
  private int maxBlobPixels;
  private float minBlobRatio;
  private int radialBoundarySamples;
  private int maxFits;
  private int fitDisplayGain;

  /**
   * Starts at 1 and is kept nonzero by bumpMod.
   */
  private int mod = 1;
  
  // used by hashCode
  private boolean hashDirty = true;
  /**
   * Valid only while hashDirty is false.
   */
  private int prevHash;
  
  // parameter defaults
  private static final boolean DEFAULT_BRIGHT_OBJECTS = true;
  private static final float DEFAULT_THRESHOLD_GAIN = -0.5f;
  /**
   * Equal to MAX_RGB_GAIN, so the default gains sit at the top of the allowed 0..1 range.
   */
  private static final float DEFAULT_RGB_GAIN = 1.0f;
  private static final int DEFAULT_BG_POLY_ORDER = 0;
  private static final int DEFAULT_MIN_BLOB_PIXELS = 100;
  /**
   * 512*600 = 307200 pixels.
   */
  private static final int DEFAULT_MAX_BLOB_PIXELS = 512*600;
  private static final float DEFAULT_MIN_BLOB_RATIO = 0.0f;
  private static final int DEFAULT_RADIAL_BOUNDARY_SAMPLES = 360;
  private static final int DEFAULT_MAX_FITS = 2;
  private static final int DEFAULT_FIT_DISPLAY_GAIN = 50000;
  
  // parameter minimums
  private static final float MIN_THRESHOLD_GAIN = -10.0f;
  private static final float MIN_RGB_GAIN = 0.0f;
  private static final int MIN_BG_POLY_ORDER = 0;
  private static final int MIN_MIN_BLOB_PIXELS = 0;
  private static final int MIN_MAX_BLOB_PIXELS = 0;
  private static final float MIN_MIN_BLOB_RATIO = 0.0f;
  private static final int MIN_RADIAL_BOUNDARY_SAMPLES = 0;
  private static final int MIN_MAX_FITS = 0;
  private static final int MIN_FIT_DISPLAY_GAIN = 0;

  // parameter maximums
  private static final float MAX_THRESHOLD_GAIN = 10.0f;
  private static final float MAX_RGB_GAIN = 1.0f;
  private static final int MAX_BG_POLY_ORDER = 5;
  private static final int MAX_MIN_BLOB_PIXELS = Integer.MAX_VALUE;
  private static final int MAX_MAX_BLOB_PIXELS = Integer.MAX_VALUE;
  private static final float MAX_MIN_BLOB_RATIO = 1.0f;
  private static final int MAX_RADIAL_BOUNDARY_SAMPLES = Integer.MAX_VALUE;
  private static final int MAX_MAX_FITS = Integer.MAX_VALUE;
  private static final int MAX_FIT_DISPLAY_GAIN = Integer.MAX_VALUE;
  
  /**
   * Class constructor.
   * @param brightObjects whether to find bright or dark objects
   * @param thresholdGain controls blob detection sensitivity
   * @param redRGBGain image preprocessing parameter 
   * @param greenRGBGain image preprocessing parameter 
   * @param blueRGBGain image preprocessing parameter 
   * @param bgPolyOrder flat fielding correction parameter
   * @param minBlobPixels discard blobs smaller than this pixel count
   * @param maxBlobPixels discard blobs larger than this pixel count
   * @param minBlobRatio discard non-diamond-shaped blobs with a width:depth ratio less than this value
   * @param maxFits max number of objects to return
   * @param fitDisplayGain parameter used by the Nexway display code
   * @throws IllegalArgumentException if any of the parameters are out of range
   */
  public CognitionParams(
                         boolean brightObjects,
                         float thresholdGain,
                         float redRGBGain,
                         float greenRGBGain,
                         float blueRGBGain,
                         int bgPolyOrder,
                         int minBlobPixels,
                         int maxBlobPixels,
                         float minBlobRatio,
                         int maxFits,
                         int fitDisplayGain)
    throws IllegalArgumentException {

    // uses the default radial boundary sample count
    this(
         brightObjects,
         thresholdGain,
         redRGBGain,
         greenRGBGain,
         blueRGBGain,
         bgPolyOrder,
         minBlobPixels,
         maxBlobPixels,
         minBlobRatio,
         DEFAULT_RADIAL_BOUNDARY_SAMPLES,
         maxFits,
         fitDisplayGain
         );
  }

  /**
   * Class constructor.
   * @param brightObjects whether to find bright or dark objects
   * @param thresholdGain controls detection sensitivity
   * @param redRGBGain image preprocessing parameter 
   * @param greenRGBGain image preprocessing parameter 
   * @param blueRGBGain image preprocessing parameter 
   * @param bgPolyOrder flat fielding correction parameter
   * @param minBlobPixels discard blobs with less than this number of pixels
   * @param maxBlobPixels discard blobs with more than this number of pixels
   * @param minBlobRatio discard non-diamond-shaped blobs with a width:depth ratio less than this value
   * @param radialBoundarySamples radial boundary refinement parameter
   * @param maxFits max number of objects to return
   * @param fitDisplayGain parameter used by the Nexway display code
   * @throws IllegalArgumentException if any of the parameters are out of range
   */
  private CognitionParams(
                         boolean brightObjects,
                         float thresholdGain,
                         float redRGBGain,
                         float greenRGBGain,
                         float blueRGBGain,
                         int bgPolyOrder,
                         int minBlobPixels,
                         int maxBlobPixels,
                         float minBlobRatio,
                         int radialBoundarySamples,
                         int maxFits,
                         int fitDisplayGain)
    throws IllegalArgumentException {
    // Every argument is range-checked before any field is assigned. A rejected argument throws and
    // no object is produced.
    super();
    
    // NaN fails both the < and > comparisons, so without the explicit isNaN test a NaN would slip
    // through; every float check below follows this pattern.
    if (Float.isNaN(thresholdGain)
        || thresholdGain < MIN_THRESHOLD_GAIN
        || thresholdGain > MAX_THRESHOLD_GAIN) {
      throw new IllegalArgumentException("thresholdGain is out of range: " + thresholdGain);
    }
    if (Float.isNaN(redRGBGain)
        || redRGBGain < MIN_RGB_GAIN
        || redRGBGain > MAX_RGB_GAIN) {
      throw new IllegalArgumentException("redGain is out of range: " + redRGBGain);
    }
    if (Float.isNaN(greenRGBGain)
        || greenRGBGain < MIN_RGB_GAIN
        || greenRGBGain > MAX_RGB_GAIN) {
      throw new IllegalArgumentException("greenGain is out of range: " + greenRGBGain);
    }
    if (Float.isNaN(blueRGBGain)
        || blueRGBGain < MIN_RGB_GAIN
        || blueRGBGain > MAX_RGB_GAIN) {
      throw new IllegalArgumentException("blueGain is out of range: " + blueRGBGain);
    }
    if (bgPolyOrder < MIN_BG_POLY_ORDER
        || bgPolyOrder > MAX_BG_POLY_ORDER) {
      throw new IllegalArgumentException("bgPolyOrder is out of range: " + bgPolyOrder);      
    }
    // For int parameters whose maximum is Integer.MAX_VALUE, only the lower bound can reject. Min
    // and max blob pixels are checked separately; nothing requires minBlobPixels <= maxBlobPixels.
    if (minBlobPixels < MIN_MIN_BLOB_PIXELS
        || minBlobPixels > MAX_MIN_BLOB_PIXELS) {
      throw new IllegalArgumentException("minBlobPixels is out of range: " + minBlobPixels);      
    }
    if (maxBlobPixels < MIN_MAX_BLOB_PIXELS
        || maxBlobPixels > MAX_MAX_BLOB_PIXELS) {
      throw new IllegalArgumentException("maxBlobPixels is out of range: " + maxBlobPixels);      
    }
    if (Float.isNaN(minBlobRatio)
        || minBlobRatio < MIN_MIN_BLOB_RATIO
        || minBlobRatio > MAX_MIN_BLOB_RATIO) {
      throw new IllegalArgumentException("minBlobRatio is out of range: " + minBlobRatio);
    }
    if (radialBoundarySamples < MIN_RADIAL_BOUNDARY_SAMPLES
        || radialBoundarySamples > MAX_RADIAL_BOUNDARY_SAMPLES) {
      throw new IllegalArgumentException("radialBoundarySamples is out of range: " + radialBoundarySamples);
    }
    if (maxFits < MIN_MAX_FITS
        || maxFits > MAX_MAX_FITS) {
      throw new IllegalArgumentException("maxFits is out of range: " + maxFits);
    }
    if (fitDisplayGain < MIN_FIT_DISPLAY_GAIN
        || fitDisplayGain > MAX_FIT_DISPLAY_GAIN) {
      throw new IllegalArgumentException("fitDisplayGain is out of range: " + fitDisplayGain);
    }
    this.brightObjects = brightObjects;
    this.thresholdGain = thresholdGain;
    this.redGain = redRGBGain;
    this.greenGain = greenRGBGain;
    this.blueGain = blueRGBGain;
    this.bgPolyOrder = bgPolyOrder;
    this.minBlobPixels = minBlobPixels;
    this.maxBlobPixels = maxBlobPixels;
    this.minBlobRatio = minBlobRatio;
    this.radialBoundarySamples = radialBoundarySamples;
    this.maxFits = maxFits;
    this.fitDisplayGain = fitDisplayGain;
  }

  /**
   * "Copy constructor."
   * @param rhs source object to base the new one on
   */
  public CognitionParams(CognitionParams rhs) {
    super();
    
    // Only rhs is locked, because the new object is not yet visible to other threads. mod is
    // copied too, so the copy reports the same modification number as the source. hashDirty starts
    // true.
    synchronized(rhs) {
      this.brightObjects = rhs.brightObjects;
      this.thresholdGain = rhs.thresholdGain;
      this.redGain = rhs.redGain;
      this.greenGain = rhs.greenGain;
      this.blueGain = rhs.blueGain;
      this.bgPolyOrder = rhs.bgPolyOrder;
      this.minBlobPixels = rhs.minBlobPixels;
      this.maxBlobPixels = rhs.maxBlobPixels;
      this.minBlobRatio = rhs.minBlobRatio;
      this.radialBoundarySamples = rhs.radialBoundarySamples;
      this.maxFits = rhs.maxFits;
      this.fitDisplayGain = rhs.fitDisplayGain;
      this.mod = rhs.mod;
    }
  }
  
  /**
   * Constructs a new <code>CognitionParams</code> object containing the default values for all the parameters.
   */
  public CognitionParams() {
    super();

    this.brightObjects = DEFAULT_BRIGHT_OBJECTS;
    this.thresholdGain = DEFAULT_THRESHOLD_GAIN;
    this.redGain = DEFAULT_RGB_GAIN;
    this.greenGain = DEFAULT_RGB_GAIN;
    this.blueGain = DEFAULT_RGB_GAIN;
    this.bgPolyOrder = DEFAULT_BG_POLY_ORDER;
    this.minBlobPixels = DEFAULT_MIN_BLOB_PIXELS;
    this.maxBlobPixels = DEFAULT_MAX_BLOB_PIXELS;
    this.minBlobRatio = DEFAULT_MIN_BLOB_RATIO;
    this.radialBoundarySamples = DEFAULT_RADIAL_BOUNDARY_SAMPLES;
    this.maxFits = DEFAULT_MAX_FITS;
    this.fitDisplayGain = DEFAULT_FIT_DISPLAY_GAIN;
  }

  /**
   * Called only from synchronized setters, so it relies on the caller already holding the lock on
   * this. Every field change must pass through here so that the cached hash gets recomputed and
   * readers of mod see the change.
   */
  private void bumpMod() {
    mod++;
    // After passing Integer.MAX_VALUE, mod wraps and counts up through negative values. Zero is
    // skipped so mod stays nonzero, like its starting value of 1.
    if (mod == 0) {      // don't allow our mod number to be zero
      mod = 1;
    }
    hashDirty = true;
  }

  /**
   * Compares the twelve parameters but not mod, so two objects with the same values and different
   * change histories are equal. Copies rhs under its own lock, then compares under the lock on
   * this, so both sides are read as consistent snapshots with only one lock held at a time.
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof CognitionParams)) {
      return false;
    }

    CognitionParams rhs = new CognitionParams((CognitionParams)obj);
    synchronized(this) {
      // Exact == on floats is meaningful here because no stored value can be NaN.
      return this.thresholdGain == rhs.thresholdGain
        && this.redGain == rhs.redGain
        && this.greenGain == rhs.greenGain
        && this.blueGain == rhs.blueGain
        && this.brightObjects == rhs.brightObjects
        && this.bgPolyOrder == rhs.bgPolyOrder
        && this.minBlobPixels == rhs.minBlobPixels
        && this.maxBlobPixels == rhs.maxBlobPixels
        && this.minBlobRatio == rhs.minBlobRatio
        && this.radialBoundarySamples == rhs.radialBoundarySamples
        && this.maxFits == rhs.maxFits
        && this.fitDisplayGain == rhs.fitDisplayGain;
    }
  }
    
  /**
   * Returns the flat fielding correction polynomial order.
   * @return the flat fielding correction polynomial order
   */    
  public final synchronized int getBgPolyOrder() {
    return bgPolyOrder;
  }
  
  /**
   * Returns the blue flat field gain.
   * @return the blue flat field gain
   */  
  public final synchronized float getBlueGain() {
    return blueGain;
  }
  
  /**
   * Returns the bright objects flag.
   * @return the bright objects flag
   */  
  public final synchronized boolean getBrightObjects() {
    return brightObjects;
  }
  
  /**
   * Constructs a new <code>CognitionParams</code> object containing the default values for all the parameters.
   * @return a new <code>CognitionParams</code> object containing the default values for all the parameters
   */
  public static CognitionParams getDefaults() {
    return new CognitionParams();
  }
  
  /**
   * Returns the fit display gain.
   * @return the fit display gain
   */    
  public final synchronized int getFitDisplayGain() {
    return fitDisplayGain;
  }
    
  /**
   * Returns the green flat field gain.
   * @return the green flat field gain
   */  
  public final synchronized float getGreenGain() {
    return greenGain;
  }
  
  /**
   * Returns the maximum allowed blob pixel count. Blobs larger than this are discarded.
   * @return the maximum allowed blob pixel count
   */  
  public final synchronized int getMaxBlobPixels() {
    return maxBlobPixels;
  }

  /**
   * Returns the max fits parameter.
   * @return the max fits parameter
   */      
  public final synchronized int getMaxFits() {
    return maxFits;
  }
  
  /**
   * Returns a <code>CognitionParams</code> object with all the maximum values set.
   * @return a <code>CognitionParams</code> object with all the maximum values set
   */      
  public static CognitionParams getMaximums() {
    // This goes through the private constructor so radialBoundarySamples also takes its maximum.
    // brightObjects has no range, so true is used here and false in getMinimums.
    return new CognitionParams(
        true,
        MAX_THRESHOLD_GAIN,
        MAX_RGB_GAIN,
        MAX_RGB_GAIN,
        MAX_RGB_GAIN,
        MAX_BG_POLY_ORDER,
        MAX_MIN_BLOB_PIXELS,
        MAX_MAX_BLOB_PIXELS,
        MAX_MIN_BLOB_RATIO,
        MAX_RADIAL_BOUNDARY_SAMPLES,
        MAX_MAX_FITS,
        MAX_FIT_DISPLAY_GAIN        
    );
  }

  /**
   * Returns the minimum allowed blob pixel count. Blobs smaller than this are discarded.
   * @return the minimum allowed blob pixel count
   */  
  public final synchronized int getMinBlobPixels() {
    return minBlobPixels;
  }
    
  /**
   * Returns the dropoff ratio parameter for horizontal slices through blob clusters.
   * @return the dropoff ratio parameter for horizontal slices through blob clusters
   */  
  public final synchronized float getMinBlobRatio() {
    return minBlobRatio;
  }
  
  /**
   * Returns a <code>CognitionParams</code> object with all the minimum values set.
   * @return a <code>CognitionParams</code> object with all the minimum values set
   */      
  public static CognitionParams getMinimums() {
    return new CognitionParams(
        false,
        MIN_THRESHOLD_GAIN,
        MIN_RGB_GAIN,
        MIN_RGB_GAIN,
        MIN_RGB_GAIN,
        MIN_BG_POLY_ORDER,
        MIN_MIN_BLOB_PIXELS,
        MIN_MAX_BLOB_PIXELS,
        MIN_MIN_BLOB_RATIO,
        MIN_RADIAL_BOUNDARY_SAMPLES,
        MIN_MAX_FITS,
        MIN_FIT_DISPLAY_GAIN        
    );
  }

  /**
   * Returns the modification number. The mod number is updated by any method that
   * changes a parameter.
   * @return  the modification number
   */ 
  public final synchronized int getMod() {
    // mod changes only when some parameter value really changes, and it is never zero. A caller
    // can save it and compare later to detect edits.
    return mod;
  }
  
  /**
   * Returns the radial boundary sample count.
   * @return the radial boundary sample count
   */      
  private final synchronized int getRadialBoundarySamples() {
    return radialBoundarySamples;
  }
  
  /**
   * Returns the red flat field gain.
   * @return the red flat field gain
   */  
  public final synchronized float getRedGain() {
    return redGain;
  }
  
  /**
   * Returns the threshold gain.
   * @return the threshold gain
   */      
  public final synchronized float getThresholdGain() {
    return thresholdGain;
  }

  /**
   * The cache holds only because every setter that changes a field calls bumpMod, which sets
   * hashDirty. Constructors assign fields directly, but hashDirty starts true, so a new object
   * always computes its hash. mod is not hashed, matching equals.
   */
  public synchronized int hashCode() {
    // the hash is cached and only recomputed after a parameter has changed
    if (!hashDirty) {
      return prevHash;
    }

    final int MULTIPLIER = 37;
    int result = 173;
    
    // true contributes 0 and false contributes 1.
    result = MULTIPLIER * result + (this.brightObjects ? 0 : 1);
    // Floats are hashed by their bit pattern, with 0.0f added so -0.0f hashes like 0.0f. This
    // relies on NaN being rejected everywhere a value is stored.
    result = MULTIPLIER * result + Float.floatToIntBits(this.thresholdGain + 0.0f);
    result = MULTIPLIER * result + Float.floatToIntBits(this.redGain + 0.0f);
    result = MULTIPLIER * result + Float.floatToIntBits(this.greenGain + 0.0f);
    result = MULTIPLIER * result + Float.floatToIntBits(this.blueGain + 0.0f);    
    result = MULTIPLIER * result + this.bgPolyOrder;
    result = MULTIPLIER * result + this.minBlobPixels;
    result = MULTIPLIER * result + this.maxBlobPixels;
    result = MULTIPLIER * result + Float.floatToIntBits(this.minBlobRatio + 0.0f);
    result = MULTIPLIER * result + this.radialBoundarySamples;
    result = MULTIPLIER * result + this.maxFits;
    result = MULTIPLIER * result + this.fitDisplayGain;
    
    prevHash = result;
    hashDirty = false;
    
    return result;
  }
  
  /**
   * Sets all the parameter values in the object.
   * @param rhs the source <code>CognitionParams</code> object to be copied
   */  
  public void setAll(CognitionParams rhs) {
    // rhs is snapshotted under its own lock, then copied while holding the lock on this, so only one
    // lock is held at a time. Going through the setters means each field that actually
    // differs bumps mod once, and equal fields leave it alone. For example, copying from an object
    // that differs in two fields raises mod by 2. The mod of rhs itself is not copied. The values
    // in rhs were stored through range-checked paths, so they satisfy the same ranges.
    rhs = new CognitionParams(rhs);
    synchronized (this) {
      setBrightObjects(rhs.brightObjects);
      setThresholdGain(rhs.thresholdGain);
      setRedGain(rhs.redGain);
      setGreenGain(rhs.greenGain);
      setBlueGain(rhs.blueGain);
      setBgPolyOrder(rhs.bgPolyOrder);
      setMinBlobPixels(rhs.minBlobPixels);
      setMaxBlobPixels(rhs.maxBlobPixels);
      setMinBlobRatio(rhs.minBlobRatio);
      // The setter is private but reachable here, so the sample count follows rhs even though
      // callers have no public way to set it.
      setRadialBoundarySamples(rhs.radialBoundarySamples);
      setMaxFits(rhs.maxFits);
      setFitDisplayGain(rhs.fitDisplayGain);
    }
  }

  /**
   * Sets the flat fielding correction polynomial order.
   * @param bgPolyOrder the flat fielding correction polynomial order
   * @throws IllegalArgumentException if the order is not within the acceptable range.
   */
  public synchronized void setBgPolyOrder(int bgPolyOrder) throws IllegalArgumentException {
    if (bgPolyOrder < MIN_BG_POLY_ORDER
        || bgPolyOrder > MAX_BG_POLY_ORDER) {
      throw new IllegalArgumentException("bgPolyOrder is out of range: " + bgPolyOrder);      
    }
    // The field is assigned and mod bumped only on an actual change. Re-setting the current value
    // leaves mod and the cached hash untouched.
    if (this.bgPolyOrder != bgPolyOrder) {
      this.bgPolyOrder = bgPolyOrder;
      bumpMod();
    }
  }
  
  /**
   * Sets the blue flat field gain.
   * @param gain the blue flat field gain
   * @throws IllegalArgumentException if gain is not a number between
   *    {@value CognitionParams#MIN_RGB_GAIN} and {@value CognitionParams#MAX_RGB_GAIN}.
   */  
  public synchronized void setBlueGain(float gain)  throws IllegalArgumentException {
    if (Float.isNaN(gain)
        || gain < MIN_RGB_GAIN
        || gain > MAX_RGB_GAIN) {
      throw new IllegalArgumentException("blueGain is out of range: " + gain);
    }
    // The comparison is exact, so any float that differs, however slightly, counts as a change and
    // bumps mod.
    if (blueGain != gain) {
      blueGain = gain;
      bumpMod();
    }      
  }
  
  /**
   * Sets the bright objects flag. If true (the default), blob detection looks for light objects
   * against a dark background.
   * @param brightObjects new value for the bright objects flag
   */  
  public synchronized void setBrightObjects(boolean brightObjects) {
    if (this.brightObjects != brightObjects) {
      this.brightObjects = brightObjects;
      bumpMod();
    }
  }
  
  /**
   * Sets the fit display gain.
   * @param gain the fit display gain
   * @throws IllegalArgumentException if gain is not within the acceptable range.
   */    
  public synchronized void setFitDisplayGain(int gain) throws IllegalArgumentException {
    if (gain < MIN_FIT_DISPLAY_GAIN
        || gain > MAX_FIT_DISPLAY_GAIN) {
      throw new IllegalArgumentException("fitDisplayGain is out of range: " + gain);
    }
    if (fitDisplayGain != gain) {
      fitDisplayGain = gain;
      bumpMod();
    }
  }
        
  /**
   * Sets the green flat field gain.
   * @param gain the green flat field gain
   * @throws IllegalArgumentException if gain is not a number between
   *    {@value CognitionParams#MIN_RGB_GAIN} and {@value CognitionParams#MAX_RGB_GAIN}.
   */  
  public synchronized void setGreenGain(float gain)  throws IllegalArgumentException {
    if (Float.isNaN(gain)
        || gain < MIN_RGB_GAIN
        || gain > MAX_RGB_GAIN) {
      throw new IllegalArgumentException("greenGain is out of range: " + gain);
    }
    if (greenGain != gain) {
      greenGain = gain;
      bumpMod();
    }      
  }
  
  /**
   * Sets the maximum allowed blob pixel count. Blobs larger than this are discarded.
   * @param blobSize the maximum allowed blob size
   * @throws IllegalArgumentException if maxBlobPixels is not within the acceptable range.
   */    
  public synchronized void setMaxBlobPixels(int blobSize) throws IllegalArgumentException {
    if (blobSize < MIN_MAX_BLOB_PIXELS
        || blobSize > MAX_MAX_BLOB_PIXELS) {
      throw new IllegalArgumentException("maxBlobPixels is out of range: " + blobSize);      
    }
    if (maxBlobPixels != blobSize) {
      maxBlobPixels = blobSize;
      bumpMod();
    }
  }

  /**
   * Sets the max fits parameter.
   * @param maxFits the max fits parameter
   * @throws IllegalArgumentException if maxFits is not within the acceptable range.
   */       
  public synchronized void setMaxFits(int maxFits) throws IllegalArgumentException {
    if (maxFits < MIN_MAX_FITS
        || maxFits > MAX_MAX_FITS) {
      throw new IllegalArgumentException("maxFits is out of range: " + maxFits);
    }
    if (this.maxFits != maxFits) {
      this.maxFits = maxFits;
      bumpMod();
    }
  }
  
  /**
   * Sets the minimum allowed blob pixel count. Blobs smaller than this are discarded.
   * @param blobSize the minimum blob size
   * @throws IllegalArgumentException if minBlobPixels is not within the acceptable range.
   */      
  public synchronized void setMinBlobPixels(int blobSize) throws IllegalArgumentException {
    if (blobSize < MIN_MIN_BLOB_PIXELS
        || blobSize > MAX_MIN_BLOB_PIXELS) {
      throw new IllegalArgumentException("minBlobPixels is out of range: " + blobSize);      
    }
    if (this.minBlobPixels != blobSize) {
      this.minBlobPixels = blobSize;
      bumpMod();
    }
  }
    
  /**
   * Sets the dropoff ratio parameter for horizontal slices through blob clusters.
   * @param minBlobRatio the dropoff ratio parameter for horizontal slices through blob clusters
   * @throws IllegalArgumentException if minBlobRatio is not within the acceptable range.
   */      
  public synchronized void setMinBlobRatio(float minBlobRatio) throws IllegalArgumentException {
    if (Float.isNaN(minBlobRatio)
        || minBlobRatio < MIN_MIN_BLOB_RATIO
        || minBlobRatio > MAX_MIN_BLOB_RATIO) {
      throw new IllegalArgumentException("minBlobRatio is out of range: " + minBlobRatio);
    }
    if (this.minBlobRatio != minBlobRatio) {
      this.minBlobRatio = minBlobRatio;
      bumpMod();
    }
  }
  
  /**
   * Sets the radial boundary sample count.
   * @param samples the radial boundary sample count
   * @throws IllegalArgumentException if radialBoundarySamples is not within the acceptable range.
   */      
  private synchronized void setRadialBoundarySamples(int samples) throws IllegalArgumentException {
    if (samples < MIN_RADIAL_BOUNDARY_SAMPLES
        || samples > MAX_RADIAL_BOUNDARY_SAMPLES) {
      throw new IllegalArgumentException("radialBoundarySamples is out of range: " + samples);
    }
    if (this.radialBoundarySamples != samples) {
      this.radialBoundarySamples = samples;
      bumpMod();
    }
  }
    
  /**
   * Sets the red flat field gain.
   * @param gain the red flat field gain
   * @throws IllegalArgumentException if gain is not a number between
   *    {@value CognitionParams#MIN_RGB_GAIN} and {@value CognitionParams#MAX_RGB_GAIN}.
   */  
  public synchronized void setRedGain(float gain) throws IllegalArgumentException {
    if (Float.isNaN(gain)
        || gain < MIN_RGB_GAIN
        || gain > MAX_RGB_GAIN) {
      throw new IllegalArgumentException("redGain is out of range: " + gain);
    }
    if (redGain != gain) {
      redGain = gain;
      bumpMod();
    }      
  }
  
  /**
   * Sets the threshold gain.
   * @param gain the threshold gain
   * @throws IllegalArgumentException if gain is not within the acceptable range.
   */    
  public synchronized void setThresholdGain(float gain) throws IllegalArgumentException {
    if (Float.isNaN(gain)
        || gain < MIN_THRESHOLD_GAIN
        || gain > MAX_THRESHOLD_GAIN) {
      throw new IllegalArgumentException("thresholdGain is out of range: " + gain);
    }
    if (thresholdGain != gain) {
      thresholdGain = gain;
      bumpMod();
    }
  }
    
  /**
   * Formats this object to a string.
   * @return string representation of this object's values
   */    
  public synchronized String toString() {
    // Includes mod, unlike equals and hashCode, so two equal objects can print differently.
    return new StringBuffer().
      append("CognitionParams [").
      append("brightObjects=").append(brightObjects).
      append(",").
      append("thresholdGain=").append(thresholdGain).
      append(",").
      append("redGain=").append(redGain).
      append(",").
      append("greenGain=").append(greenGain).
      append(",").
      append("blueGain=").append(blueGain).
      append(",").
      append("bgPolyOrder=").append(bgPolyOrder).
      append(",").
      append("minBlobPixels=").append(minBlobPixels).
      append(",").
      append("maxBlobPixels=").append(maxBlobPixels).
      append(",").
      append("minBlobRatio=").append(minBlobRatio).
      append(",").
      append("radialBoundarySamples=").append(radialBoundarySamples).
      append(",").
      append("maxFits=").append(maxFits).
      append(",").
      append("fitDisplayGain=").append(fitDisplayGain).
      append(",").
      append("mod=").append(mod).
      append("]").
      toString();
  }

}
