/* Stand-in for the mail server: a sent mail goes into the MailOutbox table of the in-memory store (MESSAGEID, FROMADDRESS, TOADDRESS, CCADDRESS, SUBJECT, CONTENT, ISHTML, SENTTIME), where a test reads it, and into the log, where a person reads it. */
package com.calvodex.mail;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

public final class Outbox {

    private static final Logger LOGGER = Logger.getLogger(Outbox.class.getName());

    private Outbox() {
    }

    /** Sends the mail (addresses comma separated); returns its message id. */
    public static Long send(String from, String to, String cc, String subject, String content, boolean html) throws DataAccessException {
        Row row = new Row("MailOutbox");
        row.set("FROMADDRESS", from);
        row.set("TOADDRESS", to);
        row.set("CCADDRESS", cc);
        row.set("SUBJECT", subject);
        row.set("CONTENT", content);
        row.set("ISHTML", html);
        row.set("SENTTIME", System.currentTimeMillis());
        DataObject mail = new DataObject();
        mail.addRow(row);
        DataStore.save(mail);
        LOGGER.info("Mail " + row.get("MESSAGEID") + " from " + from + " to " + to + (cc == null ? "" : " cc " + cc) + ": " + subject);
        return row.getLong("MESSAGEID");
    }
}
