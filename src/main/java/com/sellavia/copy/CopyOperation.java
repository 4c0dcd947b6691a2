package com.sellavia.copy;

import java.sql.SQLException;

/*
 * COPY IN and COPY OUT share some methods. this interface allows for generic operations
 * 
 */
public interface CopyOperation
{
    /*
     * Returns the number of columns in this operation
     * 
     * @return number of columns in operation
     */
    public int getFieldCount();

    /*
     * Format code for this entire operation.
     * 
     * 0 text 1 binary
     * 
     * @return format code
     */
    public int getFormat();

    /*
     * Format code for a field in this operation
     * 
     * @return format code for selected field
     */
    public int getFieldFormat(int field);

    /*
     * True if operation is still in progress
     * 
     * @return true if operation is still active
     */
    public boolean isActive();

    /*
     * Cancels the COPY operation.
     * 
     * @throws SQLException if cancelling the operation is unsuccessful.
     */
    public void cancelCopy() throws SQLException;

    /*
     * Returns the number of rows that have been processed during this copy operation.
     * 
     * @return number of rows handled by the active COPY operation.
     */
    public long getHandledRowCount();

}
