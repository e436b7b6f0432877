package com.jalnotec.edu;

/**
 * A holder with fields only; they start null or zero.
 */
class UpLoadMsg {

	String type;
	String msg;
	byte[] photo;
	int id;
	String sfzmhm;
}
