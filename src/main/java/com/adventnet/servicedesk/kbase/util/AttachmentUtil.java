/*
 * Stores attachment files and records them against an entity through the API. getAbsolutePath
 * resolves a relative path against the server home directory. handleAttachments copies the upload
 * under fileAttachments, adds the attachment's JSON under the parent record and then flags the
 * record. getAttachmentKey gives a random UUID key for each upload.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.net.URLConnection;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/** Attachment files, stored under the server home (paths kept relative to it). */
public class AttachmentUtil {

    private static final AttachmentUtil INSTANCE = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /** A new key naming an attachment being uploaded. */
    public String getAttachmentKey() {
        return UUID.randomUUID().toString();
    }

    public String getAbsolutePath(String path) {
        File file = new File(path);
        // An absolute path is kept as given; a relative one is resolved under the server home
        // directory.
        return (file.isAbsolute() ? file : new File(ServiceDeskUtil.getInstance().getServerHomeDir(), path)).getAbsolutePath();
    }

    /**
     * Stores a copy of the file under fileAttachments/{entity}/{record id}/ and adds it to the record's attachments field (with
     * the field's fixed values, such as its module) as the user, marking a record that has a has_attachments field as having them;
     * the attachment added, null when there is no record.
     */
    public JSONObject handleAttachments(File file, Long authId, NavigationInfo parent, Entity entity, Long entityId, Field field, Long userId, Object context)
            throws Exception {
        if (entityId == null) {
            return null;
        }
        // The attachment records this relative form in path; e.g. entity request, id 5 and file
        // a.txt give fileAttachments/request/5/a.txt. A second upload with the same name
        // overwrites the stored copy.
        String path = String.join("/", "fileAttachments", entity.getName(), String.valueOf(entityId), file.getName());
        File stored = new File(getAbsolutePath(path));
        FileUtils.copyFile(file, stored);
        // The field's where object seeds the JSON, so its fixed values go with every added
        // attachment. content_type is null when the file name's type is not recognised.
        JSONObject attachment = new JSONObject(field.meta.optJSONObject("where", new JSONObject()).toMap()).put("name", file.getName()).put("path", path)
                .put("attachmentsize", stored.length()).put("content_type", URLConnection.guessContentTypeFromName(file.getName())).put("authentication_id", authId);
        JSONObject added = SDPAPIUtil.getJSONObjectForEntity(field.getRefEntity().getName(), null, EntityOperation.ADD, attachment,
                new NavigationInfo(entity, entityId, field, parent), true, userId);
        if (entity.getFieldByName("has_attachments") != null) {
            SDPAPIUtil.getJSONObjectForEntity(entity.getName(), entityId, EntityOperation.UPDATE, new JSONObject().put("has_attachments", true), null, true, userId);
        }
        return added;
    }
}
