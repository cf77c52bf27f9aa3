package com.zoho.accounts.mail;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMail {

    /**
     * Sends one HTML mail outside any server. The settings are system properties: mail.smtp.host,
     * mail.smtp.port and mail.from as JavaMail reads them, and mail.to for the comma-separated
     * recipients.
     */
    public static void sendAccountsStandAloneMail(String subject, String message) throws MessagingException {
        Session session = Session.getInstance(System.getProperties());
        MimeMessage mail = new MimeMessage(session);
        // With no argument the sender comes from mail.from, or JavaMail's local-address fallback
        // if that is unset.
        mail.setFrom();
        // An unset mail.to parses to no recipients, and Transport.send then throws.
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(System.getProperty("mail.to", "")));
        mail.setSubject(subject, "UTF-8");
        mail.setContent(message, "text/html; charset=UTF-8");
        Transport.send(mail);
    }
}
