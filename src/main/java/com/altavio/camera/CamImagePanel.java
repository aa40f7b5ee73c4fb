/*
 * Shows a fixed 352×288 camera frame in a Swing panel by turning raw pixel arrays into a
 * BufferedImage, which paintComponent draws at the top-left corner. Some public setters replace
 * the image outright. The others create an image on first use, write new pixels into its raster
 * and request a repaint. Whichever setter creates the image fixes its pixel layout, and later
 * calls keep reusing that same image. imgBytesToInt and the int-based helpers share iDirectBuf,
 * and two helpers back the image directly with a field array, so writes to that array change the
 * image's pixels.
 */
package com.altavio.camera;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

public class CamImagePanel extends JPanel {
 

	/**
	 * Frame size used for every lazily created image and every raster write: 352 × 288 = 101376
	 * pixels.
	 */
	private final int width  = 352;
	private final int height = 288;

	private Image image = null;
	
	
	public CamImagePanel(Image newImage) {
		this();
		setImage(newImage);
	}


	public CamImagePanel() {
		// One packed int per pixel, allocated here because imgBytesToInt writes into it and the
		// int-backed image wraps it.
		iDirectBuf = new int[width*height];
		directBuf = null;
		imgBuf = null;
	}

	/**
	 * Packs each 3-byte group of bmp into one opaque int: the first byte goes to bits 16–23, the
	 * second to 8–15, the third to 0–7, and alpha is forced to 255. It writes into the shared
	 * iDirectBuf and returns that same array, not a copy. The limit length-2 drops a trailing
	 * partial group: 7 bytes give limit 5, so byteNdx takes 0 and 3 and two pixels are written.
	 * More than 101376 groups throws ArrayIndexOutOfBoundsException.
	 */
	public int[] imgBytesToInt(byte[] bmp) {
		int pixelNdx =0, limit = bmp.length-2;
		int [] imageInt = iDirectBuf;
		for(int byteNdx = 0; byteNdx<(limit); byteNdx+=3) {
			imageInt[pixelNdx] = (255 <<24) | 
							 ((bmp[byteNdx+0]&255)<<16) | 
							 ((bmp[byteNdx+1]&255)<< 8) |
							 ((bmp[byteNdx+2]&255)<< 0);
			pixelNdx++;
		}
		return iDirectBuf;
	}


	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) { g.drawImage(image, 0, 0, this); }
	}
	
	
	public void setImage(Image newImage) {
		image = newImage;
		repaint();
	}
	
	
	/**
	 * Creates an int RGB image on the first call; rgb must hold at least 101376 packed ints in row
	 * order.
	 */
	public void setImageData(int[] rgb) {
		if ( image == null ) { 
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		WritableRaster wr = ((BufferedImage)image).getRaster();
		wr.setDataElements(0,0, width, height, rgb);
		repaint();
	}

	



	/**
	 * Three bytes per pixel, so rgb needs at least 304128 entries.
	 */
	public void setImageData(byte[] rgb) {
			setImg_3bgr(rgb);
		repaint();
	}
		
	/**
	 * One gray byte per pixel, so bw needs at least 101376 entries.
	 */
	public void setImageDataBw(byte[] bw) {
			setImg_bw(bw);
		repaint();
	}
	
	
	public void setImageData_junk(byte[] rgb) {
		if ( image == null ) { 
			int[] bandoff = { 0, 1, 2 };
			byte[] buf = new byte[width * height*3];
			DataBuffer dbuf = new DataBufferByte(buf, width * height*3);
			Raster ras = Raster.createInterleavedRaster(
				dbuf, width, height, width * 3, 3, bandoff, null);
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int [] bits = { 8, 8, 8 };
			ColorModel cm = new ComponentColorModel(
					cs, bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

			image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

			imgBuf = buf;
		}
		WritableRaster wr = ((BufferedImage)image).getRaster();
		wr.setDataElements(0,0, width, height, rgb);
		repaint();
	}
	
	private void setImg_3bgr(byte[] rgb) {
		if ( image == null ) { 
			image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		}
		WritableRaster wr = ((BufferedImage)image).getRaster();
		wr.setDataElements(0,0, width, height, rgb);
	}
	private void setImg_bw(byte[] bw) {
		if ( image == null ) { 
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}
		WritableRaster wr = ((BufferedImage)image).getRaster();
		wr.setDataElements(0,0, width, height, bw);
	}
	private void setImg_intrgb_databuf(byte[] rgb) {
		if ( image == null ) { 
			// The image wraps iDirectBuf itself, so the imgBytesToInt call below changes the
			// image's pixels directly with no raster copy; this holds only when this method
			// created the image.
			DataBuffer buffer = new DataBufferInt(iDirectBuf, width * height);
			// These masks match the bit layout imgBytesToInt produces, and the alpha byte falls
			// outside the 24 bits.
			ColorModel colorModel = new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);
			WritableRaster raster = Raster.createPackedRaster(
					buffer, width, height, width, new int[] {0xff0000, 0x00ff00, 0x0000ff}, null);
			image = new BufferedImage(colorModel, raster, false, null);

		}
		imgBytesToInt(rgb);
	}
	private void setImg_intrgb_raster(byte[] rgb) {
		if ( image == null ) { 
			image = new BufferedImage(width, height,  BufferedImage.TYPE_INT_RGB);
		}
		WritableRaster wr = ((BufferedImage)image).getRaster();
		wr.setDataElements(0,0, width, height, imgBytesToInt(rgb));
	}
	/**
	 * setRGB converts each ARGB int through the image's color model; a scansize of width means the
	 * rows lie back to back in the array.
	 */
	private void setImg_intrgb_setrgb(byte[] rgb) {
		if ( image == null ) { 
			image = new BufferedImage(width, height,  BufferedImage.TYPE_INT_RGB);
		}
		((BufferedImage)image).setRGB(0,0, width, height, imgBytesToInt(rgb), 0, width);
	}
	byte[] directBuf;
	byte[] imgBuf;
	private void setImg_my3rgb(byte [] rgb) {
		if ( image == null ) { 
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int [] bits = { 8, 8, 8 };
			int [] bandoff = { 0, 1, 2 };
			ColorModel cm = new ComponentColorModel(
					cs, bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			// Backs the image, so copying into this array below updates the pixels; an rgb longer
			// than 304128 bytes makes System.arraycopy throw.
			directBuf = new byte[width*height*3];
			DataBuffer buffer = new DataBufferByte(directBuf, width*height*3);
			
			WritableRaster raster = Raster.createInterleavedRaster(
					buffer, width, height, width * 3, 3, bandoff, null);
			image = new BufferedImage(cm, raster, false, null);

		}
		System.arraycopy(rgb,0,directBuf,0,rgb.length);
	}
	int [] iDirectBuf;
}
