/*
 * Runs the Nexus's camera jobs in name order against a single Nexus started once. Before the
 * start, saved settings for SIMCAM-0001 are written into the temporary folder that is handed to
 * NexusFixture.start. The jobs share camera state: job3 raises Cam1's minimum blob size, job3b
 * sets it back to 100, and job4 sets Cam1's bandwidth to 8. job6 then shuts the Nexus down and
 * checks that those values were saved. grab attaches a CamAdapter to receive one processed frame
 * directly, alongside the viewers that draw the same data.
 */
package com.altavio.nexus;

import static com.altavio.nexus.NexusFixture.await;
import static com.altavio.nexus.NexusFixture.button;
import static com.altavio.nexus.NexusFixture.edt;
import static com.altavio.nexus.NexusFixture.greenPixels;
import static com.altavio.nexus.NexusFixture.paint;
import static com.altavio.nexus.NexusFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altavio.camera.Cam;
import com.altavio.camera.CamAdapter;
import com.altavio.camera.CamConfigFiles;
import com.altavio.camera.CamManager;
import com.altavio.internal.ui.AbstractCognitFrame;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.nexus.NexusFixture.Client;
import com.altavio.nexway.CognitionParams;
import com.altavio.vision.NexusCognit;
import com.altavio.vision.NexusCognitionParams;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The Nexus's camera jobs, against the simulated cameras of the usborJni stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NexusCameraTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static NexusFrame frame;
	private static File camConfig;

	@BeforeClass
	public static void startNexus() throws Exception {
		camConfig = new File(tmp.getRoot(), "last.rbxCamConfig");
		// The saved settings give a USB bandwidth of 4 and a minimum of 150 blob pixels; job4
		// expects Cam1 to come up with bandwidth 4.
		CamConfigFiles.write(camConfig, "SIMCAM-0001", 4, 150);
		frame = NexusFixture.start(tmp.getRoot());
		await("two cameras", () -> CamManager.get().getCamCount() == 2);
	}

	private static Cam cam(String name) throws Exception {
		Cam cam = CamManager.get().getCamByName(name);
		edt(() -> {
			// Selecting the camera in Detected Devices, scrolled into view, makes the Nexus's tabs
			// act on it.
			frame.pnlMaint.lstUsbor.setSelectedValue(cam, true);
			return null;
		});
		return cam;
	}

	private static Frame window(String title) throws Exception {
		return NexusFixture.window(title, f -> title.equals(f.getTitle()));
	}

	@Test
	public void job1_camerasAreListedWithTheirHealth() throws Exception {
		cam("Cam1");
		await("Cam2 in Detected Devices", () -> edt(() -> {
			for (int i = 0; i < frame.pnlMaint.lstUsbor.getModel().getSize(); i++)
				if (frame.pnlMaint.lstUsbor.getModel().getElementAt(i).toString().equals("Cam2"))
					return true;
			return false;
		}));
		assertTrue(texts(frame.pnlMaint.pnlInfo).contains("OK"));
	}

	@Test
	public void job2_sourceViewerShowsLiveFrames() throws Exception {
		cam("Cam1");
		NexusFixture.click(button(frame.pnlMaint.pnlCamera, "Source Viewer"));
		Frame viewer = window("Cam1 : Source");
		BufferedImage first = paint(viewer);
		await("the disc to move", () -> {
			BufferedImage now = paint(viewer);
			// Every second pixel in each direction is compared on the low byte of its RGB value,
			// the blue channel; a change above 100 at any of them counts as the disc having moved.
			for (int y = 0; y < now.getHeight(); y += 2)
				for (int x = 0; x < now.getWidth(); x += 2)
					if (Math.abs((now.getRGB(x, y) & 0xFF) - (first.getRGB(x, y) & 0xFF)) > 100)
						return true;
			return false;
		});
		edt(() -> {
			viewer.setVisible(false);
			return null;
		});
	}

	@Test
	public void job3_cognitsViewerShowsBlobsAndAppliesParameters() throws Exception {
		cam("Cam1");
		NexusFixture.click(button(frame.pnlMaint.pnlCamera, "Cognits Viewer"));
		AbstractCognitFrame viewer = (AbstractCognitFrame) window("Cam1 : Cognits");
		// More than 300 green pixels means the viewer is drawing a cognit.
		await("a green disc", () -> greenPixels(paint(viewer)) > 300);

		edt(() -> {
			CognitionParams cp = viewer.getLocalCognitionParams();
			// A minimum of 1000 blob pixels, once applied, must reach the camera's own parameters
			// and leave nothing green to draw.
			cp.setMinBlobPixels(1000);
			viewer.setLocalCognitionParams(cp);
			viewer.setCognitionParamsVisible(true);
			return null;
		});
		NexusFixture.click(button(viewer, "Apply Local Parameters (F9)"));
		assertEquals(1000, CamManager.get().getCamByName("Cam1").getVisionParams().getMinBlobPixels());
		await("no cognit", () -> greenPixels(paint(viewer)) == 0);
		edt(() -> {
			viewer.setVisible(false);
			return null;
		});
	}

	/** Waits for one frame and its cognits from the camera, as the Nexus's viewers get them. */
	private static Object[] grab(Cam cam) throws Exception {
		BlockingQueue<Object[]> frames = new ArrayBlockingQueue<Object[]>(10);
		CamAdapter adapter = new CamAdapter(true, 1, true, 1, false) {
			protected void imageProcessed(Cam src, int imgMod, byte[] rgb, NexusCognit[] cognits, NexusCognitionParams cp, XmlMsgBuilder xml) {
				// Only frames that carry both the image and its cognits are kept; offer drops a
				// frame when the queue of 10 is full instead of blocking the caller.
				if (rgb != null && cognits != null)
					frames.offer(new Object[] { rgb, cognits });
			}

			protected void exceptionOccurred(Cam src, Exception ex) {
			}
		};
		cam.addCamAdapter(adapter);
		try {
			// poll returns null once TIMEOUT_MS passes without a frame, and the assertion then
			// fails.
			Object[] frame = frames.poll(NexusFixture.TIMEOUT_MS, TimeUnit.MILLISECONDS);
			assertTrue(frame != null);
			return frame;
		} finally {
			// The adapter is removed in every case, so it stops collecting frames after the wait.
			cam.removeCamAdapter(adapter);
		}
	}

	@Test
	public void job3b_aDiscIsOneRoundCognitUnlessExcluded() throws Exception {
		Cam cam = CamManager.get().getCamByName("Cam1");
		NexusCognitionParams cp = cam.getVisionParams();
		cp.setMinBlobPixels(100);
		cam.setVisionParameters(cp);
		Object[] frame = grab(cam);
		byte[] rgb = (byte[]) frame[0];
		NexusCognit[] cognits = (NexusCognit[]) frame[1];

		double sx = 0, sy = 0, n = 0;
		// Each pixel is three bytes in a 352-pixel-wide image. Every pixel whose first byte is
		// above 150 adds its column i % 352 and its row i / 352. sx / n and sy / n then give the
		// bright area's centroid and n gives its area, which the single cognit must match to
		// within 0.5 pixel and 1 pixel of area.
		for (int i = 0; i < rgb.length / 3; i++)
			if ((rgb[3 * i] & 0xFF) > 150) {
				sx += i % 352;
				sy += i / 352;
				n++;
			}
		assertEquals(1, cognits.length);
		assertEquals(sx / n, cognits[0].getCenX(), 0.5);
		assertEquals(sy / n, cognits[0].getCenY(), 0.5);
		assertEquals(n, cognits[0].getArea(), 1);
		assertEquals("circle", cognits[0].getFitList()[0].getName());
		assertTrue(cognits[0].getFitList()[0].getError() < 0.005f);

		// A minimum of twice the disc's area excludes it and leaves no cognits; the minimum then
		// goes back to 100, the value job6 expects to be saved for Cam1.
		cp.setMinBlobPixels((int) n * 2);
		cam.setVisionParameters(cp);
		assertEquals(0, ((NexusCognit[]) grab(cam)[1]).length);
		cp.setMinBlobPixels(100);
		cam.setVisionParameters(cp);
	}

	@Test
	public void job3c_theViewerPaintsEachBlobWhole() throws Exception {
		Cam cam = cam("Cam2");
		NexusCognit[] cognits = (NexusCognit[]) grab(cam)[1];
		// The disc on the left stands still; the ellipse, first and selected, is boxed on the right.
		NexusCognit disc = cognits[1].getCenX() < cognits[0].getCenX() ? cognits[1] : cognits[0];
		NexusFixture.click(button(frame.pnlMaint.pnlCamera, "Cognits Viewer"));
		Frame viewer = window("Cam2 : Cognits");
		// The left 180 by 400 pixels of the painted viewer must hold exactly the disc's area in
		// green, meaning the blob is painted whole.
		await("the whole disc", () -> greenPixels(paint(viewer).getSubimage(0, 0, 180, 400)) == (int) disc.getArea());
		edt(() -> {
			viewer.setVisible(false);
			return null;
		});
	}

	@Test
	public void job4_bandwidthAndParametersAreSavedAndRestored() throws Exception {
		Cam cam1 = cam("Cam1");
		assertEquals(4, cam1.getUsbBandwidth());
		edt(() -> {
			// The camera tab's spinner sets the bandwidth on the camera itself; job6 expects 8 to
			// be saved.
			NexusFixture.find(frame.pnlMaint.pnlCamera, javax.swing.JSpinner.class).setValue(8);
			return null;
		});
		assertEquals(8, cam1.getUsbBandwidth());
	}

	@Test
	public void job5_servesCamerasToClients() throws Exception {
		try (Client nexus = new Client(); Client client = new Client()) {
			nexus.open("nexus");
			// A client opened as nexus is sent the list of both cameras.
			nexus.await("<camList><numCams>2</numCams><camera name=\"Cam1\"/><camera name=\"Cam2\"/></camList>");

			client.open("camera camName=\"Cam2\"");
			client.send("<msg id=\"2\"><identifyCam/></msg>");
			client.await("<identifyCam><name>Cam2</name></identifyCam></msg><msg id=\"2\"><OK/></msg>");
			client.send("<msg id=\"3\"><refreshCam/></msg>");
			client.await("<vHb width=\"352\" height=\"288\" imageMod=\"\\d+\"><cognitionParams>.*?<minBlobPixels>100</minBlobPixels>");
			client.send("<msg id=\"4\"><subscribe type=\"source\" interval=\"1\"/></msg>");
			// 352 by 288 pixels at three bytes each make 304128 bytes, so exactly that many
			// characters must sit between the tags.
			client.await("<rgb24ImageBinary>.{304128}</rgb24ImageBinary></vHb></msg>");
			client.send("<msg id=\"5\"><subscribe type=\"cognits\" interval=\"1\"/></msg><msg id=\"6\"><unsubscribe type=\"source\"/></msg>");
			// After switching to cognits and dropping the source image, Cam2 reports two cognits,
			// with a circle fit among them.
			client.await("<numCognits>2</numCognits><cognit>.*?<fit name=\"circle\"");
			client.send("<msg id=\"7\"><setCognitionParams><brightObjects>true</brightObjects><thresholdGain>-0.5</thresholdGain>"
					+ "<redGain>0.0</redGain><greenGain>1.0</greenGain><blueGain>1.0</blueGain><bgPolyOrder>1</bgPolyOrder>"
					+ "<minBlobPixels>150</minBlobPixels><maxBlobPixels>307200</maxBlobPixels><minBlobRatio>0.0</minBlobRatio>"
					+ "<maxFits>2</maxFits><fitDisplayGain>50000</fitDisplayGain></setCognitionParams></msg>");
			client.await("<msg id=\"7\"><OK/></msg>");
			// The lookahead keeps the match inside the single cognit up to its first fit, which
			// must be an ellipse once red gain is 0.
			client.await("<redGain>0.0</redGain>.*?<numCognits>1</numCognits><cognit>(?:(?!<fit).)*<fit name=\"ellipse\"");
			// An out-of-range value is refused as a bad number, and the connection goes on.
			client.send("<msg id=\"8\"><setCognitionParams><thresholdGain>20.0</thresholdGain></setCognitionParams></msg>");
			client.await("<msg id=\"8\"><err ern=\"102\" ermp=\"\\d+\" ert=\"20.0\"");
			client.send("<msg id=\"9\"><unsubscribe type=\"cognits\"/></msg>");
			client.await("<msg id=\"9\"><OK/></msg>");
			// The refused value leaves the threshold gain at -0.5, as set by message 7.
			assertEquals(-0.5f, CamManager.get().getCamByName("Cam2").getVisionParams().getThresholdGain(), 0f);
		}
	}

	@Test
	public void job6_settingsAreWrittenOnExit() throws Exception {
		// Shutting down writes the camera settings; read returns name, bandwidth and minimum blob
		// pixels, so Cam1 must have kept 8 from job4 and 100 from job3b.
		Nexus.get().shutdown();
		assertEquals("Cam1 8 100", CamConfigFiles.read(camConfig, "SIMCAM-0001"));
	}
}
