/*
 * Holds one package-visible DOM Document, which is null until something assigns it.
 */
package com.prilanor.engine;

import org.w3c.dom.Document;

public final class DocumentHolder {
	Document document;

	public DocumentHolder() {
	}
}
