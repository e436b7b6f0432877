/*
 * Same flow as BrowserActivity, bound to the _txplayer handler, send handler and uploader. The
 * difference is that the video is started from a VideoModel built by
 * BrowserActivityHandler_txplayer on EXECUJS.
 */
package com.jalnotec.edu;

import android.graphics.Bitmap;

import com.tencent.liteav.demo.player.superplayer.VideoModel;

import java.util.Date;

/**
 * BrowserActivity with the video given as a VideoModel: the face photo is checked on the server
 * and queued as a training record (type "1") beside the play progress (type "2").
 */
public class BrowserActivity_txplayer extends StudyActivity<BrowserActivityHandler_txplayer, SendToServerHandler_txplayer> {
	/**
	 * Nothing in this class writes it, so it reads 0 until set elsewhere.
	 */
	public int m_bServerCheckSte;

	@Override
	BrowserActivityHandler_txplayer createHandler() {
		return new BrowserActivityHandler_txplayer(this);
	}

	@Override
	SendToServerHandler_txplayer createSendHandler() {
		return new SendToServerHandler_txplayer(this);
	}

	@Override
	Runnable createUploader() {
		return new UpLoadMsgFromDbThread_txplayer(this);
	}

	@Override
	String[] videoListReply(SendToServerHandler_txplayer sendHandler) {
		if (!sendHandler.bVal)
			return null;
		SendToServerHandler_txplayer.videolistinfo info = sendHandler.xyInfo;
		return info.bval ? new String[] { info.subitem, info.videolist, info.pos } : new String[] { info.msg };
	}

	public void playDefaultVideo(VideoModel video) {
		// Only fileid and vidpos are used, so the model's pSign and title play no part in
		// playback.
		playVideo(video.fileid, video.vidpos);
	}

	@Override
	public void handlePhoto(Bitmap bitmap) {
		super.handlePhoto(bitmap);
		// Called after super so the photo is on screen before the row is queued; msg is item and
		// time joined by a comma.
		queue("1", m_curItem + "," + format.format(new Date()), photoBuf);
	}
}
