package arac.zivir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/** Reads a text file line by line in the named encoding. */
public class MyFileReader extends BufferedReader {
	public MyFileReader(File file, String encoding) throws IOException {
		super(new InputStreamReader(new FileInputStream(file), encoding));
	}
}
