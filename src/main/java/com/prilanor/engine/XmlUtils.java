/*
 * Static helpers read DOM attributes and return a default instead of throwing when a node, map or
 * attribute is missing or a value will not parse. fillColor sets a grey colour capped by a source
 * alpha, and the constructor ignores its arguments.
 */
package com.prilanor.engine;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtils {
	public XmlUtils(final GlRenderer parent, final int slot) {
	}

	public static String getAttribute(final NamedNodeMap attributes, final String name) {
		// Returns the empty string when the attribute is missing or the map is null.
		String result = "";
		try {
			final Node n = attributes.getNamedItem(name);
			if (n != null) {
				result = n.getNodeValue();
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public static String getNodeAttribute(final Node node, final String name) {
		// The result is null only when reading the node's attributes throws, as for a null node; a
		// missing attribute gives the empty string.
		String result = null;
		try {
			result = getAttribute(node.getAttributes(), name);
		} catch (Exception ex) {
		}
		return result;
	}

	public static void fillColor(final Color sourceColor, final Color targetColor, final float alpha) {
		targetColor.alpha = alpha;
		// Alpha is capped at the source's alpha and then copied to red, green and blue, so 0.8
		// against a source of 0.5 gives 0.5 in all four.
		if (targetColor.alpha > sourceColor.alpha) {
			targetColor.alpha = sourceColor.alpha;
		}
		targetColor.red = (targetColor.green = (targetColor.blue = targetColor.alpha));
	}

	public static int getIntAttribute(final NamedNodeMap attributes, final String name) {
		// Returns 0 for missing, empty or unparsable values, so "12" gives 12 and "1.5" gives 0.
		int result = 0;
		try {
			final Node n = attributes.getNamedItem(name);
			if (n != null) {
				final String val = n.getNodeValue();
				if (val.length() > 0) {
					result = Integer.parseInt(val);
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}
}
