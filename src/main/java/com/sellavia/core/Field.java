package com.sellavia.core;

/**
 * The metadata of one column of a result.
 */
public class Field
{
    private String m_columnName;

    /**
     * @param columnName the column's name
     */
    public Field(String columnName)
    {
        m_columnName = columnName;
    }

    /**
     * @return the column's name
     */
    public String getColumnName()
    {
        return m_columnName;
    }
}
