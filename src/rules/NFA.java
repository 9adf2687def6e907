package rules;

import arac.zivir.Tuple;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A nondeterministic finite automaton over a sequence of tokens; state 0 is the start state.
 * A token takes a transition when its text matches the transition's regex as a whole.
 */
public abstract class NFA<T> {
	/** For each state, its transitions as (target state, regex). */
	private final Map<Integer, List<Tuple<Integer, Pattern>>> transitions =
		new HashMap<Integer, List<Tuple<Integer, Pattern>>>();
	private final Set<Integer> accepting = new HashSet<Integer>();

	protected void addTransition(int from, int to, String regex) {
		List<Tuple<Integer, Pattern>> out = transitions.get(from);
		if (out == null) {
			out = new Vector<Tuple<Integer, Pattern>>();
			transitions.put(from, out);
		}
		out.add(new Tuple<Integer, Pattern>(to, Pattern.compile(regex)));
	}
	protected void addAccepting(int state) {
		accepting.add(state);
	}
	/**
	 * Follows every matching transition, token by token, over the whole list.
	 * @return whether a state reached after the last token is accepting
	 */
	public boolean accepts(List<T> tokens) {
		Set<Integer> states = new HashSet<Integer>();
		states.add(0);
		for (T token : tokens) {
			String text = String.valueOf(token);
			Set<Integer> next = new HashSet<Integer>();
			for (int state : states) {
				List<Tuple<Integer, Pattern>> out = transitions.get(state);
				if (out == null) continue;
				for (Tuple<Integer, Pattern> t : out) {
					if (t.second.matcher(text).matches()) next.add(t.first);
				}
			}
			states = next;
		}
		states.retainAll(accepting);
		return !states.isEmpty();
	}
	/**
	 * Writes to out the source of a class named as out is, in package "rules." + packageName,
	 * whose constructor adds the rule's lines: "FROM TO REGEX" is a transition, "STATE" alone
	 * marks an accepting state.
	 * @throws IllegalArgumentException for a line of any other form
	 */
	public static void writeNFA(String rule, File out, String packageName) throws IOException {
		String name = out.getName().replaceFirst("\\.java$", "");
		StringBuilder sb = new StringBuilder();
		sb.append("package rules.").append(packageName).append(";\n\n")
			.append("public class ").append(name).append(" extends rules.NFA<String> {\n")
			.append("\tpublic ").append(name).append("() {\n");
		for (String line : rule.split("\n")) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3) {
				sb.append("\t\taddTransition(").append(Integer.parseInt(parts[0])).append(", ")
					.append(Integer.parseInt(parts[1])).append(", \"")
					.append(escape(parts[2])).append("\");\n");
			} else if (parts.length == 1) {
				sb.append("\t\taddAccepting(").append(Integer.parseInt(parts[0])).append(");\n");
			} else {
				throw new IllegalArgumentException("Malformed rule line: " + line);
			}
		}
		sb.append("\t}\n}\n");
		Writer w = new FileWriter(out);
		try {
			w.write(sb.toString());
		} finally {
			w.close();
		}
	}
	/** Escapes s for a Java string literal, with each character above 127 as a \\uXXXX escape. */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '"') sb.append('\\').append(c);
			else if (c > 127) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}
}
