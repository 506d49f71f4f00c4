package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelper;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.stereotype.Service;

/**
 * Tells a blocked user by mail how to get unblocked. The SMTP server is the one of the system
 * properties mail.smtp.host and mail.smtp.port.
 */
@Service
public class SelfUnblockUserService {

    public void sendSelfUnblockEmail(User user) throws MessagingException {
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setFrom(new InternetAddress(System.getProperty("mail.from", "workflow@localhost")));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(user.getEmail()));
        message.setSubject(MessageHelper.getMessage("selfUnblock.subject"), "UTF-8");
        message.setText(MessageHelper.getMessage("selfUnblock.text", user.getUserName()), "UTF-8");
        Transport.send(message);
    }
}
