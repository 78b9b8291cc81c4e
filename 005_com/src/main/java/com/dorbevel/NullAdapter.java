/*
 * Adds nothing to ThreadPool; it is that class under another name.
 */
package com.dorbevel;

public class NullAdapter extends ThreadPool
{
}
