/*
 * An entry for grouped, sorted lists: items of group "#" go after every other group, and the rest
 * are ordered by group and then by sortKey.
 */
package com.obvetro.loc.model;

public final class SortableItem implements Comparable {
	public String value;
	public String label;
	public String group;
	public String extra;
	
	private String sortKey;
	
	/**
	 * Groups "B" and "#" give -1, so "B" comes first, while two "#" items compare by sortKey
	 * alone. group and sortKey must be non-null, so call init before sorting.
	 */
	@Override
	public final int compareTo(Object oItem) {
		SortableItem other = (SortableItem) oItem;
		int ret = 0;
		
		if (group.equals("#") && other.group.equals("#")) {
			ret = sortKey.compareTo(other.sortKey);
		}
		else if (group.equals("#")) {
			ret = 1;
		}
		else if (other.group.equals("#")) {
			ret = -1;
		}
		else {
			ret = group.compareTo(other.group);
			if (ret == 0) ret = sortKey.compareTo(other.sortKey);
		}
		
		return ret;
	}
	
	public final void init(String value, String extra, String sortKey, String label, String group) {
		this.sortKey = sortKey;
		this.value = value;
		this.extra = extra;
		this.label = label;
		this.group = group;
	}
}
