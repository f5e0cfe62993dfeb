/*
 * Records where in an XML document a value came from: the document URI, the nearest gui-id, the
 * name of the enclosing GUI-able element, the parameter name, the DOM nodes involved and an
 * optional text range. forNode derives these values by walking up from a node. All own fields are
 * final, and subLocation, refineLocation, withLocationReference and expandToInclude each return a
 * new object. getXmlPath turns the stored nodes into XPath-like strings, and toHumanReadableString
 * turns the fields into a message fragment.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.ir.util.EventFlowXmlConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Location information for objects built up from XML structured strings.
 * 
 */
public final class XmlLocation extends Location implements EventFlowXmlConstants 
{    
    private final String file;
    private final String guiId;
    private final String containingName;
    private final String paramName;
    /**
     * DOM nodes this location covers. Merging concatenates them, and equals compares them position
     * by position with isEqualNode.
     */
    private final Node[] nodes;
    /**
     * Line/column range within the node's text; null when only the node is known.
     */
    private final TextLocation textLoc;
    
    /**
     * A non-null param is kept as given instead of being taken from an enclosing param element.
     */
    public static XmlLocation forNode(Node node, String param)
    {
        return forNode(node, param, false);
    }
    
    /**
     * For text content: on each element, the walk checks a gui-id-CDATA attribute before the plain
     * gui-id.
     */
    public static XmlLocation forNodeWithText(Node node)
    {
        return forNode(node, null, true);
    }

	/**
	 * Walks from the node up to the root and keeps the first hit for each value. paramName comes
	 * from the nearest param element's name. guiId comes from gui-id-CDATA (text mode only) or
	 * gui-id on the nearest element that has one. containingName comes from the nearest element
	 * whose tag is in GUI_ABLE. The walk stops once guiId and containingName are both set, so a
	 * param element above that point is never examined.
	 */
	private static XmlLocation forNode(Node node, String param, boolean cdata) 
	{
		String file = node.getOwnerDocument().getDocumentURI();
        String guiId = null;
        String containingName = null;
        String paramName = param;
        Node parent = node;
        while (parent != null)
        {
            if (parent instanceof Element)
            {
                Element pe = (Element) parent;
                if (paramName == null && "param".equalsIgnoreCase(pe.getTagName()))
                {
                	paramName = (Xml.attributeOrNull(pe, "name"));
                }
                
                if (cdata && guiId == null)
                	guiId = (Xml.attributeOrNull(pe, "gui-id-CDATA"));
                if (guiId == null)
                	guiId = (Xml.attributeOrNull(pe, "gui-id"));
                
                if (containingName == null)
                {
                    for (String tag : EventFlowXmlConstants.Tag.GUI_ABLE)
                    {
                        if (tag.equalsIgnoreCase(pe.getTagName()) && containingName == null)
                        {
                            containingName = (Xml.attributeOrNull(pe, "name"));
                        }
                    }
                }
            }
            
            // An attribute's parent is reached through its owner element,
            // so move up accordingly at the end of the loop
            if (parent instanceof org.w3c.dom.Attr)
            {
                // The owner element's gui-id-<attribute name> is checked here, before that
                // element's own gui-id, which the next pass reads; for example, an attribute expr
                // looks for gui-id-expr.
                org.w3c.dom.Attr attr = (org.w3c.dom.Attr) parent;
                String attrName = attr.getName();
                String guiIdAttr = "gui-id-" + attrName;
                parent = attr.getOwnerElement();

                // If its not been set to something else, then take it
                if (guiId == null)
                    guiId = (Xml.attributeOrNull((Element) parent, guiIdAttr));
            }
            else
                parent = parent.getParentNode();
            
            // Have everything we're interested in so finish
            if (guiId != null && containingName != null)
            	break;
        }
        
		return new XmlLocation(file, guiId, containingName, paramName, node);
	}
    
    private static void buildXPath(StringBuilder xpath, Node node) 
    {
    	if (node != null)
    	{
    		if(node.getNodeType() == Node.ELEMENT_NODE)
    		{
	    		buildXPath(xpath, node.getParentNode());
	    		
	    		Element element = (Element) node;
	    		// An empty builder means no element ancestor was written, so this is the root
	    		// element and gets no leading slash.
	    		if(Util.isEmpty(xpath))     // root node
	    			xpath.append(node.getLocalName());
	    		else
	    		{
	    			xpath.append("/").append(node.getLocalName());
	    			
	    			String id;
	    			if(!Util.isEmpty(id = Xml.attributeOrNull(element, "name")))
	    				xpath.append("[@name='").append(id).append("']");
	    			else if(!Util.isEmpty(id = Xml.attributeOrNull(element, "container")))
	    				xpath.append("[@container='").append(id).append("']");
	    			else if(!Util.isEmpty(id = Xml.attributeOrNull(element, "target-id")))
	    				xpath.append("[@target-id='").append(id).append("']");
	    			else
	    			{
		    			// No name, check sibling position
		    			Node p = node.getParentNode();
		    			if(p.getNodeType() == Node.ELEMENT_NODE)
		    			{
		    				// Begin numbering at 1
		    				List <Element> sameTagChildren = Xml.findAllElements((Element) p, node.getLocalName());
		    				if(sameTagChildren.size() > 1)
		    				{
		    					// The position is written only when this element is found in that
		    					// list.
		    					int ind = sameTagChildren.indexOf(element);
		    					if(ind >= 0)
		    						xpath.append("[").append(ind+1).append("]");
		    				}
		    			}
	    			}
	    		}
    		}
    		else if(node.getNodeType() == Node.ATTRIBUTE_NODE)
    		{
    			buildXPath(xpath, ((org.w3c.dom.Attr) node).getOwnerElement());
    			xpath.append("/@").append(node.getNodeName());
    		}
    		else
    		{
    			buildXPath(xpath, node.getParentNode());
    		}
    	}
    }

	public static XmlLocation forNode(Node node) 
	{
		return forNode(node, null, false);
	}
    
    private XmlLocation(String file, String uiId, String containingName, String paramName, TextLocation textLoc, Node ... node)
    {
    	nodes=node;
        this.file = file;
        this.guiId = uiId;
        this.containingName = containingName;
        this.paramName = paramName;
        this.textLoc = textLoc;
    }
    
    private XmlLocation(String file, String uiId, String containingName, String paramName, Node ... node)
    {
    	this(file, uiId, containingName, paramName, null, node);
    }
    
    /**
     * Merges two locations. Any other kind of location yields a CompositeLocation of both, and two
     * known but different files throw. Gui ids are unioned and comma-joined, in HashSet order.
     * Containing and param names survive only if both sides agree, and the param is dropped
     * whenever the containing name is. The text range becomes the superset only when the param
     * survives. The nodes of both are concatenated, this location's first.
     */
    @Override
    protected Location expandToInclude(Location other) 
    {
    	if(!(other instanceof XmlLocation))
    		return new CompositeLocation(Arrays.asList(new Location[] { this, other }));
    	
    	XmlLocation o = (XmlLocation) other;
    	if (this.file != null && o.getFile() != null && !(this.file.equals(o.getFile()))) {
    		throw new RuntimeException("Can only combine locations in the same file");
    	}
    	String newFile = this.file == null ? o.getFile() : this.file;
        Set<String> guiIds = new HashSet<String>();
        if (this.guiId != null)
        {
            guiIds.add(guiId);
        }
        if (o.getGuiId() != null)
        {
            guiIds.add(o.getGuiId());
        }
        String newUiId = Util.isEmpty(guiIds) ? null : Util.join(",", guiIds);

        String newContainingName = sameStringOrNull(this.containingName, o.getContainingName());
        String newParamName = sameStringOrNull(this.paramName, o.getParamName());
        if (newContainingName == null) {
            newParamName = null;
        }
        TextLocation newTextLoc = null;
        if (newParamName != null) {
            newTextLoc = (TextLocation) Location.superSet(this.textLoc, o.textLoc);
        }
        
        return new XmlLocation(newFile, newUiId, newContainingName, newParamName, newTextLoc, Util.concat(nodes, o.nodes));
    }
    
    /**
     * Null if either value is null or they differ: (a, a) gives a, while (a, b) and (a, null) give
     * null.
     */
    private String sameStringOrNull(String first, String second) {
        if (first == null || second == null || !(first.equals(second))) {
            return null;
        }
        return first;
    }
    
	/**
	 * Paths of all nodes joined with |, the XPath union operator, for example app/op|app/box. The
	 * separator is added only once the builder holds text, so an empty path from the first node
	 * leaves no leading |.
	 */
	public String getXmlPath() 
	{
		StringBuilder xpath=new StringBuilder();
		for(Node n : nodes)
		{
			if (xpath.length() == 0) 
			{
				buildXPath(xpath, n);
			}
			else {
				StringBuilder subXPath = new StringBuilder();
				buildXPath(subXPath, n);
				xpath.append('|').append(subXPath);
			}
		}
		return xpath.toString();
	}

    @Override
    public String getFile() 
    {
        return file;
    }
    
    public String getGuiId()
    {
        return guiId;
    }
    
    public String getParamName()
    {
        return paramName;
    }

    public String getContainingName()
    {
        return containingName;
    }
    
    /**
     * Reads the last piece of a dotted param name with Integer.decode: values.3 gives 3, and
     * values.0x10 gives 16 because decode accepts hex and leading-zero octal. values.x, or a name
     * without a dot, gives null.
     */
    public Integer getParamIndex() 

    {
        if (paramName != null && (paramName.contains(".")))
        {
            try
            {
                List<String> splits = Util.splitAtDots(paramName);
                String maybeNum = splits.get(splits.size() - 1);
                return Integer.decode(maybeNum);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            
        }
        return null;
    }

    /**
     * Appends only the parts that are set, each with a leading space; trim removes the space left
     * at the front when file is null. For example, file x.xml with param p gives "file x.xml
     * parameter p".
     */
    @Override
    public String toHumanReadableString() 
    {
        StringBuffer buf=new StringBuffer();
        if (file != null)
        {
            buf.append("file ").append(file);
        }
        if (containingName != null)
        {
            buf.append(" element ").append(containingName);
        }
        if (paramName != null)
        {
            buf.append(" parameter ").append(paramName);
        }
        if (guiId != null)
        {
            buf.append(" from UI element ").append(guiId);
        }
        if (textLoc != null)
        {
            buf.append(" at location ").append(textLoc);
        }
        // refersTo is inherited from Location and set by withLocationReference; its own
        // description is appended recursively.
        if(refersTo != null)
        {
        	buf.append(" referring to ").append(refersTo.toHumanReadableString());
        }
        return buf.toString().trim();
    }
    
    @Override
    public String toString()
    {
    	return toHumanReadableString();
    }

	public TextLocation getTextLoc() 
	{
		return textLoc;
	}
    
    /**
     * Builds a location for a named parameter of the containing element. The gui id becomes
     * containingName.paramName, for example filter.predicate, and the text range is dropped.
     */
    public XmlLocation subLocationForParam(String paramName) 
    {
        return new XmlLocation(getFile(), getContainingName() + "." + paramName, getContainingName(), paramName, this.nodes);
    }

	@Override
	public XmlLocation subLocation(int start, int end)
	{
        TextLocation newTextLoc = null;
        if (getTextLoc() != null)
        {
            TextLocation textLoc = getTextLoc();
            int col = textLoc.getColumn();
            newTextLoc = new TextLocation(getFile(), textLoc.getLine(), col + start, textLoc.getEndLine(), col + end);
        }
        else
        {
            newTextLoc = new TextLocation(getFile(), 0, start, 0, end);
        }
        
        return new XmlLocation(getFile(), getGuiId(), getContainingName(), getParamName(), newTextLoc, this.nodes);
	}

	/**
	 * Keeps every other field but replaces the text range with inner.
	 */
	@Override
	public XmlLocation refineLocation(TextLocation inner) 
	{
		return new XmlLocation(file, guiId, containingName, paramName, inner, nodes);
	}
    
	/**
	 * Copies this location and sets refersTo on the copy, leaving this instance unchanged.
	 */
	@Override
	public Location withLocationReference(Location other)
	{
		Location ret= new XmlLocation(file, guiId, containingName, paramName, textLoc, nodes);
		ret.refersTo = other;
		return ret;
	}
	
    /**
     * Nodes are compared with isEqualNode, so structurally equal nodes from separate parses match;
     * the node count and order must agree.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof XmlLocation))
        {
            return false;
        }
        XmlLocation other = (XmlLocation) obj;
        
        if (nodes.length != other.nodes.length)
        {
            return false;
        }
        for(int i=0; i<nodes.length; i++)
        {
        	if(!nodes[i].isEqualNode(other.nodes[i]))
            	return false;
        }
        return (refersTo == null ? other.refersTo == null : refersTo.equals(other.refersTo)) && 
               (file == null ? other.file == null : file.equals(other.file)) && 
               (paramName == null ? other.paramName == null : paramName.equals(other.paramName)) && 
               (containingName == null ? other.containingName == null : containingName.equals(other.containingName)) && 
               (guiId == null ? other.guiId == null : guiId.equals(other.guiId)) && 
               (textLoc == null ? other.textLoc == null : textLoc.equals(other.textLoc));
    }
	
    /**
     * Copy with the file and containing name replaced; guiId and paramName are carried over
     * unchanged.
     */
    public XmlLocation makeWithFileAndContainingName(String file, String containingName)
    {
        return new XmlLocation(file, guiId, containingName, paramName, textLoc, nodes);
    }
}
