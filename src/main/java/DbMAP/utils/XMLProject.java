/*
 * Holds a nanoxml element tree for a project document, built either around one layer node or by
 * parsing a feed. The feed is read from an optional cache or downloaded, and a downloaded feed is
 * written back to that cache. Lookup methods find the first child with a given name, ignoring
 * case, and step through later siblings with that name. Text getters turn element content into
 * strings, doubles, ints or Y/N booleans.
 */
package DbMAP.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;

import nanoxml.XMLElement;

public class XMLProject {
    /**
     * Top element of the tree; name-based lookups start from it.
     */
    XMLElement theRoot = null;

    public static XMLProject buildLayerProject(XMLProjectNode layerNode) {
        return new XMLProject(layerNode);
    }

    /**
     * The new wrapper element's only child is the layer node's element, so
     * GetFirstNode("DbMAP_asj_Project", name) can reach it.
     */
    private XMLProject(XMLProjectNode layerNode) {
        this.theRoot = new XMLElement();
        this.theRoot.setName("DbMAP_asj_Project");
        this.theRoot.addChild(layerNode.getXMLElement());
    }

    public XMLProject(httpCache cache, sitDownloadMonitor monitor, String feedURL) throws IOException, MalformedURLException {
        InputStream is = null;
        boolean downloaded = false;
        // Only a freshly downloaded feed is written back, and only when a cache exists; a stream
        // served from the cache is not stored again.
        boolean saveDownloadToCache = cache != null;
        if (cache != null) {
            is = cache.getCachedStream(feedURL);
        }
        if (is == null) {
            is = sitHttpReader.openInputStream(monitor, feedURL);
            downloaded = true;
        } else {
            saveDownloadToCache = false;
        }
        this.theRoot = new XMLElement();
        InputStreamReader inputStreamReader = new InputStreamReader(is);
        // the streams are closed also when the feed does not parse
        try {
            this.theRoot.parseFromReader(inputStreamReader);
            // Reported only after parsing succeeds, so a feed that fails to parse never signals
            // the end of its download.
            if (downloaded && monitor != null) {
                monitor.EndDownload(feedURL, 0L);
            }
            // The cache receives the tree re-serialized by toString, not the raw bytes that were
            // received.
            if (saveDownloadToCache) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(baos);
                writer.write(this.theRoot.toString());
                // The writer buffers characters, so without this flush toByteArray could miss
                // them.
                writer.flush();
                baos.flush();
                cache.addToCache(feedURL, baos.toByteArray());
            }
        } finally {
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    public String GetFirstNodeText(XMLProjectNode root, String elemName) {
        String retstr = null;
        XMLProjectNode node = GetFirstNode(root, elemName);
        if (node != null) {
            retstr = getNodeText(node);
        }
        return retstr;
    }

    public String GetFirstNodeText(String rootName, String elemName) {
        String retstr = null;
        XMLProjectNode node = GetFirstNode(rootName, elemName);
        if (node != null) {
            retstr = getNodeText(node);
        }
        return retstr;
    }

    /**
     * Scans only the direct children of root, not deeper descendants; the returned node records
     * root as its parent.
     */
    public XMLProjectNode GetFirstNode(XMLProjectNode root, String elemName) {
        Enumeration children = root.getXMLElement().enumerateChildren();
        while (true) {
            if (children.hasMoreElements()) {
                XMLElement child = (XMLElement) children.nextElement();
                if (child.getName().equalsIgnoreCase(elemName)) {
                    return new XMLProjectNode(root, child);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Gives null when the top element's name differs from rootName, ignoring case, before any
     * child is checked.
     */
    public XMLProjectNode GetFirstNode(String rootName, String elemName) {
        if (this.theRoot.getName().equalsIgnoreCase(rootName)) {
            return GetFirstNode(new XMLProjectNode(null, this.theRoot), elemName);
        }
        return null;
    }

    public XMLProjectNode GetNextNode(XMLProjectNode current, String elemName) {
        // Starts after current, so passing each result back in visits every later sibling with
        // that name exactly once.
        for (XMLProjectNode child = current.getNextSibling(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equalsIgnoreCase(elemName)) {
                return child;
            }
        }
        return null;
    }

    public String getNodeText(XMLProjectNode node) {
        String rStr = node.getXMLElement().getContent();
        // Empty content becomes "", so the typed getters below never receive null.
        if (rStr == null) {
            rStr = "";
        }
        return rStr;
    }

    public double getNodeText_double(XMLProjectNode node) {
        double rDbl = 0.0d;
        String sNum = getNodeText(node);
        try {
            rDbl = Double.valueOf(sNum).doubleValue();
        } catch (NumberFormatException e) {
            // Bad text, including "" from an empty element, returns 0.0, which cannot be told
            // apart from a real zero.
            System.out.println("Parameter [" + node.getNodeName() + "] must be set to a numeric value.");
        }
        return rDbl;
    }

    public int getNodeText_int(XMLProjectNode node) {
        int rInt = 0;
        String sNum = getNodeText(node);
        try {
            // Parsed as a long and then truncated, so "4294967297" gives 1; decimal text such as
            // "3.5" fails and gives 0.
            rInt = Long.valueOf(sNum).intValue();
        } catch (NumberFormatException e) {
            System.out.println("Parameter [" + node.getNodeName() + "] must be set to an integer numeric value.");
        }
        return rInt;
    }

    public boolean getNodeText_bool(XMLProjectNode node) {
        boolean rBool = false;
        String sBool = getNodeText(node);
        // Only Y or N, in either case, are accepted; any other text prints a message and returns
        // false.
        if (sBool.equalsIgnoreCase("Y")) {
            rBool = true;
        } else if (sBool.equalsIgnoreCase("N")) {
            rBool = false;
        } else {
            System.out.println("Parameter [" + node.getNodeName() + "] must be set to 'Y' or 'N'.");
        }
        return rBool;
    }
}
