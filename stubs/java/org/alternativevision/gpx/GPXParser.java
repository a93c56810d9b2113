// Stand-in for the GPX parser library's GPXParser (not served by any registry here): only the members HortMap calls.
package org.alternativevision.gpx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Reads and writes GPX 1.1 (wpt, trk/trkseg/trkpt with ele, time, name, cmt, desc) with the platform DOM. */
public class GPXParser {
    private static final String NS = "http://www.topografix.com/GPX/1/1";
    private static final Pattern TIME =
            Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d+))?(Z|[+-]\\d\\d:?\\d\\d)?");

    public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
        if (!"gpx".equals(name(root))) {
            throw new SAXException("Not a GPX document: " + root.getNodeName());
        }
        GPX gpx = new GPX();
        gpx.setCreator(root.hasAttribute("creator") ? root.getAttribute("creator") : null);
        try {
            for (Element e : kids(root, "wpt")) {
                gpx.addWaypoint(readPoint(e));
            }
            // This stub reads only wpt and trk elements, so routes (rte) and extensions are
            // dropped; the library's parser also reads routes into the GPX bean and hands
            // extensions to registered extension parsers.
            for (Element e : kids(root, "trk")) {
                Track t = new Track();
                t.setName(text(e, "name"));
                ArrayList<Waypoint> points = new ArrayList<>();
                for (Element seg : kids(e, "trkseg")) {
                    for (Element p : kids(seg, "trkpt")) {
                        points.add(readPoint(p));
                    }
                }
                t.setTrackPoints(points);
                gpx.addTrack(t);
            }
        } catch (NumberFormatException e) {
            throw new SAXException("Bad number in GPX: " + e.getMessage());
        }
        return gpx;
    }

    public void writeGPX(GPX gpx, OutputStream out) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().newDocument();
        Element root = d.createElementNS(NS, "gpx");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS);
        root.setAttribute("version", "1.1");
        if (gpx.getCreator() != null) {
            root.setAttribute("creator", gpx.getCreator());
        }
        d.appendChild(root);
        if (gpx.getWaypoints() != null) {
            for (Waypoint w : gpx.getWaypoints()) {
                root.appendChild(point(d, "wpt", w));
            }
        }
        if (gpx.getTracks() != null) {
            for (Track t : gpx.getTracks()) {
                Element trk = add(d, root, "trk", null);
                if (t.getName() != null) {
                    add(d, trk, "name", t.getName());
                }
                if (t.getTrackPoints() != null) {
                    Element seg = add(d, trk, "trkseg", null);
                    for (Waypoint w : t.getTrackPoints()) {
                        seg.appendChild(point(d, "trkpt", w));
                    }
                }
            }
        }
        Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tr.setOutputProperty(OutputKeys.INDENT, "yes");
        tr.transform(new DOMSource(d), new StreamResult(out));
    }

    private static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static List<Element> kids(Node parent, String name) {
        List<Element> r = new ArrayList<>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && name.equals(name(c))) {
                r.add((Element) c);
            }
        }
        return r;
    }

    private static String text(Element parent, String name) {
        List<Element> k = kids(parent, name);
        return k.isEmpty() ? null : k.get(0).getTextContent();
    }

    private static Double num(String s) {
        return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
    }

    private static Waypoint readPoint(Element e) throws SAXException {
        Waypoint w = new Waypoint();
        w.setLatitude(num(e.getAttribute("lat")));
        w.setLongitude(num(e.getAttribute("lon")));
        w.setElevation(num(text(e, "ele")));
        String time = text(e, "time");
        w.setTime(time == null ? null : parseTime(time.trim()));
        w.setName(text(e, "name"));
        w.setComment(text(e, "cmt"));
        w.setDescription(text(e, "desc"));
        return w;
    }

    /** ISO 8601 date-time; UTC unless it carries an offset. */
    private static Date parseTime(String s) throws SAXException {
        Matcher m = TIME.matcher(s);
        try {
            if (m.matches()) {
                String zone = m.group(3) == null || m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
                long t = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(m.group(1) + zone).getTime();
                return new Date(m.group(2) == null ? t : t + Integer.parseInt((m.group(2) + "00").substring(0, 3)));
            }
        } catch (ParseException e) {
            // reported below
        }
        throw new SAXException("Bad GPX time: " + s);
    }

    /** The Date's wall-clock time in the default time zone, marked "Z": HortMap takes the zone's offset off first. */
    private static String formatTime(Date date) {
        boolean millis = date.getTime() % 1000 != 0;
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + (millis ? ".SSS" : "") + "'Z'", Locale.US).format(date);
    }

    private static String dec(Double v) {
        return v == null ? null : BigDecimal.valueOf(v).toPlainString();
    }

    private static Element add(Document d, Element parent, String name, String text) {
        Element e = d.createElementNS(NS, name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    private static Element point(Document d, String tag, Waypoint w) {
        Element e = d.createElementNS(NS, tag);
        if (w.getLatitude() != null) {
            e.setAttribute("lat", dec(w.getLatitude()));
        }
        if (w.getLongitude() != null) {
            e.setAttribute("lon", dec(w.getLongitude()));
        }
        String[][] kids = {{"ele", dec(w.getElevation())}, {"time", w.getTime() == null ? null : formatTime(w.getTime())},
                {"name", w.getName()}, {"cmt", w.getComment()}, {"desc", w.getDescription()}};
        for (String[] k : kids) {
            if (k[1] != null) {
                add(d, e, k[0], k[1]);
            }
        }
        return e;
    }
}
