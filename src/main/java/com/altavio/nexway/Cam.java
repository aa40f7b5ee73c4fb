/*
 * Declares the view a caller gets of a camera: its cognits, source and segmented image pixels,
 * cognition parameters and image size, plus feed subscriptions. Among its methods, only
 * setCognitionParams and subscribe declare RbxGhostException.
 */
package com.altavio.nexway;

import com.altavio.RbxGhostException;

public interface Cam {

	/**
	 * Feed codes passed as the feed argument to subscribe, unsubscribe and isSubscribed.
	 */
	public static final int SUBSCRIBE_COGNITS = 1;
	public static final int SUBSCRIBE_SOURCE = 2;

	public Cognit[] getCognits();

	public int getCognitsMod();

	public int getRepResponseTimeMs();

	public int getImageHeight();

	public int getImageWidth();

	public NexusConnection getNexusConnection();

	public String getRepLocation();

	public String getRepName();

	public boolean isGhost();

	public int[] getSegmentedImageData(int[] imgBuf);

	public boolean isSubscribed(int feed);

	public int[] getSourceImageData(int[] imgBuf);

	public int getSourceImageMod();

	public String getName();

	public CognitionParams getCognitionParams();

	public int getCognitionParamsMod();

	public void setCognitionParams(CognitionParams c) throws RbxGhostException;

	public void subscribe(int feed, int rate) throws RbxGhostException;

	public void unsubscribe(int feed);
}
