/* The v3 API handler of a record's notifications; adding one sends its mail (title and description URL-encoded, to: a list of addresses) through the mail server as the request's user and keeps it with the message id. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mail.Outbox;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHandler extends EntityHandler {

    @Override
    protected EntityBeanObject add(APIRequest request, JSONObject data) throws Exception {
        // optString gives an empty string for a missing title or description. URLDecoder turns
        // plus signs into spaces and percent escapes into UTF-8 characters.
        String title = URLDecoder.decode(data.optString("title"), StandardCharsets.UTF_8);
        String description = URLDecoder.decode(data.optString("description"), StandardCharsets.UTF_8);
        StringBuilder to = new StringBuilder();
        // Joins the to array with commas, adding a comma only before the second and later entries:
        // [a, b] gives "a,b". A missing or empty array gives an empty string.
        data.optJSONArray("to", new JSONArray()).forEach(address -> to.append(to.length() == 0 ? "" : ",").append(address));
        Long messageId = Outbox.send(ServiceDeskUtil.getInstance().getUserName(request.userId), to.toString(), null, title, description, true);
        // Before the notification is stored, the decoded title and description, the joined to text
        // and the returned message id overwrite the body's values.
        return super.add(request, data.put("title", title).put("description", description).put("to", to.toString()).put("message_id", messageId));
    }
}
