/*
 * Binds the shared study flow to BrowserActivityHandler, SendToServerHandler and
 * UpLoadMsgFromDbThread. It adds one step to the flow: every face photo is stored with the current
 * item and time, next to the progress rows that StudyActivity queues itself.
 */
package com.jalnotec.edu;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Study screen: the face photo is checked on the server and also queued as a training record
 * (type "1") beside the play progress (type "2").
 */
public class BrowserActivity extends StudyActivity<BrowserActivityHandler, SendToServerHandler> {
	/**
	 * This class never sets it, so it stays 0 until something else writes it; AppRun waits for a
	 * nonzero value as the sign that the face check has been answered.
	 */
	public int m_bServerCheckSte;

	@Override
	BrowserActivityHandler createHandler() {
		return new BrowserActivityHandler(this);
	}

	@Override
	SendToServerHandler createSendHandler() {
		return new SendToServerHandler(this);
	}

	@Override
	Runnable createUploader() {
		return new UpLoadMsgFromDbThread(this);
	}

	@Override
	String[] videoListReply(SendToServerHandler sendHandler) {
		if (!sendHandler.bVal)
			return null;
		SendToServerHandler.videolistinfo info = sendHandler.xyInfo;
		// loadVideoList tells success from failure by array length alone, so success must keep
		// exactly three entries.
		return info.bval ? new String[] { info.subitem, info.videolist, info.pos } : new String[] { info.msg };
	}

	public void changeVideo(String vid, String pos) {
		playVideo(vid, Integer.parseInt(pos));
	}

	@Override
	public void handlePhoto(Bitmap bitmap) {
		super.handlePhoto(bitmap);
		// super shows the photo first; the record's msg joins item and time with a comma, e.g.
		// item K1 gives "K1,yyyy-MM-dd HH:mm:ss".
		queue("1", m_curItem + "," + format.format(new Date()), photoBuf);
	}
}
