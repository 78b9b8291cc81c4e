/*
 * Adds no members of its own. All of its behaviour comes from LogWriterBase and TextPageWriter.
 */
package com.dorbevel;

public class NetworkLogWriter extends LogWriterBase implements TextPageWriter
{
}
