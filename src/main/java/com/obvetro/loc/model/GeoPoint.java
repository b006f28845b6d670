/*
 * A named place with its address; both coordinates start at -1 until setLocation fills all four
 * fields.
 */
package com.obvetro.loc.model;

public final class GeoPoint {
	public double latitude = -1, longitude = -1;
	public String name, address;
	
	public final void setLocation(double latitude, double longitude, String name, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.address = address;
	}
}
