package rules;

import arac.zivir.MyFileReader;
import arac.zivir.Tuple;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class RuleBase {
	
	static final String ruleNamePatternString = "^Rule(\\d+)\\.java";
	protected static void echo(Object o){
		System.out.println(o);
	}
	private String toPackageFormat(String path) {
		// drops everything up to the bin directory and turns path separators into dots
		String s = path.replaceFirst(".*bin.", "")
		.replaceAll("[\\\\/]", ".");
		// Removes the dot left behind where the ".java" extension was stripped.
		if(s.endsWith(".")) return s.substring(0, s.length() - 1);
		else return s;
	}
	private String toPackageFormat(File f) {
		return toPackageFormat(f.getAbsolutePath());
	}
	private File fromPackageToDir(String s) {
		return new File("src/rules/" + s.replace('.', '/'));
	}
	private File fromPackageToBinDir(String s) {
		return new File("bin/rules/" + s.replace('.', '/'));
	}
	static final Pattern ruleNamePattern = Pattern.compile(ruleNamePatternString);
	public File generate(String rule, String packageName, int no){
		File outdir = fromPackageToDir(packageName);
		if (!outdir.exists()) {
			try {
				outdir.mkdirs();
			} catch (Exception ex) {
				ex.printStackTrace();
                                return null;
			}
		}
		File out = new File(outdir, "Rule" + no + ".java");
		try{
			if(!out.exists()) out.createNewFile();
			NFA.writeNFA(rule, out,packageName);
		}catch(Exception e){
			e.printStackTrace();
			// A rule whose writing fails leaves no partial source file behind and gives null.
			if(out.exists()) out.delete();
			return null;
		}
		return out;
	}
	private void emptyPackage(String packageName){
		File[] files = fromPackageToBinDir(packageName).listFiles();
		// Clears both the compiled and the source directory of the package so stale rules from an
		// earlier run do not remain; only direct entries are deleted.
		if(files != null) for(File f : files) { f.delete(); } 
		files = fromPackageToDir(packageName).listFiles();
		if(files != null) for(File f : files) { f.delete(); }
	}
	/**
	 * Checks in_file and builds NFA classes under the package
	 * @param in_file
	 * @param packageName
	 * @return
	 */
	public List<File> generate(File in_file, String packageName){ 
		emptyPackage(packageName);
		List<File> list = new Vector<File>();
		int i = 0;
		try (MyFileReader in = new MyFileReader(in_file, "UTF-8")) {
			String line = "";
			// Skips everything up to the first line starting with "@@"; each later "@@" line
			// closes one rule block and starts the next.
			while (in.ready() && !line.startsWith("@@")) { line = in.readLine(); }
			do {
				StringBuffer sb = new StringBuffer();
				while (in.ready() && !(line = in.readLine()).startsWith("@@")) {
					// Text from '#' onward is dropped as a comment, and lines left blank are not
					// kept in the block.
					line = line.replaceAll("#.*", "").trim();
					if (line.equals("")) { continue; }
					sb.append(line).append('\n');
				}
				// Empty blocks take no number, so generated files are RuleN.java with N counting
				// only non-empty blocks from 0.
				if (sb.length() == 0) {
					continue;
				}
				File out = generate(sb.toString(), packageName, i++);
				if (out != null) list.add(out);
			} while (in.ready());
		}catch(Exception e){e.printStackTrace();}
		return list; 
	}
	/**
	 * Expects a file name like RuleNo. Returns number No. No must be a number
	 * @param s
	 * @return
	 */
	private int getFileNo(String s){
		// For example "Rule12.class" gives 12; any other name throws NumberFormatException.
		return Integer.parseInt(s.replaceAll(".*Rule", "").replace(".class", ""));
	}
	/**
	 * Loads rules compiled binary files to given vector dir as directory and files matching
	 * given regex at ruleVec.
	 * @param ruleVec
	 * @param dir
	 * @param pattern
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public void loadRuleBinaries(Vector ruleVec, File dir, String pattern)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The default pattern rejects names containing '$', which keeps nested and anonymous class
		// files out.
		final String pat = pattern == null ? "[^$]+\\.class" : pattern;
		String[] files = dir.list(new FilenameFilter () {
			public boolean accept(File dir, String name){
				return name.matches(pat);
			}
		});
		Vector<Tuple> tuples = new Vector<Tuple>();
		for(int i = 0; i < files.length; i++){
			int no = getFileNo(files[i]);
			tuples.add(new Tuple<Integer, String>(no, files[i]));
		}
		
		Collections.sort(tuples);
		String dirPackage = this.toPackageFormat(dir);
		
		for(Tuple<Integer, String> tup : tuples){
			String file = tup.second; 
			String className = dirPackage + '.' + file.replaceFirst("\\.class", "");
			Class c = Class.forName(className);
			ruleVec.add(c.newInstance());
		}
	}
	
	public NFA<?> compile(File inf) throws IOException, InterruptedException{
		return this.compile(inf, null);
	}
	public NFA<?> compile(File inf, File bindir) throws IOException, InterruptedException{
		String source = inf.getAbsolutePath();
		// Cuts the path down to start at "src", so "C:/w/src/rules/a/Rule0.java" becomes
		// "src/rules/a/Rule0.java" relative to the working directory.
		source = source.replaceFirst(".*(?=src)", "");
		String outdir = bindir == null ? "bin" : bindir.getAbsolutePath();
		String[] cmd = {"javac", "-cp", "src;lib/*;lib/zemberek-tum-2.0/;".replace(";", File.pathSeparator),
			"-d", outdir, source};
		// javac writes its messages to this program's own output, so no full pipe can stall it.
		Process proc = new ProcessBuilder(cmd).inheritIO().start();
		// The class can only be loaded after javac has finished writing it; a failed compile gives null.
		if (proc.waitFor() != 0) return null;
		InputStream errStream = proc.getErrorStream();
		byte[] errBytes = new byte[errStream.available()];
		errStream.read(errBytes);
		
		InputStream stdOut = proc.getInputStream();
		byte[] outBytes = new byte[stdOut.available()];
		stdOut.read(outBytes);
		String ruleBin = this.toPackageFormat(
			source.replace("src", "bin").replace("java", ""));
		try{
			return (NFA<?>) Class.forName(ruleBin).newInstance();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public void compileAllRules(File jsdir, File bindir) throws IOException, InterruptedException{
		assert jsdir.isDirectory();
		File[] files = jsdir.listFiles(
			new FilenameFilter(){
				public boolean accept(File f, String s){
					return s.matches(".+\\.java");
				}
			}
		);
		for(int i = 0; i < files.length; i++){
			compile(files[i], bindir);
		}
	}
	public static void main(String [] args)  throws Exception{
		RuleBase rb = new RuleBase();
		rb.generate(new File("src/rules/finalizerRules/sources/mamo.txt"), "finalizerRules.mamo");
		rb.generate(new File("src/rules/finalizerRules/sources/uaabt.txt"), "finalizerRules.uaabt");
		rb.generate(new File("src/rules/finalizerRules/sources/toraks.txt"), "finalizerRules.toraks");
		rb.generate(new File("src/rules/finalizerRules/sources/degisiklik.txt"), "finalizerRules.degisiklik");
		rb.generate(new File("src/rules/finalizerRules/sources/sonuc.txt"), "finalizerRules.sonuc");
	}
}
