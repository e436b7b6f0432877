/*
 * Binds the shared study flow to the "2" handler, send handler and uploader. Unlike
 * BrowserActivity it does not override handlePhoto, so photos are shown but never queued.
 */
package com.jalnotec.edu;

/**
 * Study screen whose face check, once passed, gives the trained time; only the play progress
 * (type "2") is queued for upload.
 */
public class BrowserActivity2 extends StudyActivity<BrowserActivityHandler2, SendToServerHandler2> {

	@Override
	BrowserActivityHandler2 createHandler() {
		return new BrowserActivityHandler2(this);
	}

	@Override
	SendToServerHandler2 createSendHandler() {
		return new SendToServerHandler2(this);
	}

	@Override
	Runnable createUploader() {
		return new UpLoadMsgFromDbThread2(this);
	}

	@Override
	String[] videoListReply(SendToServerHandler2 sendHandler) {
		if (!sendHandler.bVal)
			return null;
		SendToServerHandler2.videolistinfo info = sendHandler.xyInfo;
		// Three entries on success and one message on failure; loadVideoList chooses the branch by
		// length.
		return info.bval ? new String[] { info.subitem, info.videolist, info.pos } : new String[] { info.msg };
	}

	public void changeVideo(String vid, String pos) {
		// pos is whole seconds as text; a non-numeric value makes parseInt throw
		// NumberFormatException.
		playVideo(vid, Integer.parseInt(pos));
	}
}
