/*
 * Serves the captcha as a PNG image. It asks CaptchaService for a new challenge under the id the
 * caller sends, draws the returned text on a white 120 by 40 canvas and streams the encoded image
 * into the response.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The captcha image the login page shows: a new challenge under the id the page chose.
 */
@Controller
public class CaptchaController {

    @Autowired
    private CaptchaService captchaService;

    @RequestMapping("/captcha")
    public void captcha(@RequestParam String captchaId, HttpServletResponse response) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the background is set by the fillRect below.
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 120, 40);
        graphics.setColor(Color.DARK_GRAY);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD | Font.ITALIC, 26));
        // The baseline at y 30 with the 26-point font keeps the glyphs inside the 40-pixel height.
        graphics.drawString(captchaService.newChallenge(captchaId), 14, 30);
        graphics.dispose();
        // The content type is set before anything is written, since headers can no longer change
        // once the body has started.
        response.setContentType("image/png");
        ImageIO.write(image, "png", response.getOutputStream());
    }
}
