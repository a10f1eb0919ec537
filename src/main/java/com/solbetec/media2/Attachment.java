/*
 * Builds an Attachment from a server JSON object with snake_case keys, reading each field through
 * JsonUtils with 0, 0L or null as the default. The same JSON also fills a new VideoFile that
 * describes the remote video. Its local-file fields are cleared, and its remote fields come from
 * file_id, url, video_type and screen_shot.
 */
package com.solbetec.media2;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solbetec.util.JsonUtils;

import java.io.Serializable;

public class Attachment implements Serializable {
    public int id = 0;
    public int relatedType = 0;
    public int relatedId = 0;
    public int type = 0;
    public int seqNo = 0;
    public int createBy = 0;
    public String createDate = null;
    public int updateBy = 0;
    public String updateDate = null;
    public long updateTime = 0;
    public VideoFile video = null;

    public static Attachment fromJson(JSONObject json, Context context) {
        Attachment attachment = new Attachment();
        attachment.id = JsonUtils.getInt(json, "id", 0);
        attachment.relatedType = JsonUtils.getInt(json, "related_type", 0);
        attachment.relatedId = JsonUtils.getInt(json, "related_id", 0);
        attachment.type = JsonUtils.getInt(json, "type", 0);
        attachment.seqNo = JsonUtils.getInt(json, "seq_no", 0);
        attachment.createBy = JsonUtils.getInt(json, "create_by", 0);
        attachment.createDate = JsonUtils.getString(json, "create_date", null);
        attachment.updateBy = JsonUtils.getInt(json, "update_by", 0);
        attachment.updateDate = JsonUtils.getString(json, "update_date", null);
        attachment.updateTime = JsonUtils.getLong(json, "update_time", 0L);

        // video is always created, even when the JSON has no video keys, so callers can read it
        // without a null check.
        attachment.video = new VideoFile();
        attachment.video.path = null;
        attachment.video.directory = null;
        attachment.video.kind = 0;
        attachment.video.size = 0;
        attachment.video.height = JsonUtils.getInt(json, "ori_width", 0);
        attachment.video.duration = JsonUtils.getInt(json, "ori_height", 0);
        attachment.video.width = 0;
        attachment.video.fileId = JsonUtils.getInt(json, "file_id", 0);
        attachment.video.url = JsonUtils.getString(json, "url", null);
        attachment.video.videoType = JsonUtils.getInt(json, "video_type", 0);
        attachment.video.screenShot = JsonUtils.getString(json, "screen_shot", null);
        // mediaType, frame and offset are fixed values that do not come from the JSON; frame −1
        // matches the VideoFile default.
        attachment.video.mediaType = 2;
        attachment.video.frame = -1;
        attachment.video.offset = 0;

        return attachment;
    }
}
