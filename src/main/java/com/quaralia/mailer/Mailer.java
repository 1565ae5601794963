/*
 * Sends email through one authenticated JavaMail session, which the constructor builds and every
 * send reuses. The full send assembles a multipart message with a body part and an optional file
 * attachment; the shorter send, sendHTMLMail and sendPlainTextMail only fill in defaults for it.
 * The formSend overloads turn web form input into an HTML body, either by labelling request
 * parameters or by posting them to a template URL and mailing the response. They report failure by
 * returning false instead of throwing.
 */
package com.quaralia.mailer;

import com.quaralia.util.HttpUtils;
import com.quaralia.util.JSPUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.jsp.PageContext;

/**
 * Class <code>Mailer</code> is a library for sending HTML formatted emails. This version uses a predefined SMTP host. 
 */


public class Mailer {
    
    /**
     * Built in the constructor and handed to the session; because mail.smtp.auth is true, the
     * session authenticates with auth when sending.
     */
    Properties props;
    Authenticator auth;
    /**
     * One session per Mailer, shared by every message this instance sends.
     */
    Session session;
    /**
     * Also used as the From address of every message, whatever sender address the caller passes.
     */
    String smtpUsername;
    String smtpPassword;
    String smtpHost;
    
    /**
     * Delegates with a fixed host and account, so callers such as MassMailer need no settings.
     */
    public Mailer () {
         this ("smtp.mailhost.example", "automailer@mailhost.example", "CHANGE_ME");
    }

    public Mailer (String smtpHost, String smtpUsername, String smtpPassword) {
        this.smtpHost = smtpHost; 
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
        auth = new SMTPAuthenticator (smtpUsername, smtpPassword);
        
        props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.auth", "true");
        
        // Session.getInstance creates a new session rather than the shared default one, so Mailers
        // with different hosts or credentials stay separate.
        session = Session.getInstance(props, auth);
    }

    /**
     * Builds and sends one message. msgAttachment is a file path or null, and isHTML chooses
     * between a UTF-8 HTML body and plain text. Errors from parsing recipients or from sending
     * propagate to the caller.
     */
    public void send (String to, String fromAddress, String fromPersonal, String msgSubject, String msgBody, String msgAttachment, boolean isHTML) throws AddressException, MessagingException, UnsupportedEncodingException, IOException {

        MimeMessage message = new MimeMessage (session);
        
        // set the reply to address
        InternetAddress replyToInternetAddress;
        // The submitter's address goes in Reply-To, so replies reach them while the message itself
        // comes from the SMTP account; an invalid address falls back to an empty one instead of
        // aborting.
        try {
            replyToInternetAddress = new InternetAddress (fromAddress, fromPersonal);
            replyToInternetAddress.validate();
        } catch (Exception e) {  
            replyToInternetAddress = new InternetAddress("", "");
        }
        Address replyTo[] = {replyToInternetAddress}; 
        message.setReplyTo(replyTo);
        
        // set the from address
        InternetAddress fromInternetAddress;
        try {
            // From is always the SMTP account, paired with the caller's display name; fromAddress
            // is used only for Reply-To.
            fromInternetAddress = new InternetAddress (smtpUsername, fromPersonal);
            fromInternetAddress.validate();
        } catch (Exception e) {
            fromInternetAddress = new InternetAddress("", "");
        }
        message.setFrom(fromInternetAddress);

        // parse accepts a comma-separated list, so one call can address several recipients; strict
        // false relaxes syntax checks, but an unparseable string still throws AddressException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
        
        message.setSubject(msgSubject);
        message.setSentDate(new Date());
        message.setHeader("Content-Transfer-Encoding", "7bit");
        
        // The body is always wrapped in a multipart, even with no attachment, so an attachment can
        // join it as a second part.
        Multipart multipart = new MimeMultipart();

        MimeBodyPart mbp1 = new MimeBodyPart();

        if (isHTML) {
            mbp1.setDataHandler(
                new DataHandler(
                    new ByteArrayDataSource(msgBody, "text/html; charset=utf-8")
                )
            );
        } else {
            mbp1.setText(msgBody);
        }
        multipart.addBodyPart(mbp1);

        if (msgAttachment != null) {
            MimeBodyPart mbp2 = new MimeBodyPart();

            // The file is read when the message is written out during sending, so a missing path
            // fails there rather than here; the attachment name is the file's last path component.
            FileDataSource fds = new FileDataSource(msgAttachment);
            mbp2.setDataHandler(new DataHandler(fds)); 
            mbp2.setFileName(fds.getName()); 

            multipart.addBodyPart(mbp2);
        }
        message.setContent(multipart);
        
        message.setHeader("X-Mailer", "EdunetMailer");
        
        // Transport.send saves the message changes and connects with the session's host and
        // authenticator.
        Transport.send(message);
    }

    
    /**
     * Builds a labelled HTML summary from form parameters, using only the first value of each, and
     * mails it as HTML. Where several aliases are present, the later check wins for first name and
     * address, while middle-initial and last-name aliases are each appended. Example: fname=Ann,
     * mi=B, lname=Lee gives "Ann B. Lee".
     */
    public boolean formSend (String to, String msgSubject, Map<String, String[]> paramMap) {
        String fromAddress = "";
        String fromPersonal = "";
        String mailingAddress = "";
        String phone = "";
        String fax = "";
        String message = "";

        if (paramMap.containsKey("name")) fromPersonal = paramMap.get("name")[0];
        if (paramMap.containsKey("fName")) fromPersonal = paramMap.get("fName")[0];
        if (paramMap.containsKey("fname")) fromPersonal = paramMap.get("fname")[0];
        if (paramMap.containsKey("firstname")) fromPersonal = paramMap.get("firstname")[0];
        if (paramMap.containsKey("firstName")) fromPersonal = paramMap.get("firstName")[0];
        if (paramMap.containsKey("mi") && !paramMap.get("mi")[0].equals("")) fromPersonal += " "+paramMap.get("mi")[0]+".";
        if (paramMap.containsKey("MI") && !paramMap.get("MI")[0].equals("")) fromPersonal += " "+paramMap.get("MI")[0]+".";
        if (paramMap.containsKey("lName")) fromPersonal += " "+paramMap.get("lName")[0];
        if (paramMap.containsKey("lname")) fromPersonal += " "+paramMap.get("lname")[0];
        if (paramMap.containsKey("lastname")) fromPersonal += " "+paramMap.get("lastname")[0];
        if (paramMap.containsKey("lastName")) fromPersonal += " "+paramMap.get("lastName")[0];

        if (paramMap.containsKey("email")) fromAddress = paramMap.get("email")[0];
        // Address parts are escaped one by one because the joined value carries br markup and is
        // not escaped again when added to the body.
        if (paramMap.containsKey("address")) mailingAddress = escapeHtml(paramMap.get("address")[0]);
        if (paramMap.containsKey("address1")) mailingAddress = escapeHtml(paramMap.get("address1")[0]);
        if (paramMap.containsKey("address2") && !paramMap.get("address2")[0].equals("")) mailingAddress += "<br>"+escapeHtml(paramMap.get("address2")[0]);
        if (paramMap.containsKey("city")) mailingAddress += "<br>"+escapeHtml(paramMap.get("city")[0]);
        if (paramMap.containsKey("state")) mailingAddress += ", "+escapeHtml(paramMap.get("state")[0]);
        if (paramMap.containsKey("zip")) mailingAddress += " "+escapeHtml(paramMap.get("zip")[0]);
        if (paramMap.containsKey("phone")) phone = paramMap.get("phone")[0];
        if (paramMap.containsKey("tel")) phone = paramMap.get("tel")[0];
        if (paramMap.containsKey("fax")) fax = paramMap.get("fax")[0];
        // Escaping runs before the newline replacement so the inserted br tags survive.
        if (paramMap.containsKey("message")) message = escapeHtml(paramMap.get("message")[0]).replaceAll("\n", "<br>");
        
        Set<String> keySet = paramMap.keySet();
        String[] keys = keySet.toArray(new String[keySet.size()]);
        String msgBody = "";
        
        if(!fromPersonal.equals(""))
            msgBody = msgBody + "<b>name:</b><br>" + escapeHtml(fromPersonal) + "<br><br>";
        if(!fromAddress.equals(""))
            msgBody = msgBody + "<b>email:</b><br>"
                + "<a href=\"mailto:" + escapeHtml(fromAddress) + "\">" + escapeHtml(fromAddress) + "</a><br><br>";
        if(!phone.equals(""))
            msgBody = msgBody + "<b>phone:</b><br>" + escapeHtml(phone) + "<br><br>";
        if(!fax.equals(""))
            msgBody = msgBody + "<b>fax:</b><br>" + escapeHtml(fax) + "<br><br>";
        if(!mailingAddress.equals(""))
            msgBody = msgBody + "<b>address:</b><br>" + mailingAddress + "<br><br>";
         
        // Extra parameters follow the known fields in reverse order of the key array, whose order
        // comes from the map's key set; the message always comes last.
        for (int i = keys.length-1; i >= 0; i--) {
            if (!keys[i].equals("name") && !keys[i].equals("fname") && !keys[i].equals("lname") && !keys[i].equals("mi")
            		&& !keys[i].equals("MI") && !keys[i].equals("firstname") && !keys[i].equals("lastname")
            		&& !keys[i].equals("fName") && !keys[i].equals("lName") && !keys[i].equals("firstName") && !keys[i].equals("lastName")
            		&& !keys[i].equals("address1") && !keys[i].equals("address2") && !keys[i].equals("city") && !keys[i].equals("state")
            		&& !keys[i].equals("zip") && !keys[i].equals("address") && !keys[i].equals("phone") && !keys[i].equals("email")
            		&& !keys[i].equals("fax") && !keys[i].equals("message"))
                msgBody = msgBody +
                    "<b>" + escapeHtml(keys[i]) + ":</b><br>" + escapeHtml(paramMap.get(keys[i])[0]).replaceAll("\n", "<br>") + "<br><br>";            
        }

        if(!message.equals(""))
            msgBody = msgBody + "<b>message:</b><br>" + message + "<br><br>";
        
        // Any failure is printed and reported as false, so callers never see the exception.
        try {
            send(to, fromAddress, fromPersonal, msgSubject, msgBody, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * With an empty fields parameter, every request parameter is mailed through the map overload;
     * otherwise only the whitespace-separated names listed in fields are included, in the listed
     * order.
     */
    public boolean formSend (String to, String msgSubject, PageContext pageContext) { 
        String fields = JSPUtils.getParam(pageContext, "fields");
        if (fields.equals("")) {
            return formSend (to, msgSubject, pageContext.getRequest().getParameterMap());
        } else {
            String fromAddress = JSPUtils.getParam(pageContext, "email");
            String fromPersonal = JSPUtils.getParam(pageContext, "name");
            // Each name pair is tried in turn; trim makes a lone joining space count as empty, so
            // the next pair gets its chance.
            if (fromPersonal.equals("")) fromPersonal = JSPUtils.getParam(pageContext, "fName")+" "+JSPUtils.getParam(pageContext, "lName");
            if (fromPersonal.trim().equals("")) fromPersonal = JSPUtils.getParam(pageContext, "fname")+" "+JSPUtils.getParam(pageContext, "lname");
            if (fromPersonal.trim().equals("")) fromPersonal = JSPUtils.getParam(pageContext, "firstName")+" "+JSPUtils.getParam(pageContext, "lastName");
            if (fromPersonal.trim().equals("")) fromPersonal = JSPUtils.getParam(pageContext, "firstname")+" "+JSPUtils.getParam(pageContext, "lastname");

            StringTokenizer st = new StringTokenizer(fields);
            String msgBody = "";
            while (st.hasMoreTokens()) {
                String field = st.nextToken();
                msgBody += "<b>" + escapeHtml(field) + "</b><br>" + escapeHtml(JSPUtils.getParam(pageContext, field)) + "<br><br>";
            }

            try {
                send(to, fromAddress, fromPersonal, msgSubject, msgBody, true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Posts all request parameters to a template page and mails the page's response as the HTML
     * body. A null or empty templateURL falls back to the PageContext overload, which derives its
     * own sender values and ignores the ones passed here.
     */
    public boolean formSend (String to, String fromAddress, String fromPersonal, String msgSubject, PageContext pageContext, String templateURL, boolean isSecureServer) {
        if (templateURL == null || templateURL.equals("")) {
            return formSend (to, msgSubject, pageContext);
        } else {
        	String httpHost = pageContext.getRequest().getLocalName();
            Enumeration<String> params = pageContext.getRequest().getParameterNames();
            Hashtable<String, String> paramsHash = new Hashtable<String, String> ();
            while (params.hasMoreElements()) {
                String param = params.nextElement();
                // Hashtable rejects null values, so a parameter whose value comes back null is
                // skipped with a printed trace instead of ending the loop.
                try {
                    paramsHash.put(param, JSPUtils.getParam(pageContext, param));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String url = "";
            if (!templateURL.startsWith("http://") && !templateURL.startsWith("https://")) {
                if (!isSecureServer)
                	url = "http://" + httpHost + ":" + pageContext.getRequest().getLocalPort() + templateURL;
                else 
                	url = "https://" + httpHost + templateURL;
            } else {
            	url = templateURL;
            }
        	
            try {
                String msgBody = HttpUtils.post(url, paramsHash);
                send(to, fromAddress, fromPersonal, msgSubject, msgBody, true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
    
    /**
     * Treats the server as plain HTTP when resolving a relative template URL.
     */
    public boolean formSend (String to, String fromAddress, String fromPersonal, String msgSubject, PageContext pageContext, String templateURL) {
    	return formSend (to, fromAddress, fromPersonal, msgSubject, pageContext, templateURL, false);
    }
    
    /**
     * Derives the sender name and address from the request with the same fallback chain as the
     * fields path, then mails through the template overload.
     */
    public boolean formSend (String to, String msgSubject, PageContext pageContext, String templateURL) {
    	String fromAddress = JSPUtils.getParam(pageContext, "email");
        String fromPersonal = JSPUtils.getParam(pageContext, "name");
        if (fromPersonal.equals("")) fromPersonal = JSPUtils.getParam(pageContext, "fName")+" "+JSPUtils.getParam(pageContext, "lName");
        if (fromPersonal.trim().equals("")) fromPersonal = JSPUtils.getParam(pageContext, "fname")+" "+JSPUtils.getParam(pageContext, "lname");
        if (fromPersonal.trim().equals("")) fromPersonal = JSPUtils.getParam(pageContext, "firstName")+" "+JSPUtils.getParam(pageContext, "lastName");
        if (fromPersonal.trim().equals("")) fromPersonal = JSPUtils.getParam(pageContext, "firstname")+" "+JSPUtils.getParam(pageContext, "lastname");
        return formSend (to, fromAddress, fromPersonal, msgSubject, pageContext, templateURL);
    }
    
    /**
     * Sends with no attachment.
     */
    public void send (String to, String fromAddress, String fromPersonal, String subject, String msgBody, boolean isHTML) throws AddressException, MessagingException, UnsupportedEncodingException, IOException {
        send (to, fromAddress, fromPersonal, subject, msgBody, null, isHTML);
    }

    public void sendHTMLMail (String to, String fromAddress, String fromPersonal, String subject, String msgBody) throws AddressException, MessagingException, UnsupportedEncodingException, IOException {
        send(to, fromAddress, fromPersonal, subject, msgBody, true);
    }

    public void sendPlainTextMail (String to, String fromAddress, String fromPersonal, String subject, String msgBody) throws AddressException, MessagingException, UnsupportedEncodingException, IOException {
        send(to, fromAddress, fromPersonal, subject, msgBody, false);
    }

    /**
     * Replaces the five HTML-special characters with entities and keeps everything else; null
     * passes through unchanged. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml (String s) {
        if (s == null) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
