package DbMAP.utils;

import java.util.Enumeration;
import java.util.Vector;

import nanoxml.XMLElement;

/* 	--------------------------------------------------------------------------------------------------------------------------------------------
   +++	Synopsis  	: 	class to handle the pseudo XML project structure. It represents a node in the tree formed by xml elements.
					    It enables to navigate in the project tree defined by the loaded XML structure.
   +++	Language  	: 	JAVA
   ---------------------------------------------------------------------------------------------------------------------------------------------
*/

public class XMLProjectNode
{
	// the element
	private XMLElement element;
	
	// the parent Node (object) - can be null
	private XMLProjectNode parent;
	
	// constructor
	public XMLProjectNode(XMLProjectNode parent, XMLElement element)
	{
		this.parent = parent;
		this.element = element;
	}	
	
	// get the element
	public XMLElement getXMLElement()
	{
		return(this.element);
	}
	
	// get the node name
	public String getNodeName()
	{
		return(this.element.getName());
	}
		
	// get the next sibling in the tree (null if none)
	public XMLProjectNode getNextSibling()
	{
		// obviously the top node has no sibling...
		if (parent == null) return(null);
		
		// Siblings are found by walking the parent's children in document order and taking the one
		// after this element, so each lookup scans the parent's child list.
		Enumeration childs = parent.getXMLElement().enumerateChildren();
		boolean me = false;
		while (childs.hasMoreElements())
		{
			XMLElement currentChild = (XMLElement) childs.nextElement();
			if (me) return(new XMLProjectNode(this.parent, currentChild));
			// Elements are matched by reference, not by content, so two identical elements are
			// still told apart. Once a match is flagged, the next pass returns the following
			// child. The last child falls through to null.
			if (currentChild == this.getXMLElement()) me = true; 
		}
		return(null);
	}
	
	// get the child nodes (empty vector if none)
	public Vector getChilds()
	{
		Vector childNodes = new Vector();
		Enumeration xmlChilds = this.getXMLElement().enumerateChildren();
		while (xmlChilds.hasMoreElements())
		{
			XMLElement xmlChild = (XMLElement) xmlChilds.nextElement();
			// Each wrapper records this node as its parent, which getNextSibling needs. Every call
			// creates new wrappers, so compare nodes through getXMLElement rather than by
			// identity.
			XMLProjectNode childNode = new XMLProjectNode(this, xmlChild);
			childNodes.addElement(childNode);
		}
		return(childNodes);
	}
	
}
