/*
 * Same flow as BrowserActivity2, but videos arrive as VideoModel objects from
 * BrowserActivityHandler2_txplayer. The job type is taken from the Intent before the shared setup
 * runs.
 */
package com.jalnotec.edu;

import android.os.Bundle;

import com.tencent.liteav.demo.player.superplayer.VideoModel;

/**
 * BrowserActivity2 with the video given as a VideoModel and a job type from the Intent: a type
 * with 网 or 租 in it shows no hours line.
 */
public class BrowserActivity2_txplayer extends StudyActivity<BrowserActivityHandler2_txplayer, SendToServerHandler2_txplayer> {
	/**
	 * It defaults to the empty string, so code reading it never sees null when the Intent has no
	 * "jobtype" extra.
	 */
	public String jobtype = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String type = getIntent().getStringExtra("jobtype");
		if (type != null)
			jobtype = type;
		// The extra is read before super.onCreate because that call builds the handlers and starts
		// the video list load, which may already need jobtype.
		super.onCreate(savedInstanceState);
	}

	@Override
	BrowserActivityHandler2_txplayer createHandler() {
		return new BrowserActivityHandler2_txplayer(this);
	}

	@Override
	SendToServerHandler2_txplayer createSendHandler() {
		return new SendToServerHandler2_txplayer(this);
	}

	@Override
	Runnable createUploader() {
		return new UpLoadMsgFromDbThread2_txplayer(this);
	}

	@Override
	String[] videoListReply(SendToServerHandler2_txplayer sendHandler) {
		if (!sendHandler.bVal)
			return null;
		SendToServerHandler2_txplayer.videolistinfo info = sendHandler.xyInfo;
		return info.bval ? new String[] { info.subitem, info.videolist, info.pos } : new String[] { info.msg };
	}

	public void playDefaultVideo(VideoModel video) {
		// Only fileid and vidpos are used; any pSign on the model is ignored here.
		playVideo(video.fileid, video.vidpos);
	}
}
