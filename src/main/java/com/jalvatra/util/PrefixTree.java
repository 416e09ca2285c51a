package com.jalvatra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps prefixes to values; a lookup returns the value of the longest inserted prefix of the key.
 */
public class PrefixTree {

	private static class Node {
		final Map<Character, Node> children = new HashMap<Character, Node>();
		String value;
	}

	private final Node mRoot = new Node();

	/**
	 * Inserting the same prefix again replaces its value. The empty prefix matches every key.
	 */
	public void insert(String prefix, String value) {
		Node node = mRoot;
		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			Node child = node.children.get(c);
			if (child == null) {
				child = new Node();
				node.children.put(c, child);
			}
			node = child;
		}
		node.value = value;
	}

	/**
	 * @return the value of the longest prefix of key, or null when none matches (or key is null)
	 */
	public String searchObject(String key) {
		if (key == null) {
			return null;
		}
		Node node = mRoot;
		String found = node.value;
		for (int i = 0; i < key.length(); i++) {
			node = node.children.get(key.charAt(i));
			if (node == null) {
				break;
			}
			if (node.value != null) {
				found = node.value;
			}
		}
		return found;
	}
}
