package com.sellavia.copy;

import java.sql.SQLException;

/*
 * Used to read data from a COPY TO STDOUT operation.
 *  
 */
public interface CopyOut extends CopyOperation {
	/*
	 * Read a row from the COPY data.
	 * 
	 * @return byte array of one row of data
	 * 
	 * @throws SQLException if reading from the backend fails
	 */
	public byte[] readFromCopy() throws SQLException;
}
