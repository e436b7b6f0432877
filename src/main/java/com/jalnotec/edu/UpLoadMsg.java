package com.jalnotec.edu;

/**
 * A holder with fields only; they start null or zero, but photo starts empty, so a row without a
 * photo is sent with a zero-length one.
 */
class UpLoadMsg {

	String type;
	String msg;
	byte[] photo = new byte[0];
	int id;
	String sfzmhm;
}
