package com.sellavia.copy;

import java.sql.SQLException;

/*
 * Used to write data to a COPY FROM STDIN operation.
 * 
 */
public interface CopyIn extends CopyOperation {
	/*
	 * Writes data to the COPY FROM STDIN operation.
	 * 
	 * @param buf data serialised to byte array in appropriate copy format
	 * 
	 * @param off offset to start reading buf
	 * 
	 * @param siz number of bytes to write
	 * 
	 * @throws SQLException something went wrong writing data to the backend. the copy has probably failed.
	 */
	public void writeToCopy(byte[] buf, int off, int siz) throws SQLException;

	/**
	 * Flushes the data written so far. Unlike endCopy, this does not end the COPY FROM STDIN
	 * operation and returns no row count.
	 */
	public void flushCopy() throws SQLException;

	/*
	 * Ends the COPY FROM STDIN operation successfully.
	 * 
	 * @return the number of rows that were imported
	 * 
	 * @throws SQLException if ending the operation fails
	 */
	public long endCopy() throws SQLException;
}
