/*
 * Renders an X.509 certificate's signing details into a transparent ARGB image of the requested
 * size, for use as a visible signature stamp. Both public builders follow the same path: set
 * quality rendering hints, draw a frame, pull the common name (CN) from the issuer and subject
 * distinguished names, then draw text and optionally a small icon at the top-left. build lays one
 * row of three columns (signing date and time, subject, SHA-256 hex digest) and shortens each with
 * getFinalString to fit its column. build4Office instead draws centred lines with Spanish labels
 * for the subject, signing date, issuer and certificate expiry. Any parsing, hashing-input or
 * icon-decoding exception from the DN or icon steps is rethrown as a RuntimeException.
 */
package org.valtavex.ds.crypto;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.bind.DatatypeConverter;

/**
 * Holds only static members, so it keeps no state between calls and each call draws into its own
 * new image.
 */
public class ImageBuilder {
  
  /**
   * Base64 text of the icon image, decoded with DatatypeConverter and read by ImageIO on each call
   * that includes the icon; only its 80x100 source region is drawn.
   */
  private static final String SIGNATURE_ICON = 
      "iVBORw0KGgoAAAANSUhEUgAAAFAAAABkCAIAAACemCBBAAAABmJLR0QA/wD/AP+gvaeTAAAL/0lEQVR4nO1caVgT1xo+mSxkIQsEBAS9CrhQl1qu2qq4oKKANSJFoWh5pFXr0qcttSqtC+71iliuYhGpet2QglgsLijUHaGgVVnEhYJWRYEAiRBISDJzf0RjOhOSnEloCfr+Gr457zfzck7O8p3vDAXDMPA6AfmnX+DvBk2vFUVRWYtcc90qV6hUagCAWo22tsqNepQrlEqlisSrcDhMhELRtbDZLAR5Zamrl0gkzSPfHUSnUUn41+CV4KzsvB3JR9valKR9dTwoAGDjx/x79dJI0i5eCf7teplWLYIgHDZTc81kMug0GgAAQShsNsuM1zUCmawV16HIWuQoimquUQyTyVoBAOcuXR88wCMocAy5p+CbdPSXs/0nvEfOV4eiVtw4M3KV5np70lF7AW/MyCEk/FhZp8VmMWcGjUdRdF3svqIb5SQ8WJlgAMDCj6dP8h2uUqljvttzv/IxLN36BFMolGWfzxo6pH9Lqzx6beKz2noouvUJBgDQaNS138zt4+5W3yBdsjKhUdpkOtcqBQMAOGzm5piFzt2ET57Wfbtul1zeZiLRWgUDAIT2/LgNn9nxueX3Hq7dsletRk1hWbFgAICri+Om1QuYTEZ+Uen3iT+ZQrFuwQAAr77/iln2MZWKnDiTtz/1tNHy+ufSBrA/9XRJ2R+wrDnhgQO93M2hd3O0a+/uiGEDoxaGbk04su/wSR6XM32KoUkYtOCKysfXbt6BZYkCfMykGxAMAHh/8qhaseRA6ukdu486CgU+7w1ur6TVN2ktIsMDp/iNQFF0fey+0vLK9opB1/CcDwO11WU6PN3dzKQbXXJSKJQln30obZJdKSj+dn3Sztiverg6EYtBC/bo7eoBXGFZ5tNrxY1GyyAIsmpp5JKVO0rLK5fF/LAzdom9HQ9fhsSzOzNsGPRNqz7t4er0tKb+69UJzbJWXAHoGi6/91CtVhPtzt3sHYQCAEBNbUNdvQTWrVG66fNHHpezZe2ixUvjKh9Ur9qUvGXNIjr9lUxowcvX7Hze1EK0z4sQzZoxCQBw/PSVlKNnYd2aScfBxUm4ccX8qBXbbxTf+z7xp68WhdFeRoWgBf+zkMsV4fPWEO1UKpXFssEZGQyaXNF2KiefyWR8Pn+Gxggt2KtvL218TxeODgLNhbOTvWaOAQWjdBTDyu8+QDGs+pkY1vnl/FvkBf9nzSLDBUT+PiJ/6IHHFPrTmvozvxaoVHoWCSiGSqUyol0ibc4rLGbaMLQWa2rSLk7COeFToCi371blFRZTdKK/XW1YMorXTjB0k54ftaW5Wc+wpIsFkUGaGOqufZmXrt6EfYTpdB6Xs2vbUijn0IKf1Yj1jsO6aHm5IyORNpHoVE2nt5iw9YPDmyZtDLvjl6NqIzusAoGt5mJB5PSI0ADYR5hOp1KhKwxasHM3oemFBXxbAd8W9hGWouvFa9ek3wju6ngj2JqReiz3waNnhstA99KfLdumUJi6kaNFQuwSGwbd4nR7O5529VZR+VgibV68NK53T5fwEL+RwwfpdQUfl656bPrOlRbazAXL0rWraADA3Yo/588RzQ6dfOJMXnxiWsrRnPAQPz6Pg3PVRZp09VNx3M7UuZ9vvvpbSYjI93ByjCjA5+BP2cS5J3QN79yyRI2atE+nC5uXS3DL0rX5S4fSz6AoWvmgetO2A4l7fhZN8flg6jhnJ3saFZ/gRCYuDUvpaHpNbcPZ84XaPxulTftTTp/MztsdH03MD+gKTfrYiYua1DldDH3nLWIUHsDWcLOs9Vbpfb23hgzsw+GwAAC3Su8Tw99GQY7u6GDXzcHu+KnLODuCIBGh/nopcIKfVNet2LBb763d8cv7evQAACQkZ5BIriFH9/Md5txNKCeMc2NHDunu4qCXYt1NWqVSHztxEWekUCizZ05ujwJXw1xb9qh39Q/otpwXWYlDBvU1vJdrQbpCoZQR2v8wby8DXSOc4O4uDhtXfmq4zOK5wVA+SdMVbcqwT1YT7bNCJhlgWXGTzs4taJTgd9gGerm/PdDTAMtaBavVaOqxXKJdsyNnANYq+Nyl609r8JOKPu5u7w0dYJgI9xuuqHz8xTfxRosdSoqxE3ABAB8tWNfQ+BzqEabQMQDkcgXRHho8kfLXnHoi4ASr1ajerUMctIsbWYvclPIWobu6OI4f7W20mLU2aSJCp09AEONy4Gq4j4fbydRYo8XYL48PHEpajaHQx4QM02+VVXy7PglndLDnB0w0KZEfTjCCIBwOxLEHNosJ5d8UekpGDtH4gchXN5HDAKysSecVlJTexiedcW3Z0wJN3YK3MsHxu/SkzE719zG9KVmT4PyiEmJGExVBwoInmO7EmgRfzr/FYuJTdfp49OBx8ZE6A7AawTV1jVGLwlL3rp0zK5DPe7HDRgHgywWhUH7gemlZi5xE1hiHzQoP8TOTfuRoTtmdypAg39kzJoeHTDp/+XpKes7zJln/vj2hvMEJbm2VH06HfmMHe75GMGn65PHDT+Xmt7Upv9t2MCU9Z0aQ7yTf4eNGvbN8TSKsN+tIW8rIuqA9F/nw0bOtO47sPXTy7QGepkytcIATzOGw5n40FfYZ2jGDHB1BkMPpZ3DGRkmTgG/rM6LdzPf2ACeYxbQxEC7qIPrBtDPEJcTQd/p/sWAmiXfo7L10q1yRnnmOaJ9tbKHfHuBqGMUwNSHkrYF2KqtUqQH8dwXao2dl5z1vwidRDujf+61+vZVKFZWKwP6M4QSfu3R9w9b/6b11Oj1OMyuY+uFSEvuDUPSyO1V+wV8CAD6eNSUiDC5LqLM3aYsDennY3gcHKOBFbIVBp7XX7A2ASMcAUKlQAPC/DioV0X4bgUrYHDQKOMHjR3sbDaP8krIF9iX00i/m3YjZvAd3162744HEVSSGXy06aZPGMOxgGn7sBQCETp9ojlrQaQVfu3GngrCl5iAU+E9410zPnVRw6s96guzB7481MY5jAJYXjGLY5vhD4fPWnDx7lZyHmrrG32/dwxn5PNvg98ea/XaWFoxi2A8/ZmT/WlD9TJx+/Dw5J1nZV7i2bBqNxmYxkZf5siL/UUwmwzDRFFhytfS8qWVz/MGrhSWaP3u64c86lpZXUhHEq18vA05QFM25ULR13eJePV3Oni9MSM5QoEo6nRrgN9IiL2kxwVcKiuN3pYl1Yk5sFvNqYcnVwtKgwNGe7m45F4o2xu0HAEQtDJ0WOLo9P/lFZfZ2PE+PHnE7UnIuXEMx1JbNjIn+pLszRNqyAVhAcJ1Y8t+ktCsFxTh70Y3ys+cLURQt+v32/sRVu/cf19gzT12uFTd2d3YI8BuBELaCMk9dmhbgE7v9cE1dw/oV8+g0qle/XsRQFmmYJRjDsMxTl3888Ivu8g1BEM3mUH2DVGNpbpHv/DGjTvyi8qseVlc9rAYAyFrko0e8nZV9ZfAAz+HeXifP5u85dKKtTWnLZjZKmzfHLNQ9YGUpkBdcU9e4NSGl6Hf8B3FQQt5ZS4s8KzuP6OFY1sW0zHPieklqRq6DUFArbmTQ6Sq1uqLqSXJ8dEeoBaQF//m45ovoeBOPuGo/GuXr483hsJ48rbtRfA8AoM0aQzFMcx4aRVEOm7lh5XyLdMh6QVLw9qR0rdph3l7TAkZvTUiRSJsNUEKnT/g0Mkjzo130ddztu1W4AgKebR8Pt+ioCKG+hDJLgaTge3880lwsnhscIvKlUCiDB3jmXii6X/lI3CBFUdSOz3Xv1T0t85xE2sxg0MOCJ84JD9R2Ud9Ezf5q5Y46scSOz50bMZXDZvG47EFveZg/kTIKkg+ICAs4lnVhnI/3jGnjNRYelx08FT8TmhY45kl1rbOTELc50MPV6Ujy2rp6iaNQQDPjA3ckQFJwiGhciGic0WIcNrOvp/5AOY1GdXGyzNAKhU66eOg4vBHc1fFGcFfHaycYPyxl//pb2Z2qv3y51IZBo9EAAFQqYmZWTgdBrlAolWoAAIqi2mMsra0KlVpNzD59JVjA5wIAbpbcv1miP8nfeqF7JpeindlLnzfnXrymUCiBvn8VAECtRkkcQf8bwLSxodOpAAAKhaJNNNdtmGNHDdEee6a8+aB2F8drJ/j/xifdnSXsjeIAAAAASUVORK5CYII=";
  /**
   * Draws a single text row at baseline 20 split into three columns by fractions of
   * (signatureWidth - 4), e.g. width 404 gives date 6 to 68, subject 68 to 206 and digest 206 to
   * 398 pixels; includeIcon selects the larger font and draws the icon.
   */
  public static BufferedImage build(X509Certificate cert, Date signingTime,
                                    int signatureWidth, int signatureHeight,
      boolean includeIcon) {
    // Create the image
    BufferedImage img = new BufferedImage(signatureWidth, 
                                          signatureHeight, 
                                          BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = img.createGraphics();

    g2d.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION,
                          RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
    g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON );
    g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING,
                          RenderingHints.VALUE_COLOR_RENDER_QUALITY );
    g2d.setRenderingHint( RenderingHints.KEY_DITHERING,
                          RenderingHints.VALUE_DITHER_ENABLE );
    g2d.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,
                          RenderingHints.VALUE_FRACTIONALMETRICS_ON );
    g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                          RenderingHints.VALUE_INTERPOLATION_BILINEAR );
    g2d.setRenderingHint( RenderingHints.KEY_RENDERING,
                          RenderingHints.VALUE_RENDER_QUALITY );
    g2d.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL,
                          RenderingHints.VALUE_STROKE_PURE );

    FontMetrics fm = null;
    g2d.setColor(Color.DARK_GRAY);
    // Draws three sides of the frame, left, bottom and right, 2 pixels in from the edges; e.g. for
    // 200x100 the lines run (2,2)-(2,98), (2,98)-(198,98) and (198,98)-(198,2), with no top edge.
    g2d.drawLine(2, 2, 2, 2 + signatureHeight - 4);
    g2d.drawLine(2, 2 + signatureHeight - 4, 
                 2 + signatureWidth - 4, 2 + signatureHeight - 4);
    g2d.drawLine(2 + signatureWidth - 4, 2 + signatureHeight - 4,
                 2 + signatureWidth - 4, 2);

    
    // After we have signing date, signer and certificate number,
    // do the work to show a well formateed image
    LdapName ldapDN = null;
    try {
      // getName returns the DN as an RFC 2253 string, which LdapName parses; a parse failure is
      // rethrown unchecked.
      ldapDN = new LdapName(cert.getIssuerX500Principal().getName());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    List<Rdn> rdns = ldapDN.getRdns();
    HashMap<String, Object> nameAttributes = new HashMap<String, Object>();
    // LdapName indexes RDNs from the rightmost one, so when a type repeats, the leftmost
    // occurrence in the string form is put last and wins.
    for (Rdn rdn : rdns) {
      nameAttributes.put(rdn.getType(), rdn.getValue());
    }

    // Yields null when the issuer DN has no CN attribute.
    String issuer = (String)nameAttributes.get("CN");
    try {
      ldapDN = new LdapName(cert.getSubjectX500Principal().getName());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    rdns = ldapDN.getRdns();
    nameAttributes = new HashMap<String, Object>();
    for (Rdn rdn : rdns) {
      nameAttributes.put(rdn.getType(), rdn.getValue());
    }

    String subject = (String)nameAttributes.get("CN");

    // Day/month/year with 24-hour time, formatted in the JVM's default time zone.
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    int nextLinePosition = 20;
    int textOffset;
    int fontSize;
    // The icon branch uses an 18-point font, the plain one 12 points.
    if (includeIcon) {
      textOffset = 84;
      fontSize = 18;
    } else {
      textOffset = 20;
      fontSize = 12;
    } 
    g2d.setColor(Color.BLACK);
    Font font = new Font("Times New Roman", Font.PLAIN, fontSize);
    g2d.setFont(font);
    fm = g2d.getFontMetrics();
    String date = formatter.format(signingTime);
    // The date column spans from 1.5% to 17% of the inner width; text wider than that is cut and
    // given a trailing ellipsis.
    date = getFinalString(date, fm,(signatureWidth - 4) * .015f, 
                                   (signatureWidth - 4) * .17f);
    g2d.drawString(date, (signatureWidth - 4) * .015f, nextLinePosition);

    subject = getFinalString(subject, fm, (signatureWidth - 4) * .17f,
                                          (signatureWidth - 4) * .515f);
    g2d.drawString(subject, (signatureWidth - 4) * .17f, nextLinePosition);

    // Turns the serial number's two's-complement bytes into a String with the platform default
    // charset, so the hashed text depends on that charset.
    String serialNumber = new String(cert.getSerialNumber().toByteArray());
    // The digest input is the date and subject as they will be drawn, after any shortening,
    // followed by the serial text.
    String hash = generateSHA256(date + subject + serialNumber);
    hash = getFinalString(hash, fm, (signatureWidth - 4) * .515f,
                                    (signatureWidth - 4) * .995f);
    // A 64-character hex digest usually needs shortening to fit the last column, which ends at
    // 99.5% of the inner width.
    g2d.drawString(hash, (signatureWidth - 4) * .515f, nextLinePosition);
    
    if (includeIcon) {
      try {
        // Scales the 80x100 source region into the 56x70 area from (5,5) to (61,75), keeping the
        // 4:5 ratio; it is drawn after the text and so covers any text beneath it. A null observer
        // suffices because ImageIO returns a fully loaded image.
        g2d.drawImage(ImageIO.read(new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(SIGNATURE_ICON))),
                      5, 
                      5, 
                      61, 
                      75,
                      0, 
                      0, 
                      80, 
                      100,
                      null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    // Releases the graphics context; the returned image keeps everything drawn.
    g2d.dispose();
    return img;
  }

  /**
   * Draws four centred lines: subject and signing date in a larger font, then issuer and
   * certificate expiry date in a smaller one. Centring is within the area right of textOffset,
   * which leaves room for the icon when it is included.
   */
  public static BufferedImage build4Office(X509Certificate cert, Date signingTime,
                                    int signatureWidth, int signatureHeight,
      boolean includeIcon) {
    // Create the image
    BufferedImage img = new BufferedImage(signatureWidth, 
                                          signatureHeight, 
                                          BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = img.createGraphics();

    g2d.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION,
                          RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
    g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON );
    g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING,
                          RenderingHints.VALUE_COLOR_RENDER_QUALITY );
    g2d.setRenderingHint( RenderingHints.KEY_DITHERING,
                          RenderingHints.VALUE_DITHER_ENABLE );
    g2d.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,
                          RenderingHints.VALUE_FRACTIONALMETRICS_ON );
    g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                          RenderingHints.VALUE_INTERPOLATION_BILINEAR );
    g2d.setRenderingHint( RenderingHints.KEY_RENDERING,
                          RenderingHints.VALUE_RENDER_QUALITY );
    g2d.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL,
                          RenderingHints.VALUE_STROKE_PURE );

    FontMetrics fm = null;
    g2d.setColor(Color.DARK_GRAY);
    
    // A 1-pixel stroke keeps the frame a single line wide.
    g2d.setStroke(new BasicStroke(1));

    // drawRect covers width + 1 pixels, so the frame runs from x = 2 to x = signatureWidth - 2 and
    // likewise vertically, with all four sides drawn.
    g2d.drawRect(2, 2, signatureWidth - 4, signatureHeight - 4);

    
    // After we have signing date, signer and certificate number,
    // do the work to show a well formateed image
    LdapName ldapDN = null;
    try {
      ldapDN = new LdapName(cert.getIssuerX500Principal().getName());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    List<Rdn> rdns = ldapDN.getRdns();
    HashMap<String, Object> nameAttributes = new HashMap<String, Object>();
    for (Rdn rdn : rdns) {
      nameAttributes.put(rdn.getType(), rdn.getValue());
    }

    String issuer = (String)nameAttributes.get("CN");
    try {
      ldapDN = new LdapName(cert.getSubjectX500Principal().getName());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    rdns = ldapDN.getRdns();
    nameAttributes = new HashMap<String, Object>();
    for (Rdn rdn : rdns) {
      nameAttributes.put(rdn.getType(), rdn.getValue());
    }

    String subject = (String)nameAttributes.get("CN");

    // Date only, with no time, in the default time zone.
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
    int nextLinePosition = 20;
    int textOffset = 84;
    int fontSize = 18;

    // With the icon, text starts at x = 84 in 18 points; without it, x = 20 in 22 points.
    if (includeIcon) {
      textOffset = 84;
      fontSize = 18;
    } else {
      textOffset = 20;
      fontSize = 22;
    } 
    
    g2d.setColor(Color.BLACK);
    Font font = new Font("Arial", Font.PLAIN, fontSize);
    g2d.setFont(font);
    fm = g2d.getFontMetrics();
    
    String line = subject;
    
    // Centres the line between textOffset and the right edge using integer division; e.g. width
    // 400, offset 84 and text width 200 give 84 + (316 - 200) / 2 = 142. Text wider than the area
    // yields an x left of textOffset.
    g2d.drawString(line,
                   textOffset + ((signatureWidth - textOffset) - fm.stringWidth(line)) / 2, 
                   nextLinePosition);
    

    // Advances the baseline by the font size plus 2; with the icon the first two baselines are 20
    // and 40, without it 20 and 44.
    nextLinePosition += fontSize + 2;
    
    line = "Fecha declarada de firma: " + formatter.format(signingTime);

    g2d.drawString(line, 
                   textOffset + ((signatureWidth - textOffset) - fm.stringWidth(line)) / 2, 
                   nextLinePosition);
    
    nextLinePosition += fontSize + 2;

    // The last two lines use a smaller font, 14 points with the icon and 16 without.
    if (includeIcon) {
      fontSize = 14;
    } else { 
      fontSize = 16;
    }
    font = new Font("Arial", Font.PLAIN, fontSize);
    g2d.setFont(font);

    fm = g2d.getFontMetrics();
    
    line = "Autoridad emisora del certificado: " + issuer;

    g2d.drawString(line, 
                   textOffset + ((signatureWidth - textOffset) - fm.stringWidth(line)) / 2, 
                   nextLinePosition);

    // Smaller lines advance by the font size plus 1; with the icon the issuer sits at baseline 60
    // and the expiry line at 75.
    nextLinePosition += fontSize + 1;
    
    // getNotAfter is the end of the certificate's validity period.
    line = "Fecha de caducidad del certificado: " + formatter.format(cert.getNotAfter());

    g2d.drawString(line, 
                   textOffset + ((signatureWidth - textOffset) - fm.stringWidth(line)) / 2, 
                   nextLinePosition);

    nextLinePosition += fontSize + 1;
    
    if (includeIcon) {
      try {
        ByteArrayInputStream bais = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(SIGNATURE_ICON));
        try {
          g2d.drawImage(ImageIO.read(bais),
                        5, 
                        5, 
                        61, 
                        75,
                        0, 
                        0, 
                        80, 
                        100,
                        null);
        }
        finally {
          // Closes the stream after drawing, even when ImageIO throws.
          if (bais != null) bais.close();
        }
      } catch (Exception e) {
        // Decoding, image reading and close failures all surface as unchecked exceptions.
        throw new RuntimeException(e);
      }
    }
    g2d.dispose();
    return img;
  }

  /**
   * Returns the SHA-256 digest of the UTF-8 bytes of source as lowercase hex, or null when the
   * algorithm or encoding is unavailable.
   */
  private static String generateSHA256(String source) {
    MessageDigest md;
    byte[] byteData;
    StringBuffer sb;
    String result = null;
     
    try{
      md = MessageDigest.getInstance("SHA-256");
      md.update(source.getBytes("UTF-8"));
      byteData = md.digest();

      sb = new StringBuffer();

      // Two lowercase hex digits per byte
      for (int i = 0; i < byteData.length; i++) {
        // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero; e.g.
        // byte 0x0a gives 266, then "10a", then "0a". The 32-byte digest yields 64 characters.
        sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
      }
     
      result = sb.toString();
    }
    catch(NoSuchAlgorithmException | UnsupportedEncodingException uee) {
      result = null;
    }
     return result;
  }
  
  // Shortens the string and appends "..." until it fits between beginX and endX
  private static String getFinalString(String originalString, 
                                           FontMetrics fm,
                                           float beginX,
                                           float endX) {
    // Only text wider than endX - beginX is changed; characters are dropped one at a time from the
    // end until the remaining text plus "..." fits, e.g. a 62-pixel span keeps the longest prefix
    // whose width with the ellipsis is at most 62.
    int i = originalString.length();
    float freeSpace = endX - beginX;
    if (fm.stringWidth(originalString) > freeSpace) {
      while (fm.stringWidth(originalString + "...") > freeSpace) {
        originalString = originalString.substring(0, --i);
      }
      originalString += "...";
    }
    return originalString;
  }
    
    
}
