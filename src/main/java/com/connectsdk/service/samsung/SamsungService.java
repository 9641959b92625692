package com.connectsdk.service.samsung;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Device service that flattens the device description XML into mDescMap.
 */
public class SamsungService extends DeviceService {
  protected HashMap<String, String> mDescMap = new HashMap<String, String>();
  public static boolean sDebug = false;

  public enum ModelYear {
    MODEL_OLD, MODEL_2010TO2013, MODEL_20142015, MODEL_2016, MODEL_2017_PLUS
  }

  public SamsungService(ServiceConfig serviceConfig) {
    super(serviceConfig);
  }

  /**
   * Parse failures are only printed. Construction still succeeds, and mDescMap keeps whatever was
   * stored before the failure.
   */
  public SamsungService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
    super(serviceDescription, serviceConfig);
    try {
      parseLocation(serviceDescription.getLocationXML());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void parseLocation(String locationXML) throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser parser = factory.newSAXParser();
    parser.parse(new InputSource(new StringReader(locationXML)), new SAXSampleParser());
  }

  /**
   * Maps element name to trimmed text. A later element with the same name overwrites an earlier
   * one.
   */
  public class SAXSampleParser extends DefaultHandler {

    String last = null;

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
      // never load external entities from the device description
      return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      last = null;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (last != null && !last.trim().isEmpty()) {
        mDescMap.put(qName, last.trim());
      }
      // last is cleared at every end tag, so an enclosing element does not pick up its child's
      // text. For example, <a><b>x</b></a> stores only b=x.
      last = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // The parser may deliver one text in several chunks, around an entity for example.
      String s = new String(ch, start, length);
      last = last == null ? s : last + s;
    }
  }

  /**
   * The year letter is at index 4, or at index 5 when index 4 is a digit. For example,
   * "UE55KS7000" gives 'K', which is MODEL_2016. model must not be null, and 4 characters or fewer
   * give MODEL_OLD, as do 5 whose last is a digit.
   */
  public static ModelYear parseModelYear(String model) {

    if (model.length() <= 4) {
      return ModelYear.MODEL_OLD;
    }
    char c;
    if (Character.isDigit(model.charAt(4))) {
      c = model.length() < 6 ? 'A' : model.charAt(5);
    } else {
      c = model.length() < 5 ? 'A' : model.charAt(4);
    }
    switch (Character.toUpperCase(c)) {
      case 'A':
      case 'B':
        return ModelYear.MODEL_OLD;
      case 'C':
      case 'D':
      case 'E':
      case 'F':
        return ModelYear.MODEL_2010TO2013;
      case 'G':
      case 'H':
      case 'I':
      case 'J':
      case 'L':
        return ModelYear.MODEL_20142015;

      case 'K':
        return ModelYear.MODEL_2016;
      // Any letter not listed, including lowercase ones that have no uppercase listed above,
      // counts as 2017 or later.
      default:
        return ModelYear.MODEL_2017_PLUS;
    }

  }

  /**
   * Same letter rule as parseModelYear, returning a two-digit year: 'F' gives 13, 'K' gives 16,
   * unlisted letters give 17, 4 characters or fewer give 0, and 5 whose last is a digit give 8.
   */
  public static int toYear(String model) {
    if (model.length() <= 4) {
      return 0;
    }
    char c;
    if (Character.isDigit(model.charAt(4))) {
      c = model.length() < 6 ? 'A' : model.charAt(5);
    } else {
      c = model.length() < 5 ? 'A' : model.charAt(4);
    }
    switch (Character.toUpperCase(c)) {
      case 'A':
        return 8;
      case 'B':
        return 9;
      case 'C':
        return 10;
      case 'D':
        return 11;
      case 'E':
        return 12;
      case 'F':
        return 13;
      case 'G':
      case 'H':
        return 14;
      case 'I':
      case 'J':
      case 'L':
        return 15;
      case 'K':
        return 16;
      default:
        return 17;
    }
  }


}
