/*
 * A field with owner, name and type fixed at construction, usable wherever a Bindable is expected.
 * It never yields a constant, and getSlot reports only bit 16, so code testing bit 8 treats it as
 * an instance field.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class SimpleField implements Bindable {
	private CompileType owner;
	private ByteString name;
	private CompileType type;

	public CompileType getType() {
		return this.owner;
	}

	public SimpleField(CompileType owner, ByteString name, CompileType type) {
		this.owner = owner;
		this.name = name;
		this.type = type;
	}

	public Object evaluate(boolean searchSuperClass) {
		return null;
	}

	public ByteString asByteString() {
		return this.name;
	}

	public CompileType resolveType() {
		return this.type;
	}

	public int getSlot() {
		return 16;
	}
}
