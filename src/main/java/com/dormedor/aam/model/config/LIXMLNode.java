package com.dormedor.aam.model.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed XML element: its name, its text value and its child elements.
 */
public class LIXMLNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final List<LIXMLNode> children = new ArrayList<LIXMLNode>();

	public LIXMLNode(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void addChild(LIXMLNode child) {
		children.add(child);
	}

	/** The first child called name, or null. */
	public LIXMLNode getChildWithName(String name) {
		for (LIXMLNode child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}
}
