/*
 * A HashMap keyed by Integer that also keeps its ids and values in two parallel linked lists, in
 * insertion order. put, remove and clear keep both lists matched to the map, and putting an id
 * that already exists moves it to the end.
 */
package com.calneza.moleminer;

import java.util.HashMap;
import java.util.LinkedList;

public class HashMapWithList<T> extends HashMap<Integer, T> {
	private static final long serialVersionUID = 1L;
	public LinkedList<Integer> listIds = new LinkedList<Integer>();
	public LinkedList<T> list = new LinkedList<T>();

	@Override
	public T put(Integer id, T t) {
		if (this.containsKey(id))
		{
			// remove the existing entry from the lists before re-adding it at the end
			int listPos = listIds.indexOf(id);
			list.remove(listPos);
			listIds.remove(listPos);
		}
		super.put(id, t);
		listIds.add(listIds.size(),id);
		list.add(list.size(), t);
		// Returns the new value, not the previous one that HashMap.put would return.
		return t;
	}
	
	@Override
	public T remove(Object id) {
		T t = super.remove(id);
		if (t != null)
		{
			// remove from the list
			int listPos = listIds.indexOf(id);
			list.remove(listPos);
			listIds.remove(listPos);
		}
		return t;
	}
	
	@Override
	public void clear() {
		super.clear();
		list.clear();
		listIds.clear();
	}

}
