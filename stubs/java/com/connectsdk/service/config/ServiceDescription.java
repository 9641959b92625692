// Stand-in for Connect SDK's ServiceDescription: one service of a TV, read from its UPnP device description.
package com.connectsdk.service.config;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class ServiceDescription {
    final String serviceID, serviceFilter, location, locationXML, ipAddress, UUID, friendlyName, modelName;
    final int port;
    final Map<String, String> controlURLs = new HashMap<>();

    /**
     * Parses the device description itself and throws if it is malformed, unlike Connect SDK,
     * whose ServiceDescription is filled in through setters.
     */
    public ServiceDescription(String serviceID, String serviceFilter, String location, String locationXML) throws Exception {
        this.serviceID = serviceID;
        this.serviceFilter = serviceFilter;
        this.location = location;
        this.locationXML = locationXML;
        URI uri = URI.create(location);
        ipAddress = uri.getHost();
        port = uri.getPort() < 0 ? 80 : uri.getPort();
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element root = builder.parse(new InputSource(new StringReader(locationXML))).getDocumentElement();
        friendlyName = text(root, "friendlyName");
        modelName = text(root, "modelName");
        String udn = text(root, "UDN");
        UUID = udn != null && udn.startsWith("uuid:") ? udn.substring(5) : udn;
        NodeList services = root.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            controlURLs.put(text(service, "serviceType"), text(service, "controlURL"));
        }
    }

    static String text(Element element, String tag) {
        NodeList list = element.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    public String getServiceID() { return serviceID; }
    public String getServiceFilter() { return serviceFilter; }
    public String getIpAddress() { return ipAddress; }
    public int getPort() { return port; }
    public String getUUID() { return UUID; }
    public String getFriendlyName() { return friendlyName; }
    public String getModelName() { return modelName; }
    public String getLocationXML() { return locationXML; }
    public String getAcceessPoint() { return location; }

    /** The control URL of the service of that type, as the description writes it. */
    public String getControlURL(String serviceType) { return controlURLs.get(serviceType); }
}
