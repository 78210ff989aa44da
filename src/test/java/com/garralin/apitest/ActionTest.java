/*
 * Exercises ActionHelper.action against canned responses. fetch from TestSupport yields a
 * ResponseBean for a content type and bytes, and failures turns action JSON into ActionBean
 * objects and counts what a fresh GWAssert recorded. Each test compares that count with how many
 * actions ought to fail. Fixture files go into TestSupport's DIR, while saved responses are read
 * from the temp folder under the working directory.
 */
package com.garralin.apitest;

import static com.garralin.apitest.TestSupport.*;
import static org.testng.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.beans.ActionBean;
import com.garralin.apitest.beans.ResponseBean;
import com.garralin.apitest.utils.ActionHelper;
import com.garralin.apitest.utils.GWAssert;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.testng.annotations.Test;

/** Jobs 7-9, 12 and 13: ActionHelper.action on the response HttpHelper.sendRequest returns. */
public class ActionTest {

	static final File TEMP = new File(System.getProperty("user.dir"), "temp");

	static ResponseBean get(String type, String body) throws Exception {
		return fetch(type, body.getBytes("UTF-8"));
	}

	/** Runs the actions on the response and returns how many checks failed. */
	static int failures(ResponseBean response, String... actions) {
		GWAssert gwAssert = new GWAssert();
		// The actions are joined into one JSON array, so a single call runs them in order and one
		// GWAssert collects every failure.
		ActionHelper.action(JSONObject.parseArray("[" + String.join(",", actions) + "]", ActionBean.class), response, gwAssert);
		return gwAssert.getFailCount();
	}

	/**
	 * Emptying temp matters where a test takes the first file found there as the one just saved.
	 */
	static void deleteTemp() {
		if (TEMP.exists())
			for (File file : TEMP.listFiles())
				file.delete();
		TEMP.delete();
	}

	/** A 10 pixels high PNG, red left of split and blue from there on. */
	static byte[] png(int width, int split) throws Exception {
		// A split equal to the width gives an all-red image and a split of 0 an all-blue one;
		// png(20, 20) is 20 wide and still 10 high.
		BufferedImage image = new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < 10; y++)
				image.setRGB(x, y, (x < split ? Color.RED : Color.BLUE).getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static String file(String name, byte[] content) throws Exception {
		DIR.mkdirs();
		File file = new File(DIR, name);
		Files.write(file.toPath(), content);
		return file.getPath();
	}

	/** Job 7: each kind of verify passes on a match and fails on a mismatch; numbers compare as numbers. */
	@Test
	public void verifiesResponses() throws Exception {
		// The text is 18 characters, so responsesize 18 passes and 17 fails.
		String text = "{\"n\":10,\"s\":\"abc\"}";
		ResponseBean json = get("application/json", text);
		// $.n holds 10, which is matched here by the text 10.0.
		assertEquals(failures(json, action("verify", "jsonpath", "$.n", "10.0"), action("verify", "contain", "", "abc"),
				action("verify", "regular", "n.:[0-9]+", ""), action("verify", "equals", "", text),
				action("verify", "responsecode", "", "200"), action("verify", "responsesize", "", "18")), 0);
		// Each of the six checks is given a mismatching value, so all six fail.
		assertEquals(failures(json, action("verify", "jsonpath", "$.s", "abd"), action("verify", "contain", "", "zzz"),
				action("verify", "regular", "q[0-9]", ""), action("verify", "equals", "", "abc"),
				action("verify", "responsecode", "", "404"), action("verify", "responsesize", "", "17")), 6);
		ResponseBean html = get("text/html", "<html><body><a href=\"/x\">link</a></body></html>");
		assertEquals(failures(html, action("verify", "xpath", "//a", "link", "attribute", "text"),
				action("verify", "xpath", "//a", "/x", "attribute", "href")), 0);
		assertEquals(failures(html, action("verify", "xpath", "//a", "other", "attribute", "text"),
				action("verify", "xpath", "//b", "link", "attribute", "text")), 2);
	}

	/** Job 8: stringfile, file and filelength; a mismatch keeps the actual file beside the expected one. */
	@Test
	public void verifiesAgainstFiles() throws Exception {
		// The 7-byte same.txt matches the response content; the 8-byte other.txt differs in both
		// content and length.
		String same = file("same.txt", "content".getBytes());
		String other = file("other.txt", "changed!".getBytes());
		File actual = new File(DIR, "other_actual.txt");
		actual.delete();
		// Leftovers from earlier runs are removed, so the checks below see only what this test
		// writes.
		deleteTemp();
		ResponseBean text = get("text/plain", "content");
		assertEquals(failures(text, action("verify", "stringfile", "", same)), 0);
		assertEquals(failures(text, action("verify", "stringfile", "", other)), 1);
		ResponseBean file = get("application/octet-stream", "content");
		assertEquals(failures(file, action("verify", "file", "", same), action("verify", "filelength", "", "7"),
				action("verify", "filelength", "", same)), 0);
		assertEquals(failures(file, action("verify", "file", "", other)), 1);
		// The failed file check left other_actual.txt beside other.txt, holding the response.
		assertEquals(new String(Files.readAllBytes(actual.toPath())), "content");
		actual.delete();
		// Both length checks fail, 8 bytes against 7 and other.txt's 8 bytes against 7, and the
		// actual file reappears after the deletion above.
		assertEquals(failures(file, action("verify", "filelength", "", "8"), action("verify", "filelength", "", other)), 2);
		assertTrue(actual.exists());
	}

	/** Job 9: image compares colour histograms (across sizes), image_px pixels; the threshold comes from conditioncontent, 0.98 when left out. */
	@Test
	public void comparesImages() throws Exception {
		ResponseBean red = fetch("image/png", png(10, 10));
		// All images are 10 high: same is all red and 10 wide, larger is all red and 20 wide, half
		// is red only in its left 5 columns, and blue has no red.
		String same = file("red.png", png(10, 10)), larger = file("red20.png", png(20, 20)), half = file("half.png", png(10, 5));
		String blue = file("blue.png", png(10, 0));
		// Traced with histogram intersection and pixel ratio: same scores 1 either way, larger has
		// the same colour distribution, and half scores 0.5 on both measures, which is above the
		// 0.4 given.
		assertEquals(failures(red, action("verify", "image", null, same), action("verify", "image_px", "", same),
				action("verify", "image", "", larger), action("verify", "image", "0.4", half), action("verify", "image_px", "0.4", half)), 0);
		// image_px scores larger 0 because the sizes differ, half's 0.5 is under the 0.98 default,
		// and red and blue share no colour bin, so even 0.1 fails.
		assertEquals(failures(red, action("verify", "image_px", "", larger), action("verify", "image", "", half),
				action("verify", "image_px", "", half), action("verify", "image", "0.1", blue)), 4);
	}

	/** Job 12: wait N seconds; wait saveimg stores the response's base64 image under temp/. */
	@Test
	public void waits() throws Exception {
		long start = System.currentTimeMillis();
		// The saved name comes from uniqueTaskId and serviceId, as the t1_s1.png read below shows.
		ResponseBean image = get("application/json", "{\"Results\":[{\"serviceId\":\"s1\",\"uniqueTaskId\":\"t1\",\"image\":{\"imgData\":\"data:image/png;base64,"
				+ Base64.getEncoder().encodeToString(png(10, 10)) + "\"}}]}");
		deleteTemp();
		assertEquals(failures(image, action("wait", "", "", "1"), action("wait", "", "", "saveimg")), 0);
		// Measured from before the actions ran, so the one-second wait must really have taken
		// place.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(ImageIO.read(new File(TEMP, "t1_s1.png")).getWidth(), 10);
	}

	/** Job 13: custom savebase64toimage and savecontent4file. */
	@Test
	public void customActionsSaveFiles() throws Exception {
		File folder = new File(DIR, "saved");
		ResponseBean image = get("application/json", "{\"img\":{\"imgData\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png(10, 10)) + "\"}}");
		// conditioncontent joins the JSONPath of the image object and the target folder with |.
		assertEquals(failures(image, action("custom", "savebase64toimage", "$.img|" + folder, "")), 0);
		assertTrue(folder.listFiles()[0].getName().endsWith(".png"));
		deleteTemp();
		assertEquals(failures(get("text/plain", "saved text"), action("custom", "savecontent4file", "", "")), 0);
		// With temp emptied above, the only file there is the one just saved.
		assertEquals(new String(Files.readAllBytes(TEMP.listFiles()[0].toPath())), "saved text");
	}

	/** Unknown actiontypes and verify types are passed over; unknown save or custom types, saves that find nothing, unreadable images and null values fail. */
	@Test
	public void errorPaths() throws Exception {
		ResponseBean html = get("text/html", "<html><body><a href=\"/x\">link</a></body></html>");
		assertEquals(failures(html, action("nothing", "", "", ""), action("verify", "nothing", "", "")), 0);
		assertEquals(failures(html, action("save", "nothing", "", ""), action("custom", "nothing", "", "")), 2);
		// Each save looks for something the page lacks and names the variable v, and every one of
		// them counts as a failure.
		assertEquals(failures(html, action("save", "jsonpath", "$.none", "", "varname", "v"), action("save", "regular", "zz+", "", "varname", "v"),
				action("save", "header", "X-None", "", "varname", "v"), action("save", "xpath", "//b", "", "varname", "v", "attribute", "text")), 4);
		// ImageIO can't decode this text file, so both image checks record a failure instead of
		// throwing.
		assertEquals(failures(html, action("verify", "image", "", file("bad.png", "not an image".getBytes())),
				action("verify", "image_px", "", file("bad.png", "not an image".getBytes()))), 2);
		GWAssert gwAssert = new GWAssert();
		// GWAssert also records failures from direct calls, here a null value.
		gwAssert.assertNotNull(null, "null");
		assertEquals(gwAssert.getFailCount(), 1);
	}
}
