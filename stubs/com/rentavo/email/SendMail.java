// Stand-in for com.rentavo.email.SendMail (proprietary, not available): sends the mail the map describes
// (from, to: addresses separated by commas, subject, body: plain text) with javax.mail over SMTP.
// "mail.*" keys of the map, else of the M1 settings, configure the session (mail.smtp.host, mail.smtp.port).
// Result: the number of recipients.
package com.rentavo.email;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.rentavo.m1.util.ClassProperties;

import freemarker.template.TemplateException;

public class SendMail {
	public static int sendMail(Map mail) throws IOException, TemplateException {
		Properties props = new Properties(ClassProperties.global);
		for (Object k : mail.keySet())
			if (k.toString().startsWith("mail."))
				props.setProperty(k.toString(), String.valueOf(mail.get(k.toString())));
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(String.valueOf(mail.get("from"))));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.valueOf(mail.get("to"))));
			msg.setSubject(String.valueOf(mail.get("subject")), "UTF-8");
			msg.setText(String.valueOf(mail.get("body")), "UTF-8");
			Transport.send(msg);
			return msg.getAllRecipients().length;
		} catch (MessagingException e) {
			throw new IOException("sendMail: " + e.getMessage(), e);
		}
	}
}
