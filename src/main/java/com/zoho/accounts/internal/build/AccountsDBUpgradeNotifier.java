/*
 * Builds an HTML alert that lists newly created tables whose names end in _RO, found on the
 * "INSTALL ... CREATE TABLE" lines of a SQL change file, and mails it. main takes a server URL and
 * the file path and derives a domain through IAMUtil.getDomain. It uses that domain both in the
 * mail subject and as the server text inside the message. The process exits with 0 once the alert
 * is mailed, with 1 when the file is absent or holds no _RO table, and with 2 on wrong arguments
 * or any exception, after mailing the stack trace.
 */
package com.zoho.accounts.internal.build;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.mail.SendMail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import org.json.JSONException;

public class AccountsDBUpgradeNotifier {

    private static final Logger LOGGER = Logger.getLogger(AccountsDBUpgradeNotifier.class.getName());

    /**
     * Returns null both when the file does not exist and when no _RO table is found, and main
     * treats null as nothing to send. The server argument only appears as text in the message.
     */
    public static String getROTablesAlertMessage(String server,String file) throws IOException{
        File f = new File(file);
        if(f.exists()) {
            FileReader fr = new FileReader(f);
            BufferedReader cr = new BufferedReader(fr);
            try{
                StringBuilder sb=new StringBuilder("<ol>");
                boolean roExists=false;

                String l;
                while ((l = cr.readLine()) != null) {
                    // The prefix test is case-sensitive and needs "INSTALL " at column zero; other
                    // lines, and INSTALL lines without "CREATE TABLE ", are ignored.
                    if(l.startsWith("INSTALL ")){
                        String createTable="CREATE TABLE ";
                        int createTableIndex = l.indexOf(createTable);
                        if(createTableIndex<0){
                            continue;
                        }
                        String trim = l.substring(createTableIndex+createTable.length()).trim();
                        // The name is taken between the backtick that follows "CREATE TABLE " and
                        // the next backtick; a line whose name isn't backtick-quoted is skipped.
                        // For example, "INSTALL ... CREATE TABLE `USER_RO` (" yields USER_RO.
                        int end=trim.indexOf('`',1);
                        if(!trim.startsWith("`") || end<0){
                            continue;
                        }
                        String tableName=trim.substring(1, end).trim();
                        // The suffix check is case-sensitive, and a table created on two lines is
                        // listed twice because nothing removes duplicates.
                        if(tableName.endsWith("_RO")){
                            sb.append("<li><strong>").append(tableName).append("</strong></li>");
                            roExists=true;
                        }

                    }
                }
                sb.append("</ol>");
                // The flag is needed because sb always holds at least "<ol></ol>", so its length
                // can't tell whether any table was found.
                if(roExists){

                    StringBuilder message=new StringBuilder("The following RO tables are newly added in "+server+".<br/>");
                    message.append(sb);
                    message.append("<strong><u>Note:</u></strong><br/><br/>Please take the following actions: <br/><ol>");
                    message.append("<li>");
                    message.append("Give write privileges for the above tables to the sasroms (readonly) mysql user in RO mysql cluster.<br/><br/>");
                    // The ${...} placeholders go into the mail as plain text; nothing here
                    // replaces them.
                    message.append("<strong>GRANT INSERT,DELETE,UPDATE on ${dbName}.${tableName} to ${mysqlROUser}</strong><br/><br/>");
                    message.append("</li>");
                    message.append("<li>Configure the above table in the system configuration in "+server+", if needed.</li>");
                    message.append("</ol>");
                    return message.toString();
                }
                else{
                    LOGGER.log(Level.INFO, "@@@@ACCOUNTSDBUPGRADE: No data ");
                }
            }
            finally{
                // Both readers are closed even when reading throws, so an IOException reaches the
                // caller without leaving the file open.
                if(fr!=null){
                    fr.close();
                }
                if(cr!=null){
                    cr.close();
                }
            }
        }
        else{
            LOGGER.log(Level.INFO, "@@@@ACCOUNTSDBUPGRADE: File not exists ");
        }
        return null;

    }

    public static void main(String[] args) throws MessagingException, UnsupportedEncodingException, JSONException {

        // Exactly two arguments are required; any other count exits with 2 before anything is read
        // or mailed.
        if(args.length!=2){
            LOGGER.info("Error: Send arguments <server_url> <dd-changes.sql_file_path>");
            System.exit(2);
        }
        String server = args[0];
        String file = args[1];

        String domain=IAMUtil.getDomain(server);

        String subject="Mysql write privilege for RO tables @ DR setup : "+domain;

        try {
            String message = getROTablesAlertMessage(domain, file);
            if(message!=null){
                SendMail.sendAccountsStandAloneMail(subject,message);
                LOGGER.log(Level.INFO, "@@@@ACCOUNTSDBUPGRADE: DB upgrade RO tables alert mail sent successfully ");
                System.exit(0);
            }
            System.exit(1);

        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String s = sw.toString();
            LOGGER.log(Level.WARNING, "@@@@ACCOUNTSDBUPGRADE: Exception while checking the RO tables : {0}",s);
            SendMail.sendAccountsStandAloneMail(subject,"Exception : " +  s);
            System.exit(2);
        }

    }

}
