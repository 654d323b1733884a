/*
 * Vector subclass that stores an int position next to its elements. The position starts at 0 and
 * changes only through setPosition; no list operation reads or adjusts it, so adding or removing
 * elements leaves it as it was.
 */
package com.dalralin.util.safe;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.Vector;

/**
 * An object container that maintains sequence ordering and keeps a
 * position value.
 */
public class VectorList<T> extends Vector<T> implements Serializable, Cloneable, Iterable<T>, Collection<T>, List<T>, RandomAccess{

	private static final long serialVersionUID = 1;
	/**
	 * Not checked against size, so it may be negative or past the last element.
	 */
	protected int position = 0;

	public VectorList() {
	}

	public VectorList(int size) {
		super(size);
	}

	public VectorList(int size, int extent) {
		super(size,extent);
	}
	
	public VectorList(Collection<T> collection){
		super(collection);
	}

	@Override
	public boolean add(T element) {
		return super.add( element );
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int new_start) {
			position = new_start ;
	}
	
	
}
