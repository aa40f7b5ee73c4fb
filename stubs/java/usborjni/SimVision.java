/*
 * Stand-in for the native vision routine of the usborJni library (see README, stubs/):
 * stubs/native/usborJni.c hands com.altavio.vision.Vision.extractCognits here; an exception thrown
 * here reaches Java as a VisionException. A plain but real blob finder:
 * a weighted gray image from the colour gains; a background that is the median (order 0) or a
 * least-squares polynomial of the given order; the threshold median + (3 + thresholdGain) robust
 * sigmas (1.4826 MAD) of the residual, so the default -0.5 is about 2.5 sigma and a larger gain is
 * stricter; 8-connected components kept within the pixel limits and the minimum eigenvalue ratio;
 * moments, boundary, holes and the radial profile of each blob; "circle" and "ellipse" fits scored
 * by their normalized radial error. The largest blobs come first, at most maxFits of them.
 */
package usborjni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.altavio.nexway.Cognit;
import com.altavio.vision.NexusCognit;

public class SimVision {
	private static final int GRID = 4;

	public static NexusCognit[] extractCognits(byte[] image, int w, int h, boolean brightObjects, int bgPolyOrder, float thresholdGain,
			float red, float blue, float green, int minPixels, int maxPixels, float minRatio, int radialSamples, float fitDiscrim, int maxFits) {
		if (w <= 0 || h <= 0 || image == null || image.length < w * h * 3)
			throw new IllegalArgumentException("Invalid image: " + w + "x" + h);
		float weights = Math.max(red + green + blue, 1e-6f);
		float[] res = new float[w * h];
		for (int i = 0; i < res.length; i++)
			res[i] = (red * (image[3 * i] & 0xFF) + green * (image[3 * i + 1] & 0xFF) + blue * (image[3 * i + 2] & 0xFF)) / weights;
		subtractBackground(res, w, h, Math.max(0, Math.min(5, bgPolyOrder)));
		if (!brightObjects)
			for (int i = 0; i < res.length; i++)
				res[i] = -res[i];

		float[] sample = subsample(res, w, h);
		float med = median(sample);
		for (int i = 0; i < sample.length; i++)
			sample[i] = Math.abs(sample[i] - med);
		float threshold = med + (3 + thresholdGain) * 1.4826f * median(sample);

		int[] labels = new int[w * h];
		List<int[]> blobs = new ArrayList<int[]>();
		int[] queue = new int[w * h];
		for (int start = 0; start < res.length; start++) {
			if (labels[start] != 0 || res[start] <= threshold)
				continue;
			int label = blobs.size() + 1, n = 0;
			labels[start] = label;
			queue[n++] = start;
			for (int q = 0; q < n; q++) {
				int x = queue[q] % w, y = queue[q] / w;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++) {
						int nx = x + dx, ny = y + dy, j = ny * w + nx;
						if (nx >= 0 && ny >= 0 && nx < w && ny < h && labels[j] == 0 && res[j] > threshold) {
							labels[j] = label;
							queue[n++] = j;
						}
					}
			}
			blobs.add(Arrays.copyOf(queue, n));
		}

		List<NexusCognit> cognits = new ArrayList<NexusCognit>();
		blobs.sort(Comparator.comparingInt((int[] b) -> -b.length));
		for (int b = 0; b < blobs.size() && cognits.size() < maxFits; b++) {
			int[] px = blobs.get(b);
			if (px.length < minPixels || px.length > maxPixels)
				continue;
			float[] m = moments(px, w);
			double[] eig = eigen(m[2], m[3], m[4]);
			if (eig[1] > 0 && eig[0] / eig[1] < minRatio)
				continue;
			cognits.add(cognit(px, labels[px[0]], labels, w, h, m, eig, radialSamples, fitDiscrim));
		}
		return cognits.toArray(new NexusCognit[0]);
	}

	private static float[] subsample(float[] img, int w, int h) {
		float[] s = new float[((w + GRID - 1) / GRID) * ((h + GRID - 1) / GRID)];
		int n = 0;
		for (int y = 0; y < h; y += GRID)
			for (int x = 0; x < w; x += GRID)
				s[n++] = img[y * w + x];
		return s;
	}

	private static float median(float[] values) {
		float[] sorted = values.clone();
		Arrays.sort(sorted);
		return sorted[sorted.length / 2];
	}

	/** Subtracts the median, or a least-squares polynomial of total degree order fitted on a grid. */
	private static void subtractBackground(float[] img, int w, int h, int order) {
		if (order == 0) {
			float med = median(subsample(img, w, h));
			for (int i = 0; i < img.length; i++)
				img[i] -= med;
			return;
		}
		int terms = (order + 1) * (order + 2) / 2;
		double[][] a = new double[terms][terms + 1];
		double[] t = new double[terms];
		for (int y = 0; y < h; y += GRID)
			for (int x = 0; x < w; x += GRID) {
				polyTerms(x, y, w, h, order, t);
				for (int i = 0; i < terms; i++) {
					for (int j = 0; j < terms; j++)
						a[i][j] += t[i] * t[j];
					a[i][terms] += t[i] * img[y * w + x];
				}
			}
		double[] c = solve(a);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				polyTerms(x, y, w, h, order, t);
				double bg = 0;
				for (int i = 0; i < terms; i++)
					bg += c[i] * t[i];
				img[y * w + x] -= bg;
			}
	}

	/** The monomials u^i v^j, i + j <= order, of the pixel's coordinates scaled to -1..1. */
	private static void polyTerms(int x, int y, int w, int h, int order, double[] t) {
		double u = 2.0 * x / w - 1, v = 2.0 * y / h - 1;
		int k = 0;
		for (int d = 0; d <= order; d++)
			for (int j = 0; j <= d; j++)
				t[k++] = Math.pow(u, d - j) * Math.pow(v, j);
	}

	/** Gaussian elimination with partial pivoting of an augmented matrix. */
	private static double[] solve(double[][] a) {
		int n = a.length;
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int r = col + 1; r < n; r++)
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
					pivot = r;
			double[] tmp = a[col];
			a[col] = a[pivot];
			a[pivot] = tmp;
			if (Math.abs(a[col][col]) < 1e-12)
				continue;
			for (int r = 0; r < n; r++) {
				if (r == col)
					continue;
				double f = a[r][col] / a[col][col];
				for (int k = col; k <= n; k++)
					a[r][k] -= f * a[col][k];
			}
		}
		double[] c = new double[n];
		for (int i = 0; i < n; i++)
			c[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : a[i][n] / a[i][i];
		return c;
	}

	/** Centroid x, y, then the central moments mu20, mu11, mu02 (per pixel), mu30, mu21, mu12, mu03. */
	private static float[] moments(int[] px, int w) {
		double sx = 0, sy = 0;
		for (int p : px) {
			sx += p % w;
			sy += p / w;
		}
		double cx = sx / Math.max(1, px.length), cy = sy / Math.max(1, px.length);
		double[] mu = new double[7];
		for (int p : px) {
			double dx = p % w - cx, dy = p / w - cy;
			mu[0] += dx * dx;
			mu[1] += dx * dy;
			mu[2] += dy * dy;
			mu[3] += dx * dx * dx;
			mu[4] += dx * dx * dy;
			mu[5] += dx * dy * dy;
			mu[6] += dy * dy * dy;
		}
		float[] m = new float[9];
		m[0] = (float) cx;
		m[1] = (float) cy;
		for (int i = 0; i < 7; i++)
			m[i + 2] = (float) (mu[i] / Math.max(1, px.length));
		return m;
	}

	/** Eigenvalues (min, max) of the covariance, and the major axis angle. */
	private static double[] eigen(double xx, double xy, double yy) {
		double mean = (xx + yy) / 2, d = Math.sqrt((xx - yy) * (xx - yy) / 4 + xy * xy);
		return new double[] { mean - d, mean + d, 0.5 * Math.atan2(2 * xy, xx - yy) };
	}

	private static NexusCognit cognit(int[] px, int label, int[] labels, int w, int h, float[] m, double[] eig, int samples, float fitDiscrim) {
		byte[] seg = new byte[w * h], wire = new byte[w * h];
		int minX = w, minY = h, maxX = 0, maxY = 0, perimeter = 0;
		for (int p : px) {
			int x = p % w, y = p / w;
			seg[p] = 1;
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
			if (x == 0 || y == 0 || x == w - 1 || y == h - 1 || labels[p - 1] != label || labels[p + 1] != label || labels[p - w] != label
					|| labels[p + w] != label) {
				wire[p] = 1;
				perimeter++;
			}
		}

		// Holes: pixels of the bounding box that are not the blob and not reachable from its edge.
		int bw = maxX - minX + 1, bh = maxY - minY + 1;
		boolean[] outside = new boolean[bw * bh];
		int[] queue = new int[bw * bh];
		int n = 0;
		for (int by = 0; by < bh; by++)
			for (int bx = 0; bx < bw; bx++)
				if ((bx == 0 || by == 0 || bx == bw - 1 || by == bh - 1) && seg[(by + minY) * w + bx + minX] == 0) {
					outside[by * bw + bx] = true;
					queue[n++] = by * bw + bx;
				}
		for (int q = 0; q < n; q++) {
			int bx = queue[q] % bw, by = queue[q] / bw;
			int[][] next = { { bx - 1, by }, { bx + 1, by }, { bx, by - 1 }, { bx, by + 1 } };
			for (int[] c : next)
				if (c[0] >= 0 && c[1] >= 0 && c[0] < bw && c[1] < bh && !outside[c[1] * bw + c[0]] && seg[(c[1] + minY) * w + c[0] + minX] == 0) {
					outside[c[1] * bw + c[0]] = true;
					queue[n++] = c[1] * bw + c[0];
				}
		}
		List<Integer> holes = new ArrayList<Integer>();
		for (int by = 0; by < bh; by++)
			for (int bx = 0; bx < bw; bx++)
				if (!outside[by * bw + bx] && seg[(by + minY) * w + bx + minX] == 0)
					holes.add((by + minY) * w + bx + minX);
		float[] holeMoments = moments(holes.stream().mapToInt(Integer::intValue).toArray(), w);

		// Radial profile: the distance from the centroid to the blob's edge at each angle.
		float[] profile = new float[samples];
		double meanR = 0;
		for (int i = 0; i < samples; i++) {
			double angle = 2 * Math.PI * i / samples, r = 0;
			while (true) {
				int x = (int) Math.round(m[0] + (r + 0.5) * Math.cos(angle)), y = (int) Math.round(m[1] + (r + 0.5) * Math.sin(angle));
				if (x < 0 || y < 0 || x >= w || y >= h || seg[y * w + x] == 0)
					break;
				r += 0.5;
			}
			profile[i] = (float) (r + 0.5);
			meanR += profile[i] / samples;
		}
		double a = 2 * Math.sqrt(Math.max(eig[1], 0)), b = 2 * Math.sqrt(Math.max(eig[0], 0));
		double circle = 0, ellipse = 0;
		for (int i = 0; i < samples; i++) {
			double phi = 2 * Math.PI * i / samples - eig[2];
			double re = a * b / Math.max(1e-9, Math.sqrt(Math.pow(b * Math.cos(phi), 2) + Math.pow(a * Math.sin(phi), 2)));
			circle += Math.pow(profile[i] - meanR, 2) / samples;
			ellipse += Math.pow(profile[i] - re, 2) / samples;
		}
		List<Cognit.Fit> fits = new ArrayList<Cognit.Fit>();
		for (Cognit.Fit fit : new Cognit.Fit[] { new Cognit.Fit("circle", (float) (circle / (meanR * meanR))),
				new Cognit.Fit("ellipse", (float) (ellipse / (meanR * meanR))) })
			if (fit.getError() <= fitDiscrim)
				fits.add(fit);
		fits.sort(Comparator.comparingDouble(Cognit.Fit::getError));

		double cos = Math.cos(eig[2]), sin = Math.sin(eig[2]);
		float area = px.length;
		return new NexusCognit(seg, wire, fits.toArray(new Cognit.Fit[0]), px.length, minX, minY, maxX, maxY, m[0], m[1], perimeter, area,
				(float) eig[2], (float) cos, (float) -sin, (float) sin, (float) cos, (float) eig[0], (float) eig[1],
				(float) Math.sqrt(Math.max(0, 1 - eig[0] / Math.max(eig[1], 1e-9))), (float) (4 * Math.PI * area / Math.max(1, perimeter * perimeter)),
				Arrays.copyOfRange(m, 2, 9), holes.size() / (area + holes.size()), holes.size(), Arrays.copyOfRange(holeMoments, 2, 9), profile);
	}
}
