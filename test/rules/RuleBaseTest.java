/*
 * Tests RuleBase end to end on real files: rules are generated as sources under src/rules,
 * compiled into bin, then loaded and run as NFAs. It must run from the project root, since every
 * path is relative. Each test sets pkg before writing anything, so the @After hook removes both
 * the source and class trees for that package.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Runs from the project's root; each test uses a rule package of its own. */
public class RuleBaseTest {
	private final RuleBase rb = new RuleBase();
	private String pkg;

	@After
	public void deletePackage() {
		if (pkg == null) return;
		delete(new File("src/rules/" + pkg));
		delete(new File("bin/rules/" + pkg));
	}
	/**
	 * Deletes children before the directory itself. For a plain file or a missing path, listFiles
	 * returns null, so only the single delete runs.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		f.delete();
	}

	@Test(timeout = 60000)
	public void generatedRuleCompilesAndFollowsEveryTransition() throws Exception {
		pkg = "testCompile";
		// For "ev", "42": from {0} to {1, 2}, then \d+ from 1 gives {3}, which is accepting. "goz"
		// matches neither regex, so the state set empties. A third token finds no transitions out
		// of 3, so it fails as well.
		String rule = "0 1 ev\n0 2 ev\n1 3 \\d+\n2 3 göz\n3\n";
		NFA<String> nfa = (NFA<String>) rb.compile(rb.generate(rule, pkg + ".alt", 0));
		assertTrue(nfa.accepts(Arrays.asList("ev", "42")));
		assertTrue(nfa.accepts(Arrays.asList("ev", "göz")));
		assertFalse(nfa.accepts(Arrays.asList("ev")));
		assertFalse(nfa.accepts(Arrays.asList("ev", "goz")));
		assertFalse(nfa.accepts(Arrays.asList("ev", "42", "göz")));
		// javac's output on a broken source outgrows a pipe's buffer and must not stall compile.
		String terms = "0";
		// A hundred undefined names give a hundred errors, so the compiler writes a lot of output.
		for (int i = 0; i < 100; i++) terms += " + missing" + i;
		File broken = new File("src/rules/" + pkg + "/Rule1.java");
		Files.write(broken.toPath(), ("package rules." + pkg + "; class Rule1 { int a = " + terms + "; }")
			.getBytes(StandardCharsets.UTF_8));
		assertNull(rb.compile(broken));
	}

	@Test
	public void malformedRuleLeavesNoSource() {
		pkg = "testMalformed";
		// The line "0 1" has two parts, which is neither a transition nor an accepting state.
		assertNull(rb.generate("0 1 ev\n0 1\n1\n", pkg, 0));
		assertFalse(new File("src/rules/" + pkg + "/Rule0.java").exists());
	}

	@Test
	public void ruleFileGeneratesCompilesAndLoadsItsRules() throws Exception {
		pkg = "testFile";
		File in = File.createTempFile("rules", ".txt");
		in.deleteOnExit();
		// Four "@@" blocks, but only two files are expected: Rule0 holds the "ev" block and Rule1
		// the "göz" block. Text after "#" is dropped, so "1#" still marks state 1 as accepting.
		Files.write(in.toPath(), ("0 1 başlık\n@@\n# comments only\n#\n@@\n0 1 ev # a house\n1\n"
			+ "@@\n0 1 göz\n1#\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(Arrays.asList(new File("src/rules/testFile/Rule0.java"),
			new File("src/rules/testFile/Rule1.java")), rb.generate(in, pkg));
		rb.compileAllRules(new File("src/rules/" + pkg), new File("bin"));
		Vector<NFA<String>> loaded = new Vector<NFA<String>>();
		rb.loadRuleBinaries(loaded, new File("bin/rules/" + pkg), null);
		assertEquals(2, loaded.size());
		assertTrue(loaded.get(0).accepts(Arrays.asList("ev")));
		assertFalse(loaded.get(0).accepts(Arrays.asList("göz")));
		assertTrue(loaded.get(1).accepts(Arrays.asList("göz")));
		assertFalse(loaded.get(1).accepts(Arrays.asList("ev")));
	}

	@Test
	public void rulesLoadInNumericOrder() throws Exception {
		pkg = "testOrder";
		// Generated as 10 then 2. Plain string order would put "Rule10" before "Rule2".
		rb.generate("0\n", pkg, 10);
		rb.generate("0\n", pkg, 2);
		rb.compileAllRules(new File("src/rules/" + pkg), new File("bin"));
		Vector<NFA<String>> loaded = new Vector<NFA<String>>();
		rb.loadRuleBinaries(loaded, new File("bin/rules/" + pkg), null);
		assertEquals("Rule2", loaded.get(0).getClass().getSimpleName());
		assertEquals("Rule10", loaded.get(1).getClass().getSimpleName());
	}

	@Test
	public void startGeneratesTheFiveFinalizerPackages() throws Exception {
		RuleBase.main(new String[0]);
		String missing = "";
		// pkg stays null, so each directory is deleted here. The missing names are collected so a
		// single failure reports all of them.
		for (String name : new String[] {"mamo", "uaabt", "toraks", "degisiklik", "sonuc"}) {
			File dir = new File("src/rules/finalizerRules/" + name);
			if (!new File(dir, "Rule0.java").exists()) missing += name + " ";
			delete(dir);
		}
		assertEquals("", missing);
	}
}
