/*
 * Stand-in of outside code (stubs/): the video player's description of one video, with the fields
 * the app sets.
 */
package com.tencent.liteav.demo.player.superplayer;

public class VideoModel {
	public int appid;
	public String fileid;
	public String title;
	public String pSign;
	/** Where to start, in seconds. */
	public int vidpos;
}
