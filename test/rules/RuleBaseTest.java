package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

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
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		f.delete();
	}

	@Test
	public void generatedRuleCompilesAndFollowsEveryTransition() throws Exception {
		pkg = "testCompile";
		String rule = "0 1 ev\n0 2 ev\n1 3 \\d+\n2 3 göz\n3\n";
		NFA<String> nfa = (NFA<String>) rb.compile(rb.generate(rule, pkg, 0));
		assertTrue(nfa.accepts(Arrays.asList("ev", "42")));
		assertTrue(nfa.accepts(Arrays.asList("ev", "göz")));
		assertFalse(nfa.accepts(Arrays.asList("ev")));
		assertFalse(nfa.accepts(Arrays.asList("ev", "goz")));
		assertFalse(nfa.accepts(Arrays.asList("ev", "42", "göz")));
	}

	@Test
	public void malformedRuleLeavesNoSource() {
		pkg = "testMalformed";
		File out = rb.generate("0 1 ev\n0 1\n1\n", pkg, 0);
		assertEquals("Rule0.java", out.getName());
		assertFalse(out.exists());
	}
}
