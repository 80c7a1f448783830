package com.pelratro.mmc;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every layout the code names (R.layout.* in src/main/java, not android.R.layout.*) inflates
 * in the app's theme without an exception.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutTheCodeNamesInflates() throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		Pattern use = Pattern.compile("(?<![\\w.])R\\.layout\\.(\\w+)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher matcher = use.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				while (matcher.find()) {
					names.add(matcher.group(1));
				}
			}
		}
		assertTrue("no layouts found under " + new File("src/main/java").getAbsolutePath(), names.size() > 50);

		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> failed = new ArrayList<String>();
		for (String name : names) {
			try {
				inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false);
			} catch (Exception e) {
				failed.add(name + ": " + e);
			}
		}
		assertEquals(new ArrayList<String>(), failed);
	}
}
