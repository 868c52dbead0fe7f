package com.lanmenex.util.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Whole-file reads and writes by path name.
 */
public class FileUtils {

	public static byte[] readFileToByteArray(String path) throws IOException{
		return Files.readAllBytes(Paths.get(path));
	}

	/** The file's text in the platform's default charset. */
	public static String readFileToString(String path) throws IOException{
		return new String(readFileToByteArray(path));
	}

	/** Creates or replaces the file. */
	public static void writeToFile(byte[] data, String path) throws IOException{
		Files.write(Paths.get(path), data);
	}
}
