/*
 * Holds two optional group numbers, each null until assigned.
 */
package com.c2.comm.model;

public class AltGroups
{
	public Byte aiGroup = null;
	public Byte etmGroup = null;
}
