package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The DOM implementation of the HTML pilot: what its documents support.
 */
class DOM implements DOMImplementation {

	static DOM theDOM;

	private static final String[] features = {
		"core", "html", "events", "uievents", "mouseevents", "htmlevents", "views", "css",
		"stylesheets"
	};

	DOM() {
	}

	/**
	 * The features of DOM levels 1 and 2 that the documents have; a null or empty version is
	 * any.
	 */
	public boolean hasFeature(String feature, String version) {
		if (version != null && version.length() > 0 && !version.equals("1.0")
		    && !version.equals("2.0"))
			return false;
		String f = Names.toLowerCase(feature);
		for (int i = 0; i < features.length; i++)
			if (features[i].equals(f)) return true;
		return false;
	}

	public DocumentType createDocumentType(String qualifiedName, String publicId,
					       String systemId) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "no document types");
	}

	public Document createDocument(String namespaceURI, String qualifiedName,
				       DocumentType doctype) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "no XML documents");
	}

	public Object getFeature(String feature, String version) {
		return hasFeature(feature, version) ? this : null;
	}
}
