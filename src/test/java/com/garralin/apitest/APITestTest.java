/*
 * Runs small collections end to end through TestSupport.run and checks both the TestNG outcome and
 * the HTML report written under report/<job>/<environment>. Each item's verify actions decide
 * whether it counts as passed or failed.
 */
package com.garralin.apitest;

import static com.garralin.apitest.TestSupport.*;
import static org.testng.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;

public class APITestTest {

	/**
	 * A url object whose raw text points at /echo under the {{base}} reference, in the
	 * single-quoted JSON the helpers accept.
	 */
	static final String ECHO = "{'raw':'{{base}}/echo'}";

	/** Job 1: a passing and a failing request end as TestNG results, and the report is written. */
	@Test
	public void runsCollectionAndWritesReport() throws Exception {
		// Old reports are removed first, so exactly one file is found after the run.
		File reportDir = new File("report/job1/job1env");
		if (reportDir.exists())
			for (File f : reportDir.listFiles())
				f.delete();
		// The first item checks only for status 200. The echo reports the GET it received, so
		// expecting POST at $.method makes the second item fail.
		TestListenerAdapter result = run("job1", env("job1env", ""),
				item("pass", "", "GET", ECHO, "[]", null, "[{'actiontype':'verify','conditiontype':'responsecode','expectresult':'200'}]"),
				item("fail", "", "GET", ECHO, "[]", null, "[{'actiontype':'verify','conditiontype':'jsonpath','conditioncontent':'$.method','expectresult':'POST'}]"));
		assertEquals(result.getPassedTests().size(), 1);
		assertEquals(result.getFailedTests().size(), 1);
		File[] reports = reportDir.listFiles();
		assertEquals(reports.length, 1);
		String html = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("pass") && html.contains("fail") && html.contains("../../css/request.png"));
	}

	/** Job 1: each request sits under its own folder in the report, also after a request of the parent folder; desc may be left out. */
	@Test
	public void reportNestsRequestsUnderTheirFolders() throws Exception {
		String check = "[{'actiontype':'verify','conditiontype':'responsecode','expectresult':'200'}]";
		// Folder b appears twice with the top-level c2 between them, and c2's desc key is removed.
		TestListenerAdapter result = run("nodes", env("nodesenv", ""), "{'name':'b','item':[" + item("c1", "", "GET", ECHO, "[]", null, check) + "]}",
				item("c2", "", "GET", ECHO, "[]", null, check).replace("'desc':'',", ""), "{'name':'b','item':[" + item("c3", "", "GET", ECHO, "[]", null, check) + "]}");
		assertEquals(result.getPassedTests().size(), 3);
		File[] reports = new File("report/nodes/nodesenv").listFiles();
		// This folder isn't cleared and listFiles has no set order, so sorting fixes which file is
		// read: the last one by name.
		java.util.Arrays.sort(reports);
		String html = new String(Files.readAllBytes(reports[reports.length - 1].toPath()), StandardCharsets.UTF_8);
		for (String name : new String[] { "c1", "c3" }) {
			String before = html.substring(0, html.indexOf("/>" + name + "</h5>"));
			// The nearest node list item opened before each name's heading must be level-2, that
			// is, nested inside folder b. This holds for c3 too, which follows a top-level item.
			assertTrue(before.substring(before.lastIndexOf("<li class=\"node")).startsWith("<li class=\"node level-2"), name);
		}
	}
}
