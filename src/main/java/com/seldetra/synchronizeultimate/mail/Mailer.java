/*
 * Sends one plain-text message over SMTP on an SSL connection, using account values from
 * DataSaveSettings. The constructor copies host, port and credentials, then builds a private
 * Session with this object as its Authenticator. sendMail builds a MimeMessage, opens an smtps
 * transport with the same values and returns a status string rather than throwing. The static
 * block registers MailSecurityProvider once, when the class loads, and the inner
 * ByteArrayDataSource feeds the body bytes to the DataHandler.
 */
package com.seldetra.synchronizeultimate.mail;

import android.util.Log;

import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Extending Authenticator lets the Session ask this object for credentials through
 * getPasswordAuthentication.
 */
public class Mailer extends Authenticator
{
    /**
     * The reference is kept so sendMail reads the current enable flag, while host, port and
     * credentials are fixed at construction.
     */
    DataSaveSettings settings = null;

    private String username;
    private String password;
    private String host;
    private int port;
    private Session session;
    Multipart attachment = null;    
    
    /**
     * Runs once per class load, so the provider is registered before any session is built.
     */
    static 
    {
        // addProvider appends at the lowest priority and returns -1 without change if a provider
        // of the same name is already installed.
        Security.addProvider(new MailSecurityProvider());
    }

    /**
     * The values are copied once, so later edits to the settings object only reach mail through
     * settings_email_enable.
     */
    public Mailer(DataSaveSettings t_settings){
        this.settings = t_settings;
    	username = this.settings.settings_email_username;
        port = this.settings.settings_email_port;
        password = this.settings.settings_email_password;
        host = this.settings.settings_email_host;
        
        configureSession();
    }

    /**
     * The session is built from the copied fields, so it has to run after they are set, as the
     * constructor does.
     */
    public void configureSession() {
        Properties props = new Properties();

        // With smtps as the default transport protocol, the connection is SSL from the start
        // rather than upgraded later.
        props.setProperty("mail.transport.protocol", "smtps");
        props.setProperty("mail.host", host);
        props.put("mail.smtp.auth", "true");
        // The port is the same value that sendMail passes to transport.connect.
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.socketFactory.port", port);
        // Connects over SSL from the first byte, and fallback is off so a failed SSL connection is
        // not retried in plain text.
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
        // Lets close return without waiting for the server's reply to QUIT.
        props.setProperty("mail.smtp.quitwait", "false");

        // A session of its own: the process-wide default session refuses ("Access to default
        // session denied") a caller with another authenticator, e.g. after an IMAP account
        // (ImapFileSystem) has opened it.
        session = Session.getInstance(props, this);    
    }


    /**
     * The Session calls this when the server asks for authentication, and it answers with the
     * copied username and password.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }

    /**
     * Synchronized so one instance sends one message at a time. Returns "ok" on success, otherwise
     * the exception message, which may be null.
     */
    public synchronized String sendMail(String subject, String body, String sender, String recipients) {
    	// A disabled account returns this text before any message or connection is built.
    	if(settings!=null && !settings.settings_email_enable) {
    		return "Email has been disabled on the settings page.";
    	}
    	
    	try{
            // Any failure from here to the send is caught below and turned into the returned
            // string.
            MimeMessage message = new MimeMessage(session);
            // The body is encoded with the platform default charset.
            DataHandler handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain"));
            // An invalid address throws AddressException here, so the result is that exception's
            // message.
            message.setSender(new InternetAddress(sender));
            message.setSubject(subject);
            // The DataHandler takes its bytes and content type from ByteArrayDataSource.
            message.setDataHandler(handler);
            // A multipart attachment replaces the plain-text body set above, so the body is not
            // sent on its own.
            if (attachment!=null)
                message.setContent(attachment);
            // Only a comma after the first character switches to list parsing. Otherwise the whole
            // string is taken as one address.
            if (recipients.indexOf(',') > 0)
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            else
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
            // The transport is smtps, matching the protocol set in configureSession.
            Transport transport = session.getTransport("smtps");
            try {
            // If authentication fails, the exception is replaced with the short text
            // "Authentication failed.", which the outer catch returns.
            transport.connect(host, port, username, password);
            } catch (AuthenticationFailedException afe) {throw new Exception("Authentication failed.");}
            // The recipients are the TO addresses set above, read back from the message.
            transport.sendMessage(message, message.getAllRecipients());
            transport.close();
            // "ok" is the only success value; callers compare the result against it.
            return "ok";
        }catch(Exception e){
        	Log.e("sendMail", "sendMail 1", e);
            // Exceptions without a message make this return null, so null also means failure.
            return e.getMessage();
        }
    }

    /**
     * As a non-static inner class, each instance holds a reference to its Mailer.
     */
    public class ByteArrayDataSource implements DataSource {
        private byte[] data;
        private String type;

        public ByteArrayDataSource(byte[] data, String type){
            super();
            this.data = data;
            this.type = type;
        }

        /**
         * A null type is reported as generic binary data.
         */
        public String getContentType(){
            if (type==null)
                return "application/octet-stream";
            else
                return type;
        }

        /**
         * Each call returns a new stream over the same array, so the content can be read more than
         * once.
         */
        public InputStream getInputStream() throws IOException{
            return new ByteArrayInputStream(data);
        }

        public String getName(){
            return "ByteArrayDataSource";
        }

        /**
         * The source is read-only: writing through it is refused with an IOException.
         */
        public OutputStream getOutputStream() throws IOException{
            throw new IOException("Not Supported");
        }

    }

}
