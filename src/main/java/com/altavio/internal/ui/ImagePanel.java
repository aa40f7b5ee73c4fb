/*
 * Swing panel that paints a BufferedImage at its top-left inside the border insets and sizes
 * itself to exactly the image plus those insets. The setters copy raw pixel arrays into the image.
 * When the size or type differs, they first replace it with a new image and revalidate so the
 * layout picks up the new size, and each call ends with a repaint.
 */
package com.altavio.internal.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel {
   protected BufferedImage image;
   private Insets insets = new Insets(0, 0, 0, 0);

   public ImagePanel(BufferedImage bufImg) {
      super();
      image = bufImg;
   }

   public ImagePanel(int width, int height, int type) {
      this(new BufferedImage(width, height, type));
   }

   public ImagePanel() {
      this(null);
   }
   
   public int getImageHeight() {
      return image == null ? 0 : image.getHeight();
   }

   public int getImageWidth() {
      return image == null ? 0 : image.getWidth();
   }

   /**
    * Example: a 352x288 image with 2-pixel insets on every side gives 356x292; with no image, a
    * 10x10 placeholder area is used. The preferred size is the same value.
    */
   public Dimension getMinimumSize() {
      insets = getInsets(insets);
      Dimension d = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
      if (image != null) {
         d.width += image.getWidth();
         d.height += image.getHeight();
      } else {
         d.width += 10;
         d.height += 10;
      }
      return d;
   }

   public Dimension getPreferredSize() {
      return getMinimumSize();
   }

   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (image != null) {
         insets = getInsets(insets);
         g.drawImage(image, insets.left, insets.top, this);
      }
   }

   public void setGrayImageData(byte[] grayImg, int width, int height) {
      if (image == null || image.getWidth() != width || image.getHeight() != height
            || image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
         image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
         revalidate();
      }
      // Takes one byte per pixel, so grayImg needs at least width*height elements.
      image.getRaster().setDataElements(0, 0, width, height, grayImg);
      repaint();
   }

   /**
    * Accepts null, which falls back to the 10x10 placeholder size.
    */
   public void setImage(BufferedImage bufImg) {
      image = bufImg;

      revalidate();
      repaint();
   }

   public void setRgbImageData(int[] rgbImg, int width, int height) {
      if (image == null || image.getWidth() != width || image.getHeight() != height
            || image.getType() != BufferedImage.TYPE_INT_RGB) {
         image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
         revalidate();
      }
      // Each int is one pixel in 0xRRGGBB form; at least width*height elements are needed.
      image.getRaster().setDataElements(0, 0, width, height, rgbImg);
      repaint();
   }

   public void setRgbImageData(byte[] rgbImg, int width, int height) {
      if (image == null || image.getWidth() != width || image.getHeight() != height
            || image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
         image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
         revalidate();
      }
      // Takes three bytes per pixel in blue, green, red order, so at least width*height*3 bytes
      // are needed.
      image.getRaster().setDataElements(0, 0, width, height, rgbImg);
      repaint();
   }
}
