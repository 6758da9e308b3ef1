package com.belvanor.radiosdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads semicolon-separated lines into String arrays. For example, "a;b;c" gives three columns.
 */
public class CsvReader {

	/**
	 * The stream of the file that has to be read
	 */
	InputStream input;

	/**
	 * Constructor of CsvReader Basic Instance!
	 */
	public CsvReader(InputStream input) {
		this.input = input;
	}

	/* Reads the CSV content */
	/**
	 * @return The list of line feeds as arrays of String columns
	 */
	public List readRows() {

		// contains the data
		List rows = new ArrayList();

		String strRead = null;

		BufferedReader buffReader = new BufferedReader(
				new InputStreamReader(input));

		try {

			// extract strings from the line feeds
			while ((strRead = buffReader.readLine()) != null) {

				// String.split drops trailing empty strings, so "a;b;;" gives two columns and rows
				// can differ in length.
				rows.add(strRead.split(";"));
			}
		} catch (IOException e) {

			// A read failure becomes an unchecked RuntimeException that carries the IOException
			// text.
			throw new RuntimeException("Error in reading CSV file: " + e);
		} finally {

			// The caller's stream is closed even after a read error, so a reader can return rows
			// only once.
			try {

				// close the file
				input.close();
			} catch (IOException e) {

				throw new RuntimeException("Error while closing input stream: " + e);
			}
		}

		// create the string table
		return rows;
	}
}
