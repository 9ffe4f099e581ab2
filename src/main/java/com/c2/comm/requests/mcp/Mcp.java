/*
 * Holds the 32-bit magic value that McpRequest writes at the start of every MCP frame.
 */
package com.c2.comm.requests.mcp;

public class Mcp  {
	public static final int magic = 0x5AA5A55A;
}
