/*
 * Checks the database-upgrade notifier end to end, with a local GreenMail SMTP server receiving
 * what the notifier sends from a child JVM. A mixed SQL file must give exit status 0 and one HTML
 * mail listing only the backtick-quoted _RO tables from INSTALL lines; a file without such tables
 * gives status 1 and no mail; an unreadable path gives status 2 and a mail reporting the
 * exception.
 */
package com.zoho.accounts.internal.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class AccountsDBUpgradeNotifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail greenMail;

    @After
    public void stopMail() {
        greenMail.stop();
    }

    /**
     * Writes the SQL into a fresh file under the temporary folder, which the rule deletes after
     * the test, and returns its path.
     */
    private String sqlFile(String sql) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), sql);
        return file.getPath();
    }

    /** Runs main in a child JVM, since it ends with System.exit, and returns its exit status. */
    private int run(int port, String server, String file) throws Exception {
        // The child uses the same java binary and class path so it finds the notifier and mail
        // libraries, and gets the -D mail settings that SendMail reads from system properties.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dmail.smtp.host=127.0.0.1", "-Dmail.smtp.port=" + port, "-Dmail.from=build@example.com",
                "-Dmail.to=dba@example.com,ops@example.com",
                AccountsDBUpgradeNotifier.class.getName(), server, file).inheritIO().start();
        return p.waitFor();
    }

    @Test
    public void mailsNewROTablesAndReportsOutcomeInExitStatus() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket closes before GreenMail binds
        // it, and the child is pointed at that same port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();

        assertEquals(0, run(port, "https://accounts.example.com:8443/signin", sqlFile(
                "INSTALL 1 CREATE TABLE `USER_RO` (ID int);\n"
                + "INSTALL 1 DROP INDEX IDX ON USERS;\n" // no CREATE TABLE, skipped
                + "INSTALL 1 CREATE TABLE PLAIN_RO (ID int);\n" // name not backtick-quoted, skipped
                + "INSTALL 1 CREATE TABLE `AUDIT_LOG` (ID int);\n"
                + "UNINSTALL 1 CREATE TABLE `X_RO` (ID int);\n"
                + "INSTALL 2 CREATE TABLE `ORG_RO` (ID int);\n")));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(2, mails.length); // one mail, one copy per recipient
        assertEquals("dba@example.com", mails[0].getAllRecipients()[0].toString());
        assertEquals("ops@example.com", mails[0].getAllRecipients()[1].toString());
        // Only the host is kept from the server URL, as IAMUtil.getDomain gives it.
        assertEquals("Mysql write privilege for RO tables @ DR setup : accounts.example.com", mails[0].getSubject());
        assertTrue(mails[0].getContentType().startsWith("text/html"));
        String body = GreenMailUtil.getBody(mails[0]);
        // ORG_RO follows USER_RO, so the INSTALL number does not matter and file order is kept.
        assertTrue(body.contains("<li><strong>USER_RO</strong></li><li><strong>ORG_RO</strong></li></ol>"));
        assertFalse(body.contains("AUDIT_LOG") || body.contains("X_RO") || body.contains("PLAIN_RO"));

        // Cleared so the next run's mail count starts from zero.
        greenMail.purgeEmailFromAllMailboxes();
        assertEquals(1, run(port, "accounts.example.com", sqlFile("INSTALL 1 CREATE TABLE `AUDIT_LOG` (ID int);\n")));
        assertEquals(0, greenMail.getReceivedMessages().length);

        assertEquals(2, run(port, "accounts.example.com", tmp.newFolder().getPath())); // unreadable: a folder
        assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).startsWith("Exception : "));
    }
}
