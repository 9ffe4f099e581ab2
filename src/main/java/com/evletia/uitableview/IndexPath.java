/*
 * Addresses one item of the flattened table: a section header or footer, a row, or a child under a
 * row. Equality and hashing cover all four fields, so paths built separately compare equal when
 * they name the same item.
 */
package com.evletia.uitableview;

public class IndexPath {

	public int section;

	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public int row = -1;

	public int childIndex = -1;

	boolean header = true;

	public IndexPath(int section, boolean header) {
		this.section = section;
		this.header = header;
	}

	public IndexPath(int section, int row) {
		this.section = section;
		this.row = row;
	}

	public IndexPath(int section, int row, int childIndex) {
		this.section = section;
		this.row = row;
		this.childIndex = childIndex;
	}

	/**
	 * Any path with a negative row counts as a section item, and the header flag then tells a
	 * header from a footer.
	 */
	boolean isSection() {
		//TODO change to header
		return row < 0;
	}

	public boolean isChild() {
		return childIndex >= 0;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof IndexPath) {
			IndexPath idx = (IndexPath)obj;
			return idx.section == section && idx.row == row && idx.childIndex == childIndex && idx.header == header;
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = section;
		result = 31 * result + row;
		result = 31 * result + childIndex;
		result = 31 * result + (header ? 1 : 0);
		return result;
	}
}
