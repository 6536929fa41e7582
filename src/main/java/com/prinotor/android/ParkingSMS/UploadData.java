/*
 * Holds an upload's type label and its payload string, both given to the constructor.
 */
package com.prinotor.android.ParkingSMS;

public class UploadData{
	String Type;
	String Data;
	
	public UploadData(String type, String data) {
		super();
		Type = type;
		Data = data;
	}
	public String getData() {
		return Data;
	}
	public String getType() {
		return Type;
	}
}
